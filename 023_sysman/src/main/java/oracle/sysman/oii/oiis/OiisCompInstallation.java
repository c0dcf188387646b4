package oracle.sysman.oii.oiis;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiStageCompInvEntry;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiix.OiixJarClassLoader;
import oracle.sysman.oii.oiix.OiixNextGenUtil;

/**
 * A component being installed by a session, with its variables, and what the stage gives it: its
 * entry, properties, install jar and help (the jar helpJar, folder helpDir of its properties).
 */
public class OiisCompInstallation
{
    /**
     * A name is a letter or underscore followed by letters, digits or underscores, between percent
     * signs: %ORACLE_HOME% matches, %1% does not.
     */
    private static final Pattern VARIABLE = Pattern.compile("%([A-Za-z_][A-Za-z0-9_]*)%");

    private OiisCompContext context;
    private final OiisFileMap fileMap = new OiisFileMap();

    public OiisCompInstallation(OiisCompContext context)
    {
        this.context = context;
    }

    public OiisCompContext getContext()
    {
        return context;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return context.getCompInstallID();
    }

    /**
     * The entry of the component in the stage of the session; null when the stage has none.
     */
    public OiiiStageCompInvEntry getStageCompInvEntry()
    {
        // The stage is read anew on each call, so the entry follows the current stage.
        OiiiStageInventory stage = OiixNextGenUtil.getStageinventory();
        return stage == null ? null : stage.getStageCompInvEntry(getCompInstallID());
    }

    public OiisCompProperties getProperties()
    {
        OiiiStageCompInvEntry entry = getStageCompInvEntry();
        // OiisCompProperties is given null when the stage has no entry.
        return new OiisCompProperties(entry == null ? null : entry.getCompProperties());
    }

    /**
     * The loader of the component's install jar; null when the stage names none.
     */
    public OiisCompJarLoader getCompJarLoader() throws MalformedURLException
    {
        OiiiStageCompInvEntry entry = getStageCompInvEntry();
        return (entry == null || entry.getJarName() == null) ? null : new OiisCompJarLoader(entry.getJarName());
    }

    /**
     * The loader of the component's help jar; null when it has none.
     */
    public OiixJarClassLoader getHelpJarClassLoader() throws MalformedURLException
    {
        String jar = getProperties().getProperty("helpJar", null);
        // A helpJar that is not an existing file counts as none.
        return (jar == null || !new File(jar).isFile()) ? null : new OiixJarClassLoader(jar);
    }

    public String getHelpDir()
    {
        // Without helpDir, the folder is "help".
        return getProperties().getProperty("helpDir", "help");
    }

    public OiisFileMap getFileMap()
    {
        return fileMap;
    }

    /**
     * The languages installed: those of the session's SELECTED_LANGUAGES, else English.
     */
    public Vector getLanguages()
    {
        OiisVariable langs = context.getSession() == null ? null
            : context.getSession().getSessionContext().getVariable("SELECTED_LANGUAGES");
        Vector<String> v = new Vector<String>();
        // Only a String[] value is used; a value of any other type counts as no choice.
        if (langs != null && langs.getValue() instanceof String[])
        {
            v.addAll(java.util.Arrays.asList((String[]) langs.getValue()));
        }
        // An empty choice also falls back to English.
        if (v.isEmpty())
        {
            v.add("en");
        }
        return v;
    }

    /**
     * The string with each %NAME% of a variable of the component (or of the session) replaced by
     * its value; unknown names are left as they are.
     */
    public String instantiate(String value)
    {
        Matcher m = VARIABLE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            OiisVariable var = context.getVariable(m.group(1));
            // A component variable wins over a session variable of the same name.
            if (var == null && context.getSession() != null)
            {
                var = context.getSession().getSessionContext().getVariable(m.group(1));
            }
            // quoteReplacement keeps $ and \ in values literal, as in a path C:\app. A variable
            // with a null value is treated as unknown.
            m.appendReplacement(sb, Matcher.quoteReplacement(var == null || var.getValue() == null ? m.group()
                : var.getValueAsString()));
        }
        // Adds the text after the last match: "%HOME%/bin" with HOME=/u01 gives "/u01/bin".
        m.appendTail(sb);
        return sb.toString();
    }
}
