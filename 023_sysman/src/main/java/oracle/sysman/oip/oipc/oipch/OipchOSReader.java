package oracle.sysman.oip.oipc.oipch;

import java.util.logging.Logger;

import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Node;

/**
 * This is the class which will actually do the work to return the correct OS
 * object on getOS()
 */
abstract class OipchOSReader
{
  private static final Logger _logger = Logger.getLogger(OipchOSReader.class.getName());

  // operating system object which will be created
  private OipchOS m_oOS = null;

  // platform id value, set by the calling program
  protected int m_iPlatID = 0;

  // reference data node passed in by the calling program
  protected Node m_oNode = null;

  /**
   * This is the method called by the traversal code to get the actual OS
   * object
   *
   * @return OipchOS
   * @throws OixdInvalidDocumentException
   */
  final OipchOS getOS()
    throws OixdInvalidDocumentException
  {
    // if not created, create the os object and return the same
    if (m_oOS == null)
    {
      m_oOS = createOS();
    }

    // return the os object
    return m_oOS;
  }

  /**
   * How to create an os object
   *
   * @return OipchOS
   * @throws OixdInvalidDocumentException
   */
  protected abstract OipchOS createOS()
    throws OixdInvalidDocumentException;


  /**
   * The node and platform id are kept for subclasses to use when createOS parses the reference
   * data.
   */
  protected OipchOSReader(Node oNode, int iPlatID)
  {
    // store the node and platid for use during parsing
    m_oNode = oNode;
    m_iPlatID = iPlatID;
  }

  /**
   * Static method to get a reader object for the given platform
   */
  static OipchOSReader getReader(Node oNode, // node to be passed to the reader
                                 int iPlat)
  {
    // initialize the reader
    OipchOSReader oOSReader = null;

    switch (iPlat)
    {
      // solaris creator
      case 23:
      case 173:
      case 267:
      case 453:
      {
        oOSReader = new OipchSolarisOSReader(oNode,iPlat);
        break;
      }

      // hp creator
      case 2:
      case 197:
      case 278:
      {
        oOSReader = new OipchHPOSReader(oNode,iPlat);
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
        oOSReader = new OipchLinuxOSReader(oNode,iPlat);        
        break;
      }
      // decunix
      case 87:
      {
        oOSReader = new OipchDECOSReader(oNode,iPlat);
        break;

      }
      // windows
      case 208:
      case 233:
      case 912:
      {
        oOSReader = new OipchWindowsOSReader(oNode,iPlat);
        break;
      }
      // aix  
      case 212:
      case 610:
      {
        oOSReader = new OipchAIXOSReader(oNode,iPlat);
        break;
      }
      // Mac
      case 293:
      case 421:
      case 522:
      {
        oOSReader = new OipchMacOSReader(oNode,iPlat);
        break;
      }
      // default is an error. not supported for prereq
      default:
      {
        _logger.fine("Platform " + iPlat + " is not supported");
      }
    }
    return oOSReader;
  } // getReader
}
