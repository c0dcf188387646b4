/*
 * Holds the Linux-specific parts of an OS on top of OipchOS: a kernel parameter table, package and
 * service pack lists that start empty, and a glibc version that stays null until set. The getters
 * return the fields themselves, so callers fill them in place, and OipchLinuxOSWriter reads them
 * back out to XML.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.List;

/**
 * A Linux system: besides the generic OS data, its kernel parameters, installed packages, glibc
 * version and service packs.
 */
public class OipchLinuxOS extends OipchOS implements OipchIHasKernel
{
  private OipchKernelInfo m_oKernel = new OipchKernelInfo();
  /**
   * OipchLinuxOSWriter casts each entry to OipchLinuxPackage, so only that type belongs here.
   */
  private List<OipchPackage> m_oPackages = new ArrayList<OipchPackage>();
  private List<String> m_oServicePacks = new ArrayList<String>();
  /**
   * Stays null until setGLibCVersion is called; the writer then leaves out the GLIBC element.
   */
  private OipchLinuxGlibcVersion m_oGLibCVersion;

  public OipchKernelInfo getKernel()
  {
    return m_oKernel;
  }

  public void addPackage(OipchPackage oPackage)
  {
    m_oPackages.add(oPackage);
  }

  public List<OipchPackage> getPackages()
  {
    return m_oPackages;
  }

  public void addOSServicePack(String sServicePack)
  {
    m_oServicePacks.add(sServicePack);
  }

  public List<String> getOSServicePacks()
  {
    return m_oServicePacks;
  }

  public OipchLinuxGlibcVersion getGLibCVersion()
  {
    return m_oGLibCVersion;
  }

  public void setGLibCVersion(OipchLinuxGlibcVersion oVersion)
  {
    m_oGLibCVersion = oVersion;
  }
}
