package oracle.sysman.oip.oipc.oipch;

import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixPlatform;

// base class for the platform specific creators of the os object
abstract class OipchOSCreator
{
  private static final Logger _logger = Logger.getLogger(OipchOSCreator.class.getName());

  // operating system object to be used in building the os record
  protected OipchOS m_oOS;

  // platform id value, set by the calling program
  protected int m_iPlatID=0;

  // constructor, sets the platformid, called from the subclasses
  protected OipchOSCreator(int iPlatID)
  {
    m_iPlatID = iPlatID;
  }

  // method is overriden in all subclasses to get the actual os object
  // in the platform specific implementation
  protected abstract OipchOS createOS();

  // get the appropriate creator for making the os objects
  static OipchOSCreator getCreator()
  {
    OipchOSCreator oOSCreator = null;

    int iPlat = OiixPlatform.getCurrentPlatform();

    switch(iPlat)
    {
      // solaris creator
      case 23:
      case 173:
      case 267: 
      case 453: 
      {
        oOSCreator = new OipchSolarisOSCreator(iPlat); 
        break;
      }
     
      // hp creator
      case 2:
      case 197:
      case 278:
      {
        oOSCreator = new OipchHPOSCreator(iPlat); 
        break;      
      }
      // linux creator
      case 46:
      case 110:
      case 209:
      case 211:
      case 226:
      case 227:
      case 525:
      case 541:
      case 559:
      {
        oOSCreator = new OipchLinuxOSCreator(iPlat); 
        break;      
      }
      // decunix
      case 87:
      {
        oOSCreator = new OipchDECOSCreator(iPlat); 
        break;      

      }
      // windows
      case 208:
      case 233:
      case 912:
      {
        oOSCreator = new OipchWindowsOSCreator(iPlat); 
        break;      
      }
      // aix  
      case 212:
      case 610:
      {
        oOSCreator = new OipchAIXOSCreator(iPlat); 
        break;      
      }
      // Mac
      case 293:
      case 421:
      case 522:
      {
        oOSCreator = new OipchMacOSCreator(iPlat);
        break;      
      }

      // default is an error. not supported for prereq
      default :
      {
        _logger.fine("Platform "+iPlat+" is not supported");
      }

    }

    return oOSCreator;
  }

  // method used by traversal code to get the actual os object
  final OipchOS getOS()
  {
    // check to see if it already exists.
    if (m_oOS == null)
    {
      m_oOS = createOS();
    }
    return m_oOS;
  }

  // sets the generic os information taken from OiixPlatform
  protected void updateOSInfo(OipchOS oOS)
  {
    oOS.setPlatformID(OiixPlatform.getCurrentPlatform());
    oOS.setOSName(OiixPlatform.getCurrentPlatformOSName());
    oOS.setOSVersion(new OipchVersion(OiixPlatform.getCurrentPlatformOSVer()));
    oOS.setOSArch(OiixPlatform.getCurrentPlatformArch());
  }
} // OipchOSCreator
