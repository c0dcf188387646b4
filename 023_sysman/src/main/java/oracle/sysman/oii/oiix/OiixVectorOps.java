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
            // contains uses equals and sees earlier additions, so an element repeated in the
            // second vector is added once.
            if (!first.contains(o))
            {
                first.addElement(o);
            }
        }
    }

    /**
     * The index of the first element that equals o, or -1.
     */
    public static int vectIndexOf(Vector v, Object o)
    {
        return vectIndexOf(v, o, 0, null);
    }

    /**
     * The index of the first element from start on that equals o (by the comparator when one is
     * given), or -1.
     */
    public static int vectIndexOf(Vector v, Object o, int start, OiixEqualityComparator comparator)
    {
        for (int i = start; i < v.size(); i++)
        {
            Object e = v.elementAt(i);
            // When a comparator is given, equals is not used. Without one, null matches only null.
            // A negative start throws from elementAt.
            if (comparator != null ? comparator.isEqual(e, o) : (e == null ? o == null : e.equals(o)))
            {
                return i;
            }
        }
        return -1;
    }
}
