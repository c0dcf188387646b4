package oracle.opatchauto.core.patchanalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Reads the bundle.xml of a system patch and lists its sub-patches.
 */
public class PatchAnalyzer {

    /**
     * A sub-patch of a system patch, with its absolute location.
     */
    public static class SubPatchInfo {

        /**
         * This path is absolute but not normalized, so ".." segments from bundle.xml stay in it.
         */
        private final String patchLocation;
        private final List<String> targetTypes;

        public SubPatchInfo(String patchLocation, List<String> targetTypes) {
            this.patchLocation = patchLocation;
            this.targetTypes = targetTypes;
        }

        public String getPatchLocation() {
            return patchLocation;
        }

        public List<String> getTargetTypes() {
            return targetTypes;
        }
    }

    /**
     * Reads the bundle.xml in the given system patch directory.
     *
     * @throws IllegalArgumentException when there is no readable bundle.xml
     */
    public SystemPatchBundleXML analyzePatch(String patchLocation) {
        File bundle = new File(patchLocation, PatchingConstants.BUNDLE_XML);
        try {
            // A missing or malformed file becomes an unchecked IllegalArgumentException, which
            // catch blocks for RuntimeException also receive.
            SystemPatchBundleXML model = (SystemPatchBundleXML) JAXBContext.newInstance(SystemPatchBundleXML.class)
                    .createUnmarshaller().unmarshal(bundle);
            // The model keeps its directory so that getSubPatchesInfoFromModel can resolve the
            // relative sub-patch locations against it.
            model.setPatchLocation(patchLocation);
            return model;
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Cannot read " + bundle.getPath() + ": " + e, e);
        }
    }

    /**
     * The sub-patches of the system patch that exist as directories, in bundle.xml order.
     *
     * @param model the bundle.xml as read by analyzePatch
     * @param targetType only sub-patches for this home type; null for all
     */
    public List<SubPatchInfo> getSubPatchesInfoFromModel(SystemPatchBundleXML model, String targetType) {
        List<SubPatchInfo> subPatches = new ArrayList<SubPatchInfo>();
        for (SystemPatchBundleXML.Subpatch subpatch : model.getSubpatches()) {
            List<String> types = new ArrayList<String>();
            for (SystemPatchBundleXML.TargetType type : subpatch.getTargetTypes()) {
                types.add(type.getType());
            }
            // The type match is exact and case-sensitive. A sub-patch with no target types is left
            // out whenever a type is given.
            if (targetType != null && !types.contains(targetType)) {
                continue;
            }
            File location = new File(model.getPatchLocation(), subpatch.getLocation());
            // Sub-patch directories that do not exist are dropped without notice, so the list can
            // be shorter than bundle.xml.
            if (location.isDirectory()) {
                subPatches.add(new SubPatchInfo(location.getAbsolutePath(), types));
            }
        }
        return subPatches;
    }
}
