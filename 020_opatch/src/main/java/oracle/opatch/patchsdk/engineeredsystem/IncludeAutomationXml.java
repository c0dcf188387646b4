/*
 * Chooses, for SHA-1 hashing, the actions and inventory XML files of every subpatch handled by the
 * OPATCH tool, plus the apply and rollback automation XML files. Hashing and filtering are
 * inherited from HashComputeFunction.
 */
package oracle.opatch.patchsdk.engineeredsystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchsdk.bundle_xml.Subpatch;
import oracle.opatch.patchsdk.bundle_xml.SystemPatchBundleXML;
import oracle.opatch.patchsdk.patchmodel.PatchingTool;
import oracle.opatch.wrappers.WrapperFactory;

public class IncludeAutomationXml extends HashComputeFunction{

	private static String fileSeparator = File.separator;

	/**
	 * A composite subpatch contributes the two files from each direct child directory. Other
	 * subpatches contribute their own two files. Subpatches whose tool is not OPATCH add nothing.
	 * The paths are not checked for existence here.
	 */
	@Override
	protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXml) {
		List<String> metaList = new ArrayList<String>();
		for (Subpatch subPatch : bundleXml.getSubpatches()) {
			if (subPatch.getPatchingTool() != PatchingTool.OPATCH) {
				continue;
			}
			String subPatchLoc = subPatch.getLocation();
			String subPatchAbsLoc = patchLocation + fileSeparator + subPatchLoc;
			if (EngineeredSystemPatchValidatorAndGenerator.IsSubPatchCompositePatch(subPatchAbsLoc)) {
				Path compositePatchDir = WrapperFactory.getNioServiceWrapper().getPath(subPatchAbsLoc);
			    // A composite directory that does not exist adds no entries.
			    if (Files.exists(compositePatchDir)) {
					try {
						for (Path sp : Files.newDirectoryStream(compositePatchDir)) {
			                if (Files.isDirectory(sp)) {
			                	metaList.add(WrapperFactory.getNioServiceWrapper().getPath(sp.toAbsolutePath().toString() + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML)
                              .toAbsolutePath().toString()
			                    );
			                	metaList.add(WrapperFactory.getNioServiceWrapper().getPath(sp.toAbsolutePath().toString() + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML)
                              .toAbsolutePath().toString()
	                  		    );
			                }

			            }
					} catch (IOException e) {
						// A listing error is only logged at debug level. Entries gathered before
						// it stay in the list, and the method still returns normally.
						OLogger.debug(e.getMessage());
					}
				}

			} else {
				metaList.add(WrapperFactory.getNioServiceWrapper().getPath(patchLocation , subPatchLoc + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML)
                  .toAbsolutePath().toString()
        );
				metaList.add(WrapperFactory.getNioServiceWrapper().getPath(patchLocation , subPatchLoc + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML)
                  .toAbsolutePath().toString()
			    );
			}
		}

		// Both automation files are appended for every bundle, even one with no OPATCH subpatches.
		// Append order has no effect because computeHash sorts the list.
		metaList.add(WrapperFactory.getNioServiceWrapper().getPath(patchLocation, "automation" + fileSeparator + "apply_automation.xml")
    .toAbsolutePath().toString());
		metaList.add(WrapperFactory.getNioServiceWrapper().getPath(patchLocation, "automation" + fileSeparator + "rollback_automation.xml")
    .toAbsolutePath().toString());

		return metaList;
	}

	/**
	 * Passed to MessageDigest.getInstance by the inherited computeHash.
	 */
	@Override
	protected String getHashFunction() {
		return "sha1";
	}
}
