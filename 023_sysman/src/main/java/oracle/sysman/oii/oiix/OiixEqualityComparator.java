package oracle.sysman.oii.oiix;

/**
 * Decides whether two elements are the same, for element types without an equality of their own.
 */
public interface OiixEqualityComparator
{
    boolean isEqual(Object o1, Object o2);
}
