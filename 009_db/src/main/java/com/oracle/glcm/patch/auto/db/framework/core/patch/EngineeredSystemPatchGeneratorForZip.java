/*
 * Turns bundle.xml content into an EngineeredSystemPatch with one sub-patch per bundle entry.
 * OPatch entries are built by OPatchSingletonPatchValidatorAndGenerator and all others by
 * DefaultPatchValidatorAndGenerator, each rooted at the patching location plus the entry's
 * location. When an archive stream is given, its contents are read into a map once and cached in
 * instance fields, and each OPatch entry's inventory in that map supplies its SQL upgrade mode. A
 * later call on the same instance with the same stream object reuses the cached map.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.bundle_xml.Subpatch;
import dbmodel.bundle_xml.SystemPatchBundleXML;
import dbmodel.bundle_xml.TargetType;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;
import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;
import dbmodel.util.BundleXmlHelper;
import dbmodel.util.BundleXmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Builds an engineered system patch package from the bundle.xml content and,
 * optionally, a zip or tar archive of the patch. Each sub-patch listed in the
 * bundle.xml is located under the patch location used while patching.
 */
public class EngineeredSystemPatchGeneratorForZip  {
	
	static Logger logger = Logger.getLogger(EngineeredSystemPatchGeneratorForZip.class.getName());
	
	/**
	 * These fields hold the last archive stream read and the map built from it; the stream is
	 * matched by identity, and the zip and tar paths share them.
	 */
	private InputStream mappedStream;
	private HashMap<String , Object> mappedStreamMap;
	
	

	/*
	 * Generates the patch package without a patch archive.
	 */
	public PatchPackage generate(String bundleXmlContent,
			String patchLocationWhilePatching,
			List<String> automationXmls) throws PatchPackageException {
		// The cast to InputStream picks the four-argument overload rather than a recursive call to
		// this one.
		return generate(bundleXmlContent, (InputStream)null, patchLocationWhilePatching, automationXmls);
	}
		
	/**
	 * Return the generated system patch package from the bundle.xml content and the
	 * automation xmls. The patchLocationWhilePatching is used as the base location
	 * of the patch and its sub-patches. patchZip, if given, is a zip or tar stream
	 * of the patch and is read to get the sql patch upgrade mode of OPatch sub-patches.
	 * @param bundleXmlContent - bundle.xml contents.
	 * @param patchZip - Patch zip or tar stream, may be null.
	 * @param patchLocationWhilePatching - patchLocation when the patch is executed on the target
	 * @param automationXmls - automation.xml for all patch tools.
	 * @return PatchPackage object
	 * @throws PatchPackageException
	 */
	public PatchPackage generate(String bundleXmlContent, InputStream patchZip,
			String patchLocationWhilePatching,
			List<String> automationXmls) throws PatchPackageException {
		
		EngineeredSystemPatch patch = new EngineeredSystemPatch();
		patch.setPatchLocation(patchLocationWhilePatching);
		patch.setBundleXml(bundleXmlContent);
		patch.setAutoXmls(automationXmls);
		
		
		try {
			BundleXmlHelper bhxml = new BundleXmlHelper();
			SystemPatchBundleXML esysbundle = bhxml.readBundle(bundleXmlContent);
			patch.setSystemPatchBundleXML(esysbundle);
			// The minimum OPlan version comes from the bundle's automation section; the patch ID
			// comes from the bundle root.
			patch.setMinOPlanVersion(esysbundle.getAutomation().getOplanVersion());
			patch.setPatchID(esysbundle.getPatchID());
			patch.setSubPatches(new ArrayList<>());
			
			for(Subpatch subpatch : esysbundle.getSubpatches()) {
				PatchingTool patchingTool = subpatch.getPatchingTool();
				logger.log(Level.INFO, "Engineered System contains a patch that is supported with patch tool" + patchingTool.toString());
				// getTargetVersion throws when an entry has no target types, which aborts
				// generation of the whole package.
				String subPatchVersion = getTargetVersion(subpatch.getTargetTypes());
				// Only a TarArchiveInputStream takes the tar path; any other stream, including
				// null, is cast for the zip path.
				if(patchZip instanceof TarArchiveInputStream)
					patch.getSubPatches().add(instantiatePatch((TarArchiveInputStream)patchZip, subpatch, patchingTool, patchLocationWhilePatching
						,esysbundle.getFvalue().getMinOpatchVersion(), subPatchVersion));
				else
					patch.getSubPatches().add(instantiatePatch((ZipInputStream)patchZip, subpatch, patchingTool, patchLocationWhilePatching
							,esysbundle.getFvalue().getMinOpatchVersion(), subPatchVersion));
			}
		} catch (BundleXmlException e) {
			// Parse and validation failures from the bundle helper are wrapped so callers only
			// handle PatchPackageException.
			throw new PatchPackageException("Exception thrown while trying to create bundle object.", e);
		} catch (BundleValidationException e) {
			throw new PatchPackageException("The given bundle.xml couldn't be validated", e);
		}
		return patch;
	}
	
	private GenericPatch instantiatePatch(ZipInputStream patchZip, Subpatch subpatch, PatchingTool patchTool,
			String patchLocationWhilePatching, String minOpatchVer,  String subPatchVersion) throws PatchPackageException {
		
		// The separator follows the target's OS rather than the local one, because these paths are
		// used where the patch runs.
		String FileSeparator = PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";

		GenericPatch patch = null;
		if(patchTool == PatchingTool.OPATCH) {
			patch = new GenericPatch();
			String subPatchDir = patchLocationWhilePatching + FileSeparator + subpatch.getLocation();
		    logger.log(Level.INFO, "Found an opatch patch at location " + subPatchDir);
	    
			List<String> applicableTargets = new ArrayList<String>();
			for(TargetType target : subpatch.getTargetTypes()) {
				applicableTargets.add(target.getType().toString());
			}

		    logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + " in the bundle.");
		    OPatchSingletonPatchValidatorAndGenerator osvg = new OPatchSingletonPatchValidatorAndGenerator(); 
		    // The sub-patch ID comes from the bundle entry, not from the files under subPatchDir.
		    patch = osvg.generate(subpatch.getPatchID(), subPatchDir, applicableTargets);
		    patch.setVersion(subPatchVersion);
		    
		    // Without an archive, the SQL upgrade mode stays at whatever the singleton generator
		    // set.
		    if(patchZip != null){
				PatchPlanZipStreamMapConstructor constructor = new PatchPlanZipStreamMapConstructor();          
				// The map is built from the archive once and reused for later OPatch sub-patches,
				// since the stream cannot be read again.
				if(patchZip != mappedStream){
					mappedStreamMap = constructor.ConstructMap(patchZip);
					mappedStream = patchZip;
				}
				HashMap<String , Object> map = mappedStreamMap;
				PatchInventory inventory = PatchUtils.getPatchInventoryByPatchIDFromMap(map, subpatch.getPatchID());
				if(inventory !=null){
					// If the inventory gives no upgrade mode, it is set to false; if no inventory
					// matches the ID, the mode is left unchanged.
					Boolean isUpgrade = inventory.issqlPatchInUpgradeMode();
					if(isUpgrade != null){
						((OPatchSingleton)patch).setSqlPatchUpgradeMode(isUpgrade);
					} 
					else {
						((OPatchSingleton)patch).setSqlPatchUpgradeMode(false);
					}
				}
			}
		    
        assert(patch instanceof OPatchSingleton);
		    OPatchSingleton singleton = (OPatchSingleton)patch;
		}
		else {
			String subPatchDir = patchLocationWhilePatching + FileSeparator + subpatch.getLocation();
			logger.log(Level.INFO, "Found an non opatch patch at location " + subPatchDir);
           
			List<String> applicableTargets = new ArrayList<String>();
			for(TargetType target : subpatch.getTargetTypes()) {
				applicableTargets.add(target.getType().toString());
			}

		    logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + " in the bundle.");
		    DefaultPatchValidatorAndGenerator osvg = new DefaultPatchValidatorAndGenerator(); 
		    // The default generator only gets the directory, so targets, version and ID are
		    // overwritten from the bundle entry afterwards.
		    patch = (GenericPatch)osvg.generate(subPatchDir);
		    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
			patch.setVersion(subPatchVersion);
			patch.setPatchID(subpatch.getPatchID());
			// setMetadata copies further fields of the bundle entry onto the generated patch.
			BundleXmlUtil.setMetadata(subpatch, patch);
		}

		return patch;
	}
	
	/**
	 * This mirrors the zip variant step for step; only the map constructor differs, and it shares
	 * the same cache fields.
	 */
	private GenericPatch instantiatePatch(TarArchiveInputStream patchTarGZ, Subpatch subpatch, PatchingTool patchTool,
			String patchLocationWhilePatching, String minOpatchVer,  String subPatchVersion) throws PatchPackageException {
		
		String FileSeparator = PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows() ? "\\" : "/";

		GenericPatch patch = null;
		if(patchTool == PatchingTool.OPATCH) {
			patch = new GenericPatch();
			String subPatchDir = patchLocationWhilePatching + FileSeparator + subpatch.getLocation();
		    logger.log(Level.INFO, "Found an opatch patch at location " + subPatchDir);
	    
			List<String> applicableTargets = new ArrayList<String>();
			for(TargetType target : subpatch.getTargetTypes()) {
				applicableTargets.add(target.getType().toString());
			}

		    logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + " in the bundle.");
		    OPatchSingletonPatchValidatorAndGenerator osvg = new OPatchSingletonPatchValidatorAndGenerator(); 
		    patch = osvg.generate(subpatch.getPatchID(), subPatchDir, applicableTargets);
		    patch.setVersion(subPatchVersion);
		    
		    if(patchTarGZ != null){
				TarArchiveInputStreamMapConstructor constructor = new TarArchiveInputStreamMapConstructor();          
				// Identity comparison means a new stream always causes a rebuild, even if it holds
				// the same archive.
				if(patchTarGZ != mappedStream){
					mappedStreamMap = constructor.ConstructMap(patchTarGZ);
					mappedStream = patchTarGZ;
				}
				HashMap<String , Object> map = mappedStreamMap;
				PatchInventory inventory = PatchUtils.getPatchInventoryByPatchIDFromMap(map, subpatch.getPatchID());
				if(inventory !=null){
					Boolean isUpgrade = inventory.issqlPatchInUpgradeMode();
					if(isUpgrade != null){
						((OPatchSingleton)patch).setSqlPatchUpgradeMode(isUpgrade);
					} 
					else {
						((OPatchSingleton)patch).setSqlPatchUpgradeMode(false);
					}
				}
			}
		    
        assert(patch instanceof OPatchSingleton);
		    OPatchSingleton singleton = (OPatchSingleton)patch;
		}
		else {
			String subPatchDir = patchLocationWhilePatching + FileSeparator + subpatch.getLocation();
			logger.log(Level.INFO, "Found an non opatch patch at location " + subPatchDir);
           
			List<String> applicableTargets = new ArrayList<String>();
			for(TargetType target : subpatch.getTargetTypes()) {
				applicableTargets.add(target.getType().toString());
			}

		    logger.info("Found sub-patch " + subPatchDir + " applicable to home types " + applicableTargets + " in the bundle.");
		    DefaultPatchValidatorAndGenerator osvg = new DefaultPatchValidatorAndGenerator(); 
		    patch = (GenericPatch)osvg.generate(subPatchDir);
		    patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(applicableTargets));
			patch.setVersion(subPatchVersion);
			patch.setPatchID(subpatch.getPatchID());
			BundleXmlUtil.setMetadata(subpatch, patch);
		}

		return patch;
	}	
	
	/**
	 * This returns the version of the first target type, which may itself be null. A null or empty
	 * list throws instead of returning null.
	 */
	private String getTargetVersion(List<TargetType> subPatchTargetTypes)throws PatchPackageException{
		String version = null;
		if(subPatchTargetTypes != null && !subPatchTargetTypes.isEmpty()){
			for(Iterator iterator = subPatchTargetTypes.iterator(); iterator.hasNext();) {
				TargetType subPatchTarget = (TargetType) iterator.next();
				version = subPatchTarget.getVersion();
				break; //only the first target type is used
			}
			logger.info("sub patch version: " + version);
		}else{
			throw new PatchPackageException("The given patch has no target types.");
		}
		return version;
	}
}
