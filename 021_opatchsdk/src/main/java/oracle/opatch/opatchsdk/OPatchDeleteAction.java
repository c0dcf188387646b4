package oracle.opatch.opatchsdk;

import oracle.opatch.opatchactions.DeleteAction;

/**
 * Wrapper of a DeleteAction of a patch.
 */
public class OPatchDeleteAction extends OPatchWrappedAction
{
    /**
     * Built by OPatchPatch.getActions for each DeleteAction of a component.
     */
    protected OPatchDeleteAction(DeleteAction action)
    {
        super(action);
    }
}
