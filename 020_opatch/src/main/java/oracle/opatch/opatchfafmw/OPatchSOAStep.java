package oracle.opatch.opatchfafmw;

import oracle.opatch.opatchsdk.OPatchFAStep;

/**
 * A step run against the SOA server, with the SAR file (composite jar) it works on, if any.
 */
public class OPatchSOAStep extends OPatchStepAdapter {

    /**
     * Null until set; steps without a SAR file leave it null.
     */
    private String sarFile;

    public OPatchSOAStep(OPatchFAStep step) {
        super(step);
    }

    public String getSarFile() {
        return sarFile;
    }

    public void setSarFile(String sarFile) {
        this.sarFile = sarFile;
    }
}
