/*
 * Static helpers that SDK classes call around OPatch internals: locking and unlocking the Oracle
 * Home, closing the logger's files, wrapping patches for the conflict check, and testing whether a
 * patch is installed or copies a deployed file. The lock helpers use the read services of
 * IPM.INSTANCE, which are shared across the process. Each helper checks isLocked first, so a lock
 * is taken only when none is held and released only when one is. Runtime failures from these calls
 * are rethrown as OPatchException.
 */
package oracle.opatch.opatchsdk;

import java.nio.file.Path;

import oracle.opatch.CopyAction;
import oracle.opatch.OPatchACL;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchext.Patch;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Helpers shared by the SDK classes.
 */
class OPatchUtils
{
    private OPatchUtils()
    {
    }

    /**
     * Locks the Oracle Home through the inventory services, unless it is locked already.
     */
    static void lockHome(String oracleHomePath) throws OPatchException
    {
        try {
            IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
            if (!readServices.isLocked()) {
                readServices.lock(oracleHomePath);
            }
        } catch (RuntimeException e) {
            // The original stack trace is copied so the error points to where inside OPatch the
            // failure arose, not to this wrapper.
            OPatchException oe = new OPatchException(e.getMessage());
            oe.setStackTrace(e.getStackTrace());
            throw oe;
        }
    }

    static void unlockHome(String oracleHomePath) throws OPatchException
    {
        try {
            IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
            if (readServices.isLocked()) {
                // release takes no home path; it frees the lock the shared read services hold.
                readServices.release();
            }
        } catch (RuntimeException e) {
            OPatchException oe = new OPatchException(e.getMessage());
            oe.setStackTrace(e.getStackTrace());
            throw oe;
        }
    }

    /**
     * Closes the log files of the OPatch logger.
     */
    static void closeLogFile() throws OPatchException
    {
        try {
            // An instance is created only to serve as the caller argument that invokeOLogger
            // takes.
            OPatchACL.invokeOLogger(new OPatchUtils(), "closeLogFile", null);
        } catch (IllegalAccessException e) {
            throw new OPatchException(e.getMessage());
        }
    }

    static OPatchStepOperation constructFailedStep(OPatchFAStep step, String stepDescription,
                                                   String errorMessage, RuntimeException cause)
    {
        return new OPatchStepOperation(step, stepDescription, errorMessage, cause);
    }

    /**
     * Returns the patches in the form the conflict check takes.
     */
    static Patch[] getExtPatch(OPatchPatch[] patches)
    {
        // The result has the same length and order as the input, and each Patch wraps the
        // inventory entry of its patch.
        Patch[] ext = new Patch[patches.length];
        for (int i = 0; i < patches.length; i++) {
            ext[i] = new Patch(patches[i].getOneOffEntry());
        }
        return ext;
    }

    /**
     * Tells whether the patch is among the patches installed in the Oracle Home.
     */
    static boolean isApplied(OPatchPatch patch, String oracleHomePath) throws Exception
    {
        // These are the read services PrereqSession gives for this home, not the IPM.INSTANCE ones
        // that lockHome uses.
        IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
        for (OneOffEntry ooe : readServices.getInstalledPatches()) {
            // Compares language IDs, so translation "123_fr" counts as applied only if that exact
            // translation is installed, not base patch 123.
            if (ooe.getID().equals(patch.getPatchLanguageId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a copy action of the patch copies the file the artifact deploys.
     */
    static boolean isFileCopied(OPatchPatch patch, OPatchDeployAction action, String oracleHomePath)
        throws Exception
    {
        // Both paths are made absolute and normalized before comparing, so "oh/lib/../lib/x.so"
        // matches "oh/lib/x.so". The search stops at the first matching copy action in any
        // component.
        Path target = normPath(action.getCompleteDeployFilePath());
        for (PatchComponent pc : patch.getPo().getPatchComponents()) {
            for (PatchAction pa : pc.getAllActions()) {
                if (pa instanceof CopyAction && normPath(pa.getParentFilePath(oracleHomePath)).equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Path normPath(String path)
    {
        // toAbsolutePath resolves a relative path against the working directory of the process.
        return WrapperFactory.getNioServiceWrapper().getPath(path).toAbsolutePath().normalize();
    }

    /**
     * Returns the string, or "" for null.
     */
    static String norm(String s)
    {
        return s == null ? "" : s;
    }
}
