/*
 * Saves two pieces of patching-session state as files, and logs any failure as a warning instead
 * of throwing it. One method copies a patching summary XML from /tmp into the session-info folder
 * under the configuration directory. The other records whether analyze failed as a marker file
 * under the opatchauto home. The two methods share no state and can be called in any order.
 */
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

public class ProductSupportAgent {

    private static final Logger _log =
        Logger.getLogger(ProductSupportAgent.class.getName());

    public void copySummaryFileToDBSessionInfo() {
        final File summaryFile =
            new File("/tmp/patchingsummary.xml");
        // Starts empty so the warning in the catch block can still print something when the
        // configuration directory lookup throws before destLoc is set.
        String destLoc = "";
        try {
            // When there is no summary file in /tmp, nothing is copied and no warning is logged.
            if (summaryFile.exists()) {
                destLoc =
                    SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
                DBPatchingUtil.copyFileToDestLoc(summaryFile, destLoc,
                                                 System.getProperty("user.name"),
                                                 null, true);
                // The file name is appended straight to destLoc with no separator, so this check
                // depends on the session-info constant ending in a separator; permissions change
                // only when the copied file is actually there.
                if (new File(destLoc + "patchingsummary.xml").exists())
                    IOUtils.chmodTo775(new File(destLoc +
                                                "patchingsummary.xml"), null);
            }
        } catch (OPatchAutoException e) {
            _log.warning("Unable to copy file " + summaryFile +
                          " to destination " + destLoc);
        }
    }

    /**
     * Any older status file is removed first, so after a passing analyze no file is left; on
     * failure the file holds the single line "ANALYZE_FAILED_STATUS:true".
     */
    public void saveAnalyzeStatus(boolean isAnalyzeFailed) {
        File analyzeStatusFile = null;
        try {
            String oracleHome = OPatchAutoHelper.getOPatchAutoHome();
            analyzeStatusFile =
                    new File(oracleHome + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO +
                             "report_analyze_failure.txt");
            if (analyzeStatusFile.exists())
                analyzeStatusFile.delete();
            if (isAnalyzeFailed) {
                DBPatchingUtil.createNewFile(analyzeStatusFile.getAbsolutePath(),
                                          System.getProperty("user.name"),
                                          null);
                DBPatchingUtil.writeContent(analyzeStatusFile,
                                        "ANALYZE_FAILED_STATUS:" +
                                        isAnalyzeFailed, false, false);
                IOUtils.chmodTo775(analyzeStatusFile, null);
            }
        } catch (OPatchAutoException e) {
            _log.warning("Unable to get opatchauto home or host : " +
                          e.getMessage());
        } catch (IOException e) {
            _log.warning("Unable to write analyze status to file : " +
                          analyzeStatusFile.getAbsolutePath() + " due to " +
                          e.getMessage());
        }
    }
}
