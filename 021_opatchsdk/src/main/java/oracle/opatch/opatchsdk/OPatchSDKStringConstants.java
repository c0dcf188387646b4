package oracle.opatch.opatchsdk;

/**
 * Keys of the environment map handed to artifact operations.
 */
public class OPatchSDKStringConstants
{
    /**
     * Both keys share the "OPatch." prefix; new keys should follow it.
     */
    public static final String TEMP_WORK_LOCATION = "OPatch.TEMP_WORK_LOCATION";

    public static final String PATCH_ID = "OPatch.PATCH_ID";

    private OPatchSDKStringConstants()
    {
    }
}
