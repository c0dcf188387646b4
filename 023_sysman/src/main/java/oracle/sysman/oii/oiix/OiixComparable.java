package oracle.sysman.oii.oiix;

/**
 * An object that orders itself against another of its kind.
 */
public interface OiixComparable
{
    int compare(OiixComparable o);
}
