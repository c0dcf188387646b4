/*
 * Delegates apply, rollback, backup, the checks and their descriptions to a onewaycopyAction built
 * from the same arguments, so changes to copy behaviour there apply here too. Only the action
 * name, description, filesTouched and the toString wrapper are its own. The ordering position
 * comes from the superclass constructor with the line number.
 */
package oracle.opatch.opatchactions;

import java.util.ArrayList;

import oracle.opatch.PatchComponent;

/**
 * A shared library the patch places in the Oracle home. It takes the arguments of a one-way copy
 * ("name", "path", "file_name", "mode") and is copied into the home by one; conflicts are found
 * on the library's directory and name.
 */
public class sharedlibraryAction extends OrderedPatchAction {

    /**
     * Created in the constructor and never replaced; every delegating method depends on it.
     */
    private onewaycopyAction copy;

    public sharedlibraryAction(PatchComponent pc, ArrayList argNames, ArrayList argValues,
                               Integer lineNumber)
        throws NullPointerException, Exception, RuntimeException {
        // lineNumber is unboxed here, so a null lineNumber throws NullPointerException before the
        // copy is built.
        super(pc, lineNumber.intValue());
        // Argument parsing and its failures belong to onewaycopyAction; an exception there leaves
        // this action unconstructed.
        copy = new onewaycopyAction(pc, argNames, argValues, lineNumber);
    }

    /**
     * The library's directory in the home, then its name.
     */
    public String[] filesTouched(String oracleHomePath) throws RuntimeException {
        // Both values come from the wrapped copy, so its argument parsing decides what conflicts
        // are compared on.
        return new String[] { copy.getParentDirPath(oracleHomePath), copy.getCopyName() };
    }

    public String getChildPath() {
        return copy.getChildPath();
    }

    public String getParentFilePath(String oracleHomePath) {
        return copy.getParentFilePath(oracleHomePath);
    }

    public boolean isNewFile(String oracleHomePath, String cookedPatchID, boolean isRollback) {
        return copy.isNewFile(oracleHomePath, cookedPatchID, isRollback);
    }

    public String getActionName() {
        return "sharedlibraryAction";
    }

    public String getActionDesc() {
        return "Copy a shared library to the Oracle home.";
    }

    /**
     * Applicability and rollbackability are decided entirely by the wrapped copy against the same
     * home path.
     */
    public boolean applicable(String oracleHomePath, String patchLocation) {
        return copy.applicable(oracleHomePath, patchLocation);
    }

    public void apply(String oracleHomePath, String patchLocation) throws RuntimeException {
        copy.apply(oracleHomePath, patchLocation);
    }

    public String getApplicableDesc(String oracleHomePath, String owningComponent) {
        return copy.getApplicableDesc(oracleHomePath, owningComponent);
    }

    public String getApplyDescription(String oracleHomePath) {
        return copy.getApplyDescription(oracleHomePath);
    }

    public boolean rollbackable(String oracleHomePath, String cookedPatchID) {
        return copy.rollbackable(oracleHomePath, cookedPatchID);
    }

    public String getRollbackableDesc(String oracleHomePath, String owningComp) {
        return copy.getRollbackableDesc(oracleHomePath, owningComp);
    }

    public void backupForRollback(String oracleHomePath, String cookedPatchID) throws RuntimeException {
        copy.backupForRollback(oracleHomePath, cookedPatchID);
    }

    public String getBackupForRollbackDesc(String oracleHomePath) {
        return copy.getBackupForRollbackDesc(oracleHomePath);
    }

    public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID) {
        return copy.getRollbackScriptEntry(oracleHomePath, cookedPatchID);
    }

    public void rollback(String oracleHomePath, String cookedPatchID) throws RuntimeException {
        copy.rollback(oracleHomePath, cookedPatchID);
    }

    public String getRollbackDescription(String oracleHomePath) {
        return copy.getRollbackDescription(oracleHomePath);
    }

    /**
     * Wraps the copy's own text, so logs show both the action type and the copy's details.
     */
    public String toString() {
        return "[sharedlibraryAction: " + copy.toString() + "]";
    }
}
