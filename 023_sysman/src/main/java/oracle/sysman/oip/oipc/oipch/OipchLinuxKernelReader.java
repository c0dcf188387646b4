package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the kernel parameters of this Linux host from /proc/sys: the kernel release (VERSION),
 * the semaphore limits of kernel/sem (semmsl, semmns, semopm, semmni), shared memory, file
 * handles, asynchronous I/O, network buffers, panic_on_oops, and the local port range (a range).
 * A parameter that cannot be read, or is not a number, is left out; a number past the long range counts as
 * Long.MAX_VALUE.
 */
class OipchLinuxKernelReader
{
  private static final String PROC_SYS = "/proc/sys/";

  // parameter name, its file below /proc/sys, the index of its field in that file
  private static final String[][] PARAMETERS = {
    { "semmsl", "kernel/sem", "0" }, { "semmns", "kernel/sem", "1" },
    { "semopm", "kernel/sem", "2" }, { "semmni", "kernel/sem", "3" },
    { "shmmax", "kernel/shmmax", "0" }, { "shmmni", "kernel/shmmni", "0" }, { "shmall", "kernel/shmall", "0" },
    { "panic_on_oops", "kernel/panic_on_oops", "0" },
    { "file-max", "fs/file-max", "0" }, { "aio-max-nr", "fs/aio-max-nr", "0" },
    { "rmem_default", "net/core/rmem_default", "0" }, { "rmem_max", "net/core/rmem_max", "0" },
    { "wmem_default", "net/core/wmem_default", "0" }, { "wmem_max", "net/core/wmem_max", "0" } };

  private OipchLinuxKernelReader()
  {
  }

  /**
   * Parameters come out in this order: VERSION, the table entries, then ip_local_port_range; any
   * unreadable one is simply absent.
   */
  static List<OipchKernelProperty> getKernelParameters()
  {
    List<OipchKernelProperty> oList = new ArrayList<OipchKernelProperty>();
    String[] asRelease = read("kernel/osrelease");
    // A release that splits into more than one field is skipped.
    if (asRelease.length == 1)
    {
      try
      {
        oList.add(new OipchVerKernelProperty("VERSION", new OipchLinuxVersion(asRelease[0])));
      }
      catch (OipchIncorrectVersionFormatException e)
      {
        // A release whose base is not dotted numbers is kept as a plain OipchVersion rather than
        // dropped.
        oList.add(new OipchVerKernelProperty("VERSION", new OipchVersion(asRelease[0])));
      }
    }
    for (String[] asParam : PARAMETERS)
    {
      String[] asFields = read(asParam[1]);
      int iField = Integer.parseInt(asParam[2]);
      // A file with fewer fields than the index, e.g. kernel/sem with three, drops that parameter.
      if (asFields.length > iField)
        oList.add(new OipchNumKernelProperty(asParam[0], toLong(asFields[iField])));
    }
    String[] asPorts = read("net/ipv4/ip_local_port_range");
    // Exactly two fields are needed, the low and the high port.
    if (asPorts.length == 2)
      oList.add(new OipchRangeKernelProperty("ip_local_port_range", toLong(asPorts[0]), toLong(asPorts[1])));
    return oList;
  }

  /**
   * The blank separated fields of the file; none when it cannot be read, or when a numeric
   * parameter holds other text.
   */
  private static String[] read(String sFile)
  {
    // Lines are joined with blanks, so a value spread over several lines splits into fields just
    // as one on a single line.
    try
    {
      // read whole in one go: these files give nothing to a read that does not start at 0
      String sText = String.join(" ", Files.readAllLines(Paths.get(PROC_SYS + sFile))).trim();
      // every field of a numeric parameter must be a number
      return (sText.length() == 0 || (!sFile.endsWith("osrelease") && !sText.matches("[\\d\\s]+")))
        ? new String[0] : sText.split("\\s+");
    }
    catch (IOException e)
    {
      // A missing or unreadable file gives no fields, so its parameters are left out.
      return new String[0];
    }
  }

  private static Long toLong(String sValue)
  {
    // read admits only digits and blanks, so sValue is an unsigned digit run and parsing does not
    // throw.
    BigInteger oValue = new BigInteger(sValue);
    // Under 64 bits fits a signed long: 2^63-1 is kept, 2^64-1 becomes Long.MAX_VALUE.
    return (oValue.bitLength() < 64) ? oValue.longValue() : Long.MAX_VALUE;
  }
}
