/*
 * Recognises and models a single OPatch patch, either from a folder on disk or from the archive
 * map built by PatchPlanZipStreamMapConstructor. On disk, a folder qualifies when
 * etc/config/inventory.xml and actions.xml are both files and the inventory parses with a patch
 * id. generate then reads that inventory again and copies its facts into an OPatchSingleton
 * through PatchUtils. For an archive, validity looks only at entry paths. generate parses the
 * first inventory entry and takes its path, less the etc/config suffix, as the location.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * Recognises a single OPatch patch, a folder (or the archive entries) holding etc/config/
 * inventory.xml and actions.xml, and models it from its inventory.
 */
public class OPatchSingletonPatchValidatorAndGenerator implements PatchValidatorAndGenerator {
    /**
     * Built with the platform separator, so both are resolved under a patch folder through new
     * File(dir, ...).
     */
    private static final String INV_XML = "etc" + File.separator + "config" + File.separator + "inventory.xml";
    private static final String ACTIONS_XML = "etc" + File.separator + "config" + File.separator + "actions.xml";

    @Override
    public boolean isPatchValid(String patchLocation) {
        File dir = new File(patchLocation);
        if (!new File(dir, INV_XML).isFile() || !new File(dir, ACTIONS_XML).isFile()) {
            return false;
        }
        try {
            // Parsing here means a folder whose inventory is unreadable, malformed or lacks a
            // patch id is not taken for a patch.
            readInventory(dir);
            return true;
        } catch (PatchPackageException e) {
            return false;
        }
    }

    /** Exactly one inventory.xml and one actions.xml, of a patch folder named by a number. */
    @Override
    public boolean isPatchValid(Map map) {
        Map inv = (Map) map.get(PatchPlanZipStreamMapConstructor.INVENTORY);
        Map actions = (Map) map.get(PatchPlanZipStreamMapConstructor.ACTION);
        // Requiring exactly one of each rejects an archive holding several patches, such as a
        // bundle, as well as one that lacks either file.
        if (inv == null || actions == null || inv.size() != 1 || actions.size() != 1) {
            return false;
        }
        String invPath = ((String) inv.keySet().iterator().next()).replace('\\', '/');
        String actionPath = ((String) actions.keySet().iterator().next()).replace('\\', '/');
        // Backslashes become slashes first, so Windows-style names match too. The folder right
        // above etc/config must be all digits: stage/12345/etc/config/inventory.xml and
        // 12345/etc/config/inventory.xml match, stage/p12345/etc/config/inventory.xml does not.
        return invPath.matches("(.*/)?\\d+/etc/config/inventory\\.xml") && actionPath.matches("(.*/)?\\d+/etc/config/actions\\.xml");
    }

    @Override
    public PatchPackage generate(String patchLocation) throws PatchPackageException {
        File dir = new File(patchLocation);
        OPatchSingleton patch = new OPatchSingleton();
        PatchUtils.setSingletonPatchInfoByPatchInventory(patch, readInventory(dir));
        // The absolute form is stored, so a relative location is fixed against the current
        // directory now.
        patch.setPatchLocation(dir.getAbsolutePath());
        return patch;
    }

    /** The patches at the locations, in order. */
    public List<PatchPackage> generate(List<String> patchLocations) throws PatchPackageException {
        List<PatchPackage> list = new ArrayList<PatchPackage>();
        // The first location that fails throws, and no partial list is returned.
        for (String loc : patchLocations) {
            list.add(generate(loc));
        }
        return list;
    }

    /**
     * A patch known only by its id and location (as a bundle lists it), applying to the given
     * target types.
     */
    public OPatchSingleton generate(String patchID, String patchLocation, List<String> applicableTargets) {
        // Reads no files: only the id, rollback id, location and targets are set here, none of the
        // inventory facts.
        OPatchSingleton patch = new OPatchSingleton();
        patch.setPatchID(patchID);
        patch.setPatchIdOfRollbackPatch(patchID);
        patch.setPatchLocation(patchLocation);
        patch.setApplicableTargets(PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget()
                                   .makeOPlanRecognizedApplicableTargetsList(applicableTargets));
        return patch;
    }

    @Override
    public PatchPackage generate(Map map) throws PatchPackageException {
        Map inv = (Map) map.get(PatchPlanZipStreamMapConstructor.INVENTORY);
        if (inv == null || inv.isEmpty()) {
            throw new PatchPackageException("The patch archive holds no patch inventory");
        }
        String path = ((String) inv.keySet().iterator().next()).replace('\\', '/');
        OPatchSingleton patch = new OPatchSingleton();
        PatchUtils.setSingletonPatchInfoByPatchInventory(patch, new PatchInventory((String) inv.get(inv.keySet().iterator().next())));
        // Cuts the suffix off to get the patch folder inside the archive, e.g.
        // stage/12345/etc/config/inventory.xml gives stage/12345. It is an entry path, not a path
        // on disk.
        patch.setPatchLocation(path.substring(0, path.length() - "/etc/config/inventory.xml".length()));
        return patch;
    }

    @Override
    public String getPatchTool() {
        return PatchingTool.OPATCH.toString();
    }

    private static PatchInventory readInventory(File dir) throws PatchPackageException {
        try {
            return new PatchInventory(new String(Files.readAllBytes(new File(dir, INV_XML).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new PatchPackageException("Cannot read " + new File(dir, INV_XML) + ": " + e.getMessage(), e);
        }
    }
}
