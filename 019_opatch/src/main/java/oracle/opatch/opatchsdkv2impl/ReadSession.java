package oracle.opatch.opatchsdkv2impl;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchsdkv2.ce.OperationConfiguration;

/**
 * OPatchSDKv2 session on one Oracle home, as given by its operation configuration.
 */
public class ReadSession {
    /**
     * Protected so that subclasses work on the same home and settings.
     */
    protected final OperationConfiguration opCfg;

    public ReadSession(OperationConfiguration cfg) {
        this.opCfg = cfg;
    }

    /**
     * The worksheet file of the home, which lists the locations of the patches to work on.
     */
    public String getWorkSheetPath() throws OPatchException {
        // The home is passed as a string, and OPatchTarget finds the worksheet from it.
        return OPatchTarget.getWorkSheet(opCfg.getOracleHomePath().toString());
    }
}
