package oracle.opatch.opatchsdk;

import oracle.opatch.opatchactions.onewaycopyAction;

/**
 * Wrapper of a onewaycopyAction of a patch.
 */
public class OPatchOnewayCopyAction extends OPatchWrappedAction
{
    /**
     * Built by OPatchPatch.getActions for each onewaycopyAction of a component.
     */
    protected OPatchOnewayCopyAction(onewaycopyAction action)
    {
        super(action);
    }
}
