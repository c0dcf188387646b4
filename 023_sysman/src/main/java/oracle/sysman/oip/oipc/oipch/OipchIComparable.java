package oracle.sysman.oip.oipc.oipch;

/**
 * The results of compare(other) on versions and kernel properties: how this object stands
 * against the other one. A range counts as met (EQUAL) when the value lies in it, else LESS.
 */
public interface OipchIComparable
{
  /**
   * Each value is a distinct power of two, so each occupies its own bit.
   */
  int EQUAL = 1;
  int LESS = 2;
  int GREATER = 4;
  int NOT_COMPARABLE = 8;
}
