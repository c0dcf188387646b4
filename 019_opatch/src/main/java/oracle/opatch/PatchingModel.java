package oracle.opatch;

/**
 * The patching model of a home, read from its PATCHING_MODEL property: 1 for one-off (the
 * default), 2 for snowball; 0 stands for a model name that is neither.
 */
public class PatchingModel
{
    public static final int INVALID = 0;
    public static final int ONE_OFF = 1;
    public static final int SNOWBALL = 2;

    /**
     * Goes through getModelCodeRep, so a home with no model set counts as one-off.
     */
    public static int returnModelCode(String oracleHomePath)
    {
        return getModelCodeRep(OPatchSessionHelper.getHomePatchingModel(oracleHomePath));
    }

    /** Code of a model name; no name means one-off. */
    public static int getModelCodeRep(String modelType)
    {
        // A blank or whitespace-only name counts as unset, so it gives ONE_OFF, not INVALID.
        if (modelType == null || modelType.trim().equals(""))
            return ONE_OFF;
        String m = modelType.trim();
        if (m.equalsIgnoreCase("snowball"))
            return SNOWBALL;
        // Both spellings match in any case; anything else, such as "one_off", gives INVALID.
        if (m.equalsIgnoreCase("one-off") || m.equalsIgnoreCase("oneoff"))
            return ONE_OFF;
        return INVALID;
    }

    /**
     * Any code but 1 or 2, INVALID included, gives "invalid".
     */
    public static String getModelType(int modelCode)
    {
        switch (modelCode)
        {
            case ONE_OFF:
                return "one-off";
            case SNOWBALL:
                return "snowball";
            default:
                return "invalid";
        }
    }
}
