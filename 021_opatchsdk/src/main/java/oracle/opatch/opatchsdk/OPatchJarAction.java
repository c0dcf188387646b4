package oracle.opatch.opatchsdk;

import oracle.opatch.JarAction;

/**
 * Wrapper of a JarAction of a patch.
 */
public class OPatchJarAction extends OPatchWrappedAction
{
    /**
     * Built by OPatchPatch.getActions for each JarAction of a component.
     */
    protected OPatchJarAction(JarAction action)
    {
        super(action);
    }
}
