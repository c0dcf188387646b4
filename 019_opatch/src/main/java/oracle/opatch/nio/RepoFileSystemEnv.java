/*
 * Sets up and tears down the cas repo file system for a home directory. setupCasRepoFileSystem
 * settles the patching flow. In the cas repo flow, outside report mode and with no file system
 * open yet, it makes sure the repo exists and opens a file system over the home through the nio
 * service wrapper. restoreMementoToOH closes that file system, then syncs the home from the repo.
 * Each use of CASFileServices is released in a finally block.
 */
package oracle.opatch.nio;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchingFlow;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.wrappers.WrapperFactory;

public class RepoFileSystemEnv {


    public static void setupCasRepoFileSystem(String oracleHomePath) throws Exception {
        if (OPatchEnv.isCasRepoEnabled()) {
            //Set the legacyNio flag when cas repo is enabled
            OPatchEnv.setLegacyNioEnable(PrereqAPI.isLegacyNIOCapable(oracleHomePath));
        }
        // Runs only after the legacy nio flag, when cas repo is enabled, has been set.
        OPatchEnv.setPatchingFlow();

        // A non-null result means a file system is already open for this home, so the set-up below
        // is skipped on repeat calls.
        FileSystem fileSystem =
                WrapperFactory.getNioServiceWrapper().getFileSystem(Paths.get(oracleHomePath));
        boolean isCasDirectlyPatching = PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow());
        // Create the cas repo and its file system only when none is open yet for this home.
        if (isCasDirectlyPatching && !OPatchEnv.isReport() && fileSystem == null) {
                createCasRepo(oracleHomePath);
                Map<String, Object> env = new HashMap<String, Object>();
                // Staging goes under the home's .cas folder, e.g. /u01/home gives /u01/home/.cas
                // on Unix.
                env.put("FILE_SYSTEM_STAGE_PARENT_PATH", oracleHomePath + File.separator + ".cas");
                env.put("FILE_SYSTEM_COMMIT_ABORT_WRAPPER", OPatchEnv.COMMIT_ABORT_WRAPPER);
                env.put("FILE_SYSTEM_PATCH_MEMENTO_WRAPPER", OPatchEnv.PATCH_MEMENTO_WRAPPER);
                env.put("FILE_SYSTEM_PATCHING_ENABLED", true);
                // The repo file system is configured before the new file system is created with
                // the env map.
                WrapperFactory.getNioServiceWrapper().configureRepoFileSystem();
                try {
                    WrapperFactory.getNioServiceWrapper().newFileSystem(Paths.get(oracleHomePath), env);
                } catch(IOException e) {
                    OLogger.warn("Failed to create file system: " + e.getMessage());
                    // Rethrown as a plain Exception carrying only the message, so the
                    // IOException's stack trace is not kept.
                    throw new Exception(e.getMessage());
                }
        }
    }

    private static void createCasRepo(String oracleHomePath) throws Exception {
        CASFileServices casFileServices = new CASFileServices();
        try {
            casFileServices.initialize(oracleHomePath,true);
            // A repo is attached only when none exists; an existing repo is reused as is.
            if (!CASClientFactory.getCASClient().isCasReposPresentCFS()) {
                if (OPatchEnv.isReport()) {
                    StringBuffer errorMsg =
                            new StringBuffer("Cas repo does not exist. '-report' mode is not support in cas directly patching flow.");
                    errorMsg.append("Pls use 'obrepo attach' to create cas repo.");
                    Exception e = new Exception(errorMsg.toString());
                    throw e;
                } else {
                    CASClientFactory.getCASClient().attach();
                }
            }
        }catch (RuntimeException re){
            // Runtime failures from the client become a checked Exception with the same message.
            OLogger.warn("Failed to create cas repo: " + re.getMessage());
            throw new Exception(re.getMessage());
        } finally {
            // Cleanup runs whether the repo was found, attached or failed.
            casFileServices.cleanup();
        }
    }

    private static void closeCasRepoFileSystem(String oracleHomePath) {
        try {
            OLogger.justlog(OLogger.INFO, "Closing file system for " + oracleHomePath);
            FileSystem fileSystem =
                    WrapperFactory.getNioServiceWrapper().getFileSystem(Paths.get(oracleHomePath));
            if (fileSystem != null) {
                // Marks the close as manual on the shared commit/abort wrapper, the same instance
                // passed in at set-up, before closing.
                OPatchEnv.COMMIT_ABORT_WRAPPER.setManualClose(true);
                fileSystem.close();
            }
        } catch (Exception e) {
            // Failures are only logged, so callers go on even when closing fails.
            OLogger.warn("Failed to close file system for " + oracleHomePath );
        }
    }

    public static void restoreMementoToOH(String oracleHomePath) {

        // This call never throws, so the sync below always runs.
        closeCasRepoFileSystem(oracleHomePath);
        CASFileServices cas = new CASFileServices();

        try {
            cas.initialize(oracleHomePath, true);
            CASClientFactory.getCASClient().synch(new HashMap<java.nio.file.Path, String>());
            OLogger.justlog(OLogger.INFO, "Restored the latest patch memento to OH" + "\n");
        } catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            // Turns any Throwable, errors included, into an unchecked exception while keeping the
            // original stack trace.
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {
            cas.cleanup();
        }
    }

}
