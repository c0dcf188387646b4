package com.oracle.glcm.patch.auto.db.framework.sdk;

/**
 * Keys of the optional parameters of a planning run (PatchPlanEnv.getOptionalParam): temporary
 * copies of the rootcrs.pl script and of the XAG file that the commands use.
 */
public enum PatchPlanAccessOptParamKeys {
    /**
     * Temporary locations of the rootcrs.pl copy and the XAG file.
     */
    rootCrsPlTempLoc, xagFileTempLoc
}
