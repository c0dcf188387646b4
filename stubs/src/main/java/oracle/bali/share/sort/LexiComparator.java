// Stands in for the lexical comparator of the UI share library (oracle.bali.share), which is not
// available here: compares the string forms of the objects.
package oracle.bali.share.sort;

public class LexiComparator implements Comparator
{
    private static final LexiComparator _comparator = new LexiComparator();

    public static Comparator getComparator()
    {
        return _comparator;
    }

    public int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null)
        {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        return o1.toString().compareTo(o2.toString());
    }
}
