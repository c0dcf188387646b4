/*
 * Parses a patch's actions XML into a list of PatchComponent objects, each filled with PatchAction
 * objects sorted into per-kind lists of the component. The constructor parses the document at once
 * and closes the stream, so parseActionsContent works on the in-memory document. Each action keeps
 * a running position counter, its start tag and the patch object. Unknown tags are resolved by
 * reflection to plugin classes, first on this class's loader and then on the patch's own jar
 * loader, and are built with a fixed four-argument constructor.
 */
package oracle.opatch;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;

import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.StringSubsAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a patch's actions file ("oneoff_actions"): one element per component, named by the
 * component and carrying "version", "opt_req" (R required, O optional) and "symbol", holding one
 * element per action. copy, jar, delete_jar, archive, make, delete and string_subs are built in;
 * any other action "x" is the plugin class oracle.opatch.opatchactions.xAction, or a class of the
 * patch's oext.jar, built from the element's attribute names and values.
 */
public class ActionsFileParser
{
    static final String PLUGIN_PACKAGE = "oracle.opatch.opatchactions.";

    private final Document document;
    private final JarClassLoader oextJarLoader;
    private final String patchFilesLocation;
    private final PatchObject patchObject;
    /**
     * Running count of component and action elements visited, starting at 0: a component with two
     * actions followed by another component gives 1, 2, 3 and then 4.
     */
    private int lineNumber = 0;

    public ActionsFileParser(Path actionFile, JarClassLoader oextJarLoader,
                             String patchFilesLocation, PatchObject patchObject) throws Exception
    {
        this(Files.newInputStream(actionFile), oextJarLoader, patchFilesLocation, patchObject);
    }

    public ActionsFileParser(InputStream actions, JarClassLoader oextJarLoader,
                             String patchFilesLocation, PatchObject patchObject) throws Exception
    {
        try
        {
            // The stream is closed in the finally block even when parsing fails, so the Path
            // constructor leaves no open file.
            this.document = PatchObjectUtil.parseXMLFile(actions);
        }
        finally
        {
            actions.close();
        }
        this.oextJarLoader = oextJarLoader;
        this.patchFilesLocation = patchFilesLocation;
        this.patchObject = patchObject;
    }

    /** The components of the patch, in file order, each with its actions. */
    public LinkedList parseActionsContent() throws Exception
    {
        LinkedList components = new LinkedList();
        for (Element ce : PatchObjectUtil.children(document.getDocumentElement(), null))
        {
            lineNumber++;
            String symbol = ce.getAttribute("symbol");
            // Any value other than "O" in any case, including a missing attribute, makes the
            // component required.
            boolean required = !"O".equalsIgnoreCase(ce.getAttribute("opt_req"));
            PatchComponent pc = new PatchComponent(ce.getNodeName(), ce.getAttribute("version"),
                                                   symbol.equals("") ? null : symbol, required);
            // The component's raw entry is its start tag left open plus the matching end tag,
            // while actions get a self-closed tag.
            pc.setRawActionEntry(new String[] { startTag(ce, false), "</" + ce.getNodeName() + ">" });
            for (Element ae : PatchObjectUtil.children(ce, null))
            {
                lineNumber++;
                addAction(pc, ae);
            }
            components.add(pc);
        }
        return components;
    }

    private void addAction(PatchComponent pc, Element e) throws Exception
    {
        String tag = e.getNodeName();
        PatchAction action;
        LinkedList list;
        if (tag.equals("copy"))
        {
            String fileName = e.getAttribute("file_name");
            String name = e.getAttribute("name");
            if (name.equals(""))
                name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            String fileVersion = e.getAttribute("file_version");
            // The final flag is true exactly when file_version is non-empty.
            action = new CopyAction(pc, name, e.getAttribute("path"), fileName, lineNumber,
                                    "true".equalsIgnoreCase(e.getAttribute("update_timestamp")),
                                    fileVersion, e.getAttribute("diag_str"),
                                    "true".equalsIgnoreCase(e.getAttribute("retain_permission")),
                                    e.getAttribute("permission"), !fileVersion.equals(""));
            list = pc.copyList;
        }
        else if (tag.equals("jar"))
        {
            action = new JarAction(pc, e.getAttribute("name"), e.getAttribute("path"),
                                   e.getAttribute("class"), lineNumber);
            list = pc.jarList;
        }
        else if (tag.equals("delete_jar"))
        {
            action = new DeleteJarAction(pc, e.getAttribute("name"), e.getAttribute("path"),
                                         e.getAttribute("class"), lineNumber,
                                         !"false".equalsIgnoreCase(e.getAttribute("required")));
            list = pc.deleteJarList;
        }
        else if (tag.equals("archive"))
        {
            action = new ArchiveAction(pc, e.getAttribute("name"), e.getAttribute("path"),
                                       e.getAttribute("object_name"), lineNumber);
            list = pc.archiveList;
        }
        else if (tag.equals("make"))
        {
            action = new MakeAction(pc, e.getAttribute("make_file"), e.getAttribute("make_target"),
                                    e.getAttribute("change_dir"), lineNumber);
            list = pc.makeList;
        }
        else if (tag.equals("delete"))
        {
            String fileVersion = e.getAttribute("file_version");
            action = new DeleteAction(pc, e.getAttribute("name"), e.getAttribute("path"),
                                      !"false".equalsIgnoreCase(e.getAttribute("required")),
                                      e.getAttribute("file_name"),
                                      "true".equalsIgnoreCase(e.getAttribute("is_dir")),
                                      fileVersion, !fileVersion.equals(""),
                                      "true".equalsIgnoreCase(e.getAttribute("oneway")),
                                      "true".equalsIgnoreCase(e.getAttribute("backup_zip")),
                                      lineNumber);
            list = pc.deleteList;
        }
        else if (tag.equals("string_subs"))
        {
            action = new StringSubsAction(pc, e.getAttribute("path"), e.getAttribute("file_name"),
                                          lineNumber);
            list = pc.stringSubsList;
        }
        else
        {
            // Names and values are parallel lists in the order the DOM attribute map gives, which
            // the plugin constructor receives together.
            ArrayList names = new ArrayList();
            ArrayList values = new ArrayList();
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                names.add(attrs.item(i).getNodeName());
                values.add(attrs.item(i).getNodeValue());
            }
            // A class found on this class's loader goes to pluginList; only when it is absent and
            // a patch jar loader exists are the bare tag and then the package name tried there.
            Class<?> cls = pluginClass(PLUGIN_PACKAGE + tag + "Action", getClass().getClassLoader());
            list = pc.pluginList;
            if (cls == null && oextJarLoader != null)
            {
                cls = pluginClass(tag, oextJarLoader);
                if (cls == null)
                    cls = pluginClass(PLUGIN_PACKAGE + tag + "Action", oextJarLoader);
                list = pc.externalPluginList;
            }
            if (cls == null)
                throw new Exception("Unknown action \"" + tag + "\" for component \""
                                    + pc.getName() + "\" in the actions file of patch location \""
                                    + patchFilesLocation + "\".");
            // getConstructor finds only a public constructor with exactly these parameter types,
            // otherwise NoSuchMethodException propagates, and a class that is not a PatchAction
            // fails at the cast below.
            Constructor<?> ctor = cls.getConstructor(PatchComponent.class, ArrayList.class,
                                                     ArrayList.class, Integer.class);
            action = (PatchAction)ctor.newInstance(pc, names, values, Integer.valueOf(lineNumber));
        }
        // Every action, built-in or plugin, gets its raw entry and patch object before it joins
        // its list.
        action.setRawActionEntry(startTag(e, true));
        action.setPatchObject(patchObject);
        list.add(action);
    }

    private static Class<?> pluginClass(String name, ClassLoader loader)
    {
        try
        {
            // Loading initialises the class, running its static initialisers; only
            // ClassNotFoundException is mapped to null, so other loading errors propagate.
            return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /** The element's start tag as written in the file, self-closed when empty. */
    private static String startTag(Element e, boolean close)
    {
        StringBuffer buff = new StringBuffer("<").append(e.getNodeName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node a = attrs.item(i);
            // Names are written as they are, while each value goes through
            // XMLConverter.getXMLString.
            buff.append(' ').append(a.getNodeName()).append("=\"")
                .append(XMLConverter.getXMLString(a.getNodeValue())).append('"');
        }
        return buff.append(close ? "/>" : ">").toString();
    }
}
