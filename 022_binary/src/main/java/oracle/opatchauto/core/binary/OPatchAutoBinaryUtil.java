package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

public class OPatchAutoBinaryUtil {
    
    
    /**
     * Checks if a given patch is OneOff
     *
     * @param patch_locn path location utilized to check if the patch type is OneOff or not
     * @return indicates whether the patch is OneOff or not
     */
    public static boolean isOneOff(String patch_locn) {
        boolean value = false;
       
        try {
        	OPatchPatch[] patches = OPatchPatch.getPatchesNoSymbolResolve(patch_locn); 
            // A location counts as OneOff only when exactly one patch is found there; zero or
            // several patches, or any load error, give false.
            return (patches.length == 1);
            
        } catch (OPatchException e) {
        	OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"");
        	OACLogger.printStackTrace(e);
        	return false;
        } catch (Throwable t) {
        	OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"");
        	OACLogger.printStackTrace(t);        	
        	return false;
		}
    }
    
    
    /**
     * Checks if the given patch contains a subpatch that is of type CompositePatch
     *
     * @param patch_locn path location utilized to check if a subpatch is of type CompositePatch
     * @return indicates whether the patch contains a subpatch that is of type CompositePatch
     */
    public static boolean isComposite(String patch_locn) {
        boolean value = false;
       
        try {
        	OPatchPatch[] patches = OPatchPatch.getPatchesNoSymbolResolve(patch_locn);
        	// Returns on the first composite patch found; later patches are not examined.
        	for(OPatchPatch subPatch : patches)	{
        		if( subPatch.isComposite() ) {
        			OACLogger.info("Detected a composite Patch inside the patch at: "+subPatch.getPatchLocation() + "\nSubpatches : " + subPatch.getSubPatchIds() );
        			return true;
        		} 
        	}
          return value;
        } catch (OPatchException ex) {
        	OACLogger.info("This is not a Composite patch: \"" + patch_locn + "\"");
		    OACLogger.printStackTrace(ex);
		    return false;
		} catch (Throwable t) {
        	OACLogger.info("Hit an Error with this patch: \"" + patch_locn + "\"");
        	OACLogger.printStackTrace(t);    
           	return false;
		}
    }
    
    public static OPatchPatch[] getOpatchPatch(String patchLocation) {
    	
    	OPatchPatch[] patches = null;
    	
         try {
        	 // Returns null, not an empty array, when the patch cannot be loaded, so callers must
        	 // check for null.
        	 patches = OPatchPatch.getPatchesNoSymbolResolve(patchLocation);           
             return patches;
             
         } catch (OPatchException e) {
         	   OACLogger.info("This is not a valid patch: \"" + patchLocation + "\"");
         	   OACLogger.printStackTrace(e);
 			   return patches;
         } catch (Throwable t) {
         	   OACLogger.info("Hit an Error with this patch: \"" + patchLocation + "\"");
         	   OACLogger.printStackTrace(t);            	
            return patches;
 		}
        
    }
    
    
    
    /**
     * Checks if the patch is a SystemPatch or not
     *
     * @param patch_locn path location utilized to check if the patch is of type SystemPatch or not
     * @return indicates whether the patch is of type SystemPatch or not
     */
    public static boolean isSystemPatch(String patch_locn) {
        boolean value = false;
        try {
            File patch_directory = new File(patch_locn);
            // A SystemPatch needs both a bundle.xml file and at least one sub-patch resolved from
            // it; any exception during that analysis yields false.
            File bundle = new File(patch_directory, "bundle.xml");
            if (!bundle.exists()) {
            	
            	OACLogger.info("This is not a SystemPatch: \"" + patch_locn + "\"");
                value = false;//not a system patch
                
            } else {
                //it is a candidate , check if it actually contains any subpatches
                if (getSubPatchesInSystemPatch(patch_locn).size() > 0) {
                    value = true;

                } else {
                	OACLogger.info("No sub-patches found here, it is not a valid SystemPatch: \"" + patch_locn + "\"");                	
                    value = false;
                }
            }
        } catch (Exception e) {
        	OACLogger.info("Unable to study this patch location \"" + patch_locn + "\". This directory will be ignored:");
        	OACLogger.printStackTrace(e);
            value = false;
        }
        return value;
    }
    
    
    /**
     * Utility method used to get the subPatches in the systemPatch
     *
     * @param patchLocation Patch Location to be verified for the subpatches in the SystemPatch
     * @return list of subpatch locations in the SystemPatch
     */
    public static List<String> getSubPatchesInSystemPatch(String patchLocation) {

        List<String> patchLocationList = new ArrayList<String>();
        PatchAnalyzer patchAnalyzer = new PatchAnalyzer();

        SystemPatchBundleXML systemPatchDetails = patchAnalyzer.analyzePatch(patchLocation);
        // Sub-patch locations come back in the order the analyzer lists them; an empty list means
        // no valid sub-patches.
        List<PatchAnalyzer.SubPatchInfo> patchDataList = patchAnalyzer.getSubPatchesInfoFromModel(systemPatchDetails, null);

        for (PatchAnalyzer.SubPatchInfo data : patchDataList) {
            patchLocationList.add(data.getPatchLocation());
        }
        return patchLocationList;
    }

	protected static boolean checkValidLocn(String location) {
		File dirLoc = new File(location);
		return (dirLoc.exists() && dirLoc.isDirectory());
		
	}
	
	
	protected static String getCustomLogDirForCore(String oh)  {
		String customDir;		
		// A non-empty global log directory takes priority; otherwise logs go under the home, e.g.
		// "/u01/oh" gives "/u01/oh/cfgtoollogs/opatchauto/core".
		if( !StringUtil.isNullOrEmpty(OACLogger.logDir) ) {			
			customDir = OACLogger.logDir + File.separator + "core";			
		}  else {			
			customDir = oh + File.separator + "cfgtoollogs" + File.separator +"opatchauto" + File.separator +"core";					
		}
		File customDirFile = new File(customDir);
	    // When the log directory is missing and cannot be created, the caller gets the JVM temp
	    // directory instead, so the returned path is not always the "core" directory.
	    if ((!customDirFile.exists()) && !customDirFile.mkdirs()) {	        	
	    	//this means the operation of making the directory returned false !
	    	//So will have to log to the temp directory	    	
	    	return System.getProperty("java.io.tmpdir");	    	
	    }
	    return customDir;
	}
	
	
	/**
	 * Static method used to get the version of OPatchAuto
	 * @return OPatchAuto version
	 */
    public static String getOPatchAutoVersion() {
    	return "13.9.5.0.0";
    }
	
	/**
	 * Prints a file content given a file location
	 * skips comments and outputs only non-comment part.
	 * @param helpFileName fileName containing the help information
	 */
	public static void printOutFile(String helpFileName) {
		
		StringBuffer helpM = new StringBuffer("\n");
		try {
			// If the resource is not found, the stream is null and the resulting exception is
			// reported as "File not found".
			InputStream is = new OPatchAutoBinaryUtil().getClass().getResourceAsStream(helpFileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String thisLine;
			while ((thisLine = br.readLine()) != null) { 
				// Lines beginning with "/" are treated as comments and left out of the printed
				// text.
				if(thisLine.startsWith("/"))	{ 
					continue;
				} else {
					helpM.append(thisLine);
					helpM.append("\n");
				}	 
			}
			System.out.println(helpM.toString());
			br.close();
			is.close();
		} catch (Exception e) {
			OACLogger.console("File not found : " + helpFileName);
		}
	}
	
	
	/**
	 * A simple method for building a Successful PatchResult object,
	 * identified by the patch location
	 * @param patch the patch location
	 * @return the successful PatchResult
	 */
	public static PatchResult buildSuccessfulPR(String patch) {		
		return buildSuccessfulPR(patch, "", "");		
	}
	
	public static PatchResult buildSuccessfulPR(String patch, String log) {		
		return buildSuccessfulPR(patch, "", log);		
	}

	public static PatchResult buildSuccessfulPRwithID(String patch_id , String log) {
		return buildSuccessfulPR("", patch_id, log);	
	}	
	
	public static PatchResult buildSuccessfulPR(String patch_locn, String patch_id, String log) {
		PatchResult pr = new PatchResult(patch_locn, patch_id);
		pr.setLogLocn(log);
		pr.setResultAsSuc();
		return pr;
	}
	
	public static PatchResult buildFailedPR(String patch, String reason) {		
		return buildFailedPR(patch, "", reason, "");		
	}
	
	
	public static PatchResult buildFailedPR(String patch, String msg, Exception e, String log) {
		// The exception text is appended directly to msg with no separator, and the result is then
		// truncated like any other reason.
		return buildFailedPR(patch, "", msg + e.toString(), log);		
	}
	public static PatchResult buildFailedPRwithID(String patch_id, String msg, Exception e, String log) {			
		return buildFailedPR("", patch_id, msg + e.toString(), log);		
	}
	
	public static PatchResult buildFailedPR(String patch, String patch_id ,String msg, Exception e, String log) {
		return buildFailedPR(patch, patch_id, msg + e.toString(), log);		
	}
	
	
	
	public static PatchResult buildFailedPR( String patch, String patch_id , String reason, String log) {
		PatchResult pr = new PatchResult(patch, patch_id);
		// Reasons longer than 500 characters keep their first 500 and gain " ...", so a stored
		// reason is at most 504 characters; a null reason throws here.
		if( reason.length() > 500 ) {
			String short_reason = reason.substring(0, 500);
			short_reason += " ...";
			pr.setReason(short_reason);
		}
		else
			pr.setReason(reason);
		pr.setLogLocn(log);
		pr.setResultAsFail();
		return pr;
	}
	public static PatchResult buildSkippedPR(String patch) {
		String reason = "";	
		return buildSkippedPR(patch, reason);
	}
	public static PatchResult buildSkippedPR(String patch, String reason) {
		PatchResult pr = new PatchResult(patch);
		pr.setReason(reason);
		pr.setResultAsSkip();
		return pr;
	}
	
	public static PatchResult buildSkippedPRwithID(String id, String reason) {
		PatchResult pr = new PatchResult("", id);
		pr.setReason(reason);
		pr.setResultAsSkip();
		return pr;
	}
	
	public static PatchResult buildSkippedPR(String patch, String reason, String log) {	
		return buildSkippedPR( patch,"", reason, log );
	}
	
	protected static PatchResult buildSkippedPRwithID(String id, String reason, String log) {
		return buildSkippedPR( "", id, reason, log );
	}
	
	protected static PatchResult buildSkippedPR(String patch, String id, String reason, String log) {
		PatchResult pr = new PatchResult(patch, id);
		pr.setReason(reason);
		pr.setLogLocn(log);
		pr.setResultAsSkip();
		return pr;
	}
	
	
	public static boolean copyFile(File source , File destination) {

		FileInputStream is = null;
		FileOutputStream os = null;		
		
		try {
			
			// Creating the destination first is not strictly required, since FileOutputStream also
			// creates it; an existing destination is truncated, not appended to.
			if(!destination.exists()) {
				destination.createNewFile();
			}
			is = new FileInputStream(source); 					
			os = new FileOutputStream(destination); 				
			byte[] buffer = new byte[1024];
			
			int size = 0;
			while(true) {
				size = is.read(buffer);
				// A read of zero or less ends the copy; read returns -1 at end of file.
				if(size<=0) 
					break; 	
				os.write(buffer , 0, size);
				os.flush();
			}	
			return true;
			
		} catch (Exception e) {			
			OACLogger.printStackTrace(e);
			return false;
		} finally {	
			try {
				// Both streams are closed in finally so they are released even after a failed
				// copy; an error on the first close skips the second.
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				OACLogger.console("Exception occured while trying to close the input or output streams");
				OACLogger.printStackTrace(e);
			}
		}

	}
    
    
    
	public static boolean deleteFileOrDirectory(String path) {
		try {
		      File file = new File(path);

		      // A non-empty directory has its plain files deleted directly and its subdirectories
		      // removed by recursion; a failed nested delete stops the walk and returns false,
		      // leaving the rest in place.
		      if (file.isDirectory()&&file.listFiles().length!=0)	{	// if the given file is a directory and it has something inside it !
		          File sub_files[] = file.listFiles();		
		          for (File subfile : sub_files) {				
		        	  if( !subfile.isDirectory() ) {
		        		  subfile.delete();
		        	  } else {
		        		  if( ! deleteFileOrDirectory(subfile.getPath()) )
		        			  return false;
		        	  }
		          }
		      }
		      else {	// file case. Or Empty Dir.
		    	 file.delete();
		      }
		      // Removes the directory itself once emptied; File.delete reports failure only by
		      // returning false, so the method still returns true when nothing could be deleted.
		      file.delete();
		} catch (Exception e) {
			OACLogger.printStackTrace(e);
			return false;
		}		
		return true;
		
	}

	
	/**
	 * Checks if the subLocation of a patch is a CompositePatch
	 * @param subLocation the location to be verified for having subpatches which is a composite one
	 * @return true if one of the subpatches is a Composite patch else false
	 */
	public static boolean IsSubPatchCompositePatch(String subLocation) {
		// here is how we know if a patch is composite or not :
		// inventory.xml must exist+ composite.xml must exist = this is the recipe for a composite patch
		// if found, return true;
		
		File compositePatchDir = new File(subLocation);
		// Only the direct subdirectories are checked, and one of them counts as composite when it
		// holds both the inventory and composite XML files.
		if( compositePatchDir.exists() ) {		
			// we will check the direct subdirs of the given directory
			for( File subPatch : compositePatchDir.listFiles() ) { // for each sub dir of the passed dir named as subLocation				
				if( subPatch.isDirectory() ) {										
					File subPatchinvxml = new File( subPatch , PatchingConstants.INVENTORY_XML);										
					File compositeXml = new File(subPatch,PatchingConstants.COMPOSITE_XML);					
						if( subPatchinvxml.isFile() && compositeXml.isFile() ) {							
							OACLogger.info("There is a composite patch in " + subLocation);
							return true;							
					}
				}
			} // finished scanning all sub'ses of the main superdir
			return false;
		}	else  {
			// for the invalid case
			return false;
		}			
		
	}
	
	
	/**
	 * Use this method to remove the File separators at the end of any file system paths.
	 * @param source Source folder 
	 * @return string without ending separators
	 */
	public static String removeFileSeperatorAtEnd(String source) {
		String tmpS = source;
		tmpS = tmpS.trim();
		// Strips every trailing separator after trimming whitespace, so "/u01/oh//" becomes
		// "/u01/oh"; the root path "/" becomes an empty string.
		while( tmpS.endsWith( File.separator ) ) {
			tmpS = tmpS.substring( 0, tmpS.length() - 1 );		
		}
		source = tmpS;
		return source;
		
	}
	/**
	 * 
	 * @param patch_locn the location of the patch, which is not supposed to be a SystemPatch
	 * @param isComposite return value of isComposite or the OneOff method called on this patch
	 * @return string list of patchIds extracted from the patch at patch_locn
	 * @throws OPatchException if the patch at patch_locn cannot be loaded
	 */
	public static List<String> getAllPatchIds(String patch_locn, boolean isComposite) throws OPatchException {
		ArrayList<String> patchIds = new ArrayList<String>();
		
		// not supposed to handle SystemPatches here
		
		if( isComposite ) {
                        
                        // For a composite patch every contained patch id is collected; otherwise
                        // the location is loaded as one patch with a single id.
                        OPatchPatch[] patchList = OPatchPatch.getPatches(patch_locn);
                        for( OPatchPatch patch : patchList){
                            patchIds.add(patch.getPatchId());
                        }

		} else {
			OPatchPatch patch = new OPatchPatch(patch_locn);
			patchIds.add(patch.getPatchId());
		}
		
		return patchIds;		
	}
	
	public static List<OPatchPatch> getPatchListFromPatchLocnForRollback(OPatchTarget target, String patch_locn, boolean isComposite) throws OPatchException{
		List<String> patchIds = getAllPatchIds(patch_locn,isComposite);
		List<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();
		for (String id : patchIds){
			// Ids with no installed active patch are silently dropped, so the result can be
			// shorter than the id list, or empty.
			OPatchPatch patch = target.getContext().getInstalledActivePatch(id);		
			if( patch != null ) {
				allPatchesList.add( patch );
			}
		}
		return allPatchesList;
	}

	public static List<OPatchPatch> getPatchListFromPatchLocnForApply(OPatchTarget target, String patch_locn, boolean isComposite) throws OPatchException {
		List<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();
		if (isComposite) {
			OPatchPatch[] patchList = OPatchPatch.getPatches(patch_locn);
			for (OPatchPatch patch : patchList) {
				// Only sub-patches not already installed and active in the target are returned, so
				// a composite patch that is fully installed gives an empty list.
				OPatchPatch installedPatch = target.getContext()
						.getInstalledActivePatch(patch.getPatchId());
				if (installedPatch == null)
					allPatchesList.add(patch);
			}
		} else {
			OPatchPatch patch = new OPatchPatch(patch_locn);
			allPatchesList.add(patch);
		}
		return allPatchesList;
	}
				
	/**
	 * Returns null if the context or the patch list cannot be loaded; the error goes to standard
	 * error, not the OPatchAuto log.
	 */
	public static OPatchPatch[] getPatchListFromHome(String oracleHome, String invPtrLocation){
		OPatchPatch [] activePatchList = null;
		try {
			OPatchContext context = OPatchContext.getInstance(oracleHome,
					invPtrLocation);			
			try {
				activePatchList = context.getInstalledActivePatches();
			} finally {
				// the context holds one home: let it go, so the next query may read another home
				OPatchContext.destroyContextReference();
			}
		} catch (Exception e) {
			e.printStackTrace();					
		}
		return activePatchList;
	}
	
	
	/**
	 * A general utility to compare two filepaths (destination locations of homes and patches)
	 * considers the case when canonical and absolute paths can differ (even worse, unresolvable,non existing paths)
	 * @param path1 the first path
	 * @param path2 the second path
	 * @return whether both are the same or not
	 */
	public static boolean comparePaths(String path1, String path2) {
		
		// Two nulls count as the same path, while one null and one non-null never match.
		if(path1==null&&path2==null)
			return true;
		if( path1!=null && path2 != null ) {
			if( path1.equals(path2) ) {
				return true;					
			} else {
				
				File file1 = new File(path1);
				File file2 = new File(path2);
				
				try {
					// Canonical comparison resolves "..", "." and symbolic links, so "/a/b/../c"
					// matches "/a/c"; if resolution throws, the absolute forms are compared
					// instead, which only adds the working directory.
					return file1.getCanonicalFile().equals(file2.getCanonicalFile());
				} catch (Exception ex) { 
					return file1.getAbsoluteFile().equals(file2.getAbsoluteFile());
				}				
			}			
		} else {
			return false;
		}
	}

	public static boolean isCASEnabled(){
		boolean isCAS = OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS);
		OACLogger.info("Is CAS Enabled="+isCAS);
		return isCAS;
	}

	public static ArrayList<String> getAutoRollbackPatchIDs(IAnalysisReport report)
	{
		ArrayList<String> patchIDs = new ArrayList<String>();

		// A null report or a null rollback list both give an empty list rather than null.
		if( report == null )
		{
			OACLogger.info("The provided AnalysisReport is null, cannot detect auto-rollback patches from it.\n");
			return patchIDs;
		}

		List<OPatchPatch> autoRollback = report.getNRollbackPatches();	
		if( autoRollback == null )
		{
			OACLogger.info("Auto rollback patch list is null.\n");
			return patchIDs;
		}

		OACLogger.info("Total number of auto-rollback patches is " + autoRollback.size());

		for ( OPatchPatch tmp : autoRollback)
		{
			String patchID = tmp.getPatchId();
			OACLogger.info("ID of auto-rollbacked patch is " + patchID);
			patchIDs.add(patchID);
		}
		return patchIDs;
	}
        
}
