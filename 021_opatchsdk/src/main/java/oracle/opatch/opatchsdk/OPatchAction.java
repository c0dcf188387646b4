package oracle.opatch.opatchsdk;

/**
 * A public facade for representing an OPatchAction which is executed by
 * OPatchSDK.
 */
public abstract class OPatchAction {
    /**
     * -1 marks an action that has no line number set yet.
     */
    private int lineNumber = -1;

    private String oracleHomePath = null;

    /* ACTION TYPES */
    public static final int INVALID_OPATCH_ACTION = -1;

    /**
     * These codes are what getActionType returns; keep them distinct, since callers compare them
     * against the result.
     */
    public static final int COPY_ACTION = 1;

    public static final int JAR_ACTION = 2;

    public static final int ARCHIVE_ACTION = 3;

    public static final int MAKE_ACTION = 4;

    public static final int ONLINE_ACTION = 5;

    public static final int ONEWAY_COPY_ACTION = 6;

    public static final int DELETE_ACTION = 7;

    public static final int STRINGSUBS_ACTION = 8;

    protected void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Returns the name of an OPatchAction.
     * 
     * @return String
     */
    public abstract String getActionName();

    /**
     * Returns the description of an OPatchAction.
     * 
     * @return String
     */
    public abstract String getActionDescription();

    /**
     * Returns the relative path of child of an OPatchAction.
     * 
     * @return String
     */
    public abstract String getRelativeChildPath();

    /**
     * Returns the relative path of parent of an OPatchAction.
     * 
     * @return String
     */
    public abstract String getRelativeParentFilePath();

    /**
     * Returns the line number of an OPatchAction.
     * 
     * @return int
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Returns the Oracle home path of an OPatchAction.
     * 
     * @return String
     */
    public String getOracleHome() {
        return oracleHomePath;
    }

    protected void setOracleHome(String oracleHomePath) {
        this.oracleHomePath = oracleHomePath;
    }

    /**
     * Returns type of the given OPatchAction.
     * 
     * @param pa
     * @return int
     */
    public static int getActionType(OPatchAction pa) {
        // Checks run in this order and the first match wins, so a subclass of two of these action
        // types reports the earlier one.
        if (pa instanceof OPatchCopyAction) {
            return COPY_ACTION;
        }
        if (pa instanceof OPatchJarAction) {
            return JAR_ACTION;
        }
        if (pa instanceof OPatchArchiveAction) {
            return ARCHIVE_ACTION;
        }
        if (pa instanceof OPatchMakeAction) {
            return MAKE_ACTION;
        }
        if (pa instanceof OPatchOnlineAction) {
            return ONLINE_ACTION;
        }
        if (pa instanceof OPatchOnewayCopyAction) {
            return ONEWAY_COPY_ACTION;
        }
        if (pa instanceof OPatchDeleteAction) {
            return DELETE_ACTION;
        }
        if (pa instanceof OPatchStringSubsAction) {
            return STRINGSUBS_ACTION;
        }
        // Also returned for null, because instanceof is false for null.
        return INVALID_OPATCH_ACTION;
    }

}
