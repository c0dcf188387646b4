package oracle.sysman.oip.oipc.oipch;

import com.oracle.cie.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import oracle.sysman.oii.oiic.OiicSystemPropertyOps;
import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiip.osd.unix.OiipuUnixOps;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixPathOps;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oix.oixd.OixdDOMReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

// create and initialize the oipchlinuxos
public class OipchLinuxOSCreator extends OipchOSCreator
{
  private static final Logger _logger = Logger.getLogger(OipchLinuxOSCreator.class.getName());
  
  private static final String LINUX_VENDOR_LIST_FILE = "LinuxVendors.xml";

  private static final String PKGINFO_FILE = "pkginfo.txt";
  private static final String PKGINFO_SCRIPT = "/bin/rpm -qa --queryformat \"%{NAME} %{EPOCH}:%{VERSION}-%{RELEASE} %{ARCH}\n\"";

  private static final String GLIBC_FILE = "glibc.txt";
  private static final String GLIBC_SCRIPT = "/bin/rpm -q glibc --queryformat \"%{EPOCH}:%{VERSION}-%{RELEASE}\n\"";
  
  private static final String SERVICE_PACK_SCRIPT = "/bin/grep PATCHLEVEL /etc/SuSE-release";
  private static final String SERVICE_PACK_FILE = "ServicePack.txt";

  // linux object corresponsing to super.m_oOS
  private OipchLinuxOS m_oLinuxOS;
  
  private static final String LINUX_RELEASE_SCRIPT = "/usr/bin/lsb_release -r";
  private static final String LINUX_RELEASE_FILE   = "LinuxRelease_output.txt";
  
  public static final String VENDOR_SUSE = "SuSE";
  public static final String VENDOR_SUSE_LINUX = "SLES";
  
  private static final String OS_RELEASE_FILE = "/etc/os-release";
  
  protected OipchLinuxOSCreator(int iPlatID)
  {
    super(iPlatID);
  }
  
  protected OipchOS createOS()
  {
    // initialize the linux os object
    m_oLinuxOS=new OipchLinuxOS();
    
    // retrieve and set all the os level information
    updateOSInfo();
    
    // return the object
    return m_oLinuxOS;
  }

  
  protected void updateOSInfo()
  {
    m_oLinuxOS.setPlatformID(OiixPlatform.getCurrentPlatform());
    m_oLinuxOS.setOSName(OiixPlatform.getCurrentPlatformOSName());

    // use linux specific code to set the vendor and version information
    setOSVendorAndVersion();

    m_oLinuxOS.setOSArch(OiixPlatform.getCurrentPlatformArch());  
       
    // set package information
    updatePackageInfo();
    
    // set kernel information
    updateKernelInfo();

    // update glibc information
    updateGlibcInfo();
  }
  

  /**
   * Picks the highest glibc version when rpm lists several packages; lines that do not parse are
   * skipped.
   */
  private void updateGlibcInfo()
  {
    // there could be multiple glibc packages listed and we need to pick 
    // the highest one.
    
    // run the command to get the glibc
    String[] output = OipchRunCommand.runLocalUnixCommand(GLIBC_SCRIPT,GLIBC_FILE);
    if ( (output == null) || (output.length== 0) )
    {
      // no output from the command
      return;
    }

    // set the first item to be the max value    
    String max = output[0];

    // iterate through each line and find the max glibc version number of 
    // multiple packages
    for (String line : output)
    {
      try
      {
        OipchLinuxGlibcVersion curVer = new OipchLinuxGlibcVersion(line);
        // The running maximum is reparsed on each pass; if the first line does not parse, no later
        // line can replace it because every comparison throws.
        OipchLinuxGlibcVersion maxVer = new OipchLinuxGlibcVersion(max);
        // 4: the current version is higher than the max so far
        if (curVer.compare(maxVer) == 4)
        {
          max = line;
        }
      }
      catch (OipchIncorrectVersionFormatException e)
      {
        // lines that are not valid versions are skipped
      }      
    }
    
    // after finding the biggest glibc number, populate the OS object
    // with the value.
    try
    {
      // An empty first line leaves max empty, and no glibc version is set then.
      if (!max.equals(""))
      {
        m_oLinuxOS.setGLibCVersion(new OipchLinuxGlibcVersion(max));
      }
    }
    catch (OipchIncorrectVersionFormatException e)
    {
      _logger.warning(StringUtil.getStackTrace(e));
    }

  }
  
  /**
   * Returns a list of vendors from the xml file passed as an argument
   *   
   * @param sFile the vendor list xml file
   * @return the vendors from the VALUES attribute of the root element
   */
  private List<String> getVendorList(String sFile)
  {
    List<String> vendorList = new ArrayList<String>();

    try
    {      
      Document oDoc = OixdDOMReader.getDocument(sFile);
      Element root = oDoc.getDocumentElement();
      NamedNodeMap oVendMap = root.getAttributes();

      Node oAttrib = oVendMap.getNamedItem("VALUES");
      if (oAttrib != null)
      {                
        String[] vendors = oAttrib.getNodeValue().split(",");
        for (String vendor : vendors)
        {
          vendorList.add(vendor.trim());
        }
      }            
    }
    catch (IOException e)
    {
      _logger.finest(StringUtil.getStackTrace(e));
    }
    catch (SAXException e)
    {
      _logger.finest(StringUtil.getStackTrace(e));
    }
    catch (ParserConfigurationException e)
    {
      _logger.finest(StringUtil.getStackTrace(e));
    }

    return vendorList;  
  }
  
  /**
   * Uses the first vendor in list order whose release file matches; the break at the end stops
   * after that match, so list order decides between vendors.
   */
  private void setOSVendorAndVersion()
  {
    String vendor = null;    
    String version = null;
    
    // lists all supported linux vendors
    String sFile = OiixPathOps.concatPath(this.getPrereqLoc(),LINUX_VENDOR_LIST_FILE);
    
    // check for the file existence
    File f = new File(sFile);
    if (!f.exists())
    {
      _logger.finest("LinuxVendors.xml does not exist: " + sFile);
      return;
    }

    for (String currVendor : getVendorList(sFile))
    {
      // For a vendor "x" the file checked is /etc/x-release.
      String sCurrentFile = "/etc/" +currVendor + "-release";
      
      //Check if /etc/${vendor}-release file exists
      File vendorReleaseFile = new File(sCurrentFile);
      if (!vendorReleaseFile.exists()) 
      {
        // Some Linux OS releases do not have /etc/${vendor}-release so we need to check for 
        // a file named /etc/os-release where the vendor information is in the field named ID instead
        sCurrentFile = OS_RELEASE_FILE;
        vendorReleaseFile = new File(sCurrentFile);
        if (!vendorReleaseFile.exists())
        {
          _logger.finest("Neither /etc/" + currVendor + "-release nor " + OS_RELEASE_FILE + " exists");
          continue;
        }
        else
        {
          // check the ID in the file
          String osVendor = getOsIdFromOsReleaseFile();
          
          // SuSE must match case-sensitively because the ID reader maps SLES to exactly "SuSE".
          if (isSuSE(currVendor))
          {
            // SuSE is a special case because in the /etc/os-release the vendor is written 
            // as SLES, which is read back as SuSE, so the vendor from the list must match
            // SuSE exactly
            if (!currVendor.equals(osVendor))
            {
              _logger.finest("Vendor from "+OS_RELEASE_FILE+" " + osVendor + " doesn't match vendor from list " + currVendor);
              continue;
            }
          }
          else if (!currVendor.equalsIgnoreCase(osVendor))
          {
            _logger.finest("Vendor from "+OS_RELEASE_FILE+" " + osVendor + " doesn't match vendor from list " + currVendor);
            continue;
          }
        }
      }
      
      // get the version from generic lsb_release command
      String versionFromLsbRelease = getVersionFromLsbRelease();
      
      // get the version from the vendor specific file - this is a backup
      String versionFromVendorFile = getVersionFromVendorFile(sCurrentFile,currVendor);

      // set the vendor to currently matched vendor
      vendor =  currVendor;
      
      // convert to prereq linux vendor object entity
      m_oLinuxOS.setOSVendor( new OipchVendor(vendor) );
      
      // initialize the version from lsb_release
      version = versionFromLsbRelease;
      
      // get the service pack from /etc/SuSE-release
      String sServicePack = getServicePack(currVendor);
      
      // for Oracle/redhat the version from lsb_release is the correct one. 
      // For suse, the vendor file is the correct one        
      if (isSuSE(currVendor))
      {
        // Use the vendor version only if it is not empty, otherwise retain lsb version
        if (!StringUtil.isNullOrEmpty(versionFromVendorFile))
        {
          version = versionFromVendorFile;
        }
        
        if (StringUtil.isNullOrEmpty(sServicePack))
        {
          sServicePack = getServicePackFromVendorFile(sCurrentFile);
        }
      }
      else if (StringUtil.isNullOrEmpty(version) )
      {
        // fall back to the vendor file version
        version = versionFromVendorFile;
      }
      
      _logger.finest("vendor="+currVendor+" version="+version+" servicepack="+sServicePack+" versionFromLsbRelease="+versionFromLsbRelease+" versionFromVendorFile="+versionFromVendorFile);
      // create a version object and initialize with the returned value
      OipchLinuxOSVersion v = new OipchLinuxOSVersion(vendor +"-"+version);
      v.setServicePack(sServicePack);
      m_oLinuxOS.setOSVersion(v);
      // The service pack may be null here and is still recorded.
      m_oLinuxOS.addOSServicePack(sServicePack);

      break;
    }
  }

  /**
   * Reads the service pack from os-release VERSION or from a PATCHLEVEL line; returns null when
   * none is found or reading fails.
   */
  private String getServicePackFromVendorFile(String sVendorFile)
  {
    String result = null;
    BufferedReader reader = null;
    String line = null;
    
    try
    {
      reader = new BufferedReader(new FileReader(sVendorFile));
      line = reader.readLine();
      if (sVendorFile.equals(OS_RELEASE_FILE))
      {
        while (line != null)
        {
          if (line.startsWith("VERSION="))
          {
            if (line.indexOf("SP") > 0)
            {
              // extract the service pack (SP) from version. e.g. SUSE Linux Enterprise Server 11 SP 2"
              result = StringUtil.stripQuotes(line.substring(line.lastIndexOf('P') + 1));
              break;
            }
            else
            {
              // the version is something like VERSION="11.2"
              String[] splitLine = line.split("\\.");
              if (splitLine.length > 1)
              {
                result = splitLine[1];
                break;
              }
            }
          }
          line = reader.readLine();
        }
      }
      else
      {
        while (line != null)
        {
          if (line.contains("PATCHLEVEL"))
          {
            String[] arr=line.split("=");
            // Only a single '=' in the line is accepted; later PATCHLEVEL lines overwrite earlier
            // ones.
            if (arr.length == 2)
            {
              result = arr[1].trim();
            }
          }
          line = reader.readLine();
        }
      }
    }
    catch(Exception e)
    {
      _logger.finest(StringUtil.getStackTrace(e));
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch(Exception e)
        {
          // ignore
        }
      }
    }
    
    _logger.fine("getServicePackFromVendorFile="+result);
    
    return result;
  }

  private String getVersionFromLsbRelease()
  {
    String result = null;
    
    String[] output = OipchRunCommand.runLocalUnixCommand(LINUX_RELEASE_SCRIPT,LINUX_RELEASE_FILE);
    if ( (output != null) && (output.length > 0) )
    {
      // lsb_release -r prints a label before a colon, so only the text after the first colon is
      // kept, e.g. "Release: 7.9" gives "7.9".
      int index = output[0].indexOf(":");
      if (index != -1)
      {
        result = output[0].substring(index+1).trim();
      }
    }
    
    _logger.fine("getVersionFromLsbRelease="+result);
    
    return result;
  }

  private String getVersionFromVendorFile(String sVendorFile, String vendor)
  {
    String result = null;
    BufferedReader reader = null;
    String line = null;
    
    try
    {
      reader = new BufferedReader(new FileReader(sVendorFile));
      line = reader.readLine();
      if (sVendorFile.equals(OS_RELEASE_FILE))
      {
        while (line != null)
        {
          if (line.startsWith("VERSION="))
          {
            // Line is of the form : VERSION="11" or VERSION="6.3" or VERSION="6.5-beta"
            result = StringUtil.stripQuotes(line.substring("VERSION=".length()));
            // For SuSE, "12-beta" is cut to "12"; other vendors keep the suffix.
            if (isSuSE(vendor) && (result.indexOf('-') > 0))
            {
              //Need to remove the "-beta" from the SUSE beta os version
              result = result.split("-")[0];
            }
            break;
          }
          line = reader.readLine();
        }
      }
      else
      {
        if (line != null)
        {
          // Takes the first space-separated token that parses as a float, e.g. "release 6.5 (x)"
          // gives "6.5".
          String[] arr=line.split(" ");
          for (String token : arr)
          {
            try
            {
              // we found a float number
              Float.parseFloat(token);
              result = token;
              break;
            }
            catch (NumberFormatException e)
            {
              // if not a float, ignore it, check the next one
              continue;
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      _logger.finest(StringUtil.getStackTrace(e));
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch(Exception e)
        {
          // ignore
        }
      }
    }
    
    _logger.fine("getVersionFromVendorFile="+result);
    
    return result;
  }

  /**
   * Returns the ID value from /etc/os-release with quotes removed, mapping SLES to SuSE, or null
   * if no ID line exists or reading fails.
   */
  private String getOsIdFromOsReleaseFile()
  {
    String line = null;
    String result = null;
    
    try (BufferedReader reader = new BufferedReader(new FileReader(OS_RELEASE_FILE)))
    {
      line = reader.readLine();
      while (line != null)
      {
        if (line.startsWith("ID="))
        {
          result = StringUtil.stripQuotes(line.substring("ID=".length()));
          if (result.equalsIgnoreCase(VENDOR_SUSE_LINUX))  
          {
            // The SLES is not the vendor name but it is how it is expressed in /etc/os-release file on 
            // a SuSE system so we hardcode this to SuSE.
            result = VENDOR_SUSE;
          }
          break;
        }
        line = reader.readLine();
      }
    }
    catch(Exception e)
    {
      _logger.finest(StringUtil.getStackTrace(e));
    }
    
    _logger.fine("getOsIdFromOsReleaseFile="+result);
    
    return result;
  }

  /**
   * Update the rpms package information for the OS from a previously
   * generated file, or by running rpm when the file does not exist
   */
  private void updatePackageInfo()
  {    
    String sFile = OiixPathOps.concatPath(this.getScratchPath(),PKGINFO_FILE);
    File oFile=new File(sFile);
    
    // check for the package information file in the run directory
    if (!oFile.exists())
    {
      // file does not exist, so create the parent directory
      String sParent = OiixPathOps.getParentDir(sFile);
      OiixFileOps.mkdirs(new File(sParent));

      // create and run the command and redirect the output to the file
      String sCommand = PKGINFO_SCRIPT + ">"+sFile;
      
      try
      {
        // Errors are ignored here; the existence check below decides success.
        OiipuUnixOps.sysFunctionEnglish(sCommand);
      } 
      catch (OiilNativeException e)
      {
        // ignore this exception since we anyway do a check on the file
        // to see whether the command is successful or not
      }

      // if the file does not exist
      if (!new File(sFile).exists())
      {
        // file was not generated. the command failed
        _logger.fine("no package information because output file does not exist");
        return;
      }      
    }
   
    try
    {
      // record package information to the OS object
      for (OipchPackage pkg : OipchLinuxPackageReader.readPackageDetails(sFile))
      {
        m_oLinuxOS.addPackage(pkg);
      }
    }
    catch (IOException e)
    {
      _logger.warning(StringUtil.getStackTrace(e));
    }
  }
  
  private void updateKernelInfo()
  {
    OipchKernelInfo oOSKernelInfo = m_oLinuxOS.getKernel();
    for (OipchKernelProperty prop : OipchLinuxKernelReader.getKernelParameters())
    {
      oOSKernelInfo.addProperty(prop);
    }
  }
  
  private String getServicePack(String vendor)
  {
    String servicePack = null;
    
    // for suse, service pack is in /etc/SuSE-release
    if (isSuSE(vendor))
    {
      // file name for service pack info
      if ( new File("/etc/SuSE-release").exists() ) 
      {      
        String[] output = OipchRunCommand.runLocalUnixCommand(SERVICE_PACK_SCRIPT,SERVICE_PACK_FILE);
        
        if ( (output != null) && (output.length>0) )
        {
          String[] arr = output[0].split("=");
          if (arr.length == 2)
          {
            servicePack = arr[1].trim();
          }
        }
      }
      else
      {
        _logger.fine("Can't determine SuSE service pack because /etc/SuSE-release does not exist");
      }
    }
    
    _logger.fine("servicePack="+servicePack+" vendor="+vendor);
    return servicePack;
  }
  
  /**
   * Accepts both the vendor list name and the os-release ID, ignoring case.
   */
  public static boolean isSuSE(String vendor)
  {
    return VENDOR_SUSE.equalsIgnoreCase(vendor) || VENDOR_SUSE_LINUX.equalsIgnoreCase(vendor);
  }

  private String getScratchPath()
  {
    return OiicSystemPropertyOps.getScratchPath();
  }
  
  private String getPrereqLoc()
  {               
    return OiicSystemPropertyOps.getPrereqLoc();
  }
  
}
