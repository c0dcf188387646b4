/*
 * Validation failure that carries the composites applied together; getCompositePatches returns the
 * caller's list as stored, without copying or checking it.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.List;

/**
 * More than one composite patch is being applied.
 */
public class MultiCompositeException extends OPatchValidationException
{
    private List<IPatch> composites;

    public MultiCompositeException(List<IPatch> composites)
    {
        super("More than one composite patch is being applied.");
        this.composites = composites;
    }

    public List<IPatch> getCompositePatches()
    {
        return composites;
    }
}
