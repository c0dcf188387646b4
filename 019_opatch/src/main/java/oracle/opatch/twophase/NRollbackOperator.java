/*
 * Rolls patches back through NRollback against a shadow home, then works out which paths in the
 * Oracle home the rollback has to delete. modify sends the patch IDs to NRollback.legacy_process.
 * setPatchActions then gives each patch its readme and script actions from its backup directory,
 * and getRemovedFiles builds the removal map. Each map key is a Path made from a string relative
 * to the Oracle home, and each value is that same string. A copied file is listed in two cases:
 * its backup is gone, it is not recorded as unchanged and the shadow home has no copy of it; or
 * its backup is a regular file where the Oracle home now has a directory.
 */
package oracle.opatch.twophase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oracle.opatch.CopyAction;
import oracle.opatch.InitReadMeAction;
import oracle.opatch.InitScriptAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PostReadMeAction;
import oracle.opatch.PostScriptAction;
import oracle.opatch.PreReadMeAction;
import oracle.opatch.PreScriptAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.NRollback;
import oracle.opatch.opatchutil.obfuscation.ObfuscationUtil;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Supplies the hooks that PhaseOneOperator declares for n-rollback: the file prefix and key
 * postfix, how the input patch list is built, and which patches have scripts saved.
 */
public class NRollbackOperator extends PhaseOneOperator {
    @Override
    public Map<Path, String> modify(String soh, PatchObject[] rollbackPatch) {
        // Only the patch IDs go to NRollback, in the same order as rollbackPatch; a null array
        // fails here before any work is done.
        String[] patchesToRollback = new String[rollbackPatch.length];
        for (int i = 0; i < rollbackPatch.length; i++) {
            patchesToRollback[i] = rollbackPatch[i].getPatchID();
        }
        // legacy_process gets the shadow home, while the action and removal steps after it use
        // OPatchEnv.getOracleHome(), so both homes play a part in the result.
        NRollback.legacy_process(soh, patchesToRollback);
        setPatchActions(OPatchEnv.getOracleHome(), rollbackPatch);
        Map<Path, String> remove = new HashMap<Path, String>();
        // getRemovedFiles checks the backups and the shadow home in turn for each patch; an empty
        // patch array gives an empty map.
        remove = getRemovedFiles(OPatchEnv.getOracleHome(), soh, rollbackPatch);
        return remove;
    }

    @Override
    public String getPrefix() {
        // Gives <prerequisite result dir of the current Oracle home>/nrollback.key;
        // getNewScriptLoc uses this as the base name of every rewritten post readme and post
        // script.
        return OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) + File.separator + "nrollback.key";
    }

    @Override
    public String getKeyPostfix() {
        return "nrollback";
    }
    
    @Override
    public PatchObject[] buildInputPatchList(PatchObject patch, 
                                             PatchObject[] patchList) {
        // A non-composite patch rolls back alone. A composite sub-patch that is not active
        // contributes nothing. An active one pulls in every composite patch in patchList, not only
        // itself, and keeps the order of patchList.
        if (patch.getIsComposite()) {
            if (patch.isActiveCompositeSubPatch()) {
                List<PatchObject> piPatches = new ArrayList<PatchObject>();
                for (PatchObject p : patchList) {
                    if (p.getIsComposite()) {
                        piPatches.add(p);
                    }
                }
                return piPatches.toArray(new PatchObject[piPatches.size()]);
            } else {
                return new PatchObject[0];
            }
        } else {
            return new PatchObject[]{patch};
        }
    }
    
    @Override
    public List<PatchObject> getScriptsSavePatchList(PatchObject p,
                                                     PatchObject[] piList){
        // The ArrayList constructor copies the elements, so callers can add or remove entries
        // without touching piList; p is not used.
        return new ArrayList<PatchObject>(Arrays.asList(piList));
    }
    
    // set readme & scripts for pipatch
    private void setPatchActions(String oracleHomePath, PatchObject[] patches) {
        // For each patch, the init and pre actions point straight at the files in the patch's
        // backup directory. The post readme and post script are first copied to new files under
        // getPrefix(), and the post actions point at those copies. The actions are set on the
        // PatchObject instances passed in, so the caller's array sees the change.
        OLogger.justlog(OLogger.INFO, 
        "ENTERING METHOD: NRollbackOperator::setPatchActions (String oracleHomePath, PatchObject[] patches)");

        for (PatchObject po : patches) {
            String cookedPatchID = po.getCookedPatchID();
            // The backup directory is keyed by the cooked patch ID, not the raw ID that
            // getNewScriptLoc puts in the copy's name.
            String prevAppliedPatchLocation = 
                OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, 
                                                      cookedPatchID);
            String preReadMeLoc = 
                PatchObject.getPreReadMeFilePath(prevAppliedPatchLocation);
            String postReadMeLoc = 
                PatchObject.getPostReadMeFilePath(prevAppliedPatchLocation);
            String initReadMeLoc = 
                PatchObject.getInitReadMeFilePath(prevAppliedPatchLocation);
            String initScriptLoc = 
                PatchObject.getInitScriptFilePath(prevAppliedPatchLocation);
            String preScriptLoc = 
                PatchObject.getPreScriptFilePath(prevAppliedPatchLocation);
            String postScriptLoc = 
                PatchObject.getPostScriptFilePath(prevAppliedPatchLocation);

            po.setInitReadMeAction(new InitReadMeAction(initReadMeLoc));
            po.setInitScriptAction(new InitScriptAction(initScriptLoc));
            po.setPreReadMeAction(new PreReadMeAction(preReadMeLoc));
            po.setPreScriptAction(new PreScriptAction(preScriptLoc));

            // get rollback script&readme content 
            // create new scripts, re-write content to new scripts

            String postReadMeContent = readScriptContent(postReadMeLoc);
            String newPostReadMeLoc = 
                writeScriptContent(postReadMeContent, po, ".newpost.readme.");

            String postScriptContent = readScriptContent(postScriptLoc);
            String newPostScriptLoc = 
                writeScriptContent(postScriptContent, po, ".newpost.");

            po.setPostReadMeAction(new PostReadMeAction(newPostReadMeLoc));
            po.setPostScriptAction(new PostScriptAction(newPostScriptLoc));
        }

        OLogger.justlog(OLogger.INFO, 
                        "EXITING METHOD: NRollbackOperator::setPatchActions (String oracleHomePath, PatchObject[] patches)");
    }

    /**
     * read scripts locations, return the contents
     */
    private String readScriptContent(String scriptLoc) {
        // Rebuilds the text line by line and appends "\n" after every line. A CRLF file therefore
        // comes back with LF endings, a file with at least one line always ends in a newline, and
        // an empty file gives "". The stream is decoded with the platform default charset. Any
        // failure while opening or reading is logged and returns null.
        OLogger.justlog(OLogger.INFO, 
                        "ENTERING METHOD: NRollbackOperator::readScriptContent (String scriptLoc)");
        StringBuffer sb = new StringBuffer();
        Path scriptFile = 
            WrapperFactory.getNioServiceWrapper().getPath(scriptLoc);
        // br is declared outside the try so the finally block can close it even after a catch has
        // returned null.
        BufferedReader br = null;

        try {

            br = 
                    new BufferedReader(new InputStreamReader(Files.newInputStream(scriptFile)));
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find scripts content under {0}:", 
                                                      scriptLoc));
            return null;
        } catch (Exception e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to read scripts content from {0}:", 
                                                      scriptLoc));
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        OLogger.justlog(OLogger.INFO, 
                        "EXITING METHOD: NRollbackOperator::readScriptContent (String scriptLoc)");
        return sb.toString();
    }

    // re-write post install script & post install readme
    private String writeScriptContent(String content, PatchObject po, 
                                      String postfix) {
        // Returns the new file's location, or "" when content is null or when creating or writing
        // the file fails. If a file already sits at the location it is reused, and FileWriter
        // truncates it before the new content is written.
        OLogger.justlog(OLogger.INFO, 
                        "ENTERING METHOD: NRollbackOperator::writeScriptContent (String content, PatchObject po, String postfix)");
        String newLoc = "";
        if (content == null) {
            return "";
        }
        try {
            // The location is built before the file work so that the catch below can log it; if
            // getNewScriptLoc itself throws IOException, newLoc is still "".
            newLoc = getNewScriptLoc(po, postfix);
            OLogger.justlog(OLogger.INFO, 
                            MessageFormat.format("OPatch is re-writing scripts to {0}:", 
                                                 newLoc));
            Path file = 
                WrapperFactory.getNioServiceWrapper().getPath(newLoc);
            // Files.createFile does not create missing parent directories, so the prerequisite
            // result directory must already exist; otherwise this returns "".
            if (!Files.exists(file)) {
                try {
                    Files.createFile(file);
                } catch (IOException e) {
                    OLogger.printlnOnLog(MessageFormat.format("Failed to create file: {0}", 
                                                              file.toString()));
                    return "";
                }
            }
            FileWriter fw = new FileWriter(file.toAbsolutePath().toString());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);
            // Closing the BufferedWriter flushes its buffer into fw; without the close the content
            // could stay unwritten.
            bw.close();
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to write scripts content under {0}:", 
                                                      newLoc));
            return "";
        }
        OLogger.justlog(OLogger.INFO, 
                        "EXITING METHOD: NRollbackOperator::writeScriptContent (String content, PatchObject po, String postfix)");
        return newLoc;
    }

    /**
     * get new script location
     */
    public String getNewScriptLoc(PatchObject po, String script) {
        // Joins prefix, ".", the raw patch ID, script and getPostfix(). For example, prefix P,
        // patch 123 and script ".newpost." give "P.123.newpost." followed by the postfix. script
        // brings its own dots, so a new post readme and a new post script of the same patch get
        // different names.
        StringBuffer buff = new StringBuffer(getPrefix());
        buff.append(".");
        buff.append(po.getPatchID());
        buff.append(script);
        buff.append(getPostfix());
        return buff.toString();
    }

    /**
     * This method reads from patch storage area for the given patches, and
     * compares the files in the patch storage area to decide what files
     * need to be removed from Oracle Home during rollback
     */
    private Map<Path, String> getRemovedFiles(String oh, String soh, 
                                              PatchObject[] patches) {
        // Builds one map for all patches. Every key is a Path, and every value is the same text
        // relative to oh, found by cutting off oh and one separator. Because the map is keyed, a
        // path listed by two patches is stored once.
        OLogger.justlog(OLogger.INFO, 
        "ENTERING METHOD: NRollbackOperator::getRemovedFiles(String oh, PatchObject[] patches)");

        if (patches == null || patches.length == 0) {
            return new HashMap<Path, String>();
        }

        Map<Path, String> remove = new HashMap<Path, String>();
        // Replaced for each patch at the CopyAction call below; only the presence of a file name
        // as a key is checked, never the Boolean value.
        Map<String, Boolean> sameFileMap = new HashMap<String, Boolean>();

        for (PatchObject po : patches) {
            String loc = OPatchEnv.getPatchFilemapInfoLoc(oh, po.getPatchID());
            // Cuts oh plus one separator. For example, oh "/h" and loc "/h/a/b" give "a/b". This
            // relies on loc starting with oh followed by a separator.
            loc = loc.substring(oh.length() + 1, loc.length());
            Path pLoc = WrapperFactory.getNioServiceWrapper().getPath(loc);
            remove.put(pLoc, loc);
            OLogger.justlog(OLogger.INFO, 
                            MessageFormat.format("Removing installed oneoff entry: adding \"{0}\" to remove list. \n", 
                                                 loc));
            if (OPatchEnv.isNextGen()) {
                String ngXml = OPatchEnv.getNGPatchXmlLoc(oh, po.getPatchID());
                ngXml = ngXml.substring(oh.length() + 1, ngXml.length());
                Path ngXmlLoc = 
                    WrapperFactory.getNioServiceWrapper().getPath(ngXml);
                remove.put(ngXmlLoc, ngXml);
                OLogger.justlog(OLogger.INFO, 
                                MessageFormat.format("Removing installed oneoff entry: adding \"{0}\" to remove list. \n", 
                                                     ngXml));
            }


            // Remove the patch storage entry
            String cookedPatchID = po.getCookedPatchID();
            // This entry is already relative, built from the storage name and the cooked ID, so no
            // prefix is cut here.
            String ps = 
                OPatchEnv.getPatchStorageName() + File.separator + cookedPatchID;
            Path pPs = WrapperFactory.getNioServiceWrapper().getPath(ps);
            remove.put(pPs, ps);
            OLogger.justlog(OLogger.INFO, 
                            MessageFormat.format("Removing backup area, adding \"{0}\" to remove list. \n", 
                                                 ps));


            /*
             * Loop through the copy actions in the path to decide which files to be removed from oh.
             */

            ListIterator cIter = po.getAllIncludedCopyActions();
            // The iterator is raw, so each element is cast to CopyAction in the loop.
            sameFileMap = 
                    CopyAction.getSrcFileInUnchangedFileList(oh, cookedPatchID);
            while (cIter.hasNext()) {
                CopyAction a = (CopyAction)cIter.next();
                String f = a.getFilename();
                Boolean isInUnchangedFile = false;
                // src is the backup copy under the patch's rollback directory, and sohSrcFile is
                // the same relative file in the shadow home; these two drive the decision below.
                String src = getRollbackFile(oh, f, cookedPatchID);
                String dst = a.getParentFilePath(oh);
                Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
                Path sohSrcFile = 
                    WrapperFactory.getNioServiceWrapper().getPath(soh + File.separator + 
                                                                  f);

                if (sameFileMap.containsKey(f)) {
                    isInUnchangedFile = true;
                }
                // if the backup copy is missing, restore it from its obfuscated counterpart
                if (!Files.exists(srcFile)) {
                    String obfSrc = ObfuscationUtil.ObfFileName(src);
                    if (obfSrc != src) {
                        Path obfSrcFile = 
                            WrapperFactory.getNioServiceWrapper().getPath(obfSrc);
                        if (Files.exists(obfSrcFile)) {
                            ObfuscationUtil.deObfuscateFileContent(obfSrcFile, 
                                                                   srcFile, 
                                                                   false);
                        }
                    }
                }

                // There are four cases. A readable backup keeps the file unless it has become a
                // directory. An unreadable backup stops everything. A file listed as unchanged is
                // kept. Anything else is removed unless the shadow home has it.
                if (Files.exists(srcFile) && Files.isReadable(srcFile)) {
                    // src is a file and dst is a directory
                    if (Files.isRegularFile(srcFile) && 
                        Files.isDirectory(Paths.get(dst))) {
                        OLogger.justlog(OLogger.INFO, 
                                        MessageFormat.format("The copy file \"{0}\" was deleted as file, patched as directory. \n", 
                                                             src));
                        // dst is an absolute path under oh and is cut to the relative form the map
                        // uses, as in the oneoff entry above.
                        dst = dst.substring(oh.length() + 1, dst.length());
                        Path pd = 
                            WrapperFactory.getNioServiceWrapper().getPath(dst);
                        remove.put(pd, dst);
                        OLogger.justlog(OLogger.INFO, 
                                        MessageFormat.format("Removing newly created directory, adding \"{0}\" to remove list. \n", 
                                                             dst));
                    } else {
                        OLogger.justlog(OLogger.INFO, 
                                        MessageFormat.format("The copy file \"{0}\" exists in .patch_storage, do not remove. \n", 
                                                             src));
                    }
                } else if (Files.exists(srcFile) && !Files.isReadable(srcFile)) {
                    String notReadableMsg = 
                        MessageFormat.format("The copy file \"{0}\" exists in .patch_storage, but it's not readable. \n", 
                                             src);
                    OLogger.justlog(OLogger.INFO, notReadableMsg);
                    // An unreadable backup makes the whole method throw, so the caller gets no
                    // partial map.
                    throw new RuntimeException(notReadableMsg);
                } else if (!Files.exists(srcFile) && isInUnchangedFile) {
                    OLogger.justlog(OLogger.INFO, 
                                    MessageFormat.format("The copy file \"{0}\" doesn't exist in .patch_storage, but it exists in unchanged_files.txt, do not remove. \n", 
                                                         src));
                } else {
                    // When the file exists in the shadow home it is left to be updated from there
                    // instead of being deleted.
                    if (Files.exists(sohSrcFile)) {
                        OLogger.justlog(OLogger.INFO, 
                                        "Shadow home contains file " + 
                                        sohSrcFile.toString() + 
                                        ". Rollback of delete action may have added this file. Just update file from shadow home to oh. Do not remove it");
                    } else {
                        OLogger.justlog(OLogger.INFO, 
                                        MessageFormat.format("The copy file \"{0}\" doesn't exist in .patch_storage, to be removed. \n", 
                                                             src));
                        StringBuffer compareSrc = new StringBuffer(src);
                        dst = dst.substring(oh.length() + 1, dst.length());
                        Path pd = 
                            WrapperFactory.getNioServiceWrapper().getPath(dst);
                        // The patch added a file that has no backup, so deleting the Oracle home
                        // copy undoes the patch.
                        remove.put(pd, dst);
                        OLogger.justlog(OLogger.INFO, 
                                       MessageFormat.format("Removing newly created file, adding \"{0}\" to remove list. \n", 
                                                            dst));
                    }
                }
            }
            // For each component, up to three inventory XML files are removed: the plain upgrade
            // compDef, the patch-specific upgrade compDef and the patches compDef. Each one is
            // removed only if it exists in oh and the same path under the shadow home does not.
            if (OPatchEnv.isNextGen()) {
                for (PatchComponent pc : po.getPatchComponents()) {
                    String cmpInventoryPath = 
                        getCompInventoryPath(oh, pc.getName(), 
                                             pc.getVersion());
                    // get shadowoh inventoryPath
                    String shadowohInventoryPath = 
                        getCompInventoryPath(soh, pc.getName(), 
                                             pc.getVersion());
                    String upgrade_comp_xml = 
                        getNGCompInventoryUpgradeXmlLoc(cmpInventoryPath, "");
                    Path pd = 
                        WrapperFactory.getNioServiceWrapper().getPath(upgrade_comp_xml);
                    if (Files.exists(pd)) {
                        Path sohSrcFile = 
                            WrapperFactory.getNioServiceWrapper().getPath(getNGCompInventoryUpgradeXmlLoc(shadowohInventoryPath,
                                                                                                          ""));
                        if (!Files.exists(sohSrcFile)) {
                          // The inventory path starts with oh, so cutting oh plus one separator
                          // leaves the relative form used as both key and value.
                          upgrade_comp_xml = 
                              upgrade_comp_xml.substring(oh.length() + 1, upgrade_comp_xml.length());
                          Path cmpInventoryPathLoc = 
                              WrapperFactory.getNioServiceWrapper().getPath(upgrade_comp_xml);
                          remove.put(cmpInventoryPathLoc, 
                              upgrade_comp_xml);
                          OLogger.justlog(OLogger.INFO, 
                              MessageFormat.format("Removing installed component upgrade-compDef entry: adding \"{0}\" to remove list. \n", 
                                                   upgrade_comp_xml));
                        }
                    }
                    String upgrade_patchid_comp_xml = 
                        getNGCompInventoryUpgradeXmlLoc(cmpInventoryPath, po.getPatchUniqID());
                    Path pd_patchid = 
                        WrapperFactory.getNioServiceWrapper().getPath(upgrade_patchid_comp_xml);
                    if (Files.exists(pd_patchid)) {
                        Path sohSrcFile = 
                            WrapperFactory.getNioServiceWrapper().getPath(getNGCompInventoryUpgradeXmlLoc(shadowohInventoryPath,
                                                                                                          po.getPatchUniqID()));
                        if (!Files.exists(sohSrcFile)) {
                          upgrade_patchid_comp_xml = 
                              upgrade_patchid_comp_xml.substring(oh.length() + 1, upgrade_patchid_comp_xml.length());
                          Path cmpInventoryPathLoc = 
                              WrapperFactory.getNioServiceWrapper().getPath(upgrade_patchid_comp_xml);
                          remove.put(cmpInventoryPathLoc, 
                              upgrade_patchid_comp_xml);
                          OLogger.justlog(OLogger.INFO, 
                              MessageFormat.format("Removing installed component upgrade-compDef entry: adding \"{0}\" to remove list. \n", 
                                                   upgrade_patchid_comp_xml));
                        }
                    }
                    // remove the component's patches compDef.xml
                    String patches_comp_xml = 
                        getNGCompInventoryPatchCompdefXMLLoc(cmpInventoryPath);
                    Path patches_comp_xml_path = 
                        WrapperFactory.getNioServiceWrapper().getPath(patches_comp_xml);
                    if (Files.exists(patches_comp_xml_path)) {
                        Path sohSrcFile =
                                WrapperFactory.getNioServiceWrapper().getPath(getNGCompInventoryPatchCompdefXMLLoc(shadowohInventoryPath));
                        if (!Files.exists(sohSrcFile)) {
                            patches_comp_xml = patches_comp_xml.substring(oh.length() + 1, patches_comp_xml.length());
                            Path cmpInventoryPathLoc =
                                    WrapperFactory.getNioServiceWrapper().getPath(patches_comp_xml);
                            remove.put(cmpInventoryPathLoc, patches_comp_xml);
                            OLogger.justlog(OLogger.INFO,
                                    MessageFormat.format("Removing installed component patches compDef entry: adding \"{0}\" to remove list. \n", patches_comp_xml));
                        }
                    }
                }
            }
        }

        OLogger.justlog(OLogger.INFO, 
                        "EXITING METHOD: NRollbackOperator::getRemovedFiles(String oh, PatchObject[] patches)");
        return remove;
    }

    /**
     * With a null home the result starts at the separator. Example: "/h", "comp", "1.0" give
     * "/h/inventory/Components/comp/1.0/". The trailing separator means the builders below add a
     * second one, so the strings stored in the map contain "//".
     */
    private static String getCompInventoryPath(String oracleHomePath,
                                        String compName, String cmpVersion) {
        String oh = null;
        if (oracleHomePath == null) {
            oh = "";
        } else {
            oh = oracleHomePath;
        }
        StringBuffer buff = new StringBuffer(oh);
        buff.append(File.separator);
        buff.append("inventory");
        buff.append(File.separator);
        buff.append("Components");
        buff.append(File.separator);
        buff.append(compName);
        buff.append(File.separator);
        buff.append(cmpVersion);
        buff.append(File.separator);

        return buff.toString();
    }

    private static String getNGCompInventoryUpgradeXmlLoc(String invPath, String patchId) {
        // patchId must not be null; "" gives ".../upgrade-compDef.xml" and "X1" gives
        // ".../X1-upgrade-compDef.xml".
        StringBuffer buff = new StringBuffer(invPath);
        buff.append(File.separator);
        // a non-empty patch id prefixes the file name
        if (!patchId.equals("")) {
          buff.append(patchId);
          buff.append("-");
        }
        buff.append("upgrade-compDef.xml");
        return buff.toString();
    }

    // location of the component's patches compDef.xml
    private static String getNGCompInventoryPatchCompdefXMLLoc(String invPath) {
        StringBuffer buff = new StringBuffer(invPath);
        buff.append(File.separator);
        buff.append("patches");
        buff.append(File.separator);
        buff.append("compDef.xml");
        return buff.toString();
    }

    // The src file's location
    private String getRollbackFile(String oh, String copyFile, 
                                   String cookedPatchID) {
        // Joins the rollback directory for the cooked ID with the copy action's file name. For
        // example, directory R and file "lib/x" give "R/lib/x", which getRemovedFiles checks to
        // decide whether the file is backed up.
        StringBuffer buff = 
            new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oh, 
                                                                cookedPatchID));
        buff.append(File.separator);
        buff.append(copyFile);
        String file = buff.toString();
        return file;
    }

}
