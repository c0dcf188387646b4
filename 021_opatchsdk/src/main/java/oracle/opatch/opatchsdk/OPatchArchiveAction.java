package oracle.opatch.opatchsdk;

import oracle.opatch.ArchiveAction;

/**
 * Wrapper of a ArchiveAction of a patch.
 */
public class OPatchArchiveAction extends OPatchWrappedAction
{
    /**
     * Protected, so built within the package or by subclasses; OPatchPatch.getActions wraps each
     * ArchiveAction here.
     */
    protected OPatchArchiveAction(ArchiveAction action)
    {
        super(action);
    }
}
