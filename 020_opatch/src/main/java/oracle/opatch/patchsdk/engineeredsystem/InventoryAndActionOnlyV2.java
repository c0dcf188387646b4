/*
 * Chooses the actions and inventory XML files of every subpatch handled by the OPATCH tool, hashed
 * with SHA-1. Unlike InventoryAndActionOnly, it keeps the base computeHash methods. Lines
 * containing "unique_patch_id" or "fvalue" and blank lines are dropped, the final line is trimmed
 * without a newline, and empty input gives "".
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

public class InventoryAndActionOnlyV2 extends HashComputeFunction{
	
	private static String fileSeparator = File.separator;

	/**
	 * For a composite subpatch, every direct child directory adds its actions and inventory paths.
	 * Otherwise the subpatch's own two files are added. Non-OPATCH subpatches are skipped, and no
	 * automation files are included.
	 */
	@Override
	protected List<String> fileList(String patchLocation,SystemPatchBundleXML bundleXml) {
		List<String> metaList = new ArrayList<String>();
		for (Subpatch subPatch : bundleXml.getSubpatches()) {
			if (subPatch.getPatchingTool() != PatchingTool.OPATCH) {
				continue;
			}
			String subPatchLoc = subPatch.getLocation();
			String subPatchAbsLoc = patchLocation + fileSeparator + subPatchLoc;
			if (EngineeredSystemPatchValidatorAndGenerator.IsSubPatchCompositePatch(subPatchAbsLoc)) {
				Path compositePatchDir = WrapperFactory.getNioServiceWrapper().getPath(subPatchAbsLoc);
			    // A composite directory that does not exist adds no entries for that subpatch.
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
						// A listing failure is logged at debug level. Paths gathered so far are
						// kept, and the method still returns the list.
						OLogger.debug(e.getMessage());
					}
				}
				
			} else {
				metaList.add(WrapperFactory.getNioServiceWrapper()
                .getPath(
                patchLocation,
                subPatchLoc + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML
                )
                  .toAbsolutePath().toString());
				metaList.add(WrapperFactory.getNioServiceWrapper()
                .getPath(
                patchLocation,
                subPatchLoc + fileSeparator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML
                )
                  .toAbsolutePath().toString()
			    );
			}
		}
		return metaList;
	}
	
	/**
	 * Algorithm name used by the inherited computeHash methods through MessageDigest.getInstance.
	 */
	@Override
	protected String getHashFunction() {
		return "sha1";
	}
	
}
