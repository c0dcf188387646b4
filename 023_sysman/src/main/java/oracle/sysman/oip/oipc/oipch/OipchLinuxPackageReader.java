package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the package list rpm wrote for this host, one package a line,
 * "NAME EPOCH:VERSION-RELEASE ARCH"; other lines are skipped.
 */
class OipchLinuxPackageReader
{
  private OipchLinuxPackageReader()
  {
  }

  static List<OipchPackage> readPackageDetails(String sFile) throws IOException
  {
    List<OipchPackage> oList = new ArrayList<OipchPackage>();
    // An I/O failure reading the file propagates to the caller; only unparsable lines are skipped.
    for (String sLine : Files.readAllLines(Paths.get(sFile)))
    {
      String[] asParts = sLine.trim().split("\\s+");
      // E.g. "glibc 2.28-225.el8 x86_64"; lines with more or fewer fields, headers included, are
      // skipped.
      if (asParts.length == 3)
      {
        try
        {
          OipchLinuxPackage oPackage = new OipchLinuxPackage();
          // The name is set directly, so only VERSION can reject a line.
          oPackage.setName(asParts[0]);
          oPackage.setProperty("VERSION", asParts[1]);
          oPackage.setProperty("ARCH", asParts[2]);
          oList.add(oPackage);
        }
        catch (OipchIncorrectPackageFormatException e)
        {
          // not a package line
        }
      }
    }
    return oList;
  }
}
