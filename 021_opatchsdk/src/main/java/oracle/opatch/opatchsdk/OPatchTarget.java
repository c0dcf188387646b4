package oracle.opatch.opatchsdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchutil.NApply;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * The Oracle Home that SDK operations act on, reached through its context.
 */
public class OPatchTarget
{
    /**
     * Set once a target has been made; cleared when the context is destroyed.
     */
    public static boolean isTargetInitialized = false;

    private OPatchContext context;

    public OPatchTarget(OPatchContext context) throws OPatchException
    {
        if (context == null) {
            throw new OPatchException("Please provide a valid OPatchContext object. The object given is <null>.");
        }
        this.context = context;
        isTargetInitialized = true;
    }

    public OPatchContext getContext()
    {
        return context;
    }

    /**
     * Returns the absolute path of the worksheet file of the home, the file listing the patches
     * that the prerequisite checks work on. It lies in the patch storage of the home, which is
     * created if needed.
     */
    public static String getWorkSheet(String oracleHomePath) throws OPatchException
    {
        try {
            Path dir = WrapperFactory.getNioServiceWrapper().getPath(
                    OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
            Files.createDirectories(dir);
            return dir.toAbsolutePath().toString() + File.separator + "sdk_worksheet.txt";
        } catch (Exception e) {
            OPatchException oe = new OPatchException(e.getMessage());
            oe.setStackTrace(e.getStackTrace());
            throw oe;
        }
    }

    /**
     * Runs napply in report mode on the home for the patches and returns what it found: the
     * patches to apply, those to roll back, and the prerequisite results.
     */
    public IAnalysisReport NApplyReport(OPatchPatch[] patches, OPatchNApplyOptions options)
        throws OPatchException, FailedPrereqException
    {
        OPatchAnalysisReport report = new OPatchAnalysisReport(patches, this, options);
        context.setPrereqPatchesToTest(patches, true, true);
        OPatchEnv.setOPatchSDKMode(true);
        OPatchEnv.setReport(true);
        OUSession.setIAnalysisReport(report);
        NApply.legacy_process(context.getOracleHome());
        return report;
    }

    /**
     * Result of one prerequisite check: 0 passed, 1 failed, 2 not executed, with the result text.
     */
    public static class StatusCheck
    {
        private int statusCode;
        private String result;

        public StatusCheck(int statusCode, String result)
        {
            this.statusCode = statusCode;
            this.result = result;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public void setStatusCode(int statusCode)
        {
            this.statusCode = statusCode;
        }

        public String getResult()
        {
            return result;
        }

        public void setResult(String result)
        {
            this.result = result;
        }
    }
}
