/*
 * Checks a host's kernel parameters against the PROPERTY entries under the KERNEL element of the
 * reference host's matching OS section, and reports a passed or failed detail for each entry.
 * checkParameters drives the work: it fetches the host, refhost and genrefhost knowledge sources
 * from the rules engine, finds the refhost OS entry compatible with the host's OS, derives an
 * expected value for each PROPERTY and compares it with the same-named property of the host
 * kernel. getKernelPropNames supplies the candidate property names, checkKernelMultParam turns a
 * memory multiple into a byte count, and the two EXCLUDE helpers build display text and test the
 * host's value against excluded ranges. The class is static-only and holds no state beyond its
 * logger and separator constant.
 */
package oracle.sysman.oip.oipc.oipcz;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixFunctionOps;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipch.OipchGenericRefHost;
import oracle.sysman.oip.oipc.oipch.OipchHost;
import oracle.sysman.oip.oipc.oipch.OipchIHasKernel;
import oracle.sysman.oip.oipc.oipch.OipchIncorrectVersionFormatException;
import oracle.sysman.oip.oipc.oipch.OipchInverseRangeList;
import oracle.sysman.oip.oipc.oipch.OipchKernelInfo;
import oracle.sysman.oip.oipc.oipch.OipchKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchLinuxVersion;
import oracle.sysman.oip.oipc.oipch.OipchMemory;
import oracle.sysman.oip.oipc.oipch.OipchNumKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchOS;
import oracle.sysman.oip.oipc.oipch.OipchRangeKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchRangeSemantics;
import oracle.sysman.oip.oipc.oipch.OipchRefHost;
import oracle.sysman.oip.oipc.oipch.OipchSolarisVersion;
import oracle.sysman.oip.oipc.oipch.OipchStrKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchSystem;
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
import oracle.sysman.oip.oipc.oipcr.OipcrResultDetails;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Kernel parameter checks against the refhost.
 */

public class OipczKernelChecks
{
   /**
    * Used only for fine-level tracing of the actual and the compatible OS version inside
    * checkParameters.
    */
   private static final Logger _logger = Logger.
   getLogger("oracle.sysman.oip.oipc.oipcz.OipczKernelChecks");

   // initialize constants
   private static final String SEPARATOR = ",";


   // private contructor to prevent instantiation
   private OipczKernelChecks()
   {
   };

   /**
    * This method allows to verify the parameters in refhost file
    * against the information present in ASDM'ish collections records of
    * Host.Kernel type.
    *
    * @param  oRulesEngine  Reference to IRulesEngine
    * @return <code>IResult</code>  result result
    * @throws OixdInvalidDocumentException if invalid ref host file
    */

   public static OipcrIResult checkParameters(final OipcrIRulesEngine oRulesEngine, final String sRefFile)
   throws OixdInvalidDocumentException
   {
      // initialize variables
      OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;



      // The outcome is a not-executed result when the rules engine is null, a knowledge source
      // lookup fails, the host kernel is missing, no compatible OS node or KERNEL node exists, or
      // any PROPERTY yields no expected value; otherwise it is an OipcrResult built from one
      // detail per PROPERTY element. Malformed PROPERTY markup is not caught here and reaches the
      // caller as OixdInvalidDocumentException. iPlatIDVer holds the platform id from the
      // genrefhost, which picks how VERSION values are parsed.
      int iPlatIDVer;

      OipchGenericRefHost oGenRefHost;

      // A null engine skips everything and falls to the else branch at the end, which reports
      // OUI-15042 as a not-executed result.
      if (oRulesEngine != null)
      {
         // The catch blocks after this try turn rule execution and knowledge source exceptions
         // into not-executed results. OixdInvalidDocumentException is declared by the method and
         // passes through untouched.
         try
         {
            // get the generic refhost from rules engine
            oGenRefHost =
            (OipchGenericRefHost) oRulesEngine.getRefKnowledgeSource("genrefhost", sRefFile);

            // get the host information from rules engine
            final OipchHost oHost =
            (OipchHost) oRulesEngine.getKnowledgeSource("host");

            // get the OS information
            final OipchOS oOS = oHost.getOS();
            // Built only for a range PROPERTY that has both bounds and an EXCLUDE child, as input
            // to doExcludeCheck.
            OipchKernelProperty oGlibc = null;

            // get the OIIPHost.Software.OS object that implements
            // the IHasKernel interface
            final OipchIHasKernel oOSWithKernel = (OipchIHasKernel) oOS;
            // compare OS version with refhost
            final OipchVersion oVer = oOS.getOSVersion();

            _logger.fine("actual OS version: " + (oVer == null ? "null" : oVer.getVersion()));
            // get REFHOST.OS object
            final OipchRefHost oRefHost =
            (OipchRefHost) oRulesEngine.getRefKnowledgeSource("refhost", sRefFile);
            // find first OS from refhost that match the actual OS and its version
            final OipchVersion match = OipczOSChecks.getCompatibleOSVersionFromRefhost(oOS, oRefHost);
            // match may be null when no refhost OS fits; in that case the outcome depends on
            // getOSNode below.
            _logger.fine("compatible OS version: " + (match == null ? " null" : match.getVersion()));
            boolean bIfStepNodes;
            boolean bIfStepsNodes;
            boolean bIfRangeParameter;
            int j;
            boolean bIfExcludeTag;
            // The first four flags are reassigned for every PROPERTY, so nothing carries over
            // between nodes. bIfExcludeCheckPassed is set only when a property name matches, but
            // it is read only when the result is not FAILED, which itself needs a match, so a
            // stale value from an earlier node never decides a result.
            boolean bIfExcludeCheckPassed;

            bIfStepNodes = false;
            bIfStepsNodes = false;
            bIfRangeParameter = false;
            bIfExcludeTag = false;
            bIfExcludeCheckPassed = false;

            // When no OS node is found, the final else branch reports OUI-18001 with the host's OS
            // name and version instead of running any checks.
            final Node oOSNode = oGenRefHost.getOSNode(match);

            // get the kernel node from refhost if a compatible OS node exists
            if (oOSNode != null)
            {
               // look up the expected kernel version of the certified systems
               final Node nodewithkernelversion = oGenRefHost.getNode("CERTIFIED_SYSTEMS/OPERATING_SYSTEM");
               final NodeList oNodeFinally = nodewithkernelversion.getChildNodes();
               final int nNodeFinally = oNodeFinally.getLength();
               NamedNodeMap oNodeFinallyAttribs = null;

               String sExpectedValKernelVer;
               sExpectedValKernelVer = null;
               String sPropNameKernelVer;
               sPropNameKernelVer = null;
               Node oAttribKernel;
               oAttribKernel = null;


               Node oKernelversionNode;
               oKernelversionNode = null;

               for (int k = 0; k < nNodeFinally; k++)
               {
                  oKernelversionNode = oNodeFinally.item(k);


                  if (oKernelversionNode != null && oKernelversionNode.getNodeType() == Node.ELEMENT_NODE
                     && oKernelversionNode.getNodeName().equalsIgnoreCase("KERNEL_VERSION"))
                  {
                     oNodeFinallyAttribs = oKernelversionNode.getAttributes();
                     oAttribKernel = oNodeFinallyAttribs.getNamedItem("VALUE");
                     sExpectedValKernelVer = oAttribKernel.getNodeValue();
                     break;
                  }
               }
               OipchKernelProperty oExpectedPropertyKernelVer;
               oExpectedPropertyKernelVer = null;
               sPropNameKernelVer = "VERSION";
               final OipchKernelInfo oActualKernelVer = oOSWithKernel.getKernel();
               if (oActualKernelVer != null)
               {
                  oActualKernelVer.getProperty(sPropNameKernelVer);
               }



               // the version format depends on the current platform

               iPlatIDVer = oGenRefHost.getCurrentPlatform();

               switch (iPlatIDVer)
               {

                  // platforms with Solaris version format
                  case 23:
                  case 173:
                  case 267:
                  case 453:
                  {
                     try
                     {
                        oExpectedPropertyKernelVer =
                        new OipchVerKernelProperty(sPropNameKernelVer, new OipchSolarisVersion(sExpectedValKernelVer));
                     }
                     catch (final OipchIncorrectVersionFormatException oIvfe)
                     {
                        oExpectedPropertyKernelVer =
                        new OipchVerKernelProperty(sPropNameKernelVer, new OipchVersion(sExpectedValKernelVer));
                     }
                  }
                  break;

                  // platforms with Linux version format
                  case 541:
                  case 525:
                  case 110:
                  case 46:
                  case 559:
                  case 209:
                  case 226:
                  case 211:
                  {
                     try
                     {
                        if ((sPropNameKernelVer != null) && (sExpectedValKernelVer != null))
                        {
                           oExpectedPropertyKernelVer =
                           new OipchVerKernelProperty(sPropNameKernelVer, new OipchLinuxVersion(sExpectedValKernelVer));
                        }
                     }
                     catch (final OipchIncorrectVersionFormatException oIvfe)
                     {
                        if ((sPropNameKernelVer != null) && (sExpectedValKernelVer != null))
                        {
                           oExpectedPropertyKernelVer =
                           new OipchVerKernelProperty(sPropNameKernelVer, new OipchVersion(sExpectedValKernelVer));
                        }
                     }
                  }
                  break;

                  default:
                     oExpectedPropertyKernelVer =
                     new OipchVerKernelProperty(sPropNameKernelVer, new OipchVersion(sExpectedValKernelVer));
               }

               // The KERNEL element is looked up under the compatible OS node; without it the
               // method returns NOT_EXECUTED_RESULT, and the same happens when it has no child
               // list.
               final Node oKernelNode = oGenRefHost.getNode("KERNEL", oOSNode);

               if (oKernelNode != null)
               {
                  final NodeList oPropertyNodes = oKernelNode.getChildNodes();
                  if (oPropertyNodes != null)
                  {
                     // create a new list object to store the list of result details
                     final int nPropertyNodes = oPropertyNodes.getLength();
                     Node oPropertyNode = null;
                     // Collects one result detail per PROPERTY element, in document order; it
                     // becomes the final result only if every PROPERTY gets an expected value.
                     final List oResDetails = new ArrayList();
                     for (int i = 0; i < nPropertyNodes; i++)
                     {
                        oPropertyNode = oPropertyNodes.item(i);
                        // expected value and range bounds of the current "PROPERTY" node
                        String sExpectedValue = null;
                        // Formatted "name/expected" text built inside the name loop for each
                        // candidate tried, so after the loop it reflects the matching name, or the
                        // last one tried when none matches.
                        String sExpectedValueString = null;
                        Long oLower = null;
                        // Both bounds are set only for range properties and may stay null when one
                        // of ATLEAST or ATMOST is absent.
                        Long oUpper = null;

                        // Text, comment and other child nodes are skipped; the element name is
                        // matched without regard to case.
                        if (oPropertyNode.getNodeType() == Node.ELEMENT_NODE
                           && oPropertyNode.getNodeName().equalsIgnoreCase("PROPERTY"))
                        {
                           final NamedNodeMap oNodeAttribs = oPropertyNode.getAttributes();
                           Node oAttrib = null;

                           // check if current PROPERTY node has attributes
                           if (oNodeAttribs == null)
                           {
                              // throw InvalidDocument exception to indicate missing
                              // attributes in PROPERTY node in refhost file
                              final String[] args = new String[]
                              {
                              "PROPERTY"
                              };
                              // A PROPERTY element without an attribute map is rejected with
                              // OUI-11203, naming the PROPERTY element.
                              throw new OixdInvalidDocumentException("OUI-11203", OiixResourceBundle
                              .getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11203", args));
                           }

                           // The order of the if-chain below decides the source of the expected
                           // value when several flags are set: STEPS first, then STEP, then an
                           // ATLEAST/ATMOST range, and a VALUE attribute last.
                           bIfStepNodes = oGenRefHost.hasStepNodes(oPropertyNode);

                           bIfStepsNodes = oGenRefHost.hasStepsNodes(oPropertyNode);

                           bIfRangeParameter = oGenRefHost.isRangeProperty(oPropertyNode);

                           bIfExcludeTag = oGenRefHost.hasExcludeNode(oPropertyNode);
                           // STEPS node: evaluate the steps held under it
                           if (bIfStepsNodes)
                           {
                              final NodeList nlSTEP = oPropertyNode.getChildNodes();
                              // The STEPS element is taken by position, as the child at index 1 of
                              // the PROPERTY node, not by name.
                              final Node STEPSNode = nlSTEP.item(1);
                              // doStepCheck evaluates the steps against the host; a null step
                              // leaves no expected value, which later makes the whole check not
                              // executed.
                              final OipczStep oStep = OipczStepChecker.doStepCheck(STEPSNode, oHost);
                              if (oStep != null)
                              {
                                 // return type 0: plain value
                                 if (oStep.getRetType() == 0)
                                 {
                                    sExpectedValue = oStep.getReturnValue();
                                 }
                                 // return type 1: multiple of the physical memory
                                 else if (oStep.getRetType() == 1)
                                 {
                                    final String sMultiple = oStep.getReturnValue();

                                    // Return type 1 means the step value is a factor of physical
                                    // memory; for example "0.5" on a host with 2048 MB gives 0.5 *
                                    // 2048 * 1048576 = 1073741824 bytes.
                                    double dMultiple = (double) -1.0;
                                    if (sMultiple != null)
                                    {
                                       dMultiple = Double.parseDouble(sMultiple);
                                       final OipchSystem oSystem = oHost.getSystem();
                                       final long longVal = checkKernelMultParam(dMultiple, oSystem);
                                       // The byte count is stored as decimal text so the numeric
                                       // parse further down turns it into a numeric property.
                                       sExpectedValue = "" + longVal + "";
                                    }
                                 }
                              }
                              else
                              {
                                 // A null expected value here stops the whole check at the
                                 // sExpectedValue null test below.
                                 sExpectedValue = null;
                              }

                           }
                           else if (bIfStepNodes)
                           {
                              // Unlike STEPS, the STEP children sit directly under PROPERTY, so
                              // the PROPERTY node itself is passed to the step checker.
                              final OipczStep oStep = OipczStepChecker.doStepCheck(oPropertyNode, oHost);
                              if (oStep != null)
                              {
                                 // return type 0: plain value
                                 if (oStep.getRetType() == 0)
                                 {
                                    sExpectedValue = oStep.getReturnValue();
                                 }
                                 // return type 1: multiple of the physical memory
                                 else if (oStep.getRetType() == 1)
                                 {
                                    final String sMultiple = oStep.getReturnValue();

                                    double dMultiple = (double) -1.0;
                                    if (sMultiple != null)
                                    {
                                       dMultiple = Double.parseDouble(sMultiple);
                                       final OipchSystem oSystem = oHost.getSystem();
                                       final long longVal = checkKernelMultParam(dMultiple, oSystem);
                                       sExpectedValue = "" + longVal + "";
                                    }
                                 }
                              }
                              else
                              {
                                 sExpectedValue = null;
                              }

                           }
                           else if (bIfRangeParameter)
                           {
                              try
                              {
                                 // ATLEAST sets the lower bound and a provisional expected text;
                                 // for ATLEAST="100" ATMOST="200" the text becomes "100 - 200",
                                 // with only ATMOST="200" it is just "200".
                                 oAttrib = oNodeAttribs.getNamedItem("ATLEAST");
                                 if (oAttrib != null)
                                 {
                                    oLower = new Long(oAttrib.getNodeValue());
                                    sExpectedValue = oLower.toString();

                                 }

                                 oAttrib = oNodeAttribs.getNamedItem("ATMOST");
                                 if (oAttrib != null)
                                 {
                                    oUpper = new Long(oAttrib.getNodeValue());
                                    if (sExpectedValue == null)
                                    {

                                       // With only an upper bound no EXCLUDE text is appended to
                                       // the display string, even if EXCLUDE children exist; the
                                       // exclusion itself is still tested once the host value is
                                       // found.
                                       sExpectedValue = oUpper.toString();

                                    }
                                    else if (bIfExcludeTag)
                                    {
                                       // The combined text gets the excluded ranges appended for
                                       // display; whether the host's value lies in one of them is
                                       // tested below, once that value is found.
                                       sExpectedValue += " - " + oUpper.toString();
                                       oGlibc = new OipchStrKernelProperty(sPropNameKernelVer, sExpectedValue);
                                       // doExcludeCheck returns the range text plus a space and
                                       // the EXCLUDE range descriptions, so the expected text
                                       // shown in the detail lists the excluded ranges too.
                                       sExpectedValue = (String) doExcludeCheck(oPropertyNode, oGlibc, sExpectedValue);
                                    }
                                    else
                                    {
                                       sExpectedValue += " - " + oUpper.toString();
                                    }
                                 }

                              }
                              catch (final NumberFormatException oNfe)
                              {
                                 // A non-numeric bound leaves no expected value, so the check is
                                 // reported not executed even if the other bound parsed.
                                 sExpectedValue = null;
                              }

                           }
                           else
                           {
                              // get "VALUE" attribute from current "PROPERTY" node to
                              // represent the expected property value
                              oAttrib = oNodeAttribs.getNamedItem("VALUE");
                              if (oAttrib == null)
                              {
                                 // throw InvalidDocument exception to indicate missing
                                 // attributes in PROPERTY node in refhost file
                                 final String[] args = new String[]
                                 {
                                 "PROPERTY", "VALUE"
                                 };
                                 // A plain PROPERTY must carry a VALUE attribute; its absence is
                                 // reported as OUI-11101 with the arguments PROPERTY and VALUE.
                                 throw new OixdInvalidDocumentException("OUI-11101", OiixResourceBundle
                                 .getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11101", args));
                              }
                              sExpectedValue = oAttrib.getNodeValue();
                           }

                           // Every attribute whose name contains NAME counts as a candidate kernel
                           // property name, so one PROPERTY can check one of several alternative
                           // names.
                           final List oPropNames = getKernelPropNames(oNodeAttribs);

                           // check if PROPERTY has at least 1 NAME attribute
                           if ((oPropNames == null) || oPropNames.isEmpty())
                           {
                              // throw InvalidDocument exception to indicate missing
                              // attributes in PROPERTY node in refhost file
                              final String[] args = new String[]
                              {
                              "PROPERTY", "NAME"
                              };
                              throw new OixdInvalidDocumentException("OUI-11101", OiixResourceBundle
                              .getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes", "OUI-11101", args));
                           }

                           // The array form serves both the per-name lookup and the comma-joined
                           // list in the not-executed message.
                           final String[] asProps = new String[oPropNames.size()];
                           oPropNames.toArray(asProps);

                           // Returning here abandons details already collected for earlier
                           // PROPERTY nodes: the whole check is reported not executed with
                           // OUI-11107 and the names joined by commas, e.g. "X,Y".
                           if (sExpectedValue == null)
                           {
                              // no expected value could be determined: rule not executed
                              final String[] args = new String[]
                              {
                              OiixFunctionOps.implodeList(asProps, SEPARATOR)
                              };
                              oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException(
                              "OUI-11107", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes",
                              "OUI-11107", args)));
                              return oResult;

                           }

                           // get the kernel information from OS object
                           final OipchKernelInfo oActualKernel = oOSWithKernel.getKernel();
                           // Default actual-value text from OIPCZ006, kept when none of the names
                           // exists in the host kernel; replaced by "name/value" text on a match.
                           String sActualValue =
                           OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ006");
                           OipcrIResult oRes = null;
                           // look for matching kernel property name in the actual
                           // kernel object
                           if (oActualKernel == null)
                           {
                              // This exception is caught by the matching catch at the end of the
                              // outer try, so a host without kernel information yields a
                              // not-executed result for the whole check.
                              throw new OipcrExecuteRuleException("OUI-18002",
                              OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OUI-18002"));

                           }

                           boolean bPropFound = false;
                           // Names are tried in attribute order and the first one present in the
                           // host kernel decides the result; later names are not looked up.
                           for (j = 0; (!bPropFound) && (j < oPropNames.size()); j++)
                           {
                              final String sPropName = asProps[j];
                              final OipchKernelProperty oActualProperty = oActualKernel.getProperty(sPropName);

                              // For range properties with EXCLUDE children the expected text
                              // placed in this message already includes the appended excluded
                              // ranges.
                              final String[] expargs = new String[]
                              {
                              sPropName, sExpectedValue
                              };
                              sExpectedValueString =
                              OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ003", expargs);

                              if (oActualProperty != null)
                              {
                                 bPropFound = true;
                                 // EXCLUDE ranges are tested against the host's own value
                                 bIfExcludeCheckPassed = !bIfExcludeTag || doExcludeCheckTest(oPropertyNode, oActualProperty);

                                 OipchKernelProperty oExpectedProperty = null;

                                 // The name test is exact and case-sensitive, and a VERSION
                                 // property is always compared as a version, ahead of the range
                                 // and plain-value cases.
                                 if (sPropName.equals("VERSION"))
                                 {
                                    iPlatIDVer = oGenRefHost.getCurrentPlatform();
                                    // The platform id picks the parser for the expected version:
                                    // ids in the first group try OipchSolarisVersion, those in the
                                    // second try OipchLinuxVersion, and a format error in either,
                                    // or any other id, falls back to the generic OipchVersion.
                                    switch (iPlatIDVer)
                                    {

                                       // platforms with Solaris version format
                                       case 23:
                                       case 173:
                                       case 267:
                                       case 453:
                                       {
                                          try
                                          {
                                             oExpectedProperty =
                                             new OipchVerKernelProperty(sPropName, new OipchSolarisVersion(
                                             sExpectedValue));
                                          }
                                          catch (final OipchIncorrectVersionFormatException oIvfe)
                                          {
                                             oExpectedProperty =
                                             new OipchVerKernelProperty(sPropName, new OipchVersion(sExpectedValue));

                                          }
                                       }
                                       break;

                                       // platforms with Linux version format
                                       case 46:
                                       case 110:
                                       case 209:
                                       case 211:
                                       case 226:
                                       case 525:
                                       case 541:
                                       case 559:
                                       {
                                          try
                                          {
                                             oExpectedProperty =
                                             new OipchVerKernelProperty(sPropName, new OipchLinuxVersion(
                                             sExpectedValue));
                                          }
                                          catch (final OipchIncorrectVersionFormatException oIvfe)
                                          {
                                             oExpectedProperty =
                                             new OipchVerKernelProperty(sPropName, new OipchVersion(sExpectedValue));
                                          }
                                       }
                                       break;

                                       default:
                                          oExpectedProperty =
                                          new OipchVerKernelProperty(sPropName, new OipchVersion(sExpectedValue));

                                    }
                                 }
                                 else if (bIfRangeParameter)
                                 {
                                    // The range property receives the raw bounds, either of which
                                    // may be null when its attribute was absent.
                                    oExpectedProperty = new OipchRangeKernelProperty(sPropName, oLower, oUpper);

                                 }
                                 else
                                 {
                                    // first check if value is numerical.If not, treat it as a String.
                                    try
                                    {
                                       // Plain decimal text becomes a numeric property; text such
                                       // as "0x1000" fails this parse and is handled by the hex
                                       // branch below.
                                       oExpectedProperty = new OipchNumKernelProperty(sPropName, new Long(sExpectedValue));
                                    }
                                    catch (final NumberFormatException e)
                                    {
                                       final String sHex = "0x";
                                       // check for Hex format
                                       if (sExpectedValue.toLowerCase().startsWith(sHex))
                                       {
                                          try
                                          {
                                             final String s = sExpectedValue;
                                             // The two-character prefix is dropped and the rest
                                             // read in base 16, so "0x1000" gives 4096; an
                                             // uppercase "0X" prefix also qualifies because the
                                             // test lowercases the text, while "0xZZ" or "abc" end
                                             // up compared as strings.
                                             final long lVal = Long.parseLong(s.substring(sHex.length()), 16);
                                             oExpectedProperty = new OipchNumKernelProperty(sPropName, new Long(lVal));

                                          }
                                          catch (final NumberFormatException e2)
                                          {
                                             // Treat it as a String
                                             oExpectedProperty = new OipchStrKernelProperty(sPropName, sExpectedValue);

                                          }
                                       }
                                       else
                                       {
                                          // Treat it as a String
                                          oExpectedProperty = new OipchStrKernelProperty(sPropName, sExpectedValue);
                                       }
                                    }
                                 }

                                 final String[] actargs = new String[]
                                 {
                                 sPropName, oActualProperty.getValue().toString()

                                 };
                                 // The actual value is shown as its toString text beside the
                                 // property name, in the same OIPCZ003 format as the expected
                                 // value.
                                 sActualValue =
                                 OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ003", actargs);
                                 final int iCompare = oActualProperty.compare(oExpectedProperty);
                                 // Only compare codes 1 and 4 count as passing; every other code
                                 // marks the property as failed.
                                 if ((iCompare == 1) || (iCompare == 4))
                                 {
                                    oRes = OipcrResult.PASSED_RESULT;
                                 }
                                 else
                                 {
                                    oRes = OipcrResult.FAILED_RESULT;
                                 }

                              }

                           }
                           // No candidate name exists in the host kernel, so the property fails
                           // with the default OIPCZ006 actual-value text.
                           if (!bPropFound)
                           {
                              oRes = OipcrResult.FAILED_RESULT;
                           }

                           // With EXCLUDE children a value-comparison failure stays failed;
                           // otherwise the exclusion verdict alone decides between passed and
                           // failed.
                           if (bIfExcludeTag)
                           {
                              if (oRes == OipcrResult.FAILED_RESULT)
                              {
                                 oResDetails.add(new OipcrResultDetails(sActualValue, sExpectedValueString, oRes));
                              }
                              else
                                 if (!bIfExcludeCheckPassed)
                                 {
                                    oRes = OipcrResult.FAILED_RESULT;
                                    oResDetails.add(new OipcrResultDetails(sActualValue, sExpectedValueString, oRes));
                                 }
                                 else
                                 {
                                    oRes = OipcrResult.PASSED_RESULT;
                                    oResDetails.add(new OipcrResultDetails(sActualValue, sExpectedValueString, oRes));
                                 }

                           }
                           else
                           {
                              // Without EXCLUDE children the comparison result is recorded as it
                              // stands; oRes is always set here, either by a match or by the
                              // not-found case.
                              oResDetails.add(new OipcrResultDetails(sActualValue, sExpectedValueString, oRes));
                           }

                        }
                     }

                     // Reached only after every PROPERTY element produced a detail; the combined
                     // result is built from the whole list.
                     oResult = new OipcrResult(oResDetails);
                     return oResult;
                  }

                  oResult = OipcrResult.NOT_EXECUTED_RESULT;
                  return oResult;
               }
               else
               {
                  oResult = OipcrResult.NOT_EXECUTED_RESULT;
                  return oResult;
               }
            }
            else
            {
               // no compatible OS node in the refhost: the kernel
               // parameter check cannot be executed
               final String[] args = new String[]
               {
               oOS == null ? OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ004") : oOS
               .getOSName(),
               oVer == null ? OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ005") : oVer
               .getDisplayName()
               };
               // The message names the host OS and its version display name, each replaced by a
               // resource text when null.
               oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException(
               "OUI-18001", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes",
               "OUI-18001", args)));
               return oResult;

            }
         }
         // problem in retrieving the knowledge sources or
         // executing the rule
         catch (final OipcrExecuteRuleException e)
         {
            // simply set result to the exception that was thrown
            oResult = OipcrResult.getNotExecutedResult(e);
         }
         catch (final OipckUnknownKnowledgeSourceException e)
         {
            // simply set result to the exception that was thrown
            oResult = OipcrResult.getNotExecutedResult(e);
         }
         catch (final OipckKnowledgeSourceException e)
         {
            // simply set result to the exception that was thrown
            oResult = OipcrResult.getNotExecutedResult(e);
         }
         catch (final OipckNoReferenceSpecifiedException e)
         {
            // simply set result to the exception that was thrown
            oResult = OipcrResult.getNotExecutedResult(e);
         }
         catch (final OipckUnknownBuilderException e)
         {
            // simply set result to the exception that was thrown
            oResult = OipcrResult.getNotExecutedResult(e);
         }
      }
      // rules engine not available
      else
      {
         // set exception result
         oResult =
         OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle
         .getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
      }
      // Reached after a caught knowledge source or rule exception, or when the rules engine was
      // null.
      return oResult;
   }

   /**
    * Returns the values of all attributes whose names contain the substring NAME, so NAME, NAME2
    * or ALTNAME would all qualify; the order follows the NamedNodeMap, which DOM does not define.
    * The caller has already rejected a null map, and an empty list here means the PROPERTY has no
    * usable name.
    */
   private static List getKernelPropNames(final NamedNodeMap oNodeAttribs)
   {

      final List oPropNames = new ArrayList();

      for (int i = 0; i < oNodeAttribs.getLength(); i++)
      {
         final Node oAttrib = oNodeAttribs.item(i);
         // Filters the map to attribute nodes before matching names.
         if (oAttrib.getNodeType() == Node.ATTRIBUTE_NODE)
         {
            if (oAttrib.getNodeName().indexOf("NAME") != -1)
            {
               oPropNames.add(oAttrib.getNodeValue());
            }
         }
      }
      return oPropNames;

   }

   /**
    * Returns dMultiple times physical memory in bytes, converting from the unit code of the memory
    * object. It returns 0 when oSystem is null or the unit is neither 0 nor 1. longValue truncates
    * toward zero and clamps results beyond the long range to Long.MAX_VALUE.
    */
   private static long checkKernelMultParam(final double dMultiple, final OipchSystem oSystem)
   /*
    * Steps: 1. retrieve physical memory from host 2. remove unit from properties
    * 3. perform math ops
    */

   {

      Double returnVal = new Double(0.0);
      long returnValFinal = 0;
      if (oSystem != null)
      {
         oSystem.getSwapSpace();
         final OipchMemory oPhyMem = oSystem.getPhysicalMemory();
         final OipchMemory oMultPhyMem = new OipchMemory();
         oMultPhyMem.setSize((long) (dMultiple * oPhyMem.getSize()), oPhyMem.getUnit());

         // unit 0: KB
         if (oPhyMem.getUnit() == 0)
         {
            // For example 0.25 of 4194304 KB gives 0.25 * 4194304 * 1024 = 1073741824 bytes.
            final double etc = (double) (dMultiple * oPhyMem.getSize() * 1024);
            returnVal = new Double(etc);

         }
         // unit 1: MB
         else if (oPhyMem.getUnit() == 1)
         {
            // For example 2 times 1024 MB gives 2 * 1024 * 1048576 = 2147483648 bytes.
            final double etc = (double) (dMultiple * oPhyMem.getSize() * 1024 * 1024);
            returnVal = new Double(etc);

         }
         else
         {
            returnVal = new Double(0.0);
         }
      }
      returnValFinal = returnVal.longValue();
      return returnValFinal;
   }

   /**
    * Builds the display text for a range with exclusions: the expected text, a space, then each
    * EXCLUDE element's inverse range description in document order. The caller replaces its
    * expected value with this text. Appending stops after the first comparison that returns false,
    * so later EXCLUDE elements add nothing.
    */
   private static String doExcludeCheck(final Node oKernelNode, final OipchKernelProperty oGlibc, final String sExpectedKernel)
   throws OixdInvalidDocumentException
   {
      // Starts true so the loop runs; with no EXCLUDE children the result is the expected text
      // plus a trailing space.
      boolean bExclude = true;
      final StringBuffer sExpectedKernelBuf = new StringBuffer(sExpectedKernel);
      sExpectedKernelBuf.append(" ");
      final NodeList oExcludeNodes = oKernelNode.getChildNodes();
      final String sPropNameKernel = "VERSION";
      final OipchKernelProperty oRefGlibc = new OipchStrKernelProperty(sPropNameKernel, sExpectedKernel);
      if (oExcludeNodes != null)
      {
         final int nExcludeNodes = oExcludeNodes.getLength();

         NamedNodeMap oExcludeNodeAttribs = null;

         for (int i = 0; (i < nExcludeNodes) && bExclude; i++)
         {
            final Node oExcludeNode = oExcludeNodes.item(i);
            if (oExcludeNode.getNodeType() == Node.ELEMENT_NODE && oExcludeNode.getNodeName().equalsIgnoreCase("EXCLUDE"))
            {
               oExcludeNodeAttribs = oExcludeNode.getAttributes();
               if (oExcludeNodeAttribs != null)
               {
                  // Each EXCLUDE element's attributes define one inverse range list; its text is
                  // appended for display and its ranges drive the comparison.
                  final OipchInverseRangeList oInvRangeList = new OipchInverseRangeList(oExcludeNodeAttribs);
                  sExpectedKernelBuf.append(oInvRangeList.toString());
                  bExclude =
                  OipchRangeSemantics.doComparisons(oInvRangeList.getRangeList(), oRefGlibc, oGlibc);

               }
            }
         }
      }
      return sExpectedKernelBuf.toString();
   }

   /**
    * Runs the EXCLUDE comparisons against the host's property oGlibc and returns the verdict. It is
    * true when there are no EXCLUDE children or every comparison passes.
    */
   private static boolean doExcludeCheckTest(final Node oKernelNode, final OipchKernelProperty oGlibc)
   throws OixdInvalidDocumentException
   {
      // Starts true, so a PROPERTY without EXCLUDE children passes this test.
      boolean bExclude = true;
      final NodeList oExcludeNodes = oKernelNode.getChildNodes();
      // The bounds are read as values of the kind of the host's property, which they are compared with.
      final OipchKernelProperty oRefGlibc = oGlibc;
      if (oExcludeNodes != null)
      {
         final int nExcludeNodes = oExcludeNodes.getLength();

         NamedNodeMap oExcludeNodeAttribs = null;

         // The loop stops at the first false comparison, and that false is the value returned.
         for (int i = 0; (i < nExcludeNodes) && bExclude; i++)
         {
            final Node oExcludeNode = oExcludeNodes.item(i);

            // Only element children named EXCLUDE, matched without regard to case, contribute
            // ranges.
            if (oExcludeNode.getNodeType() == Node.ELEMENT_NODE && oExcludeNode.getNodeName().equalsIgnoreCase("EXCLUDE"))
            {
               oExcludeNodeAttribs = oExcludeNode.getAttributes();

               if (oExcludeNodeAttribs != null)
               {
                  final OipchInverseRangeList oInvRangeList = new OipchInverseRangeList(oExcludeNodeAttribs);

                  bExclude =
                  OipchRangeSemantics.doComparisons(oInvRangeList.getRangeList(), oRefGlibc, oGlibc);

               }
            }
         }
      }

      // true means the host's value passed every EXCLUDE comparison that was run.
      return bExclude;
   }

}
