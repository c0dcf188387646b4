/*
 * Stores small hash and flag values as files under an Oracle home's prerequisite result directory,
 * so that a later run can compare them with the current state. serializeData and deserializeData
 * write and read a pair of hash keys built from the home and the patches' one-off entries.
 * serializeStatus and deserializeStatus keep a hash of the patch set, with separate files for SDK
 * and CLI mode, and report NONE, SAME or DIFFERENT. cleanupCache deletes the status file for the
 * current mode and then the SDK flag file. validateScripts and hasMakeActions scan the rollback
 * and apply lists and set global OPatchEnv flags.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.twophase.TwoPhaseMatchType;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchOverCASUtil {

    /**
     * Builds one one-off entry per patch, gets a pair of hashes from OPatchSessionHelper, and
     * writes the first to main_oh_hash.txt and the second to pi_cas_key.txt. Every failure is
     * logged and swallowed, so callers cannot tell whether the files were written. A null array
     * fails inside the try and is also only logged. If the second write fails, the first file has
     * already been updated.
     */
    public static void serializeData(String oh, OPatchPatch[] pis) {
        OLogger.debug("ENTERING METHOD: OPatchOverCASUtil::serializeData(String oh, OPatchPatch[] pis)");
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] saving CAS hash data for current oh and pi onto disk");
        NApplyDataSerializer serializer = new NApplyDataSerializer();

        try {
            OneOffEntry oneoffs[];
            oneoffs = new OneOffEntry[pis.length];
            for (int i = 0; i < pis.length; i++) {
                oneoffs[i] = pis[i].getOneOffEntry(); 
            }
            IndexPair data = OPatchSessionHelper.getHashCodes(oh, oneoffs);
            serializer.serializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "main_oh_hash.txt", data.getFirstKey());
            serializer.serializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "pi_cas_key.txt", data.getSecondKey());
        }
        catch (Exception e) {
            OLogger.printlnOnLog("serializeData error: " + e.getMessage());
        }
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] saved CAS hash data for current oh and pi to disk");
        OLogger.debug("EXITING METHOD: OPatchOverCASUtil::serializeData(String oh, OPatchPatch[] pis)");
    }

    /**
     * Reads back the two files written by serializeData into a new IndexPair. Any exception makes
     * the method return null, so callers must check for null before using the result. The error
     * path also skips the exit log lines.
     */
    public static IndexPair deserializeData(String oh) {
        OLogger.debug("ENTERING METHOD: OPatchOverCASUtil::deserializeData(String oh)");
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] reading CAS hash data for current oh and pi from disk");
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        IndexPair data;
        try {
            String ohHash = serializer.deserializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "main_oh_hash.txt");
            String keyHash = serializer.deserializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "pi_cas_key.txt");
            data = new IndexPair(ohHash, keyHash);
        }
        catch (Exception e) {
            OLogger.printlnOnLog("deserializeData error: " + e.getMessage());
            return null;
            
        }
        OLogger.justlog(OLogger.INFO, "[OPSR-TIME] finished reading CAS hash data for current oh and pi from disk");
        OLogger.debug("EXITING METHOD: OPatchOverCASUtil::deserializeData(String oh)");
        return data;
    }

    /**
     * Converts the PatchObjects to one-off entries and stores a single hash of them. Failures are
     * logged and ignored.
     */
    public static void serializeStatus(String oh, PatchObject[] pis) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::serializeStatus(String oh, PatchObject[] pis)");
        NApplyDataSerializer serializer = new NApplyDataSerializer();

        try {
            OneOffEntry oneoffs[];
            oneoffs = OPatchUtilHelper.getOneOffObjects(oh, pis);
            String hash = OPatchSessionHelper.getHashCode(oneoffs);
            // SDK and CLI runs keep separate status files. deserializeStatus and cleanupCache pick
            // the file with the same mode test, so a status written in one mode is never read or
            // removed in the other.
            if (OPatchEnv.isOPatchSDKMode())
            serializer.serializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "phaseone_status_SDK", hash);
            else
            serializer.serializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "phaseone_status_CLI", hash);
        }
        catch (Exception e) {
            OLogger.printlnOnLog("serializeStatus error: " + e.getMessage());
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::serializeStatus(String oh, PatchObject[] pis)");
    }

    /**
     * Returns NONE when no status is stored or when anything fails. Otherwise it compares the
     * stored hash with a fresh hash of the given patches. For example, stored "abc" and current
     * "abc" gives SAME, while stored "abc" and current "abd" gives DIFFERENT.
     */
    public static TwoPhaseMatchType deserializeStatus(String oh, PatchObject[] pis) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::deserializeStatus(String oh, PatchObject[] pis)");
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        TwoPhaseMatchType t = TwoPhaseMatchType.NONE;
        try {
            OneOffEntry oneoffs[];
            // The one-off entries are built before the file is read, so a failure here also leaves
            // the result at NONE.
            oneoffs = OPatchUtilHelper.getOneOffObjects(oh, pis);
            String stored;
            if (OPatchEnv.isOPatchSDKMode())
            stored = serializer.deserializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "phaseone_status_SDK");
            else
            stored = serializer.deserializeStringValue(OPatchEnv.getPrereqResultFileLoc(oh) + 
            File.separator + "phaseone_status_CLI");

            // A missing stored value returns NONE at once and skips the exit log line.
            if (stored == null)
                return t;
            String current = OPatchSessionHelper.getHashCode(oneoffs);
            if (stored.equals(current))
                t = TwoPhaseMatchType.SAME;
            else 
                t = TwoPhaseMatchType.DIFFERENT;
        }
        catch (Exception e) {
            OLogger.printlnOnLog("deserializeStatus error: " + e.getMessage());
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::deserializeStatus(String oh, PatchObject[] pis)");
        return t;
    }

    /**
     * Deletes the phase-one status file for the current mode and then always calls
     * cleanupFullDBCasRepoStatus, which acts only in SDK mode. Delete failures are logged at debug
     * level and otherwise ignored.
     */
    public static void cleanupCache(String oracleHomePath) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::cleanupCache()");
        String cacheLoc;
        if (OPatchEnv.isOPatchSDKMode())          
		    cacheLoc = OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "phaseone_status_SDK";
        else
            cacheLoc = OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "phaseone_status_CLI";
		Path cacheLocFile = WrapperFactory.getNioServiceWrapper().getPath(cacheLoc);
		// A file that exists but is not writable is left in place without any message.
		if(Files.exists(cacheLocFile) && Files.isWritable(cacheLocFile)) { 
			OLogger.justlog(OLogger.INFO, "Deleting cached file "+cacheLocFile.getFileName().toString());
			try {
				Files.deleteIfExists(cacheLocFile);
			} catch(IOException e) {
				OLogger.debug(e.getMessage());
			}
		}

        cleanupFullDBCasRepoStatus(oracleHomePath);
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::cleanupCache()");
	}

    /**
     * When PatchingModel returns code 2, nothing is checked. Otherwise it marks every rollback and
     * apply patch that has an init, pre or post script. If any patch is marked, CAS must allow
     * scripts, or the method throws with message OUI-68206.
     */
    public static void validateScripts(String oh, PatchObject[] rollbackPatches, 
                                        PatchObject[] applyPatches) throws
                                        NotSupportedOPatchCASOperationException {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::validateScripts(String oh, PatchObject[] rollbackPatches, PatchObject[] applyPatches)");

        if (PatchingModel.returnModelCode(oh) == 2)
            return;

        boolean found = false;
        if (rollbackPatches != null) {
            for (PatchObject rb : rollbackPatches) {
                // Rollback patches are checked in the home's backup directory under their cooked
                // ID, because their source location is not used. Apply patches are checked at
                // their own patch location.
                String patchLoc = OPatchEnv.getPatchBackupDirectoryPath(oh, rb.getCookedPatchID());
                if (hasCustomScripts(patchLoc)) {
                    OLogger.justlog(OLogger.INFO, "Patch " + rb.getPatchID() + "to be rolled-back has custom scripts.");
                    found = true;
                    rb.setScriptsFlagForOPatchOverCAS(true);
                }
            }
        }
        if (applyPatches != null) {
            for (PatchObject ap : applyPatches) {
                String patchLoc = ap.getPatchLocation();
                if (hasCustomScripts(patchLoc)) {
                    OLogger.justlog(OLogger.INFO, "Patch " + ap.getPatchID() + "to be applied has custom scripts.");
                    found = true;
                    ap.setScriptsFlagForOPatchOverCAS(true);
                }
            }
        }

        // The per-patch script flags set above stay set even when the exception below is thrown.
        if (found) {
            if (OPatchEnv.isScriptsEnabledforCAS()) {
                // Both global flags are only ever set to true here and are never cleared, so
                // values from earlier calls persist.
                OPatchEnv.setRunWithScriptsforCAS(true);
                OPatchEnv.setPrePostMakePresent(true);
            } else {
                NotSupportedOPatchCASOperationException re = 
                new NotSupportedOPatchCASOperationException(OLogger.getString("OUI-68206"));
                throw re; 
            }
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::validateScripts(String oh, PatchObject[] rollbackPatches, PatchObject[] applyPatches)");
    }

    /**
     * Runs all three script checks and returns true if any of them finds a script.
     */
    private static boolean hasCustomScripts(String patchLoc) {
        boolean init = PatchObject.isThereInitScript(patchLoc);
        boolean pre = PatchObject.isTherePreScript(patchLoc);
        boolean post = PatchObject.isTherePostScript(patchLoc);
        return init || pre || post;
    }

    /**
     * Sets the global pre/post make flag when any patch in either list has applicable make actions
     * for this home. Each loop stops at its first match, but the apply list is still scanned after
     * a match among rollbacks. The flag is never reset to false.
     */
    public static void hasMakeActions(String oh, PatchObject[] rollbackPatches, 
                                        PatchObject[] applyPatches) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::hasMakeActions(String oh, PatchObject[] rollbackPatches, PatchObject[] applyPatches)");
        if (rollbackPatches != null) {
            for (PatchObject rb : rollbackPatches) {
                if (rb.hasApplicableMakeActions(oh)) {
                    OPatchEnv.setPrePostMakePresent(true);
                    break;
                }
            }
        }
        if (applyPatches != null) {
            for (PatchObject ap : applyPatches) {
                if (ap.hasApplicableMakeActions(oh)) {
                    OPatchEnv.setPrePostMakePresent(true);
                    break;
                }
            }
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::hasMakeActions(String oh, PatchObject[] rollbackPatches, PatchObject[] applyPatches)");
    }

    /**
	 * To serialize fulldbcasrepo flag to the disk.
	 * @param value fulldbcasrepo flag.
	 */
	public static void serializeFullDBCasRepo(String value) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::serializeFullDBCasRepo(String value)");
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        try {
            // The file path comes from OPatchEnv.getOracleHome() rather than a parameter. Unlike
            // the hash methods, a failure here is rethrown as OPatchException after logging the
            // stack trace.
            serializer.serializeStringValue(OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) +
                    File.separator + "fulldbcasrepo_SDK.txt", value);
        } catch (Exception e) {
            OLogger.printlnOnLog("serializeFullDBCasRepo error: " + e.getMessage());
			OLogger.printStackTrace(e);
			throw new OPatchException(e.getMessage());
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::serializeFullDBCasRepo(String value)");
    }

    /**
	 * To deserialize fulldbcasrepo flag from the disk.
	 */
    public static String deserializeFullDBCasRepo() {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::deserializeFullDBCasRepo()");
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        String value = null;
        try {
            // Returns whatever the serializer reads from fulldbcasrepo_SDK.txt under the current
            // home. Read failures are rethrown as OPatchException rather than returning null.
            value = serializer.deserializeStringValue(OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) +
                File.separator + "fulldbcasrepo_SDK.txt");
            
        } catch (Exception e) {
            OLogger.printlnOnLog("deserializeFullDBCasRepo error: " + e.getMessage());
			OLogger.printStackTrace(e);
			throw new OPatchException(e.getMessage());
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::deserializeFullDBCasRepo()");
        return value;
        
    }

    /**
	 * To cleanup fulldbcasrepo flag status from the disk.
     * @param oracleHomePath oracle home path.
	 */
    public static void cleanupFullDBCasRepoStatus(String oracleHomePath) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: OPatchOverCASUtil::cleanupFullDBCasRepoStatus()");
        // In CLI mode only the entry and exit lines are logged. The path is built from the given
        // home, while serialize and deserialize use OPatchEnv.getOracleHome(), so the file is
        // removed only when both name the same home.
        if (OPatchEnv.isOPatchSDKMode()) {
            String cacheLoc = OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fulldbcasrepo_SDK.txt";
            Path cacheLocFile = WrapperFactory.getNioServiceWrapper().getPath(cacheLoc);
            if(Files.exists(cacheLocFile) && Files.isWritable(cacheLocFile)) { 
                OLogger.justlog(OLogger.INFO, "Deleting cached file "+cacheLocFile.getFileName().toString());
                try {
                    Files.deleteIfExists(cacheLocFile);
                } catch(IOException e) {
                    OLogger.debug(e.getMessage());
                }
            }
        }
        
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: OPatchOverCASUtil::cleanupFullDBCasRepoStatus()");
    }
}
