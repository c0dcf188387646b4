package oracle.opatch.patchlevel;

/**
 * The version of a file a patch copies: its patch level and the sub type ("update" or
 * "upgrade") of the patch.
 */
public class FileVersion {
    private final PatchLevel pl;
    private final String patchSubType;

    /**
     * Neither value is checked here; CheckPatchLevel passes a parsed level and a non-empty sub
     * type.
     */
    public FileVersion(PatchLevel pl, String patchSubType) {
        this.pl = pl;
        this.patchSubType = patchSubType;
    }

    public PatchLevel getPl() {
        return pl;
    }

    public String getPatchSubType() {
        return patchSubType;
    }
}
