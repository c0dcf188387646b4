package oracle.opatch.opatchext;

import oracle.opatch.OneOffEntry;

/**
 * A patch handed to the conflict check of the SDK, given by its inventory entry.
 */
public class Patch
{
    private final OneOffEntry oneOffEntry;

    public Patch(OneOffEntry oneOffEntry)
    {
        // Keeps the entry given, with no copy.
        this.oneOffEntry = oneOffEntry;
    }

    public OneOffEntry getOneOffEntry()
    {
        return oneOffEntry;
    }
}
