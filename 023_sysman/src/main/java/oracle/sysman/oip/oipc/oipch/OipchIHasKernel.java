package oracle.sysman.oip.oipc.oipch;

/**
 * An operating system whose kernel parameters are known.
 */
public interface OipchIHasKernel
{
  /**
   * Lets callers reach kernel parameters without knowing the OS class, such as OipchLinuxOS.
   */
  OipchKernelInfo getKernel();
}
