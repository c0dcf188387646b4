/*
 * Works out which patches in one instance's Oracle home still need offline or online config
 * actions, using that instance's domain config inventory, and records the outcomes of those
 * actions. getPatchesInHome lists the home's patches, either from a local home or from a remote
 * one-offs directory, downloading unknown patches into a local cache. getDomainConfigInventory
 * loads and caches the inventory, copying it into a shared temp directory for remote hosts, and
 * registers the home's patches in it. getInstancePatchDelta asks the inventory for a phase delta,
 * getDeltaPatchUptimeOptions derives uptime options from the offline delta, and
 * updateDeltaPatchActionStatus writes results back, for local hosts only.
 */
package com.oracle.glcm.patch.auto.tracking;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.DomainConfigInventory;
import oracle.glcm.opatch.common.api.DomainInventoryUpdatingException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchConfigAction;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchFactory;
import oracle.glcm.opatch.common.api.PatchType;
import oracle.glcm.opatch.common.helpers.PatchHelper;

/**
 * Represents the patch inventory of an Instance.
 */
public class InstanceInventory {

    private static final Logger _log = Logger.getLogger(InstanceInventory.class.getName());

    // Temporary directory to hold the inventory from a remote Instance
    private static File _tempDir = null;

    // The associated Instance
    private Instance _instance;

    // Cached DomainConfigInventory; transient so it is not persisted.
    private transient DomainConfigInventory _domainConfigInventory;

    public InstanceInventory(Instance instance) {
        // A null instance is rejected up front because every other method dereferences it.
        if (instance == null) {
            throw new IllegalArgumentException("68144");
        }
        _instance = instance;
    }

    public Instance getInstance() {
        return _instance;
    }

    public List<Patch> getInstancePatchDelta(Phase phase) throws OPatchAutoException {
        return getInstancePatchDelta(phase, null);
    }

    /**
     * When currentPatches is null, only patches already in the home are considered.
     */
    public List<Patch> getInstancePatchDelta(Phase phase, List<Patch> currentPatches) throws OPatchAutoException {
        // The returned patches will be a subset of those in the Instance's home
        List<Patch> instancePatchDelta = null;

        // Phases other than offline and online give null here, and the method then returns an
        // empty list without loading the inventory.
        DomainConfigInventory.PhaseType phaseType = getPhaseType(phase);
        if (phaseType != null) {
            instancePatchDelta = new ArrayList<Patch>();

            // Get the patches currently in the Instance's Oracle home
            List<Patch> ohPatches = getPatchesInHome();

            // Add any patches that are about to be installed, but are not yet in the home
            if (currentPatches != null) {
                for (Patch currentPatch : currentPatches) {
                    // Each pending patch is expanded into the singleton patches PatchHelper finds
                    // for it, and any singleton already in the list is not added again.
                    for (Patch patch : PatchHelper.getAllPatches(currentPatch, PatchType.SINGLETON_PATCH).values()) {
                        if (!ohPatches.contains(patch)) {
                            ohPatches.add(patch);
                        }
                    }
                }
            }

            try {
                // Get the delta patches
                DomainConfigInventory dci = getDomainConfigInventory();
                if (dci != null) {
                    // The inventory picks which of the combined patches still need actions for
                    // this phase, whereas its patch entries are created only from the home's own
                    // patches.
                    instancePatchDelta.addAll(dci.getDelta(ohPatches, phaseType));
                }
                else {
                    // If there is no DCI then all patches should be processed
                    instancePatchDelta.addAll(ohPatches);
                }

            }
            catch (Exception e) {
                throw new OPatchAutoException("68104", e, new Object[]{getInstance().getDisplayLocation()});
            }
            finally {
                // Runs on success and on failure alike and deletes the shared temp directory; the
                // inventory object cached in this instance is not cleared.
                cleanup();
            }
        }

        // Never returns null; an unsupported phase gives an empty list.
        return instancePatchDelta == null ? new ArrayList<Patch>() : instancePatchDelta;
    }

    public DomainConfigInventory getDomainConfigInventory() throws OPatchAutoException {
        // Loaded once per object; later calls reuse the cached inventory but still repeat the
        // patch-entry step below.
        if (_domainConfigInventory == null) {
            try {
                // Get the associated domain config inventory
                String domainLocation = null;

                String dciDirPath = PatchHelper.getDomainConfigInventoryDirLocation(getInstance().getLocation());

                if (getInstance().getHost().isRemote()) {
                    RemoteConnectionHandler handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(getInstance().getHost());

                    // First check to see if the remote host even has a patch inventory
                    String dciFilePath = PatchHelper.getPatchConfigInventoryFileLocation(getInstance().getLocation());
                    // If the remote instance has no inventory file, domainLocation stays null and
                    // nothing is cached, so this call returns null and the next call tries again.
                    if (handler.exists(dciFilePath)) {
                        if (_tempDir == null) {
                            // The parent temp directory is created lazily and shared by every
                            // InstanceInventory, and each remote load gets its own subfolder
                            // beneath it.
                            _tempDir = TempFileHandler.getTempFolder("opatchauto", ".dci", false);
                        }

                        File tempDomain = TempFileHandler.getTempFolder("opatchauto", ".dci", false, _tempDir);

                        _log.info("Getting domain config inventory from remote instance " + getInstance().getDisplayLocation());

                        // The remote inventory directory is copied to the same relative place
                        // under the temp folder, so the folder can be opened like a domain
                        // location.
                        handler.get(dciDirPath, new File(PatchHelper.getDomainConfigInventoryDirLocation(tempDomain.getAbsolutePath())));

                        domainLocation = tempDomain.getAbsolutePath();
                    }
                }
                else {
                    _log.info("Getting domain config inventory from local instance " + getInstance().getDisplayLocation());
                    domainLocation = getInstance().getLocation();
                }

                if (domainLocation != null) {
                    _domainConfigInventory = BasePatchFactory.instance().getDomainConfigInventory(domainLocation);
                }
            }
            catch (Throwable t) {
                // Throwable is caught so that even errors surface as an OPatchAutoException naming
                // the instance.
                throw new OPatchAutoException("68105", t, new Object[]{getInstance().getDisplayLocation()});
            }
        }

        try {
            // Ensure the patches in this home are part of the inventory
            if (_domainConfigInventory != null) {
                // Runs on every call, including cache hits, so each call lists the home's patches
                // again; on a remote host that means another remote listing.
                _domainConfigInventory.createPatchEntries(getPatchesInHome());
            }
        }
        catch (DomainInventoryUpdatingException die) {
            throw new OPatchAutoException("68105", die, new Object[]{getInstance().getDisplayLocation()});
        }

        return _domainConfigInventory;
    }

    public List<Patch> getPatchesInHome() throws OPatchAutoException {
        List<Patch> homePatches = null;

        try {
            if (getInstance().getHost().isRemote()) {
                _log.info("Getting patches in remote home " + getInstance().getHome().getDisplayLocation());

                homePatches = new ArrayList<Patch>();

                // Get the list of patch IDs for the Instance based on its home
                RemoteConnectionHandler handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(getInstance().getHost());

                String oneOffsDir = PatchHelper.getOneoffsDirectoryPath(getInstance().getHome().getLocation());
                // A remote home without a one-offs directory gives an empty list rather than an
                // error.
                if (handler.exists(oneOffsDir)) {
                    List<String> dirs = handler.ls(oneOffsDir);

                    if (dirs != null && !dirs.isEmpty()) {
                        PatchFactory patchFactory = BasePatchFactory.instance();

                        // Downloaded patch directories are kept under the OPatchAuto home, outside
                        // the temp directory, so cleanup leaves them and later calls reuse them
                        // instead of downloading again.
                        File remotePatchesCache = new File(OPatchAutoHelper.getOPatchAutoHome(), "inventory/opatchauto/remote-patches");

                        for (String patchId : dirs) {
                            // Each entry in the one-offs directory is treated as a patch id; the
                            // in-memory cache is checked first, then the on-disk cache, and only
                            // then is the patch downloaded.
                            Patch patch = PatchHelper.getCachedPatch(patchId);

                            if (patch == null) {
                                File localPatchDir = new File(remotePatchesCache, patchId);

                                // Check if this patch is already downloaded
                                if (!localPatchDir.exists()) {
                                    // Get the patch
                                    handler.get(oneOffsDir + "/" + patchId, localPatchDir);
                                }

                                patch = patchFactory.createPatch(localPatchDir.getAbsolutePath());

                                // Cache the patch
                                PatchHelper.cachePatch(patch);
                            }
                            homePatches.add(patch);
                        }
                    }
                }
            }
            else {
                _log.info("Getting patches in local home " + getInstance().getHome().getDisplayLocation());
                homePatches = PatchHelper.getPatchesInOH(getInstance().getHome().getLocation());
            }
        }
        catch (Exception e) {
            throw new OPatchAutoException("68145", e, new Object[]{getInstance().getHome().getDisplayLocation()});
        }

        _log.info("Found patches " + PatchHelper.getPatchIds(homePatches) + " in home " + getInstance().getHome().getDisplayLocation());

        return homePatches;
    }

    public void updateDeltaPatchActionStatus(Phase phase, ConfigPatchActionResultData result) throws OPatchAutoException {
        // A null result is a no-op, checked before the phase and before the remote-host
        // restriction.
        if (result == null) {
            return;
        }

        DomainConfigInventory.PhaseType phaseType = getPhaseType(phase);
        if (phaseType != null) {
            // Updates are only supported for local instances
            if (getInstance().getHost().isRemote()) {
                _log.severe("Updates to the delta patch action status is only supported locally.  An attempt was made to update instance " + getInstance() + " on host " + getInstance().getHost());
                throw new OPatchAutoException("68146");
            }

            // Get the associated domain config inventory
            DomainConfigInventory domainConfigInventory = getDomainConfigInventory();

            for (ConfigPatchResult configPatchResult : result.getPatchResultList()) {
                Patch patch = configPatchResult.getPatch();

                // Built afresh for each patch, mapping each phase to the config actions whose
                // categories name it across all deploy artifacts; an action listed under two
                // categories appears under both.
                Map<DomainConfigInventory.PhaseType, List<PatchConfigAction>> phaseActions = new HashMap<DomainConfigInventory.PhaseType, List<PatchConfigAction>>();

                List<PatchDeployArtifact> patchDeploys = patch.getPatchDeployArtifacts();
                if (patchDeploys != null && !patchDeploys.isEmpty()) {
                    for (PatchDeployArtifact patchDeploy : patchDeploys) {
                        List<PatchConfigAction> patchConfigActions = patchDeploy.getPatchConfigAction();

                        if (patchConfigActions == null || patchConfigActions.isEmpty()) {
                            continue;
                        }

                        for (PatchConfigAction patchConfigAction : patchConfigActions) {
                            List<String> categories = patchConfigAction.getCategory();

                            for (String category : categories) {

                                // Categories are upper-cased and must match a PhaseType constant,
                                // so "offline" maps to OFFLINE; an unmatched name makes valueOf
                                // throw IllegalArgumentException, which this method does not
                                // catch.
                                DomainConfigInventory.PhaseType categoryPhase = DomainConfigInventory.PhaseType.valueOf(category.toUpperCase());

                                List<PatchConfigAction> actionsForPhase = phaseActions.get(categoryPhase);
                                if (actionsForPhase == null) {
                                    actionsForPhase = new ArrayList<PatchConfigAction>();
                                    phaseActions.put(categoryPhase, actionsForPhase);
                                }

                                actionsForPhase.add(patchConfigAction);
                            }
                        }
                    }
                }

                // Only actions for the requested phase are updated; actions belonging to other
                // phases are ignored.
                List<PatchConfigAction> actions = phaseActions.get(phaseType);

                try {
                    DomainConfigInventory.Status status = null;

                    if (actions != null && !actions.isEmpty()) {
                        for (PatchConfigAction patchConfigAction : actions) {
                            // Actions without a matching result are skipped and keep their current
                            // inventory status.
                            ConfigActionResult configActionResult = configPatchResult.getConfigActionResult(patchConfigAction.getId());
                            if (configActionResult != null) {
                                status = configActionResult.getStatus();
                                domainConfigInventory.updateActionStatus(patchConfigAction.getId(), patch.getPatchId(), phaseType, status);
                            }
                        }
                    } else {
                        // Treat (missing or empty patch action) as SUCCESS
                        status = DomainConfigInventory.Status.SUCCESS;
                        // A patch with no actions for this phase is marked for the whole patch
                        // with a null action id.
                        domainConfigInventory.updateActionStatus(null, patch.getPatchId(), phaseType, status);
                    }
                }
                catch (Exception e) {
                    Reporting.report("Exception");
                    // A failed update stops processing; patches earlier in the list stay updated
                    // and later ones are not touched.
                    throw new OPatchAutoException("68147", e, new Object[]{patch.getPatchId(), getInstance().getDisplayLocation()});
                }
            }
        }
    }

    /**
     * Maps each singleton patch id in the offline delta, including the pending patches, to its
     * uptime option.
     */
    public Map<String, String> getDeltaPatchUptimeOptions(List<Patch> currentPatches) throws OPatchAutoException {
        // Initialize the return value
        Map<String, String> uptimeOptions = new HashMap<String, String>();

        // Get the offline delta patches, including the given patches
        List<Patch> instancePatchDelta = getInstancePatchDelta(Phase.offline, currentPatches);

        // Get all the singleton patches in the delta
        Map<String, Patch> patches = new LinkedHashMap<String, Patch>();
        for (Patch deltaPatch : instancePatchDelta) {
            // Keyed by patch id, so a singleton reached through several delta patches appears
            // once, holding the last value put for that id.
            patches.putAll(PatchHelper.getAllPatches(deltaPatch, PatchType.SINGLETON_PATCH));
        }

        for (Map.Entry<String, Patch> entry : patches.entrySet()) {
            // Get the uptime option for this patch and add it to the result
            List<PatchDeployArtifact> patchDeploys = entry.getValue().getPatchDeployArtifacts();

            if (patchDeploys != null && !patchDeploys.isEmpty()) {
                for (PatchDeployArtifact patchDeploy : patchDeploys) {
                    // Each deploy artifact overwrites the entry for the same id, so with two
                    // artifacts the second one's uptime option is the one kept.
                    uptimeOptions.put(entry.getKey(), patchDeploy.getPatchUptimeOption());
                }
            } else {
                // If no patchDeploy was found then no uptime option is recorded
                uptimeOptions.put(entry.getKey(), null);
            }
        }
        return uptimeOptions;
    }

    private DomainConfigInventory.PhaseType getPhaseType(Phase phase) {
        DomainConfigInventory.PhaseType phaseType = null;

        // Offline is checked first, so a phase that reports both offline and online is treated as
        // offline.
        if (phase.isOffline()) {
            phaseType = DomainConfigInventory.PhaseType.OFFLINE;
        }
        else if (phase.isOnline()) {
            phaseType = DomainConfigInventory.PhaseType.ONLINE;
        }
        else {
            // DCI delta actions are only supported for the online and offline phases
            _log.warning("The " + phase + " phase is not supported by the instance patch inventory delta processing.");
        }

        return phaseType;
    }

    /**
     * Static and shared, so a call deletes the remote inventory copies of every InstanceInventory,
     * not only the caller's.
     */
    public static void cleanup() {
        // Cleanup the temp dir
        if (_tempDir != null) {
            Delete.delete(_tempDir);
        }
    }
}
