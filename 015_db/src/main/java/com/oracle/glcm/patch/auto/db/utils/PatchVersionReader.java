/*
 * Decides whether bootstrap files come from the grid home ("gihome") or from the patch ("patch"),
 * and records that choice in bootstrap.properties under the patchwork path. main picks a route
 * from its one argument: a rollback keyword goes straight to gihome, and anything else is treated
 * as a patch directory that is validated and whose bundle.xml is parsed. The steps write their
 * keys into the static prop shared by all methods, the Oracle base is added afterwards, and the
 * file is stored only when the result is 0. That result becomes the process exit code.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.sysman.oii.oiii.OiiiVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PatchVersionReader {

  private static Logger _logger = Logger.getLogger(PatchVersionReader.class.getName());
  /**
   * Filled by the processing methods and findOraclebaseLocation during one run; main stores it
   * only on success, so a failed run writes no file.
   */
  private static Properties prop = new Properties();
  
  static {
      // Registers the opatchauto message bundles once at class load, before main reports any
      // published message.
      ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
      ResourceBundleManager.manageBundle("opatchauto","resources/opatchautodb/opatchauto-db");
      ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
  }
  private static final int MAX_UNIQUE_ID_FOR_OCT_PSU_OR_BP = 18013887;

/**
 * Exit codes are 238 without arguments, 237 for a blank argument, and otherwise the processing
 * result or the message id of a failed store; any nonzero result skips storing.
 */
public static void main(String[] args) {
  int result = 0;
  if(args != null && args.length >= 1)
  {
      String path = args[0];
      
      if(!StringUtil.isNullOrEmpty(path)){
        
        // The keywords are matched after trimming, so a padded keyword still selects the rollback
        // route, which reads no patch location.
        if ((path.trim()).equals("PATCH_ID_ROLLBACK") || (path.trim()).equals("PATCH_INFO_NOT_REQ_ROLLBACK")) {
            result = processpatchID();
        }
        else {
        result = processPatchLocation(path);
        }
      }else {
        _logger.info("ERROR: File Path null or empty.");
        result = 237;
      }
  }
  else {
    _logger.info("ERROR: No command line arguments provided.");
    result = 238;
  }
  
  // Runs whatever the result, and must follow processing because it reads the GRID_HOME_PATH that
  // processing stored, falling back to OPatch.ORACLE_HOME only when that is absent.
  findOraclebaseLocation();
  
  if(result == 0) {
    try {
      BootstrapUtil.storePropertiesFile(prop, System.getProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue()) + File.separator
          + BootstrapConstants.BOOTSTRAP_PROPERTIES.getValue());
    } catch (OPatchAutoException e) {
      _logger.info("ERROR: Opatchauto Exception::" + e.getLocalizedMessage());
      result = 	e.getMessageID();
    }
  }
  System.exit(result);
}

private static void findOraclebaseLocation() {
	String ohPath = prop.getProperty(BootstrapConstants.GRID_HOME_PATH.getValue()) ;
	if(StringUtil.isNullOrEmpty(ohPath)) {
	    ohPath = System.getProperty(BootstrapConstants.OPATCH_ORACLE_HOME.getValue());
	}
	String oracleBase = null;
	try {
	    oracleBase = OUIDriver.checkOracleBase(ohPath);
	} catch (IOException e) {
	    _logger.info("ERROR: The Oracle base cannot be read: " + e.getMessage());
	}
	// no Oracle base known (nor ORACLE_BASE set): an empty value
	oracleBase = oracleBase == null ? "" : oracleBase;
	_logger.info("Oracle base location:" + oracleBase);
	prop.setProperty(BootstrapConstants.ORACLE_BASE.getValue(), oracleBase);
}

/**
 * Rollback by patch id reads no bundle.xml, so bootstrap always comes from the grid home and the
 * result is always 0.
 */
private static int processpatchID() {
	int result=0;
	String gridHome = System.getProperty("OPatchauto.GRID_HOME");
	prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
	prop.setProperty(BootstrapConstants.GRID_HOME_PATH.getValue(), gridHome);
	_logger.info("Updating home path while rolling back using patch ID ::" + result);
	return result;
}

private static int processPatchLocation(String path) {
	int result = 0;
    File automationFile;
        
      // Validate the patch by checking the version of all the automation components. If it fails, exit with an error.
	  String oracleHome = System.getProperty(BootstrapConstants.OPATCH_ORACLE_HOME.getValue());
 	  DBPatchingHelper.setupEnvironment(oracleHome, null);
 	  	PatchPlatformValidator patchvalidator = new PatchPlatformValidator();
 	    boolean ispatchvalid =  patchvalidator.validatePatch(path);
	    // An invalid patch ends the process with 241 here, so neither the Oracle base lookup nor
	    // the properties file store happens.
	    if(!ispatchvalid) {
	    	Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72059)));
	    	System.exit(241);
	    }  
	String gridHome = System.getProperty("OPatchauto.GRID_HOME");
	prop.setProperty(BootstrapConstants.GRID_HOME_PATH.getValue(), gridHome);
    String bundleXMLpath = path + File.separator + BootstrapConstants.BUNDLE_XML.getValue();
    automationFile = new File(bundleXMLpath);
    // Without a regular bundle.xml file there is nothing to compare, so gihome is chosen and the
    // result stays 0.
    if(automationFile != null && automationFile.exists() && !automationFile.isDirectory()) {
      result = startBootStrapping(result, automationFile);
    } else{
      prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
    }

	return result;
}

/**
 * Returns the incoming result unchanged when parsing and the checks succeed; failures map to 242
 * for parser setup, 239 for malformed XML, 240 for I/O and 241 for anything else, such as a
 * non-numeric unique_patch_id.
 */
private static int startBootStrapping(int result, File automationFile) {
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities from the patch's bundle xml
    try {
      // If the parser rejects either feature, the failure is only logged and parsing continues
      // with the parser's defaults.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch(ParserConfigurationException e) {
      _logger.fine("XML parser does not support disabling external entities: " + e.getMessage());
    }
    try {
    	
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(automationFile);
      doc.getDocumentElement().normalize();
      
      String gridHome = System.getProperty("OPatchauto.GRID_HOME");
      System.setProperty("ORACLE_HOME", gridHome);
      
      String crsVer = System.getProperty("OPatchauto.GRID_VERSION");
      // The grid version, after maskLastVersionDigit, is the value compared against each
      // target_type version in isBootstrappingFromHome.
      OiiiVersion crsVersionNo = new OiiiVersion(OiiiVersion.maskLastVersionDigit(crsVer));
      _logger.info("Crsversion:" + crsVersionNo.getVerString());
      
      
      boolean isFound = isBootstrappingFromHome(doc,crsVersionNo);
      
      // The unique patch id is consulted only when no target_type version made the grid-home
      // choice.
      if (!isFound) checkBootstrapLibInPatch(doc);
      
    } catch(ParserConfigurationException e) {
      _logger.info("Error: ParserConfigurationException: " + e.getMessage());
      result = 242;
    } catch(SAXException e) {
      _logger.info("Error: SAXException: " + e.getMessage());
      result = 239;
    } catch(IOException e) {
      _logger.info("Error: IOException: " + e.getMessage());
      result = 240;
    } catch(Exception e){
      _logger.info("Error: Exception: " + e.getMessage());
      result = 241;
    }
	return result;
}

/**
 * Returns true with gihome chosen when any target_type element has a version for which
 * crsVersionNo.laterThan holds, or when there are no target_type elements at all; elements without
 * a version attribute are skipped, and later matches only set the same value again.
 */
private static boolean isBootstrappingFromHome(Document doc, OiiiVersion crsVersionNo) {
	boolean isFound= false;
	NodeList targetNodeList = doc.getElementsByTagName("target_type");
	if(targetNodeList !=null && targetNodeList.getLength()>0 ) {
       
        for(int j = 0 ; j < targetNodeList.getLength(); j++)
        {
            Element el = (Element)targetNodeList.item(j);
          
           if(el.hasAttribute("version")) {
             String version =  el.getAttribute("version");

             OiiiVersion patchVersionNo = new OiiiVersion(version);
             _logger.fine("Patch version:" + patchVersionNo.getVerString());
         
             if(crsVersionNo.laterThan(patchVersionNo)) {
               _logger.info("CRS version greater than the patch version:" + patchVersionNo.getVerString());
               prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
               isFound = true;
             }
            }

        }
      }else {
        _logger.info("No node element found in bundle xml");
        isFound = true;
        prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
      }
  return isFound;
 }

/**
 * Every system_patch_bundle_xml element overwrites BOOTSTRAP_PATH, so the last one decides. A
 * unique_patch_id of 18013888 gives patch, while 18013887 or a missing attribute gives gihome; a
 * non-numeric id throws NumberFormatException, which startBootStrapping turns into 241.
 */
private static void checkBootstrapLibInPatch(Document doc) {
	NodeList nodeList = doc.getElementsByTagName("system_patch_bundle_xml");
    if(nodeList !=null && nodeList.getLength()>0 ) {
        
        for(int j = 0 ; j < nodeList.getLength(); j++) {
            Element el = (Element)nodeList.item(j);
            if(el.hasAttribute("unique_patch_id")) {
             String uniquePatchID =  el.getAttribute("unique_patch_id");
             int uniqId = Integer.parseInt(uniquePatchID);
             if(uniqId > MAX_UNIQUE_ID_FOR_OCT_PSU_OR_BP) {
	           _logger.info("Patch unique version is greater than min bootstrap patch version");
	           prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "patch");
             }else {
              prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
             }
            } else {
              prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
            }
        }
    } else {
      // A bundle.xml without any such element falls back to gihome.
      prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), "gihome");
    }
}   
}
