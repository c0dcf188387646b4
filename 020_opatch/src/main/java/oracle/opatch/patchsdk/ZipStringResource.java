package oracle.opatch.patchsdk;

/**
 * Keys of the map a patch read from a zip archive is held in, for the entries every patch kind
 * can have: the bundle.xml (name and content), the automation files, the inventories and the
 * action files (entry names mapped to contents).
 */
public class ZipStringResource {
    public static final String BUNDLE = "BUNDLE";
    public static final String AUTOS = "AUTOS";
    public static final String APPLYAUTO = "APPLYAUTO";
    public static final String ROLLBACKAUTO = "ROLLBACKAUTO";
    public static final String INVENTORY = "INVENTORY";
    public static final String ACTION = "ACTION";
    public static final String MESSAGE_PROPERTIES = "MESSAGE_PROPERTIES";

    /**
     * Protected so OPatchZipStringResource can add its own keys; each key's value is its own name.
     */
    protected ZipStringResource() {
    }
}
