package oracle.sysman.oip.oipc.oipcz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixFunctionOps;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipch.OipchHost;
import oracle.sysman.oip.oipc.oipch.OipchOS;
import oracle.sysman.oip.oipc.oipch.OipchRefHost;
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

/**
 * Rule implementations for OS version certification; the compatible reference version is cached in
 * static state shared by all callers.
 */
public class OipczOSChecks {
  private static final Logger _logger = Logger.getLogger(OipczOSChecks.class.getName());
  
  /**
   * Set by getMatchOrHighest, which may store null; cleared only by reset().
   */
  private static OipchVersion _compatibleOSVersionFromRefhost;
  
  private static final String SEPARATOR = ", ";

  // no-instantiate
  private OipczOSChecks() {}

  public static OipcrIResult checkCertifiedOSVersions(OipcrIRulesEngine oRulesEngine, String sRefFile)

  {

    OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

    if (oRulesEngine != null) {
      try {

        // Knowledge Source for getting the reference host    
        OipchRefHost oRefhost =
          (OipchRefHost) oRulesEngine.getRefKnowledgeSource("refhost", sRefFile);

        // Get the actual values from the host 
        OipchHost oHost = (OipchHost) oRulesEngine.getKnowledgeSource("host");
        OipchOS oOS = oHost.getOS();

        OipchVersion oVer = oOS.getOSVersion();

        // The pass/fail outcome depends only on whether a compatible version is found, whether
        // exact or highest.
        OipchVersion match = getCompatibleOSVersionFromRefhost(oOS, oRefhost);

        if (_logger.isLoggable(Level.FINE)) {
          _logger.fine("object is of type: " + (oVer == null ? "null" : oVer.getClass()));
          _logger.fine("actual OS version: " + (oVer == null ? "null" : oVer.getDisplayName()));
          _logger.fine("matching OS version: " + (match == null ? "null" : match.getDisplayName()));
        }

        if (match != null) {
          oResult = OipcrResult.PASSED_RESULT;
        } else {
          oResult = OipcrResult.FAILED_RESULT;
        }

        // for the result,we have to build a list of supported OS (displayname)
        
        // first get all OS versions
        Iterator oVers = oRefhost.getOSVersions();
        
        List<String> oList = new ArrayList<String>();
        while( oVers.hasNext() ) {
          OipchVersion v = (OipchVersion) oVers.next();
          oList.add(v.getDisplayName());
        }// while

        // now build array & implode with comma
        String[] asVers = new String [oList.size()];
        asVers = oList.toArray(asVers);

        String[] args = new String [] { OiixFunctionOps.implodeList(asVers, SEPARATOR ) };

        String sExpectedValue =
          OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ0001", args);

        // A missing actual version is reported with a resource message instead of a display name.
        String sActualValue = (oVer == null ? OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcz.resources.OipczRuntimeRes", "OIPCZ005") : oVer.getDisplayName());

        OipcrResultDetails oResData = new OipcrResultDetails(sActualValue, sExpectedValue, oResult);

        List<OipcrResultDetails> oResDetails = new ArrayList<OipcrResultDetails>();
        oResDetails.add(oResData);

        // Replaces the plain pass/fail result with one that carries the actual and expected
        // details.
        oResult = new OipcrResult(oResDetails);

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


  /**
  * Returns the compatible "refhost" version for the installation.
  * Caches the result in a private field for subsequent quick access.
  * 
  * @param oOS host instance
  * @param oRefhost refhost XDB
  * 
  * @return The compatible OIPCHVersion
  */
  public static OipchVersion getCompatibleOSVersionFromRefhost(OipchOS oOS, OipchRefHost oRefhost) {
    // check if we already stored a value; if so, return it
    if( null != _compatibleOSVersionFromRefhost ) {
      // A cached null is not reused; when no match was found, the search runs again on every call.
      return _compatibleOSVersionFromRefhost;
    }// if
    
    // execute lengthy match process
    return getMatchOrHighest(oOS, oRefhost);
  }

  /**
  * Obtains a compatible OS version information from the reference host.
  * Stores the result in the cache used by
  * getCompatibleOSVersionFromRefhost(oOS, oRefhost).
  * 
  * @param oOS host OS
  * @param oRefhost reference host
  * 
  * @return the exact match, the highest usable version, or null
  */
  private static OipchVersion getMatchOrHighest(OipchOS oOS, OipchRefHost oRefhost) {

    // OS
    OipchVersion actualOSVersion = oOS.getOSVersion();
    if (actualOSVersion==null) {
      _logger.severe("actualOSVersion is null, cannot determine a compatible version");
      return null;  
    }

    String actual = actualOSVersion.getVersion();
    _logger.finest("actual OS version: "+actual);

    int platID = oOS.getPlatformID();
    _logger.finest("actual platID: "+platID);

    // result cache
    OipchVersion equalsMatch = null;
    OipchVersion highestOSVersion = null;

    // search loop: exact and highest version with correct platID
    Iterator oVers = oRefhost.getOSVersions();
    while (oVers.hasNext()) {
      OipchVersion candidate = (OipchVersion) oVers.next();
      if (candidate==null) {
        _logger.warning("candidate is null, continuing");
        continue;        
      } // if

      // the platform ID is only available through the refhost OS for the version candidate
      OipchOS oRefOS = oRefhost.getOSForVersion(candidate);
      // Candidates from other platform IDs are skipped, so the result always belongs to the host's
      // platform.
      if (platID != oRefOS.getPlatformID()) {
        _logger.warning("ignoring candidate OS entry with the wrong platform "+oRefOS.getPlatformID());
        continue;
      }
      
      _logger.finest("comparing actual="+actual+" candidate="+candidate.getVersion());
      int compareResult = actualOSVersion.compare(candidate);
      // 1: equal
      if (compareResult == 1) {
        // When several entries match exactly, the first one in refhost order wins.
        if( equalsMatch != null ) {
          _logger.fine("multiple exact (EQUALS) matches for actual="+actual+" candidate="+candidate.getVersion());
          // keep the first exact match
          continue; 
        } else {
          equalsMatch = candidate;
          continue; // for safety
        }
      }

      // first non-exact candidate (4: equal or later, 2: earlier or equal)
      if( (highestOSVersion==null) &&
          ((compareResult == 4) || (compareResult == 2 ))) {
        highestOSVersion = candidate;  // better match!
        continue; // for safety
      }
      
      // compare with the currently highest version 
      if( candidate.compare(highestOSVersion) == 4 ) {
        highestOSVersion = candidate;  // better match!
      }// if
    } // while

    OipchVersion result = null;
    
    if( equalsMatch != null ) {
      // best match, the same or compatible version is in the refhost
      _logger.finest("exact match for OS version: actual="+actual+" refhost="+equalsMatch.getVersion());
      result = equalsMatch;
    }// if 
    else if (actualOSVersion.compare(highestOSVersion)==4 && isLinuxOrSunOS(platID)) {
      // Linux and Solaris: simply use the highest version available  
      _logger.finest("highest non-exact match for OS version: actual="+actual+" refhost="+highestOSVersion.getVersion());
      result = highestOSVersion;
    }
    else {
      _logger.fine("no valid match for OS version: actual="+actual+
                   " highest="+(highestOSVersion == null ? "null" : highestOSVersion.getVersion()));
           
      result = null;
    }
    
    // store in cache
    _compatibleOSVersionFromRefhost = result;
    
    return result;
    
  } // getMatchOrHighest


  /**
   * Used to determine whether to use the highest version available when
   * there is no exact match.
   * 
   * @return true if this platform supports using the highest version as match
   */
  public static boolean isLinuxOrSunOS(int platID){
     // Includes 227, which is absent from the Linux writer and kernel-check lists, so those tables
     // differ.
     switch (platID){
        case 23 :
        case 173 :
        case 267 :
        case 453 :
          return true;
        case 46 :
        case 110 :
        case 209 :
        case 211 :
        case 226 :
        case 227 :
        case 525 :
        case 541 :
        case 559 :
          return true;
        default:
          return false;
    }
  }// isLinuxOrSunOS

  /**
   * Resets the cached compatible OS version.
   */
  public static void reset(){
    // Must be called before matching against a different host or reference file, or the old match
    // is returned.
    _compatibleOSVersionFromRefhost = null;
  }
  
} // end class
