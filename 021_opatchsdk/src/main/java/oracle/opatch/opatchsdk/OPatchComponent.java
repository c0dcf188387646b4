package oracle.opatch.opatchsdk;

import oracle.opatch.PatchComponent;

/**
 * A component of a patch, as the SDK shows it.
 */
public class OPatchComponent
{
    private final PatchComponent pc;

    protected OPatchComponent(PatchComponent pc)
    {
        this.pc = pc;
    }

    /**
     * Protected, so only the package and subclasses reach the wrapped component;
     * OPatchPatch.getActions reads its actions.
     */
    protected PatchComponent getPatchComponent()
    {
        return pc;
    }

}
