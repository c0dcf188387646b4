package oracle.sysman.oii.oiix;

import java.util.Vector;

/**
 * Set operations on vectors.
 */
public class OiixVectorOps
{
    /**
     * Adds to the first vector each element of the second that it does not hold yet.
     */
    public static void unionInPlace(Vector first, Vector second)
    {
        for (Object o : second)
        {
            if (!first.contains(o))
            {
                first.addElement(o);
            }
        }
    }
}
