package oracle.sysman.oip.oipc.oipch;

/**
 * Marks host data (packages) that reference data may require in a version range, given as a
 * range list and inverse range lists.
 */
public interface OipchICompatComparable
{
}
