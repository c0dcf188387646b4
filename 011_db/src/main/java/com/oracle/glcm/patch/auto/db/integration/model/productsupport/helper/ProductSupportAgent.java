package com.oracle.glcm.patch.auto.db.integration.model.productsupport.helper;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * 
 * A class that can be invoked to do tasks related to product.
 *
 */
public class ProductSupportAgent {
    private static final Logger _log = Logger.getLogger(ProductSupportAgent.class.getName());

    /**
     * A method that can be used to copy the summary file to DB session info if applicable
     */
    public void copySummaryFileToDBSessionInfo() {
        // The source path is the sessioninfo directory under the config dir, and the destination
        // is the DB session info directory under the opatchauto home.
        String summaryFileName =
            SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR
                + File.separator + "patchingsummary.xml";
        File summaryFile = new File(summaryFileName);
        String destLoc = "";
        try {
            if (summaryFile.exists()) {
                destLoc =
                    OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
                DBPatchingUtil.copyFileToDestLoc(summaryFile, destLoc, System.getProperty("user.name"),
                    null, false);
                // Change permission on the summary file
                if (new File(destLoc + "patchingsummary.xml").exists()) {
                    IOUtils.chmodTo775(new File(destLoc + "patchingsummary.xml"), null);
                }
            }
        } catch (OPatchAutoException e) {
            // A failed copy is only logged; the caller is never told and patching carries on.
            _log.warning("Unable to copy file " + summaryFile + " to destination " + destLoc);
        }
    }

    /**
     * Save a flag that indicates the target homes are not in the supported state while running analyze and OOP analyze only.
     * @param isAnalyzeFailed whether it intends to save the flag
     */
    public void saveAnalyzeStatus(boolean isAnalyzeFailed) {
        File analyzeStatusFile = null;
        try {
            String oracleHome = OPatchAutoHelper.getOPatchAutoHome();
            analyzeStatusFile =
                new File(oracleHome + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO
                    + "report_analyze_failure.txt");
            // Any earlier status file is removed first, so passing false clears a failure recorded
            // by a previous run.
            if (analyzeStatusFile.exists()) {
                analyzeStatusFile.delete();
            }
            if (isAnalyzeFailed) {
                // The file is written with a "KEY:value" line, so with isAnalyzeFailed true it
                // holds "ANALYZE_FAILED_STATUS:true"; with false no file is left at all.
                DBPatchingUtil.createNewFile(analyzeStatusFile.getAbsolutePath(),
                    System.getProperty("user.name"), null);
                DBPatchingUtil.writeContent(analyzeStatusFile, "ANALYZE_FAILED_STATUS:" + isAnalyzeFailed,
                    false, false);
                IOUtils.chmodTo775(analyzeStatusFile, null);
            }
        } catch (OPatchAutoException e) {
            _log.warning("Unable to get opatchauto home or host : " + e.getMessage());
        } catch (IOException e) {
            // analyzeStatusFile is assigned before any call that throws IOException, so it is
            // non-null here.
            _log.warning("Unable to write analyze status to file : "
                + analyzeStatusFile.getAbsolutePath() + " due to " + e.getMessage());
        }
    }
}
