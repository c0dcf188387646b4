/*
 * Copies a staged patch's metadata into the home's per-patch inventory folder, and later removes
 * or repairs that saved copy. savePatchMetaFileToInventory creates the etc/config and jar folders
 * under the root returned by OPatchEnv.getPatchFilemapInfoLoc. It then copies each metadata file
 * the patch carries, regenerates actions.xml from the PatchObject, and passes the saved
 * inventory.xml to addNonRollbackableTagToInv when the patch is marked not rollbackable.
 * removePatchDirectoryStructure deletes the files named by PatchObject's path helpers and then the
 * folders, getOneOffEntry reads a saved patch back as a OneOffEntry, and
 * createMissingInventoryActionsFiles walks every folder under inventory/oneoffs to add
 * extension-less copies of actions.xml and inventory.xml. No state is shared beyond the separator
 * field, and failures in the save path record an error code with the state manager before a
 * RuntimeException is thrown.
 */
package oracle.opatch.ipm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static methods; all paths are assembled as strings with the platform separator and
 * then resolved to Path objects through the nio wrapper.
 */
public class HomeInventoryHelper
{
    /**
     * Platform separator from File.separator, for example "/" on Unix-like systems; every
     * hand-built path in this class joins its parts with it.
     */
    private static String fileSeparator = File.separator;

    /**
     * Succeeds only when every required step works: the three folders must be creatable,
     * inventory.xml or its fallback and actions.xml must be written, and the not-rollbackable edit
     * must succeed when it is needed. Optional files are copied only when the patch has them. A
     * failure throws at once, and this method does not remove files it already copied. patchObject
     * must supply a location, a triplet ID and its actions, since all three are used without null
     * checks.
     */
    public static void savePatchMetaFileToInventory(String oracleHomePath,
                                                    PatchObject patchObject)
            throws RuntimeException {
        String patchID = patchObject.getPatchID();
        String patchLoc = patchObject.getPatchLocation();
        boolean cont = true;
        StringBuffer buff = new StringBuffer("ApplySession::savePatchMetaFileToInventory()");
        OLogger.debug(buff);

        // The destination root is keyed by getTripletPatchID, not by getPatchID, and its layout is
        // whatever OPatchEnv returns for that ID.
        String ohPatchLocToSave = OPatchEnv
                .getPatchFilemapInfoLoc(oracleHomePath,
                        patchObject.getTripletPatchID());
        patchObject.getPatchLocation();
        // Builds the destination etc/config folder in two steps: with root R it is "R/etc/" here
        // and becomes "R/etc/config" once "config" is appended below, with no trailing separator,
        // so each file path adds its own separator, as in "R/etc/config/actions.xml".
        StringBuffer etcConfig = new StringBuffer(ohPatchLocToSave);
        etcConfig.append(fileSeparator).append("etc")
                .append(fileSeparator);
        etcConfig.toString();
        StringBuffer custom = new StringBuffer(ohPatchLocToSave);
        custom.append(fileSeparator).append("custom")
                .append(fileSeparator);
        custom.toString();
        etcConfig.append("config");

        // Each destination file path starts from a fresh copy of etcConfig's text; appending file
        // names straight onto etcConfig would chain them together, as in
        // "R/etc/config/actions.xml/composite.xml".
        StringBuffer ohActionLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("actions.xml");


        StringBuffer ohCompositeLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("composite.xml");
        StringBuffer ohInventoryLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append(
                "inventory.xml");
        StringBuffer ohMaintenanceAliasLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append(
                "maintenance_alias.xml");
        StringBuffer ohPADLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("patchdeploy.xml");
        StringBuffer ohDeployLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("deploy.xml");
        StringBuffer ohAutomationLoc =
                new StringBuffer(etcConfig.toString()).append(fileSeparator).append("automation.xml");
        StringBuffer ohInterviewLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("sequence" +
                ".xml");
        StringBuffer ohEmLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("em.xml");
        // The jar folder is "modules" when OPatchEnv.isNextGen() is true and "jlib" otherwise; the
        // source jar path below makes the same choice, so oext.jar keeps the same relative place
        // in both trees.
        StringBuffer jlibDir =
                new StringBuffer(ohPatchLocToSave).append(fileSeparator).append(OPatchEnv.isNextGen() ? "modules" :
                        "jlib");
        StringBuffer ohOextJar = new StringBuffer(jlibDir.toString()).append(fileSeparator).append("oext.jar");
        StringBuffer ohFileMappingLoc =
                new StringBuffer(etcConfig.toString()).append(fileSeparator).append("file-mapping.xml");
        Path patchLocFile = WrapperFactory.getNioServiceWrapper().getPath(ohPatchLocToSave);

        StringBuffer patchCustomLoc = new StringBuffer(patchLoc).append(fileSeparator).append("custom");
        // Source paths hang off the staged patch location patchLoc, with its etc/config folder
        // supplied by PatchObject.getEtcConfigPath rather than built by hand.
        String patchEtcConfig = PatchObject.getEtcConfigPath(patchLoc);
        StringBuffer patchActionLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append("actions.xml");
        StringBuffer patchCompositeLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append(
                "composite.xml");
        StringBuffer patchInventoryLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append(
                "inventory.xml");
        StringBuffer patchChecksumLoc = new StringBuffer(patchEtcConfig.toString()).append(fileSeparator).append(
                "checksum.xml");
        StringBuffer patchMaintenanceAliasLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append(
                "maintenance_alias.xml");
        StringBuffer patchPADLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append("patchdeploy.xml");
        StringBuffer patchDeployLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append("deploy.xml");
        StringBuffer patchAutomationLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append(
                "automation.xml");
        StringBuffer patchInterviewLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append("sequence" +
                ".xml");
        // Although it sits among the source paths, checksumLoc is the destination checksum.xml
        // under the home; patchChecksumLoc is the source.
        StringBuffer checksumLoc = new StringBuffer(etcConfig.toString()).append(fileSeparator).append("checksum.xml");
        StringBuffer patchOextJarFileLoc =
                new StringBuffer(patchLoc).append(fileSeparator).append(OPatchEnv.isNextGen() ? "modules" : "jlib").append(fileSeparator).
                append("oext.jar");
        StringBuffer patchEmXmlLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append("em.xml");
        StringBuffer patchFileMappingLoc =
                new StringBuffer(patchEtcConfig).append(fileSeparator).append("file-mapping.xml");
        boolean ok = true;
        // Files.createDirectories also makes any missing parents and does not fail when the folder
        // already exists as a directory; on an IOException the method records the error code and
        // stops with a message naming the destination root.
        if (!Files.exists(patchLocFile)) {
            try {
                Files.createDirectories(patchLocFile);
            } catch (IOException e) {
                OPatchStateManagerFactory.getInstance().setErrorCode(
                        117
                );
                throw new RuntimeException(
                        "HomeInventoryHelper::savePatchMetaFileToInventory() cannot copy patch object to " +
                                ohPatchLocToSave);
            }
        }

        // etc/config must exist before any metadata is copied into it; a failure here still
        // reports the root path, not etc/config.
        patchLocFile = WrapperFactory.getNioServiceWrapper().getPath(etcConfig.toString());
        if (!Files.exists(patchLocFile)) {
            try {
                Files.createDirectories(patchLocFile);
            } catch (IOException e) {
                OPatchStateManagerFactory.getInstance().setErrorCode(
                        117
                );
                throw new RuntimeException(
                        "HomeInventoryHelper::savePatchMetaFileToInventory() cannot copy patch object to " +
                                ohPatchLocToSave);
            }
        }

        // The jar folder is created even when the patch carries no oext.jar, so it can remain
        // empty.
        patchLocFile = WrapperFactory.getNioServiceWrapper().getPath(jlibDir.toString());
        if (!Files.exists(patchLocFile)) {
            try {
                Files.createDirectories(patchLocFile);
            } catch (IOException e) {
                OPatchStateManagerFactory.getInstance().setErrorCode(
                        117
                );
                throw new RuntimeException(
                        "HomeInventoryHelper::savePatchMetaFileToInventory() cannot copy patch object to " +
                                ohPatchLocToSave);
            }
        }

        // Every source and destination pair is resolved to a Path up front; the copies below use
        // these Paths or their string forms.
        String srcInv = patchInventoryLoc.toString();
        String dstInv = ohInventoryLoc.toString();
        Path srcInvFile = WrapperFactory.getNioServiceWrapper().getPath(srcInv);
        Path dstInvFile = WrapperFactory.getNioServiceWrapper().getPath(dstInv);
        String srcChecksum = patchChecksumLoc.toString();
        String dstChecksum = checksumLoc.toString();
        Path srcChecksumFile = WrapperFactory.getNioServiceWrapper().getPath(srcChecksum);
        Path dstChecksumFile = WrapperFactory.getNioServiceWrapper().getPath(dstChecksum);
        String srcMaintenanceAlias = patchMaintenanceAliasLoc.toString();
        String dstMaintenanceAlias = ohMaintenanceAliasLoc.toString();
        Path srcMaintenanceAliasFile = WrapperFactory.getNioServiceWrapper().getPath(srcMaintenanceAlias);
        Path dstMaintenanceAliasFile = WrapperFactory.getNioServiceWrapper().getPath(dstMaintenanceAlias);
        String srcPAD = patchPADLoc.toString();
        String dstPAD = ohPADLoc.toString();
        Path srcPADFile = WrapperFactory.getNioServiceWrapper().getPath(srcPAD);
        Path dstPADFile = WrapperFactory.getNioServiceWrapper().getPath(dstPAD);
        String srcDeploy = patchDeployLoc.toString();
        String dstDeploy = ohDeployLoc.toString();
        Path srcDeployFile = WrapperFactory.getNioServiceWrapper().getPath(srcDeploy);
        Path dstDeployFile = WrapperFactory.getNioServiceWrapper().getPath(dstDeploy);
        String srcInterview = patchInterviewLoc.toString();
        String dstInterview = ohInterviewLoc.toString();
        Path srcInterviewFile = WrapperFactory.getNioServiceWrapper().getPath(srcInterview);
        Path dstInterviewFile = WrapperFactory.getNioServiceWrapper().getPath(dstInterview);
        String srcAutomation = patchAutomationLoc.toString();
        String dstAutomation = ohAutomationLoc.toString();
        Path srcAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(srcAutomation);
        Path dstAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(dstAutomation);
        // actions.xml has only a destination path because it is written from
        // patchObject.actionsToXML() rather than copied from the patch.
        String dstAct = ohActionLoc.toString();
        Path dstActFile = WrapperFactory.getNioServiceWrapper().getPath(dstAct);
        String srcComposite = patchCompositeLoc.toString();
        String dstComposite = ohCompositeLoc.toString();
        Path srcCompositeFile = WrapperFactory.getNioServiceWrapper().getPath(srcComposite);
        Path dstCompositeFile = WrapperFactory.getNioServiceWrapper().getPath(dstComposite);
        Path ohEmLocFile = WrapperFactory.getNioServiceWrapper().getPath(ohEmLoc.toString());

        Path patchEmLocFile = WrapperFactory.getNioServiceWrapper().getPath(patchEmXmlLoc.toString());
        String srcOext = patchOextJarFileLoc.toString();
        String dstOext = ohOextJar.toString();
        Path srcOextFile = WrapperFactory.getNioServiceWrapper().getPath(srcOext);
        Path dstOextFile = WrapperFactory.getNioServiceWrapper().getPath(dstOext);
        String srcFileMapping = patchFileMappingLoc.toString();
        String dstFileMapping = ohFileMappingLoc.toString();
        Path srcFileMappingFile = WrapperFactory.getNioServiceWrapper().getPath(srcFileMapping);
        Path dstFileMappingFile = WrapperFactory.getNioServiceWrapper().getPath(dstFileMapping);

        if (!Files.exists(srcInvFile)) {

            // no inventory.xml in the patch, fall back to the "inventory" file
            patchInventoryLoc = new StringBuffer(patchEtcConfig).append(fileSeparator).append("inventory");
            srcInv = patchInventoryLoc.toString();
            srcInvFile = WrapperFactory.getNioServiceWrapper().getPath(srcInv);
        }
        // The inventory copy is the only one without an existence check, so it is attempted even
        // when neither inventory.xml nor the fallback file exists. The destination is always named
        // inventory.xml, even when the source was the fallback file.
        try {
            SystemCall.copyFile(
                    WrapperFactory.getNioServiceWrapper().getPath(srcInvFile.toString()),
                    WrapperFactory.getNioServiceWrapper().getPath(dstInvFile.toString())
            );

            // Each optional file is copied only when the patch contains it, so nothing is copied
            // for a patch without, say, patchdeploy.xml; only this copy is logged.
            if (Files.exists(srcPADFile)) {
                OLogger.printlnOnLog("Saving \"" + dstPAD + "\"" + " to OH.");
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcPADFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstPADFile.toString())
                                           );
            }

            if (Files.exists(srcCompositeFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcCompositeFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstCompositeFile.toString())
                                           );
            }

            if (Files.exists(srcMaintenanceAliasFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcMaintenanceAliasFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstMaintenanceAliasFile.toString())
                                           );
            }

            if (Files.exists(srcDeployFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcDeployFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstDeployFile.toString())
                                           );
            }

            if (Files.exists(srcInterviewFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcInterviewFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstInterviewFile.toString())
                                           );
            }

            if (Files.exists(srcAutomationFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcAutomationFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstAutomationFile.toString())
                                           );
            }

            if (Files.exists(patchEmLocFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(patchEmLocFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(ohEmLocFile.toString())
                                           );
            }
            // commitChecksumXML gets the destination checksum path first. The plain copy that
            // follows runs only when the destination still has no checksum.xml and the patch has
            // one, so it never overwrites a file already there, including one that call produced.
            OPatchSessionHelper.commitChecksumXML(checksumLoc.toString(), patchObject, oracleHomePath);
            if (!Files.exists(dstChecksumFile) && Files.exists(srcChecksumFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcChecksumFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstChecksumFile.toString())
                                           );
            }
            // The actions XML string is parsed into a DOM and then written back out, so text that
            // is not well-formed XML fails here instead of being saved. Any exception in this
            // block records error code 116 and is rethrown wrapped in a RuntimeException.
            String actionsXML = patchObject.actionsToXML();
            StringReader actionsReader = new StringReader(actionsXML);
            Document actionsDoc = null;
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                actionsDoc = builder.parse(new InputSource(actionsReader));
                // Files.newBufferedWriter with no open options creates the file or truncates an
                // existing one, and encodes what the transformer writes as UTF-8.
                BufferedWriter actionsWriter = Files.newBufferedWriter(dstActFile, Charset.forName("UTF-8"));
                StreamResult xmlStream = new StreamResult(actionsWriter);
                DOMSource source = new DOMSource(actionsDoc);
                // A transformer with no stylesheet and no output properties copies the DOM
                // unchanged, without the indenting that addNonRollbackableTagToInv requests.
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.transform(source, xmlStream);
                actionsWriter.close();
            } catch (Exception e) {
                OPatchStateManagerFactory.getInstance()
                        .setErrorCode(116);
                OLogger.printlnOnLog("Not able to save actions.xml file to inventory.");
                RuntimeException re = new RuntimeException(e);
                throw re;
            }
            // A failed jar copy records the same error code as actions.xml, logs a message, and
            // rethrows the original exception rather than a wrapped one.
            if (Files.exists(srcOextFile)) {
                try {
                    SystemCall.copyFile(
                            WrapperFactory.getNioServiceWrapper().getPath(srcOextFile.toString()),
                            WrapperFactory.getNioServiceWrapper().getPath(dstOextFile.toString())
                                               );
                } catch (RuntimeException e) {
                    OPatchStateManagerFactory.getInstance()
                            .setErrorCode(116);
                    OLogger.printlnOnLog("Not able to copy oext.jar to inventory.");
                    throw e;
                }
            }
            // file-mapping.xml has no handler of its own, so a failed copy propagates without an
            // error code being set here.
            if (Files.exists(srcFileMappingFile)) {
                SystemCall.copyFile(
                        WrapperFactory.getNioServiceWrapper().getPath(srcFileMappingFile.toString()),
                        WrapperFactory.getNioServiceWrapper().getPath(dstFileMappingFile.toString())
                                           );
            }
            // This edit must follow the inventory copy above because it rewrites the saved
            // destination copy; the patch's own inventory file is not touched.
            try {
                if (patchObject.isNotRollBackable()) {
                    addNonRollbackableTagToInv(dstInvFile);
                }
            } catch (Exception e) {
                OPatchStateManagerFactory.getInstance().setErrorCode(116);
                OLogger.printlnOnLog("Not able to modify inventory.xml to add non rollbackable flag.");
                RuntimeException re = new RuntimeException(e);
                throw re;
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Ensures the XML file has a not_rollbackable element with text "true", and rewrites the file
     * only when something changes. The first such element anywhere in the document is used. When
     * none exists, one is appended as the last child of the root, so "<inventory><a/></inventory>"
     * becomes "<inventory><a/><not_rollbackable>true</not_rollbackable></inventory>" before
     * indenting. Parser, I/O and transformer errors are thrown to the caller.
     */
    private static void addNonRollbackableTagToInv(Path invFile)
            throws ParserConfigurationException, SAXException, IOException, TransformerException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities from the inventory file
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(invFile.toFile());
        Element root = document.getDocumentElement();
        // getElementsByTagName searches the whole tree in document order, so a nested
        // not_rollbackable counts, and only the first match is read or changed.
        NodeList nodeList = document.getElementsByTagName("not_rollbackable");
        Element nonRollBackEle;
        if (nodeList != null && nodeList.getLength() > 0) {
            nonRollBackEle = (Element) nodeList.item(0);
            String value = nonRollBackEle.getTextContent();
            // The check ignores case, so "TRUE" counts as set, but the text is not trimmed: " true
            // ", an empty element or "false" all fall through and are rewritten to "true".
            if (value != null && value.equalsIgnoreCase("true")) {
                OLogger.debug(
                        "The not_rollbackable tag is already set to true. Hence not modifying the invetory file - " +
                                invFile);
                return;
            } else {
                OLogger.debug(
                        "The not_rollbackable tag is set to false. Hence modifying the value in invetory file - " +
                                invFile);
            }
        } else {
            OLogger.debug("The not_rollbackable tag does not exist in the invetory file - "+invFile+". Adding the tag");
            nonRollBackEle = document.createElement("not_rollbackable");
            root.appendChild(nonRollBackEle);
        }

        // setTextContent replaces all of the element's children with a single text node, so any
        // markup nested inside the element is dropped.
        nonRollBackEle.setTextContent("true");
        DOMSource source = new DOMSource(document);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The output goes back to the same file that was parsed; this works because the whole
        // document is already in memory before writing starts.
        StreamResult result = new StreamResult(invFile.toFile());
        transformer.transform(source, result);
        OLogger.printlnOnLog(
                "The invetory file - " + invFile + " successfully modified to add not_rollbackable tag");
    }

    /**
     * Loads the saved patch with PatchObject.getInstance, letting OPatchEnv.needSearchTripletID()
     * choose how the ID is looked up, and converts it with toOneOffEntry using the label
     * "ORACLE_HOME". Any exception while loading becomes a RuntimeException whose message lists
     * likely causes and whose cause is the original exception. Exceptions from toOneOffEntry are
     * not caught here.
     */
    public static OneOffEntry getOneOffEntry(String oracleHomePath, String patchID)
            throws RuntimeException {
        PatchObject patchObject = null;
        try {
            patchObject = PatchObject.getInstance(oracleHomePath, patchID, OPatchEnv.needSearchTripletID());
        } catch (Exception e) {
            StringBuffer buff = new StringBuffer("Unable to create patchObject\n");
            buff.append("Possible causes are:\n");
            StringBuffer sb = new StringBuffer();
            // The path shown to the user uses the literal text ORACLE_HOME rather than
            // oracleHomePath; for patchID "123" on a Unix-like system it reads
            // "ORACLE_HOME/inventory/oneoffs/123".
            sb.append("ORACLE_HOME" + fileSeparator);
            sb.append("inventory");
            sb.append(fileSeparator);
            sb.append("oneoffs" + fileSeparator + patchID);
            buff.append("   " + sb);
            buff.append(" is corrupted. ");
            // When the cause has a message, that message is appended as the explanation. Only a
            // cause without a message gets the read-permission hint and the advice naming the
            // location returned by IPMUtil.getCompsXMLLocation.
            if (e.getMessage() != null) {
                buff.append(e.getMessage()).append("\n");
            } else {
                buff.append("\n");
                buff.append("   No read permission to above directory\n");
                buff.append("Please remove one-off entry [ " + patchID);
                String comps = IPMUtil.getCompsXMLLocation(oracleHomePath);
                buff.append(" ] from " + comps + " and retry if above directory corrupted, ");
                buff.append("or Please check the contents of the directory ");
                buff.append(sb);
                buff.append(" for read permission");
            }
            // make sure we return a RuntimeException
            RuntimeException re = new RuntimeException(buff.toString(), e);
            throw re;
        }
        return patchObject.toOneOffEntry("ORACLE_HOME");
    }

    /**
     * Deletes the saved per-patch folder in an order that lets Files.delete succeed: known files
     * first, then etc/config before etc, then the jar folder, and finally whatever remains under
     * the root through OPatchSessionHelper.deleteRecurse. Files.delete throws when a folder is not
     * empty, so an unexpected file inside etc/config, etc or the jar folder stops the method with
     * that exception before the root is reached. Every step checks Files.exists first, so a partly
     * saved folder can still be removed.
     */
    public static void removePatchDirectoryStructure(String ohPatchLocToSave)
            throws Exception {

            /*
            patchdirectory/
                    etc/
                        config/
                              actions.xml
                     custom/
                         all files/folders
                     <others if any>
            */
        String actionsFile = PatchObject.getActionFilePath(ohPatchLocToSave);
        String actionsFileWithoutXML = PatchObject.getActionWithOutXMLFilePath(ohPatchLocToSave);
        String inventoryFile = PatchObject.getInventoryFilePath(ohPatchLocToSave);
        String padFile = PatchObject.getPADFilePath(ohPatchLocToSave);
        String inventoryFileWithoutXML = PatchObject.getInventoryWithOutXMLFilePath(ohPatchLocToSave);
        String etcPath = PatchObject.getEtcPath(ohPatchLocToSave);
        String etcConfigPath = PatchObject.getEtcConfigPath(ohPatchLocToSave);
        String jlibPath = PatchObject.getJlibPath(ohPatchLocToSave);
        String oextJarFile = PatchObject.getExternalJarFilePath(ohPatchLocToSave);
        String emXmlFile = PatchObject.getEmXmlFilePath(ohPatchLocToSave);
        String interviewFile = PatchObject.getInterviewFilePath(ohPatchLocToSave);
        String deployFile = PatchObject.getDeployFilePath(ohPatchLocToSave);
        String automationFile = PatchObject.getAutomationFilePath(ohPatchLocToSave);
        String checksumFile = PatchObject.getChecksumFilePath(ohPatchLocToSave);
        String compositeFile = PatchObject.getCompositeFilePath(ohPatchLocToSave);
        Path ohCompositeLocFile = WrapperFactory.getNioServiceWrapper().getPath(compositeFile);
        Path patchLocFile = WrapperFactory.getNioServiceWrapper().getPath(ohPatchLocToSave);
        Path patchLocEtcFile = WrapperFactory.getNioServiceWrapper().getPath(etcPath);
        Path patchLocEtcConfigFile = WrapperFactory.getNioServiceWrapper().getPath(etcConfigPath);
        Path ohActionLocFile = WrapperFactory.getNioServiceWrapper().getPath(actionsFile);
        Path ohActionWoXmlLocFile = WrapperFactory.getNioServiceWrapper().getPath(actionsFileWithoutXML);
        Path ohInventoryLocFile = WrapperFactory.getNioServiceWrapper().getPath(inventoryFile);
        Path ohInventoryWoXmlLocFile = WrapperFactory.getNioServiceWrapper().getPath(inventoryFileWithoutXML);
        Path ohPADLocFile = WrapperFactory.getNioServiceWrapper().getPath(padFile);
        Path patchLocJlibFile = WrapperFactory.getNioServiceWrapper().getPath(jlibPath);
        Path ohOextJarFile = WrapperFactory.getNioServiceWrapper().getPath(oextJarFile);
        Path ohEmXmlFile = WrapperFactory.getNioServiceWrapper().getPath(emXmlFile);
        Path ohInterviewFile = WrapperFactory.getNioServiceWrapper().getPath(interviewFile);
        Path ohDeployFile = WrapperFactory.getNioServiceWrapper().getPath(deployFile);
        Path ohAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(automationFile);
        Path ohChecksumFile = WrapperFactory.getNioServiceWrapper().getPath(checksumFile);
        Path fileMappingPath = WrapperFactory.getNioServiceWrapper().getPath(PatchObject.getFileMappingPath(ohPatchLocToSave));
        try {
            // Both the .xml files and their extension-less twins are removed, which covers the
            // copies that createMissingInventoryActionsFiles adds.
            if (Files.exists(ohInventoryLocFile)) {
                Files.delete(ohInventoryLocFile);
            }
            if (Files.exists(ohPADLocFile)) {
                Files.delete(ohPADLocFile);
            }
            if (Files.exists(ohInventoryWoXmlLocFile)) {
                Files.delete(ohInventoryWoXmlLocFile);
            }
            if (Files.exists(ohEmXmlFile)) {
                Files.delete(ohEmXmlFile);
            }
            if (Files.exists(ohActionLocFile)) {
                Files.delete(ohActionLocFile);
            }
            if (Files.exists(ohCompositeLocFile)) {
                Files.delete(ohCompositeLocFile);
            }
            if (Files.exists(ohChecksumFile)) {
                Files.delete(ohChecksumFile);
            }
            if (Files.exists(fileMappingPath)) {
                Files.delete(fileMappingPath);
            }

            if (Files.exists(ohActionWoXmlLocFile)) {
                Files.delete(ohActionWoXmlLocFile);
            }
            if (Files.exists(ohInterviewFile)) {
                Files.delete(ohInterviewFile);
            }
            if (Files.exists(ohDeployFile)) {
                Files.delete(ohDeployFile);
            }
            if (Files.exists(ohAutomationFile)) {
                Files.delete(ohAutomationFile);
            }
            if (Files.exists(ohOextJarFile)) {
                Files.delete(ohOextJarFile);
            }
            // Folders are deleted only after the files inside them, and etc/config must go before
            // etc, because Files.delete does not remove non-empty folders.
            if (Files.exists(patchLocEtcConfigFile)) {
                Files.delete(patchLocEtcConfigFile);
            }
            if (Files.exists(patchLocEtcFile)) {
                Files.delete(patchLocEtcFile);
            }
            if (Files.exists(patchLocJlibFile)) {
                Files.delete(patchLocJlibFile);
            }
            if (Files.exists(patchLocFile)) {
                //also delete whatever is left, such as the custom folder
                OPatchSessionHelper.deleteRecurse(ohPatchLocToSave);
                Files.delete(patchLocFile);
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /*
     * For each patch folder under the home's inventory/oneoffs, copies
     * etc/config/actions.xml and etc/config/inventory.xml to their names
     * without the .xml extension when those files are missing.
     * */
    protected static void createMissingInventoryActionsFiles(String oracleHomePath) {
        // Never throws: a missing or unreadable oneoffs folder is caught by the outer handler and
        // only logged. Each file pair has its own handler, so a failure for one file does not skip
        // the other file or the remaining folders.
        try {
            StringBuffer ohOneoffs =
                    new StringBuffer(oracleHomePath).append(fileSeparator).append("inventory")
                            .append(fileSeparator).append("oneoffs");
            StringBuffer etcConfig = new StringBuffer("etc");
            etcConfig.append(fileSeparator);
            etcConfig.append("config");
            etcConfig.append(fileSeparator);
            // These names are relative, and the two-argument getPath joins them to each patch
            // folder, so folder "R/inventory/oneoffs/123" yields
            // "R/inventory/oneoffs/123/etc/config/actions".
            String actions = etcConfig.toString() + "actions";
            String actionsXML = etcConfig.toString() + "actions" + ".xml";
            String inventory = etcConfig.toString() + "inventory";
            String inventoryXML = etcConfig.toString() + "inventory" + ".xml";
            Path oneoffsFolder = WrapperFactory.getNioServiceWrapper().getPath(ohOneoffs.toString());
            DirectoryStream<Path> patchSubfolders = Files.newDirectoryStream(oneoffsFolder);
            for (Path patchSubfolder : patchSubfolders) {
                // Plain files directly under oneoffs are skipped; only folders are treated as
                // patches.
                if (Files.isDirectory(patchSubfolder)) {
                    //handle actions.xml & actions file
                    try {
                        Path fileActions = WrapperFactory.getNioServiceWrapper()
                                .getPath(patchSubfolder.toString(), actions);
                        Path fileActionsXML = WrapperFactory.getNioServiceWrapper()
                                .getPath(patchSubfolder.toString(), actionsXML);
                        // The copy goes only from the .xml file to the extension-less name, and
                        // only when the latter is absent, so an existing extension-less file is
                        // never overwritten.
                        if (Files.exists(fileActionsXML) && !Files.exists(fileActions)) {
                            SystemCall.copyFile(
                                    WrapperFactory.getNioServiceWrapper().getPath(fileActionsXML.toString()),
                                    WrapperFactory.getNioServiceWrapper().getPath(fileActions.toString()));
                        }
                    } catch (Exception e) {
                        OLogger.printStackTrace(e);
                    }

                    try {
                        //handle inventory.xml & inventory file
                        Path fileInventory = WrapperFactory.getNioServiceWrapper()
                                .getPath(patchSubfolder.toString(), inventory);
                        Path fileInventoryXML = WrapperFactory.getNioServiceWrapper()
                                .getPath(patchSubfolder.toString(), inventoryXML);
                        // The same rule holds for inventory: it is filled from inventory.xml only
                        // when missing, and an existing inventory file is left as it is.
                        if (Files.exists(fileInventoryXML) && !Files.exists(fileInventory)) {
                            SystemCall.copyFile(
                                    WrapperFactory.getNioServiceWrapper().getPath(fileInventoryXML.toString()),
                                    WrapperFactory.getNioServiceWrapper().getPath(fileInventory.toString()));
                        }
                    } catch (Exception e) {
                        OLogger.printStackTrace(e);
                    }
                }
            }

        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
    }
}
