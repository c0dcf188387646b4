package oracle.sysman.oip.oipc.oipch;

/**
 * Checks values against range lists.
 */
public class OipchRangeSemantics
{
  private OipchRangeSemantics()
  {
  }

  /**
   * True when the actual value meets the range list. Each bound is made a value of the kind of the
   * reference property (version, number or text) and the actual value is compared with it:
   * ATLEAST needs EQUAL or GREATER, ATMOST EQUAL or LESS, VALUE EQUAL.
   */
  public static boolean doComparisons(OipchRangeList oList, OipchKernelProperty oRef, OipchKernelProperty oActual)
  {
    boolean bInside = true;
    for (String[] asBound : oList.getBounds())
    {
      // Bounds take the reference's kind, not the actual's. A NOT_COMPARABLE result fails every
      // bound kind.
      int iRes = oActual.compare(toProperty(oRef, asBound[1]));
      if (asBound[0].equals("ATLEAST"))
        bInside &= (iRes == OipchIComparable.EQUAL) || (iRes == OipchIComparable.GREATER);
      else if (asBound[0].equals("ATMOST"))
        bInside &= (iRes == OipchIComparable.EQUAL) || (iRes == OipchIComparable.LESS);
      else
        bInside &= (iRes == OipchIComparable.EQUAL);
    }
    // An inverse list is met as soon as any bound fails: ATLEAST 5 against an actual 3 meets it.
    return oList.isInverse() ? !bInside : bInside;
  }

  private static OipchKernelProperty toProperty(OipchKernelProperty oRef, String sValue)
  {
    if (oRef instanceof OipchVerKernelProperty)
    {
      try
      {
        // A bound that does not parse as a Linux version falls back to a plain OipchVersion below.
        if (((OipchVerKernelProperty) oRef).getVersion() instanceof OipchLinuxVersion)
          return new OipchVerKernelProperty(oRef.getName(), new OipchLinuxVersion(sValue));
      }
      catch (OipchIncorrectVersionFormatException e)
      {
        // compared as a plain version below
      }
      return new OipchVerKernelProperty(oRef.getName(), new OipchVersion(sValue));
    }
    if (oRef instanceof OipchNumKernelProperty)
    {
      try
      {
        // Trimmed, so " 42 " parses; anything that is not a number is compared as text.
        return new OipchNumKernelProperty(oRef.getName(), Long.valueOf(sValue.trim()));
      }
      catch (NumberFormatException e)
      {
        // compared as text below
      }
    }
    return new OipchStrKernelProperty(oRef.getName(), sValue);
  }
}
