package com.oracle.glcm.patch.auto.db.product.report.patches;

import com.oracle.glcm.patch.auto.report.OPatchAutoReportingHandler;

import java.io.File;

/**
 * The patches report of a database home: a patch carries SQL when the home holds its SQL files
 * for datapatch (the folder sqlpatch/&lt;patch id&gt; of the home).
 */
public class DBPatchReporting implements OPatchAutoReportingHandler {

    public boolean isSqlPatch(String homeLocation, String patchId) {
        // False when the folder is missing or is a plain file; e.g. <home>/sqlpatch/12345.
        return new File(new File(homeLocation, "sqlpatch"), patchId).isDirectory();
    }
}
