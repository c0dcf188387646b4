/*
 * Sorts a vector in place with Collections.sort, which is stable, wrapping the bali comparator as
 * a java.util.Comparator.
 */
package oracle.sysman.oii.oiix;

import java.util.Collections;
import java.util.Vector;

import oracle.bali.share.sort.Comparator;

/**
 * Sorts vectors in place.
 */
public class OiixSort
{
    public static void qSort(Vector v, final Comparator comparator)
    {
        Collections.sort(v, new java.util.Comparator<Object>()
        {
            public int compare(Object o1, Object o2)
            {
                return comparator.compare(o1, o2);
            }
        });
    }
}
