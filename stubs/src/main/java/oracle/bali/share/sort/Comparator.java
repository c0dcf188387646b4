// Stands in for the sorting comparator of the UI share library (oracle.bali.share), which is not
// available here.
package oracle.bali.share.sort;

public interface Comparator
{
    /** negative, zero or positive as o1 sorts before, with or after o2 */
    int compare(Object o1, Object o2);
}
