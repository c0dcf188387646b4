package oracle.opatch.opatchsdk;

import oracle.opatch.MakeAction;

/**
 * Wrapper of a MakeAction of a patch.
 */
public class OPatchMakeAction extends OPatchWrappedAction
{
    /**
     * Built by OPatchPatch.getActions for each MakeAction of a component.
     */
    protected OPatchMakeAction(MakeAction action)
    {
        super(action);
    }
}
