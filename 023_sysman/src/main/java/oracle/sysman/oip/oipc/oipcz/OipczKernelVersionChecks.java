package oracle.sysman.oip.oipc.oipcz;

import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipch.OipchGenericRefHost;
import oracle.sysman.oip.oipc.oipch.OipchHost;
import oracle.sysman.oip.oipc.oipch.OipchIHasKernel;
import oracle.sysman.oip.oipc.oipch.OipchIncorrectVersionFormatException;
import oracle.sysman.oip.oipc.oipch.OipchKernelInfo;
import oracle.sysman.oip.oipc.oipch.OipchKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchLinuxVersion;
import oracle.sysman.oip.oipc.oipch.OipchOS;
import oracle.sysman.oip.oipc.oipch.OipchRefHost;
import oracle.sysman.oip.oipc.oipch.OipchSolarisVersion;
import oracle.sysman.oip.oipc.oipch.OipchVerKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchVersion;
import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckNoReferenceSpecifiedException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownBuilderException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipcr.OipcrExecuteRuleException;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrIRulesEngine;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** 
 * The OipczKernelVersionChecks class implements rules that check the kernel version.
 *  
 */
public class OipczKernelVersionChecks {
  /**
   * Used for FINE logging of the actual and compatible OS versions.
   */
  private static final Logger _logger = Logger.getLogger(OipczKernelVersionChecks.class.getName());

  // no-instantiate
  private OipczKernelVersionChecks() {
  }

  /**
  * <p>This rule executes based on the following knowledge sources:</p>
  * <ul>
  * <li> host: OipchHost or its derivatives</li>
  * <li> genrefhost: OipchGenericRefHost instance</li>
  * <li> refhost: OipchRefHost instance</li>
  * </ul>
  * 
  * @param oRulesEngine  an instance of OipcrIRulesEngine
  * @param sRefFile the reference file
  * 
  * @return OipcrResult representing the result of the rule execution
  * 
  * @exception OixdInvalidDocumentException if the XML document being read is not valid
  */

  public static OipcrIResult checkKernelVersion(OipcrIRulesEngine oRulesEngine, String sRefFile) throws OixdInvalidDocumentException {

    // Stays NOT_EXECUTED unless a later branch assigns a result.
    OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

    if (oRulesEngine != null) {
      try {
        OipchGenericRefHost oGenRefHost =
          (OipchGenericRefHost) oRulesEngine.getRefKnowledgeSource("genrefhost", sRefFile);

        // Get the actual values from the host 
        OipchHost oHost = (OipchHost) oRulesEngine.getKnowledgeSource("host");

        // The host OS is expected to carry kernel information
        OipchOS oOS = oHost.getOS();
        // Throws ClassCastException if the host OS does not implement OipchIHasKernel; only the
        // listed knowledge-source exceptions are turned into not-executed results.
        OipchIHasKernel oOSWithKernel = (OipchIHasKernel) oOS;

        // Used for logging only:
        OipchVersion oVer = oOS.getOSVersion();
        _logger.fine("actual OS version: " + (oVer == null ? "null" : oVer.getVersion()));

        // Find the reference OS version compatible with our OS; if the reference
        // file has no matching OS node, the rule is not executed
        // Knowledge Source for getting the reference host    
        OipchRefHost oRefhost =
          (OipchRefHost) oRulesEngine.getRefKnowledgeSource("refhost", sRefFile);
        // Uses the cached compatible version when one exists, so a reference file passed here only
        // counts until that cache is reset.
        OipchVersion match = OipczOSChecks.getCompatibleOSVersionFromRefhost(oOS, oRefhost);

        // Used for logging only:
        _logger.fine("compatible OS version: " + (match == null ? "null" : match.getVersion()));

        // A null match or an OS node missing from the generic reference host leads to the
        // not-executed result below.
        Node oOSNode = oGenRefHost.getOSNode(match);
        if (oOSNode != null) {

          // Get the expected kernel version
          // First, find the proper node element...
          Node nodewithkernelversion = oGenRefHost.getNode("KERNEL_VERSION", oOSNode);

          NamedNodeMap oNodeFinallyAttribs = null;
          String sAttribNode = "VALUE";
          Node oAttribKernel = null;
          String sExpectedValKernelVer = null;
          String sPropNameKernelVer = "VERSION";
          OipchKernelProperty oExpectedPropertyKernelVer = null;

          // Assumes KERNEL_VERSION exists under the OS node and has a VALUE attribute; otherwise a
          // NullPointerException escapes.
          oNodeFinallyAttribs = nodewithkernelversion.getAttributes();

          oAttribKernel = oNodeFinallyAttribs.getNamedItem(sAttribNode);
          sExpectedValKernelVer = oAttribKernel.getNodeValue();

          //Get the actual Kernel version
          OipchKernelInfo oActualKernel1 = oOSWithKernel.getKernel();
          OipchKernelProperty oActualProperty1 = oActualKernel1.getProperty(sPropNameKernelVer);

          int iPlatID1 = oGenRefHost.getCurrentPlatform();

          // Platform IDs are read from the generic reference host; the Linux and Solaris groups
          // parse the expected value with their own version format.
          switch (iPlatID1)
            {
            case 46 :
            case 110 :
            case 209 :
            case 211 :
            case 226 :
            case 525 :
            case 541 :
            case 559 :
              //Linux version
              try
              {
                OipchLinuxVersion osLin = new OipchLinuxVersion(sExpectedValKernelVer);
                oExpectedPropertyKernelVer = new OipchVerKernelProperty(sPropNameKernelVer, osLin);
              }
              catch(OipchIncorrectVersionFormatException oIvfe)
              { oExpectedPropertyKernelVer = new OipchVerKernelProperty(sPropNameKernelVer, new OipchVersion(sExpectedValKernelVer)); }
              break;
            case 23 :
            case 173 :
            case 267 :
            case 453 :
              //Solaris version
              try
              {
                OipchSolarisVersion osl = new OipchSolarisVersion(sExpectedValKernelVer);
                oExpectedPropertyKernelVer = new OipchVerKernelProperty(sPropNameKernelVer, osl);
              }
              catch(OipchIncorrectVersionFormatException oIvfe)
              { oExpectedPropertyKernelVer = new OipchVerKernelProperty(sPropNameKernelVer, new OipchVersion(sExpectedValKernelVer)); }
              break;
            default :
              // Otherwise take the default
              oExpectedPropertyKernelVer = new OipchVerKernelProperty(sPropNameKernelVer, new OipchVersion(sExpectedValKernelVer));

            }

          //Now compare the actual kernel version with the expected one (1: equal, 4: equal or later)
          int iCompare1 = oActualProperty1.compare(oExpectedPropertyKernelVer);
          // Passes when the actual kernel equals (1) or is later than (4) the expected version;
          // any other comparison code fails.
          if (iCompare1 == 1 || iCompare1 == 4) {
            oResult = OipcrResult.PASSED_RESULT;
          } else {
            oResult = OipcrResult.FAILED_RESULT;
          }
        } else {
          oResult =
            OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("S_CHECK_KERNEL_VERSION_PARAMETERS",
                                                                           OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes",
                                                                                                        "S_CHECK_KERNEL_VERSION_PARAMETERS")));
        }

      } catch (OipckUnknownKnowledgeSourceException e) {
        oResult = OipcrResult.getNotExecutedResult(e);
      } catch (OipckKnowledgeSourceException e) {
        oResult = OipcrResult.getNotExecutedResult(e);
      } catch (OipckNoReferenceSpecifiedException e) {
        oResult = OipcrResult.getNotExecutedResult(e);
      } catch (OipckUnknownBuilderException e) {
        oResult = OipcrResult.getNotExecutedResult(e);
      }
    } else {
      oResult =
        OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",
                                                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes",
                                                                                                    "OUI-15042")));
    }

    return oResult;
  } // end check

} // end class
