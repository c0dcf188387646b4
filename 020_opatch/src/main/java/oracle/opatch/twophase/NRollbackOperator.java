/*
 * Carries out the rollback side of phase one against a shadow home. modify runs the legacy
 * rollback on the shadow home for the given patch IDs. It then points each patch's readme and
 * script actions at files from its backup area in the Oracle home, and finally collects the
 * Oracle-home-relative paths that rolling back should delete. The post readme and post script are
 * read in full and rewritten to new files whose names start with getPrefix, so setPatchActions
 * relies on readScriptContent, writeScriptContent and getNewScriptLoc in that order.
 * getRemovedFiles decides for each copied file whether the target stays or goes by checking the
 * rollback area, the unchanged-file list and the shadow home.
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
import oracle.opatch.wrappers.WrapperFactory;

public class NRollbackOperator extends PhaseOneOperator
{
	@Override
	public Map<Path,String> modify(String soh, PatchObject[] rollbackPatch) {
        // Patch IDs are collected in the same order as rollbackPatch for the legacy rollback call;
        // an empty array gives an empty ID list.
        String[] patchesToRollback = new String[rollbackPatch.length];
        for(int i=0;i<rollbackPatch.length;i++){
            patchesToRollback[i] = rollbackPatch[i].getPatchID();
        }
		// The legacy rollback runs first, so the shadow-home files that getRemovedFiles checks
		// later are the ones this call left behind.
		NRollback.legacy_process(soh, patchesToRollback);
		setPatchActions(OPatchEnv.getOracleHome(), rollbackPatch);
		Map<Path,String> remove = new HashMap<Path,String>();
		// The result is keyed by relative Path, with the same relative path string as its value.
		remove = getRemovedFiles(OPatchEnv.getOracleHome(), soh, rollbackPatch);
		return remove;
	}

	@Override
	public String getPrefix() {
		 // The key file sits in the prereq result directory of the Oracle home and ends in
		 // nrollback.key; getNewScriptLoc also uses this value as the start of every rewritten
		 // post-file name.
		 return OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) + File.separator + "nrollback.key";
	}

    @Override
    public String getKeyPostfix() {
        return "nrollback";
    }

    @Override
    public PatchObject[] buildInputPatchList(PatchObject patch, PatchObject[] patchList) {
        // Three cases: a non-composite patch stands alone; a composite patch that is an active
        // composite sub-patch pulls in every composite patch from patchList; any other composite
        // patch yields an empty array, so no input is built for it.
        if(patch.getIsComposite()) {
            if(patch.isActiveCompositeSubPatch()) {
                List<PatchObject> piPatches = new ArrayList<PatchObject>();
                for(PatchObject p : patchList) {
                    if(p.getIsComposite() == true) piPatches.add(p);
                }
                return piPatches.toArray(new PatchObject[piPatches.size()]);
            } else {
                return new PatchObject[0];
            }
        } else {
            return new PatchObject[] { patch };
        }
    }

    @Override
    public List<PatchObject> getScriptsSavePatchList(PatchObject p, 
                                    PatchObject[] piList) {
        // Returns a new modifiable list holding each entry of piList in order; the patch argument
        // does not change the result.
        return new ArrayList<PatchObject>(Arrays.asList(piList));
    }
    
	//this method will set the action objects to patchobject
	private void setPatchActions(final String oracleHomePath, PatchObject[] patches)
	{
		OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::setPatchActions (String oracleHomePath, PatchObject[] patches)");

		// Each patch's init and pre actions point straight at the files in its backup directory,
		// which is found from the cooked patch ID, while its post readme and post script are first
		// copied to new files.
		for(PatchObject po : patches){

			String cookedPatchID = po.getCookedPatchID();

			// load actions
			
			String prevAppliedPatchLocation = OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, cookedPatchID);
			String preReadMeLoc = PatchObject.getPreReadMeFilePath(prevAppliedPatchLocation);
			String postReadMeLoc = PatchObject.getPostReadMeFilePath(prevAppliedPatchLocation);
			String initReadMeLoc = PatchObject.getInitReadMeFilePath(prevAppliedPatchLocation);

			String initScriptLoc = PatchObject.getInitScriptFilePath(prevAppliedPatchLocation);
			String preScriptLoc = PatchObject.getPreScriptFilePath(prevAppliedPatchLocation);
			String postScriptLoc = PatchObject.getPostScriptFilePath(prevAppliedPatchLocation);

			po.setInitReadMeAction(new InitReadMeAction(initReadMeLoc));
			po.setInitScriptAction(new InitScriptAction(initScriptLoc));
			po.setPreReadMeAction(new PreReadMeAction(preReadMeLoc));
			po.setPreScriptAction(new PreScriptAction(preScriptLoc));
			// If the post readme can't be read, c1 is null and writeScriptContent returns an empty
			// string, so the post action gets an empty location.
			String c1 = readScriptContent(postReadMeLoc);
			// The two postfixes keep the copies apart: the readme goes to
			// prefix.<patchID>.newpost.readme. and the script to prefix.<patchID>.newpost., each
			// followed by getPostfix().
			String newPostReadMeLoc = writeScriptContent(c1, po, ".newpost.readme.");

			String c2 = readScriptContent(postScriptLoc);
			String newPostScriptLoc = writeScriptContent(c2, po, ".newpost.");


			po.setPostReadMeAction(new PostReadMeAction(newPostReadMeLoc));
			po.setPostScriptAction(new PostScriptAction(newPostScriptLoc));
		}

		OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::setPatchActions (String oracleHomePath, PatchObject[] patches)");
	}
	
	private String readScriptContent(String scriptLoc)
	{
		OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::readScriptContent (String scriptLoc)");

		// Each line is joined again with a trailing newline, so a file holding "a\r\nb" reads back
		// as "a\nb\n"; original line endings and a missing final newline are not kept, and an
		// empty file gives an empty string rather than null.
		StringBuffer sb = new StringBuffer();
		Path scriptFile = WrapperFactory.getNioServiceWrapper().getPath(scriptLoc);
		BufferedReader br = null;
		try {
			br = new BufferedReader(
			           new InputStreamReader(Files.newInputStream(scriptFile)));
			String line = "";
			
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (FileNotFoundException e) {
			OLogger.printlnOnLog(
					MessageFormat.format(
							"OPatch cannot find scripts content under {0}:",
							 scriptLoc));
			// Null, not an empty string, marks a read failure; writeScriptContent checks for
			// exactly this value.
			return null;
		} catch (Exception e) {
			OLogger.printlnOnLog(
					MessageFormat.format(
							"OPatch fails to read scripts content from {0}:",
							 scriptLoc));
			return null;
		} finally {
			// The reader is closed on every path, including the early returns above; a failure to
			// close is only printed.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::readScriptContent (String scriptLoc)");
		return sb.toString();
	}
	
	private String writeScriptContent(String content, PatchObject po, String postfix)
	{
		OLogger.justlog(OLogger.INFO, "ENTERING METHOD: NRollbackOperator::writeScriptContent (String content, PatchObject po, String postfix)");
		String newLoc = "";
		// Null content, meaning a failed read, returns an empty location before any file is
		// created.
		if ( content == null) return "";
		
		try {
			newLoc = getNewScriptLoc(po, postfix);
			OLogger.justlog(OLogger.INFO, 
					MessageFormat.format("OPatch is re-writing scripts to {0}:",
							newLoc));
			Path file = WrapperFactory.getNioServiceWrapper().getPath(newLoc);
		    // The target file is created first when absent; if creation fails, the method returns
		    // an empty location instead of throwing.
		    if (!Files.exists(file)) {
		      try {
		        Files.createFile(file);
		      } catch (IOException e) {
		    	OLogger.printlnOnLog(MessageFormat.format("Failed to create file: ", file.toString()));
		        return "";
		      }
		    }
			// FileWriter truncates existing content, so writing the same patch's post file again
			// leaves only the latest copy.
			FileWriter fw = new FileWriter(file.toAbsolutePath().toString());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);
			bw.close();
			
		} catch (IOException e) {
			OLogger.printlnOnLog(
					MessageFormat.format(
							"OPatch fails to write scripts content under {0}:",
							 newLoc));
			// A write failure also gives the empty string, the same result as a null content or a
			// failed create.
			return "";
		} 
		
		OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::writeScriptContent (String content, PatchObject po, String postfix)");
		
		return newLoc;
	}
	
	/**
	 * Builds prefix + "." + patchID + script + getPostfix(); for example, patch 123 and script
	 * ".newpost." give the nrollback.key path followed by ".123.newpost." and the postfix.
	 */
	public String getNewScriptLoc(PatchObject po, String script) {
	      StringBuffer buff = new StringBuffer(this.getPrefix());
	      buff.append(".");
	      buff.append(po.getPatchID());
	      buff.append(script);
	      buff.append(this.getPostfix());
	      return buff.toString();
	}
	
	private Map<Path,String> getRemovedFiles(String oh, String soh, PatchObject[] patches){
		OLogger.justlog(OLogger.INFO, 
				"ENTERING METHOD: NRollbackOperator::getRemovedFiles(String oh, PatchObject[] patches)");
	
		// A null or empty patch array gives a new, empty map.
		if (patches == null || patches.length == 0)
			return new HashMap<Path,String>();
		
		Map<Path,String> remove = new HashMap<Path,String>();
		// Replaced for each patch by that patch's unchanged-file lookup, which is keyed by file
		// name.
		Map<String, Boolean> sameFileMap = new HashMap<String,Boolean> ();

		for (PatchObject po : patches) {
			//removing patch inv loc
			String loc = OPatchEnv.getPatchFilemapInfoLoc(oh, po.getPatchID());
			// Each location is made relative to oh by dropping oh plus one separator: oh "/u01/oh"
			// and "/u01/oh/inventory/x.xml" give "inventory/x.xml". This requires every location
			// to begin with oh followed by a single separator character.
			loc=loc.substring(oh.length()+1, loc.length());
			Path pLoc = WrapperFactory.getNioServiceWrapper().getPath(loc);
			// Keys are Paths, so the same relative path collected twice, whether from two patches
			// or two copy actions, keeps a single entry.
			remove.put(pLoc, loc);
			OLogger.justlog(OLogger.INFO, MessageFormat
						.format("Removing installed oneoff entry: adding \"{0}\" to remove list. \n",
					loc));
			// The NextGen patch XML is listed only when OPatchEnv reports NextGen mode.
			if(OPatchEnv.isNextGen()){
				//removing OPatchNG xml for the patch
				String ngXml = OPatchEnv.getNGPatchXmlLoc(oh, po.getPatchID());
				ngXml=ngXml.substring(oh.length()+1, ngXml.length());
				Path ngXmlLoc = WrapperFactory.getNioServiceWrapper().getPath(ngXml);
				remove.put(ngXmlLoc, ngXml);
				OLogger.justlog(OLogger.INFO, MessageFormat
    					.format("Removing installed oneoff entry: adding \"{0}\" to remove list. \n",
    						ngXml));
			}
			//removing patch storage
			String cookedPatchID = po.getCookedPatchID();
			// The patch storage entry is built from the storage name and the cooked ID, and is
			// added without the oh-stripping used for the other entries.
			String ps = OPatchEnv.getPatchStorageName() + File.separator
					+ cookedPatchID;
			Path pPs = WrapperFactory.getNioServiceWrapper().getPath(ps);
			remove.put(pPs, ps);
			OLogger.justlog(OLogger.INFO, MessageFormat
    					.format("Removing backup area, adding \"{0}\" to remove list. \n",
    						ps));
			//if copied file is not there in patchStorage remove it from filesystem
			ListIterator cIter = po.getAllIncludedCopyActions();
			sameFileMap = CopyAction.getSrcFileInUnchangedFileList(oh, cookedPatchID);
			while (cIter.hasNext()) {
				CopyAction copyAction = (CopyAction) cIter.next();
				final String filename = copyAction.getFilename();
				Boolean isInUnchangedFile = false;
				// if the source file is not in unchanged file list and does not exist in rollback area,
				// we can remove the copy target path

				//check for copied file
				String src = getRollbackFile(oh, filename, cookedPatchID);
				String dst = copyAction.getParentFilePath(oh);

				Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
				Path sohSrcFile = WrapperFactory.getNioServiceWrapper().getPath(soh + File.separator + filename);
				if (sameFileMap.containsKey(filename)) {
					isInUnchangedFile = true;
				}
				// A readable backup means rollback restores the file, so the target stays. The
				// exception is a backup that is a regular file while the Oracle-home path is now a
				// directory; that directory is then listed for removal.
				if (Files.exists(srcFile) && Files.isReadable(srcFile)) {
					//if patch storage contains a file and it's also a directory in ORACLE_HOME remove the ORACLE_HOME entry
					if (Files.isRegularFile(srcFile) && Files.isDirectory(Paths.get(dst))) {
						OLogger.justlog(OLogger.INFO, MessageFormat
								.format("The copy file \"{0}\" was deleted as file, patched as directory. \n",
								src));
						dst=dst.substring(oh.length()+1, dst.length());
						Path pd = WrapperFactory.getNioServiceWrapper().getPath(dst);
						remove.put(pd, dst);
						OLogger.justlog(OLogger.INFO, MessageFormat
								.format("Removing newly created directory, adding \"{0}\" to remove list. \n",
								dst));
					} else {
						OLogger.justlog(OLogger.INFO, MessageFormat
								.format("The copy file \"{0}\" exists in .patch_storage, do not remove. \n",
								src));
					}
				} else if (Files.exists(srcFile) && !Files.isReadable(srcFile)) { 
					//if it's not readable, raise error
					final String notReadableMsg = MessageFormat
  							.format("The copy file \"{0}\" exists in .patch_storage, but it's not readable. \n",
  							src);
					OLogger.justlog(OLogger.INFO, notReadableMsg);
					// An unreadable backup aborts the whole collection with an unchecked
					// exception, so modify returns no map for any of the patches.
					throw new RuntimeException(notReadableMsg);
  				} else if (!Files.exists(srcFile) && (isInUnchangedFile == true)) { 
  					//if it's not in patch storage and exists in unchanged, then don't remove it
  					OLogger.justlog(OLogger.INFO, MessageFormat
							.format("The copy file \"{0}\" doesn't exist in .patch_storage, but it exists in unchanged_files.txt, do not remove. \n",
							src));
  				} else if (Files.exists(sohSrcFile)) {
  					//if it' not in parch_storage, but the file does exist in shadow home
  					//then this file was added by rollback of improper delete-pre patch
  					//we should do nothing; the existing oh file will be synced with copy file
  					//in shadow home; this way we keep the file
  					//additionally patchStorage is not required either since this one off is to be removed
  					OLogger.justlog(OLogger.INFO, "Shadow home contains file "
  							+ sohSrcFile.toString()
  							+ ". Rollback of delete action may have added this file. Just update file from shadow home to oh. Do not remove it");
  				} else { //patch storage does not contain a copied file, destination is only cause of rollback to remove 
					// This branch is reached only when no backup exists, the file is absent from
					// the unchanged list and the shadow home lacks it, so the target is listed for
					// removal.
					OLogger.justlog(OLogger.INFO, MessageFormat.format("The copy file \"{0}\" doesn't exist in .patch_storage, to be removed. \n", src));
					StringBuffer buffer = new StringBuffer(src);
					dst=dst.substring(oh.length()+1, dst.length());
					Path pd = WrapperFactory.getNioServiceWrapper().getPath(dst);
					remove.put(pd, dst);
					OLogger.justlog(OLogger.INFO, MessageFormat.format("Removing newly created file, adding \"{0}\" to remove list. \n", dst));
				}
			} //end of while(cIter.hasNext())

			//remove upgrade-compDef.xml under comp-version/patchid, patches/compDef.xml under comp-version if there are no patch left.
			if (OPatchEnv.isNextGen()) {
				// For each component, three inventory XML files are listed for removal only when
				// they exist in the Oracle home and their shadow-home counterpart does not: the
				// component upgrade-compDef.xml, the patch-specific one, and patches/compDef.xml.
				for (PatchComponent pc : po.getPatchComponents()) {
                    String cmpInventoryPath = getCompInventoryPath(oh, pc.getName(), pc.getVersion());
                    String shadowohInventoryPath = getCompInventoryPath(soh, pc.getName(), pc.getVersion());
                    // An empty patch ID selects the component-level upgrade-compDef.xml rather
                    // than a patch-specific one.
                    String upgrade_comp_xml = getNGCompInventoryUpgradeXmlLoc(cmpInventoryPath, "");
					Path pd = WrapperFactory.getNioServiceWrapper().getPath(upgrade_comp_xml);
					if(Files.exists(pd)) {

                        Path sohSrcFile = WrapperFactory.getNioServiceWrapper().getPath(
                            getNGCompInventoryUpgradeXmlLoc(shadowohInventoryPath, ""));
                        if(!Files.exists(sohSrcFile)){
                            upgrade_comp_xml=upgrade_comp_xml.substring(oh.length()+1, upgrade_comp_xml.length());
                            Path cmpInventoryPathLoc = WrapperFactory.getNioServiceWrapper().getPath(upgrade_comp_xml);
                            remove.put(cmpInventoryPathLoc, upgrade_comp_xml);
                            OLogger.justlog(OLogger.INFO, MessageFormat
                                .format("Removing installed component upgrade-compDef entry: adding \"{0}\" to remove list. \n",
                                    upgrade_comp_xml));
                        }
                    }

					// The per-patch file name uses getPatchUniqID, not getPatchID.
					String upgrade_patchid_comp_xml = getNGCompInventoryUpgradeXmlLoc(cmpInventoryPath, po.getPatchUniqID());
					Path pd_patchid = WrapperFactory.getNioServiceWrapper().getPath(upgrade_patchid_comp_xml);
					if(Files.exists(pd_patchid)) {

						Path sohSrcFile = WrapperFactory.getNioServiceWrapper().getPath(
								getNGCompInventoryUpgradeXmlLoc(shadowohInventoryPath, po.getPatchUniqID()));
						if(!Files.exists(sohSrcFile)){
							upgrade_patchid_comp_xml=upgrade_patchid_comp_xml.substring(oh.length()+1, upgrade_patchid_comp_xml.length());
							Path cmpInventoryPathLoc = WrapperFactory.getNioServiceWrapper().getPath(upgrade_patchid_comp_xml);
							remove.put(cmpInventoryPathLoc, upgrade_patchid_comp_xml);
							OLogger.justlog(OLogger.INFO, MessageFormat
									.format("Removing installed component upgrade-compDef entry: adding \"{0}\" to remove list. \n",
											upgrade_patchid_comp_xml));
						}
					}

					String patches_comp_xml = getNGCompInventoryPatchCompdefXMLLoc(cmpInventoryPath);
					Path patches_comp_xml_path = WrapperFactory.getNioServiceWrapper().getPath(patches_comp_xml);
					if(Files.exists(patches_comp_xml_path)) {
                        Path sohSrcFile = WrapperFactory.getNioServiceWrapper().getPath(
                            getNGCompInventoryPatchCompdefXMLLoc(shadowohInventoryPath));
                        if(!Files.exists(sohSrcFile)){
                            patches_comp_xml=patches_comp_xml.substring(oh.length()+1, patches_comp_xml.length());
                            Path cmpInventoryPathLoc = WrapperFactory.getNioServiceWrapper().getPath(patches_comp_xml);
                            remove.put(cmpInventoryPathLoc, patches_comp_xml);
                            OLogger.justlog(OLogger.INFO, MessageFormat
                            .format("Removing installed component patches compDef entry: adding \"{0}\" to remove list. \n",
                                patches_comp_xml));
                        }

					}
				}
			}
		} //for (PatchObject po: patches)
		OLogger.justlog(OLogger.INFO, "EXITING METHOD: NRollbackOperator::getRemovedFiles(String oh, PatchObject[] patches)");
		return remove;
	}

    /**
     * For oh "/oh", component "c" and version "1" this gives "/oh/inventory/Components/c/1/" with
     * a trailing separator; a null home gives a path that starts at the separator.
     */
    private static String getCompInventoryPath(final String oracleHomePath,
        final String compName, final String cmpVersion) {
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

	/**
	 * With invPath X, patch ID "42" gives X + separator + "42-upgrade-compDef.xml" and "" gives X
	 * + separator + "upgrade-compDef.xml"; patchId must be non-null.
	 */
	private static String getNGCompInventoryUpgradeXmlLoc(final String invPath, final String patchId) {
		StringBuffer buff = new StringBuffer(invPath);
		buff.append(File.separator);
		if (!patchId.equals("")) {
			buff.append(patchId);
			buff.append("-");
		}
		buff.append("upgrade-compDef.xml");
		return buff.toString();
	}

	private static String getNGCompInventoryPatchCompdefXMLLoc(final String invPath) {
		StringBuffer buff = new StringBuffer(invPath);
		buff.append(File.separator);
		buff.append("patches");
		buff.append(File.separator);
		buff.append("compDef.xml");
		return buff.toString();
	}


	/**
	 * Joins the cooked patch ID's rollback directory with the copy file's relative name;
	 * getRemovedFiles treats the existence of this file as the sign that a backup was taken.
	 */
	private String getRollbackFile(String oh, String copyFile,
			String cookedPatchID) {
		StringBuffer buff = new
		StringBuffer(OPatchEnv.getRollbackDirectoryPath(oh, cookedPatchID));
		buff.append(File.separator);
		buff.append(copyFile);
		String file = buff.toString();
		return file;
	}
}
