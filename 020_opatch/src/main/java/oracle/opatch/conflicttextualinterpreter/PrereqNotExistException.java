/*
 * Carries the patch and the prerequisite ids found missing, so callers can report both; the
 * message lists them too.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.Set;

/**
 * A patch being applied requires patches that are neither installed nor being applied.
 */
public class PrereqNotExistException extends OPatchValidationException
{
    private IPatch patch;
    private Set<String> nonExistPrereqs;

    public PrereqNotExistException(IPatch patch, Set<String> nonExistPrereqs)
    {
        super("Patch " + patch.getPatchId() + " requires missing patch(es) " + nonExistPrereqs);
        this.patch = patch;
        // The set is kept as passed in, not copied.
        this.nonExistPrereqs = nonExistPrereqs;
    }

    public IPatch getPatch()
    {
        return patch;
    }

    public Set<String> getNonExistPrereqs()
    {
        return nonExistPrereqs;
    }
}
