package dbmodel.util;

import java.util.ArrayList;
import java.util.List;

import dbmodel.bundle_xml.Subpatch;
import dbmodel.bundle_xml.TargetType;
import dbmodel.patchmodel.GenericPatch;

/**
 * Fills the model of a sub patch from its entry in the bundle.xml.
 */
public class BundleXmlUtil {
    /**
     * Gives the patch what the bundle.xml says of it and it does not know itself: its ID, the
     * target types it applies to and the version of the first of them.
     */
    public static void setMetadata(Subpatch subpatch, GenericPatch patch) {
        // Only what the patch lacks is filled; values it already has take precedence.
        if (patch.getPatchID() == null) {
            patch.setPatchID(subpatch.getPatchID());
        }
        // An empty list is replaced as if it were null.
        if (patch.getApplicableTargets() == null || patch.getApplicableTargets().isEmpty()) {
            List<String> targets = new ArrayList<String>();
            for (TargetType target : subpatch.getTargetTypes()) {
                // Target types without a type attribute are skipped, so the list may end up empty.
                if (target.getType() != null) {
                    // The constant name, e.g. "rac_database".
                    targets.add(target.getType().toString());
                }
            }
            patch.setApplicableTargets(targets);
        }
        // Only the first target type's version is taken, even when that entry has no type, and it
        // is null if that entry has no version attribute.
        if (patch.getVersion() == null && !subpatch.getTargetTypes().isEmpty()) {
            patch.setVersion(subpatch.getTargetTypes().get(0).getVersion());
        }
    }
}
