/*
 * Validation failure that carries the composite patches whose relation is invalid, so callers can
 * name them; the list is stored as given, and it is neither copied nor checked.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.List;

/**
 * The relation between the composite patches is invalid.
 */
public class InvalidPSUTrainException extends OPatchValidationException
{
    private List<IPatch> composites;

    public InvalidPSUTrainException(List<IPatch> composites)
    {
        super("The relation between the composite patches is invalid.");
        this.composites = composites;
    }

    public List<IPatch> getCompositePatches()
    {
        return composites;
    }
}
