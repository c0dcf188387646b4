package oracle.opatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * OPatch properties and the external commands OPatch runs. The bundled properties are the
 * "OPatch." system properties the launcher passes (OPatch.PATH defaults to the PATH of the
 * environment); a file given with -property_file overrides them. System commands are looked up
 * on OPatch.PATH and the usual system directories, home commands under ORACLE_HOME/bin.
 * A command that is not there gives NoSuchMethodException.
 */
public class OPatchProperty
{
    /**
     * Searched after OPatch.PATH, and only when not on Windows.
     */
    private static final String[] SYSTEM_DIRS = { "/bin", "/usr/bin", "/sbin", "/usr/sbin", "/usr/ccs/bin" };

    /** The properties of the file given with -property_file; empty when none was given. */
    public static Properties getUserProperty()
    {
        Properties p = new Properties();
        String file = OPatchEnv.getPropertyFile();
        // No file given means no overrides. A file that cannot be read is an error rather than
        // being ignored.
        if (file == null || file.equals(""))
            return p;
        try (InputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read property file \"" + file + "\": " + e.getMessage(), e);
        }
        return p;
    }

    /** User properties override bundled ones. */
    public static Properties mergeProperties(Properties userProp, Properties bundledProp)
    {
        Properties merged = new Properties();
        // Bundled entries go in first so user entries overwrite them. Either input may be null,
        // and neither is modified.
        if (bundledProp != null)
            merged.putAll(bundledProp);
        if (userProp != null)
            merged.putAll(userProp);
        return merged;
    }

    public Properties getBundledProperty()
    {
        Properties p = new Properties();
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("OPatch."))
                p.setProperty(name, System.getProperty(name));
        }
        // Ensures OPatch.PATH is always present, empty when the environment has no PATH, so
        // callers never get null for it.
        if (p.getProperty("OPatch.PATH") == null)
        {
            String path = System.getenv("PATH");
            p.setProperty("OPatch.PATH", path == null ? "" : path);
        }
        return p;
    }

    // ---- system commands ----

    public String getFuserCommand() throws NoSuchMethodException
    {
        return systemCommand("fuser");
    }

    public boolean hasFuserCommand()
    {
        return has(systemPath("fuser"));
    }

    public String getLiteralFuserCommand()
    {
        return "fuser";
    }

    public String getArchiveCommand() throws NoSuchMethodException
    {
        return systemCommand("ar");
    }

    public boolean hasArchiveCommand()
    {
        return has(systemPath("ar"));
    }

    public String getLiteralArchiveCommand()
    {
        return "ar";
    }

    public boolean hasMakeCommand()
    {
        return has(systemPath("make"));
    }

    public String getLiteralMakeCommand()
    {
        return "make";
    }

    // ---- commands of the Oracle Home ----

    public String getMkPatchCommand() throws NoSuchMethodException
    {
        return homeCommand("mkpatch");
    }

    public boolean hasMkPatchCommand()
    {
        return has(homePath("mkpatch"));
    }

    public String getLiteralMkPatchCommand()
    {
        return literalHome("mkpatch");
    }

    public boolean hasSqlplusCommand()
    {
        return has(homePath("sqlplus"));
    }

    public String getLiteralSqlplusCommand()
    {
        return literalHome("sqlplus");
    }

    public String getPtlpatchCommand() throws NoSuchMethodException
    {
        return homeCommand("ptlpatch");
    }

    public boolean hasPtlpatchCommand()
    {
        return has(homePath("ptlpatch"));
    }

    public String getLiteralPtlpatchCommand()
    {
        return literalHome("ptlpatch");
    }

    public String getPatchgenCommand() throws NoSuchMethodException
    {
        return homeCommand("patchgen");
    }

    /** The database server binary of the home, which mkpatch patches. */
    public String getOracleBinary() throws NoSuchMethodException
    {
        return homeCommand("oracle");
    }

    /**
     * The jar tool: that of the JDK given to OPatch, else of the home's JDK, else of the running
     * Java, else the one on the path.
     */
    public String getJarCommand(String oracleHomePath) throws NoSuchMethodException
    {
        // A jar location given to OPatch is returned without checking that it exists.
        String jar = OPatchEnv.getJarCommandLoc();
        if (jar != null && !jar.equals(""))
            return jar;
        String tool = OPatchEnv.isWindows() ? StringResource.JDK_BIN_JAR_CMD_WINDOWS : StringResource.JDK_BIN_JAR_CMD_UNIX;
        List<String> candidates = new ArrayList<String>();
        if (oracleHomePath != null)
            candidates.add(oracleHomePath + File.separator + "jdk" + tool);
        String javaHome = System.getProperty("java.home");
        if (javaHome != null)
        {
            candidates.add(javaHome + tool);
            // The parent of java.home covers a java.home that is the jre directory inside a JDK.
            candidates.add(new File(javaHome).getParent() + tool);
        }
        for (String c : candidates)
        {
            if (has(c))
                return c;
        }
        // Falls back to the command search, which throws NoSuchMethodException if jar is nowhere.
        return systemCommand("jar");
    }

    // ---- lookup ----

    private static String exe(String name)
    {
        return OPatchEnv.isWindows() ? name + ".exe" : name;
    }

    private static boolean has(String path)
    {
        // Must be a regular executable file. Null, meaning no home or nothing found, counts as
        // missing.
        if (path == null)
            return false;
        File f = new File(path);
        return f.isFile() && f.canExecute();
    }

    /** First executable of that name on OPatch.PATH or the system directories; null if none. */
    private static String systemPath(String name)
    {
        List<String> dirs = new ArrayList<String>();
        Properties props = OPatchEnv.getOPatchProperties();
        // Uses the loaded OPatch properties, falling back to the environment PATH when they or the
        // key are absent.
        String path = props == null ? null : props.getProperty("OPatch.PATH");
        if (path == null)
            path = System.getenv("PATH");
        if (path != null)
        {
            for (String d : path.split(File.pathSeparator))
            {
                // Empty entries, as from "a::b", are skipped; one would otherwise form a path at
                // the filesystem root, such as "/fuser".
                if (!d.equals(""))
                    dirs.add(d);
            }
        }
        if (!OPatchEnv.isWindows())
        {
            for (String d : SYSTEM_DIRS)
                dirs.add(d);
        }
        // Earlier directories win, so OPatch.PATH entries shadow the system directories.
        for (String d : dirs)
        {
            String c = d + File.separator + exe(name);
            if (has(c))
                return c;
        }
        return null;
    }

    private static String systemCommand(String name) throws NoSuchMethodException
    {
        String c = systemPath(name);
        if (c == null)
            throw new NoSuchMethodException("Command \"" + name + "\" not found.");
        return c;
    }

    private static String homePath(String name)
    {
        String oh = OPatchEnv.getOracleHome();
        // No Oracle home means no path, so the has methods report false and the get methods throw.
        if (oh == null || oh.equals(""))
            return null;
        return oh + File.separator + "bin" + File.separator + exe(name);
    }

    private static String homeCommand(String name) throws NoSuchMethodException
    {
        String c = homePath(name);
        // The message shows the full path when one was built and the bare name otherwise.
        if (!has(c))
            throw new NoSuchMethodException("Command \"" + (c == null ? name : c) + "\" not found.");
        return c;
    }

    private static String literalHome(String name)
    {
        // Built from the literal home rather than the real one, so the file need not exist and
        // nothing checks it.
        return StringResource.getLiteralOracleHome() + File.separator + "bin" + File.separator + exe(name);
    }
}
