package oracle.opatch;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.opatch.fmwpatchverbs.DeployActionEl;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchverbs.AutomationElement;
import oracle.opatch.patchverbs.ParserObject;

/**
 * What this OPatch version offers: the commands accepted as first argument and the public
 * OUSession methods that are not util commands.
 */
public class OPatchVersionSpecific
{
    /**
     * This class only holds constants and a static method, so it is never instantiated.
     */
    private OPatchVersionSpecific() {}

    /** Commands of the opatch script; support_opatch_cmds.txt lists them for the user. */
    public static final String[] AVAILABLE_MAIN_CMDS = {
        "apply", "compare", "lsinventory", "lsinv", "lspatches", "napply", "nrollback",
        "rollback", "version", "prereq", "query", "util", "update"
    };

    /** Commands of the obrepo script on a CAS repository; see support_obrepo_cmds.txt. */
    public static final String[] AVAILABLE_ZDT_CMDS = {
        "createview", "lsviews", "synchview", "destroyview", "attach", "detach", "tagbranch",
        "cleanup", "iscasrepospresent"
    };

    /** Public OUSession methods (and those of Object) that are helpers, never util commands. */
    public static final String[] DISABLED_UTILS = {
        "defaultOption", "defaultArgument", "checkMethod", "isReadOnly", "parsePatchLocs",
        "resetPHBaseDir", "isPatchBaseDirProvided", "setPatchBaseDirProvided", "getPatchBaseDir",
        "isPatchBaseFileProvided", "setPatchBaseFile", "getPatchLocation",
        "findCompositePatchLocations", "isComposite", "checkComposite", "findCompositeAndErrorOut",
        "getDeltaFileProcessor", "setDeltaFileProcessor", "getApplyPrereqResults",
        "addApplyPrereqResult", "addApplyPrereqResultStatus", "addPrereqResultArray",
        "isNeedThrowThrowableOnFirstFail", "setNeedThrowThrowableOnFirstFail", "isPhaseOneReport",
        "setPhaseOneReport", "getFileRefCount", "xmlinput", "cmd", "cmd_end", "ps", "fp", "dp",
        "fr", "dr", "mp", "phbasedir", "phbasefile",
        "equals", "hashCode", "toString", "getClass", "notify", "notifyAll", "wait"
    };

    /**
     * Reads an automation xml file of a patch: each element under the root is one step, run
     * before the patch files when its phase attribute is "pre". A &lt;deploy fileName=".." path=".."/&gt;
     * step deploys an artifact. A file that cannot be parsed is logged and gives null, so the
     * patch is loaded without it.
     */
    public static ParserObject loadAutomationFile(Path file)
    {
        try (InputStream is = Files.newInputStream(file)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and external DTDs are switched off, so parsing reads only this
            // file. A parser that rejects any of these features throws, and the file then gives
            // null below.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
            List<AutomationElement> steps = new ArrayList<AutomationElement>();
            // Only the direct children of the root become steps. Text and comment nodes are
            // skipped, and elements nested deeper are ignored.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) n;
                // A missing phase attribute reads as "", so the step runs after the patch files.
                // The value "PRE" also counts as pre.
                boolean pre = "pre".equalsIgnoreCase(e.getAttribute("phase"));
                // The tag match ignores case. A missing fileName or path attribute is passed on as
                // "".
                if (e.getTagName().equalsIgnoreCase("deploy")) {
                    steps.add(new DeployActionEl(pre, e.getAttribute("fileName"), e.getAttribute("path")));
                } else {
                    // Any other tag becomes a step that carries only its phase.
                    steps.add(new AutomationElement(pre));
                }
            }
            return new ParserObject(steps);
        } catch (Exception e) {
            OLogger.debug(new StringBuffer("OPatchVersionSpecific::loadAutomationFile() cannot parse "
                + file + ": " + e.getMessage()));
            return null;
        }
    }
}
