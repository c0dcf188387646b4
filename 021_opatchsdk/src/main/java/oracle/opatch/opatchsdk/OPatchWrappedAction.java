package oracle.opatch.opatchsdk;

import java.io.File;

import oracle.opatch.PatchAction;

/**
 * Base of the SDK actions that wrap one patch action of OPatch and answer from it.
 */
abstract class OPatchWrappedAction extends OPatchAction
{
    protected final PatchAction pa;

    protected OPatchWrappedAction(PatchAction pa)
    {
        this.pa = pa;
        // The line number is copied once, when the wrapper is made.
        setLineNumber(pa.getLineNumber());
    }

    @Override
    public String getActionName()
    {
        return pa.getActionName();
    }

    @Override
    public String getActionDescription()
    {
        return pa.getActionDesc();
    }

    @Override
    public String getRelativeChildPath()
    {
        return pa.getChildPath();
    }

    /**
     * The parent file path taken with an empty Oracle Home, without the leading separator.
     */
    @Override
    public String getRelativeParentFilePath()
    {
        // With "" as the home, "/lib/x.so" becomes "lib/x.so"; paths with no leading separator
        // come back as they are.
        String path = pa.getParentFilePath("");
        return path.startsWith(File.separator) ? path.substring(File.separator.length()) : path;
    }

    @Override
    public String toString()
    {
        return pa.toString();
    }
}
