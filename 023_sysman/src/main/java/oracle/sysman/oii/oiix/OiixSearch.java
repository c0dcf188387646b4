package oracle.sysman.oii.oiix;

import java.util.Vector;

import oracle.bali.share.sort.Comparator;

/**
 * Binary search in a vector sorted by a comparator.
 */
public class OiixSearch
{
    /**
     * @return the index of the element the comparator finds equal to o, or -1
     */
    public static int bSearch(Object o, Vector v, Comparator comparator)
    {
        int i = position(o, v, comparator);
        // i equals the size when o sorts after every element, so the bound test must come before
        // elementAt.
        return (i < v.size() && comparator.compare(v.elementAt(i), o) == 0) ? i : OiixSet.ITEM_NOT_FOUND;
    }

    /**
     * Inserts o at its place unless an equal element is there; with bReplace the equal element is
     * replaced by o.
     * @return the index of o or of the equal element; -1 for a null o
     */
    public static int bSearchAndInsert(Object o, Vector v, Comparator comparator, boolean bReplace)
    {
        if (o == null)
        {
            return OiixSet.ITEM_NOT_ADDED;
        }
        int i = position(o, v, comparator);
        // When v holds several equal elements, the first of them is matched or replaced.
        if (i < v.size() && comparator.compare(v.elementAt(i), o) == 0)
        {
            if (bReplace)
            {
                v.setElementAt(o, i);
            }
        }
        else
        {
            // Inserting at the first position that does not sort before o keeps v sorted, provided
            // v was sorted by the same comparator.
            v.insertElementAt(o, i);
        }
        return i;
    }

    /** the first index whose element does not sort before o */
    private static int position(Object o, Vector v, Comparator comparator)
    {
        int low = 0;
        int high = v.size();
        while (low < high)
        {
            // The unsigned shift keeps mid correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (comparator.compare(v.elementAt(mid), o) < 0)
            {
                low = mid + 1;
            }
            else
            {
                high = mid;
            }
        }
        return low;
    }
}
