package oracle.opatch.opatchsdk;

/**
 * A public facade for providing access to OJVM related operations. This is the singleton knob 
 * between OPatchSDK and OPatch.
 */
public abstract class OJVMHelperFactory {

    /**
     * Created lazily by getInstance and never reset, so every caller shares one OJVMHelperImpl for
     * the life of the class loader.
     */
    private static OJVMHelper ojvmHelper = null;

    /**
     * A singleton instance of OJVMHelper
     *
     * @return OJVMHelper
     */
    public static synchronized OJVMHelper getInstance() {
        if (ojvmHelper == null) {
            ojvmHelper = new OJVMHelperImpl();
        }
        return ojvmHelper;
    }
}
