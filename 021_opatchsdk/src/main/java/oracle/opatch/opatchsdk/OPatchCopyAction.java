package oracle.opatch.opatchsdk;

import oracle.opatch.CopyAction;

/**
 * Wrapper of a CopyAction of a patch.
 */
public class OPatchCopyAction extends OPatchWrappedAction
{
    /**
     * Built by OPatchPatch.getActions for each CopyAction of a component; protected, so outside
     * code cannot wrap one.
     */
    protected OPatchCopyAction(CopyAction action)
    {
        super(action);
    }

    protected CopyAction getCopyAction()
    {
        return (CopyAction) pa;
    }

    /**
     * Returns the path of the copied file in the given Oracle Home.
     */
    public String getCompleteFilePath(String oracleHomePath)
    {
        return pa.getParentFilePath(oracleHomePath);
    }
}
