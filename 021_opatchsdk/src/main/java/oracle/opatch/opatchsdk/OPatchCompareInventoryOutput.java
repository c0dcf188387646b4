package oracle.opatch.opatchsdk;

import oracle.opatch.CompareInventorySession;

/**
 * The result of comparing two inventory XML files, as the SDK hands it out.
 */
public class OPatchCompareInventoryOutput
{
    private final CompareInventorySession.CompareOutput output;

    protected OPatchCompareInventoryOutput(CompareInventorySession.CompareOutput output)
    {
        this.output = output;
    }

    @Override
    public String toString()
    {
        // valueOf gives "null" for a null output instead of throwing.
        return String.valueOf(output);
    }
}
