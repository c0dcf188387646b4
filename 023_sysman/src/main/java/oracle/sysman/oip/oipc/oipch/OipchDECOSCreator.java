package oracle.sysman.oip.oipc.oipch;

/**
 * Creates the OS of a DEC Unix host with the generic data only (name, version, architecture); its own
 * data (kernel, packages) is not read by this build.
 */
class OipchDECOSCreator extends OipchOSCreator
{
  OipchDECOSCreator(int iPlatID)
  {
    super(iPlatID);
  }

  /**
   * Only updateOSInfo runs, so the kernel and package data of the OS stay unset.
   */
  protected OipchOS createOS()
  {
    OipchOS oOS = new OipchOS();
    updateOSInfo(oOS);
    return oOS;
  }
}
