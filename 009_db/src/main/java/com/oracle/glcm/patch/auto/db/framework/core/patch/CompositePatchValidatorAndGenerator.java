/*
 * Recognizes and builds composite OPatch packages, either from a directory on disk or from a map
 * of archive contents. isPatchValid(String) rejects a location that holds bundle.xml or its own
 * inventory.xml, and accepts it only when a direct sub-directory holds both inventory.xml and
 * composite.xml. generate(String) then hands every valid sub-directory to
 * OPatchSingletonPatchValidatorAndGenerator, merges the sub-patch flags into the composite, and
 * attaches patchmd.xml and the automation folder contents. The Map-based pair does the same from
 * archive contents through PatchUtils and PatchCompositeXML. The remaining generate overloads and
 * addApplicabilityTargets set applicable targets through PatchPlanner.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;
import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;

public class CompositePatchValidatorAndGenerator implements
		PatchValidatorAndGenerator {
	
	/**
	 * One logger is shared by all instances of this class.
	 */
	static Logger logger = Logger.getLogger(CompositePatchValidatorAndGenerator.class.getName());
	
	/**
	 * These paths are relative to a patch directory, and are resolved both at the top level and
	 * inside each sub-directory.
	 */
	private final String INV_XML = "etc"+File.separator+"config"+File.separator+"inventory.xml";
	private final String COMPOSITE_XML = "etc"+File.separator+"config"+File.separator+"composite.xml";
	private final String PATCHMD_XML = "patchmd.xml";
	private final String AUTOMATIONXML_FOLDER = "automation";
	private final String BUNDLE_XML = "bundle.xml";
	private final String RESOURCE_BUNDLE = "messages.properties";

	@Override
	public boolean isPatchValid(String patchLocation) throws PatchPackageException{
		// The assert only runs with assertions enabled; otherwise a null location reaches new
		// File, which throws NullPointerException.
		assert(patchLocation != null);
		File patchDir = new File(patchLocation);
	    if (!patchDir.exists())
	      throw new PatchPackageException("Patch Location " + patchLocation + " does not exist.");
		if (!patchDir.isDirectory())
			throw new PatchPackageException("Patch Location " + patchLocation + " does not represent a directory");
	    
	     /**
	      * Check if bundle.xml is present in the given patch location
	     */
	    StringBuffer bundleXmlLoc = new StringBuffer(patchLocation);
	    bundleXmlLoc.append(File.separator);
	    bundleXmlLoc.append(this.BUNDLE_XML); 
	    File bxml = new File(bundleXmlLoc.toString());
		// The bundle.xml check comes first, so a directory that holds both bundle.xml and
		// composite sub-patches is still rejected.
		if (bxml.exists()) {
			logger.log(Level.FINE, "bundle.xml found at " + 
					bundleXmlLoc.toString() + " "+ "which implies it is either" +
							" a system patch or a bundle patch.");
				return false;
		}
		
		
		/**
		 * Check If Inventory.xml is present in the given patch location
		 * because if it is, then a composite patch should not reside in this 
		 * location
		 */
		StringBuffer inventoryXMLLoc = new StringBuffer(patchLocation);
		inventoryXMLLoc.append(File.separator);
		inventoryXMLLoc.append(INV_XML);
		File invxml = new File(inventoryXMLLoc.toString());
		
		// A top-level inventory.xml means the directory is itself a single patch, so the
		// sub-directory scan is skipped.
		if(invxml.exists()) {
			logger.log(Level.FINE, "inventory.xml found at " + 
					inventoryXMLLoc.toString() + " "+ "which implies it is an OPatch" +
							" Singleton patch");
			
				return false;
		}
		
		/**
		* Check whether there are sub-directories under the given directory that contain
		* both an inventory.xml and a composite.xml.
		*/
		if(!invxml.exists())
		{
		  // The first sub-directory that matches decides the result, and listFiles gives no
		  // defined order.
		  File[] filelist = patchDir.listFiles();
		  for (File subPatch : filelist )
		  {
		    if (subPatch.isDirectory())
		    {
		      File subPatchinvxml = new File(subPatch, INV_XML);
		      File compositeXml = new File(subPatch, COMPOSITE_XML);
		      // Both files must be regular files; a sub-directory with only inventory.xml is not
		      // enough to return true.
		      if(subPatchinvxml.isFile()&& compositeXml.isFile())
		      {
		        logger.log(Level.INFO, "Inventory.xml found at " + 
		            subPatchinvxml.getAbsolutePath() + " "+ "which implies it contains a" +
		                " valid OPatch Singleton patch. Also contains patch with composite.xml at "
		                +compositeXml.getAbsolutePath());
		        return true;
          }
		    }
		  }
		  
		}
		
		/*
		 * If no sub-directory holds both inventory.xml and composite.xml,
		 * the patch is not a valid composite patch.
		 */

		return false;
	}
	
	/**
	 * This method will validate whether the given method exists on the given class
	 */
	public boolean isMethodValid(Class className, String method, Class[] parameterTypes) {
		
		// getMethod only finds public methods, including inherited ones; any exception other than
		// NoSuchMethodException propagates to the caller.
		try {
			className.getMethod(method, parameterTypes);
		
		} catch (NoSuchMethodException e) {
			return false;
		}
		
		return true;
	}

	@Override
	public PatchPackage generate(String patchLocation)
			throws PatchPackageException {
		assert(patchLocation != null);

		File patchDir = new File(patchLocation);
	    if (!patchDir.exists())
	      throw new PatchPackageException("The given patchLocation " + 
		      patchLocation +
		      " does not exist");
	    
		if (!patchDir.isDirectory())
			throw new PatchPackageException("The given patchLocation " + patchLocation+" does not represent a directory");
		
		
		// The composite starts with an empty, mutable sub-patch list that the loops below fill in
		// place.
		CompositePatch patch = new CompositePatch();
		patch.setPatchLocation(patchLocation);
		patch.setPatchTool(getPatchTool());
		
		List<GenericSingletonPatch> subpatches = new ArrayList<GenericSingletonPatch>();
		patch.setSubPatches(subpatches);
		OPatchSingletonPatchValidatorAndGenerator osvg  = new OPatchSingletonPatchValidatorAndGenerator();
	    
		File[] subPatchLocList = patchDir.listFiles();
		List<String>patchLocationList=new ArrayList<String>();
		
	    //Filtering and accumulating in the list only the valid patch location.
	    for (File subPatch : subPatchLocList)
	    {
		    // Plain files are skipped, and each sub-directory must pass the singleton validator on
		    // its own.
		    if (subPatch.isDirectory() && osvg.isPatchValid(subPatch.getAbsolutePath()))
		    {
			    patchLocationList.add(subPatch.getAbsolutePath());
		    }
	    }
	    
	    if (!patchLocationList.isEmpty())
	    {	
	      // All valid sub-directories are generated in one batch; any sub-patch whose directory
	      // also holds composite.xml gives its ID to the composite and to its rollback ID, so if
	      // several do, the last one wins.
	      List<PatchPackage> subPatchList = osvg.generate(patchLocationList);
		  for (PatchPackage subPatch : subPatchList )
	      {
		    File compositeXml = new File(subPatch.getPatchLocation(), COMPOSITE_XML);
		    // The cast relies on the singleton generator returning GenericSingletonPatch
		    // instances.
		    patch.getSubPatches().add((GenericSingletonPatch) subPatch);
		    if(compositeXml.exists() && compositeXml.isFile())
		    {
		      patch.setPatchID(subPatch.getPatchID());
		      patch.setPatchIdOfRollbackPatch(subPatch.getPatchID());
		    }
		    
	      }
        
      }
	    
		String minOPatchVersion = null;
		// Rolling starts true and is ANDed, so the composite is rolling only if every sub-patch
		// is, and stays true when there are no sub-patches.
		boolean isRollingPatch = true;
		boolean isInstanceShutdownPatch = false;
		boolean instanceShutdownPatchIsNull = true;
		boolean isSqlPatch = false;
		List<String> supportedPlatforms = null;
		for(GenericSingletonPatch spatch : patch.getSubPatches()) {
			if(spatch instanceof OPatchSingleton) {
				OPatchSingleton subPatch = (OPatchSingleton)spatch;
				if(subPatch.getMinimumOPatchVersion() != null) {
					if(minOPatchVersion == null) {
						minOPatchVersion = subPatch.getMinimumOPatchVersion();
					} else {
						// Keeps the greatest minimum OPatch version, compared part by part as
						// numbers. For example, "12.0" sorts above "9.0".
						if(compareVersions(subPatch.getMinimumOPatchVersion(), minOPatchVersion)>0) {
							minOPatchVersion = subPatch.getMinimumOPatchVersion();
						}
					}
				}
				isRollingPatch &= subPatch.getRollingPatch();
				// Sub-patches with a null shutdown flag are ignored here; the composite needs a
				// shutdown if any non-null flag is true.
				if(subPatch.getInstanceShutdownPatch() != null) {
					instanceShutdownPatchIsNull = false;
					isInstanceShutdownPatch |= subPatch.getInstanceShutdownPatch();
				}
				isSqlPatch |= subPatch.getSqlPatch();
				if(supportedPlatforms == null) {
					supportedPlatforms = subPatch.getSupportedPlatforms();
				} else {
					// List.equals compares elements in order, so the same platforms listed in a
					// different order also throw.
					if(!supportedPlatforms.equals(subPatch.getSupportedPlatforms())) {
						throw new PatchPackageException("The composite patch at location "+
								patchLocation + "contains"+
								"sub patches with different supported platforms");
					}
				}
			}
		}
		
		// When no sub-patch states a shutdown flag, the composite defaults to requiring an
		// instance shutdown.
		if(instanceShutdownPatchIsNull) {
			isInstanceShutdownPatch = true;
		}
		
		patch.setMinimumOPatchVersion(minOPatchVersion);
		patch.setRollingPatch(new Boolean(isRollingPatch));
		patch.setInstanceShutdownPatch(new Boolean(isInstanceShutdownPatch));
		patch.setSqlPatch(new Boolean(isSqlPatch));
		patch.setSupportedPlatforms(supportedPlatforms);
		
		
		//Step 1. Check if the patchmd.xml exists
		File patchmdxml = new File(patchDir,PATCHMD_XML);
		// patchmd.xml is read only if it is a regular file; otherwise its content stays unset.
		if(patchmdxml.isFile()){
			try {
				patch.setPatchMDxml(IOUtils.getContent(new java.io.FileInputStream(patchmdxml)).toString());
			} catch (IOException e) {
				throw new PatchPackageException("Exception while reading patchmd.xml", e);
			}
		}
		
		//-- include the automation xml

		File automationXmlFolderLocation = new File(patchDir,AUTOMATIONXML_FOLDER);
		// A missing automation folder is allowed, but a folder that exists must be a directory and
		// hold at least one entry.
		if(automationXmlFolderLocation.exists()) {
			if(!automationXmlFolderLocation.isDirectory()) {
				throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath() + " exists but is not a folder");
			} else {
				if(automationXmlFolderLocation.listFiles() == null || automationXmlFolderLocation.listFiles().length == 0) {
					throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath() + " exists but does not contain any automationXmls.");
				}
				List<String> automationXmls = new ArrayList<String>();
				patch.setAutomationXmlLocation(automationXmlFolderLocation.getAbsolutePath());
				// Sub-directories are skipped; messages.properties becomes the resource bundle and
				// the content of every other file is added as an automation xml, in listFiles
				// order.
				for(File file : automationXmlFolderLocation.listFiles()) {
					if(file.isFile()) {
						try {
							//While getting the flow xmls, we want to collect the messages.properties also
							//Hence, we are checking whether the file is messages.properties or not
							if(RESOURCE_BUNDLE.equals(file.getName())) {
								//We are collecting the messages.properties alone
								patch.setResourceBundle(IOUtils.getContent(new FileInputStream(file)).toString());
								
							}
							else //Otherwise collect only automation.xml
							{
								automationXmls.add(IOUtils.getContent(new java.io.FileInputStream(file)).toString());
							}
						} catch (IOException e) {
							throw new PatchPackageException("Couldn't read the file from automation folder", e);
						}
					}
				}
				patch.setAutoXmls(automationXmls);
			}
		} else {
			patch.setAutomationXmlLocation(null);
		}
		
		// The disk-based generate always returns an empty target list; the overloads below replace
		// it.
		List<String> applicableTargets = new ArrayList<String>();
		patch.setApplicableTargets(applicableTargets);
		return patch;
	}
	
	public CompositePatch generate(String patchLocation, List<String> applicableTargets) throws PatchPackageException {
		// This reads the directory exactly as generate(String) does, then swaps the empty target
		// list for the converted targets.
		CompositePatch patch = (CompositePatch)generate (patchLocation);
		patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
		return patch;
	}
	
	/**
	 * This changes the given patch in place and returns the same object.
	 */
	public static CompositePatch addApplicabilityTargets(CompositePatch patch, List<String> applicableTargets) throws PatchPackageException {
		patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
		return patch;
	}
	
	
	/**
	 * Nothing is read from disk here: the composite gets only its location, ID, rollback ID,
	 * targets and tool, and no sub-patches.
	 */
	public CompositePatch generate(String patchID, String patchLocation, List<String> applicableTargets) throws PatchPackageException {
		CompositePatch patch = new CompositePatch();
		patch.setPatchLocation(patchLocation);
		
		patch.setPatchID(patchID);
		patch.setPatchIdOfRollbackPatch(patchID);
		patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
		patch.setPatchTool(getPatchTool());
		return patch;
		
	}
	
	
	@Override
	public String getPatchTool() {
		return PatchingTool.OPATCH.toString();
	}

	private static int compareVersions(String a, String b) {
		String[] partsOfA = a.split("\\.");
		String[] partsOfB = b.split("\\.");
		for (int i = 0; i < Math.max(partsOfA.length, partsOfB.length); i++) {
			String partOfA = i < partsOfA.length ? partsOfA[i].trim() : "0";
			String partOfB = i < partsOfB.length ? partsOfB[i].trim() : "0";
			int comparison;
			try {
				comparison = Long.valueOf(partOfA).compareTo(Long.valueOf(partOfB));
			} catch (NumberFormatException e) {
				comparison = partOfA.compareToIgnoreCase(partOfB);
			}
			if (comparison != 0)
				return comparison;
		}
		return 0;
	}

	public boolean isPatchValid(Map map) throws PatchPackageException {
	  // Any bundle.xml in the archive map marks it as a system or bundle patch, not a composite.
	  String[] bundleXml = PatchUtils.getBundleXmlFromZipStreamMap(map);
	  if((bundleXml != null) && (bundleXml.length != 0)) 
	    return false;
		Map compositeMap = (Map) map.get("COMPOSITE_XML");
		// The patch is valid only when exactly one composite.xml entry is present; zero or several
		// both return false.
		int compositeXMLNum = compositeMap.size();
		if(compositeXMLNum == 1)
			return true;
		else 
			return false;
		
	}

	public PatchPackage generate(Map map) throws PatchPackageException {
		CompositePatch compositePatch = new CompositePatch();
		//--->setting automation
		compositePatch.setAutoXmls(PatchUtils.getAutoXmlsFromZipStreamMap(map));
		//--->setting messages.properties
		compositePatch.setResourceBundle(PatchUtils.getMessagePropertyFromZipStreamMap(map));
		//---->setting patchmd
		compositePatch.setPatchMDxml(PatchUtils.getPatchmdFromZipMap(map));
		//-->setting composite.xml info
		String compositeXML = PatchUtils.getCompositeXMlFromZipStreamMap(map); 
		
		
		// composite.xml is the only required entry; missing automation, resource bundle or patchmd
		// values are simply set as returned.
		if(compositeXML == null) {
			logger.log(Level.FINE,"composite.xml was not found in the given patch zip file");
			throw new PatchPackageException("composite.xml was not found in the given patch zip file");
		}
		
		PatchCompositeXML pcxml = null;
		try {
			pcxml = new com.oracle.glcm.patch.auto.db.framework.core.patch.PatchCompositeXML(compositeXML);
		} catch (BundleValidationException e) {
			throw new PatchPackageException("The given compositexml context does not represent a valid ",e);
		} catch (IOException e) {
			throw new PatchPackageException("Exception while reading the composite.xml",e);
		} catch (BundleXmlException e) {
			throw new PatchPackageException("Exception occured while trying to get compositexml object",e);
		}
		
		List<String> subPatchIDs = pcxml.getSubPatches();
		List<GenericSingletonPatch> subPatches = new ArrayList<GenericSingletonPatch>(); 
		PatchInventory[] inventoryList = PatchUtils.getPatchInventoryFromZipMap(map);
		
		//-->Setting the patchid, subpatches and instanceShutdownPatch
		boolean isInstanceShutdownPatch = false;
		boolean instanceShutdownPatchIsNull = true;
		
		// For each sub-patch ID, the inventories are scanned and the first match becomes an
		// OPatchSingleton. The patch ID is set from whichever inventory is scanned first, matched
		// or not. For example, with inventories [A, B] and sub-patch IDs [B], A fails to match but
		// still sets the ID, and then B matches and is added.
		for(String subPatchID : subPatchIDs) {
			for(int i  = 0 ; i < inventoryList.length;i++) {
				PatchInventory inventory = inventoryList[i];
				if(subPatchID.equals(inventory.getPatchID())) {
					if(compositePatch.getPatchID() == null) {
						compositePatch.setPatchID(inventory.getConstituentID());
						compositePatch.setPatchIdOfRollbackPatch(inventory.getConstituentID());
					}
					OPatchSingleton subPatch = new OPatchSingleton();
					PatchUtils.setSingletonPatchInfoByPatchInventory(subPatch, inventory);
					if(subPatch.getInstanceShutdownPatch() != null) {
						instanceShutdownPatchIsNull = false;
						isInstanceShutdownPatch |= subPatch.getInstanceShutdownPatch();
					}
					subPatches.add(subPatch);
					break;
				}
				else if(compositePatch.getPatchID() == null)
				{
					compositePatch.setPatchID(inventory.getConstituentID());
					compositePatch.setPatchIdOfRollbackPatch(inventory.getConstituentID());
				}
			}
		}
		
		// As in the disk-based generate, the composite defaults to a shutdown when no sub-patch
		// states the flag.
		if(instanceShutdownPatchIsNull) {
			isInstanceShutdownPatch = true;
		}
		compositePatch.setSubPatches(subPatches);
		compositePatch.setInstanceShutdownPatch(isInstanceShutdownPatch);		
		return compositePatch;
	}
}
