package oracle.opatch.opatchsdk;

import java.util.List;

/**
 * OJVM helper interface, this interface has four methods.
 * This interface is an SDK interface, please read constraints of each method.
 * isOJVMPatchForPatchApply / isOJVMPatchForPatchRollback : check if the patch
 *               is an OJVM patch or not; the rollback variant looks into
 *               PatchStorageDirectory.
 *               NOTE: This is just a simple check on patch metadata to
                 determine if the patch is an OJVM patch or not.
 * getFileLocationForPatchApply : is a method that looks into a pathDirectory
                 and tries to extract full qualified file path
 * getFileLocationForPatchRollback : is also same as above but rollsback path
                 and also introduces new argument
 *               patchID.
 * 
 */

public interface OJVMHelper {
	/**
	 * This methods return the fully qualified path name that is part of this
	 * patch.
	 * 
	 * @param patchDirectory,
	 *            the path where the patch is extracted.
	 * @param fileName,
	 *            the file name that wanted to know that path which is part of
	 *            this patch.
	 * @return
	 */
	public List<String> getFileLocationForPatchApply(String patchDirectory,
			String fileName);

	/**
	 * This methods return the potential fully qualified path name of
	 * patchStorage. This method tries to find if this fileName is a part of
	 * patch, whose patchID is given as argument.
	 * 
	 * @param oracleHome,
	 *            oracle home whose storage will be searched for the fileName.
	 * @param patchID,
	 *            patch ID for which the fileName check has to look for.
	 * @param fileName,
	 *            file name that is being looked.
	 * @return
	 */
	public List<String> getFileLocationForPatchRollback(String oracleHome,
			String fileName, String patchID);

	/**
	 * NOTE: This is just a simple check on patch metadata to determine if the
	 * patch is an OJVM patch or not.
	 * 
	 * This methods return if this patch is an OJVM patch or not.
	 * 
	 * @param patchDirectory,
	 *            the path where the patch is extracted.
	 * @return, boolean indicate if it is ojvm patch or not. return false, if it
	 *          errors out.
	 */
	public boolean isOJVMPatchForPatchApply(String patchDirectory);

	/**
	 * NOTE: This is just a simple check on patch metadata to determine if the
	 * patch is an OJVM patch or not. This methods return if this patch is an
	 * OJVM patch with its ID.
	 * 
	 * @param oracleHome,
	 *            the oracle home where this patch is installed.
	 * @param patchID,
	 *            the Patch ID, on which this check has to be done.
	 * @return, boolean indicate if this this patch is OJVM or not. return false
	 *          if it
	 *          errors out.
	 */
	public boolean isOJVMPatchForPatchRollback(String oracleHome, String patchID);

}
