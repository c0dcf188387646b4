package oracle.opatch.opatchsdk;

import oracle.opatch.opatchactions.hotpatchAction;

/**
 * Wrapper of a hotpatchAction of a patch.
 */
public class OPatchOnlineAction extends OPatchWrappedAction
{
    /**
     * Built by OPatchPatch.getActions for each hotpatchAction of a component.
     */
    protected OPatchOnlineAction(hotpatchAction action)
    {
        super(action);
    }
}
