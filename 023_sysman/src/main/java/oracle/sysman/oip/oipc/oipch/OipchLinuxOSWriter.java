package oracle.sysman.oip.oipc.oipch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the Linux data of an OS: KERNEL (a PROPERTY NAME VALUE per parameter), PACKAGES (a
 * PACKAGE NAME VERSION ARCH per package) and GLIBC VALUE when the glibc version is known.
 */
class OipchLinuxOSWriter extends OipchOSWriter
{
  protected void appendOSSpecInfo(OipchOS oOS, Element xmlOSystem, Document doc)
  {
    // Another OS class gets nothing added.
    if (!(oOS instanceof OipchLinuxOS))
      return;
    OipchLinuxOS oLinuxOS = (OipchLinuxOS) oOS;

    Element xmlKernel = doc.createElement("KERNEL");
    for (OipchKernelProperty oProp : oLinuxOS.getKernel().getProperties())
    {
      Element xmlProp = doc.createElement("PROPERTY");
      xmlProp.setAttribute("NAME", oProp.getName());
      // A null value is written as the text "null".
      xmlProp.setAttribute("VALUE", String.valueOf(oProp.getValue()));
      xmlKernel.appendChild(xmlProp);
    }
    // KERNEL and PACKAGES are always added, empty when there is nothing to list.
    xmlOSystem.appendChild(xmlKernel);

    Element xmlPackages = doc.createElement("PACKAGES");
    for (OipchPackage oPkg : oLinuxOS.getPackages())
    {
      // The packages of a Linux OS are expected to be OipchLinuxPackage, as this cast requires.
      OipchLinuxPackage oLinuxPkg = (OipchLinuxPackage) oPkg;
      Element xmlPkg = doc.createElement("PACKAGE");
      xmlPkg.setAttribute("NAME", oLinuxPkg.getName());
      xmlPkg.setAttribute("VERSION", oLinuxPkg.getVersion().getVersion());
      xmlPkg.setAttribute("ARCH", oLinuxPkg.getArch());
      xmlPackages.appendChild(xmlPkg);
    }
    xmlOSystem.appendChild(xmlPackages);

    if (oLinuxOS.getGLibCVersion() != null)
    {
      Element xmlGlibc = doc.createElement("GLIBC");
      xmlGlibc.setAttribute("VALUE", oLinuxOS.getGLibCVersion().getVersion());
      xmlOSystem.appendChild(xmlGlibc);
    }
  }
}
