package oracle.opatch.conflicttextualinterpreter;

import java.util.List;

/**
 * More than two levels of patch bundles would be installed.
 */
public class MoreThanTwoPSUTrainException extends OPatchValidationException
{
    private List<IPatch> composites;

    public MoreThanTwoPSUTrainException(List<IPatch> composites)
    {
        super("More than two levels of patch bundles would be installed.");
        // The caller's list is stored as is, so changes to it after construction are visible
        // through the getter.
        this.composites = composites;
    }

    public List<IPatch> getCompositePatches()
    {
        return composites;
    }
}
