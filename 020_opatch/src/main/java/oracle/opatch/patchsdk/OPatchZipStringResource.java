package oracle.opatch.patchsdk;

/**
 * Keys of the map a patch read from a zip archive is held in, for what OPatch patches have
 * beyond ZipStringResource: the top directory name, composite.xml and messages.properties
 * entries and the automation files under etc/config.
 */
public class OPatchZipStringResource extends ZipStringResource {
    /**
     * These keys share one map with those of ZipStringResource, so each value has to differ from
     * every key there.
     */
    public static final String TOPDIRNAME = "TOPDIRNAME";
    public static final String COMPOSITE = "COMPOSITE";
    public static final String MESSAGE = "MESSAGE";
    public static final String AUTO_ETC = "AUTO_ETC";
    public static final String APPLYAUTO_ETC = "APPLYAUTO_ETC";
    public static final String ROLLBACKAUTO_ETC = "ROLLBACKAUTO_ETC";

    /**
     * Private, so the class can be neither built nor extended.
     */
    private OPatchZipStringResource() {
    }
}
