package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The patch packages of a planning session, the first one added being the primary one: bundles
 * (with their sub-patches), engineered-system patches and single patches.
 */
public class PatchPackagesBag {
    /**
     * Kept in the order added; the first is the primary package.
     */
    private final List<PatchPackage> packages = new ArrayList<PatchPackage>();

    public void addPatchPackage(PatchPackage patchPackage) {
        packages.add(patchPackage);
    }

    /** The package the session was started for, or null when the bag is empty. */
    public PatchPackage getPrimaryPatchPackage() {
        return packages.isEmpty() ? null : packages.get(0);
    }

    /** The bundles that are no engineered-system patches. */
    public List<PatchBundle> getBundlePatches() {
        List<PatchBundle> result = new ArrayList<PatchBundle>();
        for (PatchPackage p : packages) {
            // An engineered-system patch that is also a bundle is listed only by
            // getEngineeredSystemPatches.
            if (p instanceof PatchBundle && !(p instanceof EngineeredSystemPatch)) {
                result.add((PatchBundle) p);
            }
        }
        return result;
    }

    public List<EngineeredSystemPatch> getEngineeredSystemPatches() {
        List<EngineeredSystemPatch> result = new ArrayList<EngineeredSystemPatch>();
        for (PatchPackage p : packages) {
            if (p instanceof EngineeredSystemPatch) {
                result.add((EngineeredSystemPatch) p);
            }
        }
        return result;
    }

    /** Every single patch of the bag: the single packages and the sub-patches of the bundles. */
    public List<GenericPatch> getAllPatches() {
        List<GenericPatch> result = new ArrayList<GenericPatch>();
        for (PatchPackage p : packages) {
            collect(p, result);
        }
        return result;
    }

    /**
     * Bundles inside bundles are flattened depth first; a bundle itself is never listed, and
     * objects that are neither bundle nor patch are skipped.
     */
    private static void collect(Object p, List<GenericPatch> result) {
        if (p instanceof PatchBundle) {
            if (((PatchBundle) p).getSubPatches() != null) {
                for (Object sub : ((PatchBundle) p).getSubPatches()) {
                    collect(sub, result);
                }
            }
        } else if (p instanceof GenericPatch) {
            result.add((GenericPatch) p);
        }
    }

    /** The patches that apply to homes of the type ("crs", "rac", "sidb" ...). */
    public List<GenericPatch> getPatchesForTargetType(String targetType) {
        List<GenericPatch> result = new ArrayList<GenericPatch>();
        for (GenericPatch patch : getAllPatches()) {
            // Exact, case-sensitive match; a patch without applicable targets applies to no type.
            if (patch.getApplicableTargets() != null && patch.getApplicableTargets().contains(targetType)) {
                result.add(patch);
            }
        }
        return result;
    }
}
