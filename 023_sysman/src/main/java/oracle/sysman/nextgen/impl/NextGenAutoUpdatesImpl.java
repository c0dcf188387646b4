package oracle.sysman.nextgen.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.dao.pai.PatchInfo;
import com.oracle.cie.gdr.dao.pmd.Patch;
import com.oracle.cie.gdr.dao.pmd.PatchMetadata;
import com.oracle.cie.gdr.external.ARUPatchMetadata;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.PatchReference;
import com.oracle.cie.gdr.external.impl.ARUConfiguration;
import com.oracle.cie.gdr.external.impl.ARUDownloadProgressHolder;
import com.oracle.cie.gdr.external.impl.PatchDownloader;
import com.oracle.cie.gdr.external.impl.PatchReferenceImpl;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.helpers.PatchMetadataHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.installation.DistributionInstallationSession;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenAutoUpdates;
import oracle.sysman.nextgen.NextGenAutoUpdatesException;
import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.patching.NextGenPatchHelper;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.oii.oiix.OiixInstallUtil;


public class NextGenAutoUpdatesImpl implements NextGenAutoUpdates {

    private static final Logger _log = Logger.getLogger(NextGenAutoUpdatesImpl.class.getName());
    private Set<Reference> _refCachedComponents = null;
    private InstallType _selectedInstallType = null;
    private boolean _ignoreSelectedInstallType = false;
    private HashMap<String, ARUPatchMetadata> _cachedARUPatchMetadata = new HashMap<String, ARUPatchMetadata>();
    public static final String REBOOT_PROPERTIES = "reboot.properties";
    public static final String AUTO_UPDATES_LOCATION = "AutoUpdates";
    public static final String INSTALLER_AUTO_UPDATES_LOCATION = "InstallerAutoUpdates";
    public static final String DOWNLOAD_LOCATION = "tmpPatches";
    public static final String TMP_EXTRACT_LOCATION = "tmpExtractLocation";
    public static final String OPATCHAUTO_COMPONENT_NAME = "oracle.glcm.opatchauto.core";


    /**
     * Extracts the patches from a directory that can be applied to the Oracle Home.
     *
     * @param directoryName , The directory where all downloaded patches are located.
     * @return List<PatchReference>
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> getPatchesFromLocation(String directoryName) throws NextGenAutoUpdatesException
    {
        return getPatchesFromLocation(directoryName, null);
    }


    /**
     * Extracts the patches from a directory that can be applied to the Oracle Home.
     *
     * @param directoryName,   The directory where all downloaded patches are located.
     * @param extractLocation, The directory where all downloaded patches will be extracted.
     * @return List<PatchReference>
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> getPatchesFromLocation(String directoryName, File extractLocation)
            throws NextGenAutoUpdatesException
    {

        return getPatchesFromLocation(directoryName, extractLocation, false);
    }

    @Override
    public List<PatchReference> getPatchesFromLocation(String directoryName, boolean ignoreSelectedInstallType)
            throws NextGenAutoUpdatesException
    {
        return getPatchesFromLocation(directoryName, null, ignoreSelectedInstallType);
    }

    /**
     * Extracts the patches from a directory that can be applied to the Oracle Home.
     *
     * @param directoryName,   The directory where all downloaded patches are located.
     * @param extractLocation, The directory where all downloaded patches will be extracted.
     * @return List<PatchReference>
     * @throws NextGenAutoUpdatesException
     */
    private List<PatchReference> getPatchesFromLocation(String directoryName, File extractLocation,
                                                        boolean ignoreSelectedInstallType)
            throws NextGenAutoUpdatesException
    {

        _log.entering(NextGenAutoUpdatesImpl.class.getName(), "getPatchesFromLocation", directoryName);

        if (extractLocation != null) {
            _log.warning("Extract Location can no longer be specified. Using default location.");
            extractLocation = null;
        }

        List<PatchReference> localPatches = new ArrayList<PatchReference>();
        try {

            if (directoryName == null || directoryName.length() < 1) {
                throw new NextGenAutoUpdatesException("Directory name can not be null or empty.");
            }

            File patchesLoc = new File(directoryName);
            Set<PatchReference> attachedPatches = new HashSet<PatchReference>();

            // Read the attached patches before the extract directory is wiped, so a failure to get
            // the installer session aborts before anything on disk is touched.
            attachedPatches = getAttachedPatches();

            if (extractLocation == null) {
                extractLocation = new File(getDefaultExtractLocation());
            }

            // Old extract results are removed first. Without this, folders left by an earlier run
            // would be listed by getPatchRefs and offered again.
            if (extractLocation.exists()) {
                Delete.delete(extractLocation);
            }

            extractLocation.mkdirs();

            //checks if patch-metadata.xml exists in the patches location
            List<PatchReference> availablePatches = new ArrayList<PatchReference>();
            // When patch-metadata.xml is present, only the patches it lists are used, and each
            // must exist as a zip named by its artifact id. Without it, every archive in the
            // directory is extracted and scanned.
            File patchMetadataFile = new File(directoryName, "patch-metadata.xml");

            if (patchMetadataFile.exists()) {
                availablePatches = getPatchesFromPatchMetadata(patchMetadataFile, directoryName, extractLocation);
            } else {
                _log.info("No patch-metadada.xml under location: " + patchMetadataFile.getPath());
                PatchHelper.getInstance().extractPatches(patchesLoc, extractLocation);

                availablePatches = NextGenPatchHelper.getInstance().getPatchRefs(extractLocation.getPath());
            }

            // A patch is kept only if it is not already attached to the installer (matched by
            // patch ID) and all of its required components are available.
            for (PatchReference patchRef : availablePatches) {
                if (!containsPatch(patchRef.getPatchID(), attachedPatches)) {
                    if (canApplyPatch(ignoreSelectedInstallType, patchRef)) {
                        _log.info("Adding patch " + patchRef.toString() + " to the list of available patches.");
                        // Patches read from disk may have no bug number. The patch ID is used in
                        // its place so later code can rely on getBug being set.
                        if (patchRef.getBug() == null) patchRef.setBug(patchRef.getPatchID());
                        localPatches.add(patchRef);
                    }
                } else {
                    _log.warning("Skiping patch " + patchRef.toString() + ". The patch is attached to the installer.");
                }
            }

        } catch (NextGenAutoUpdatesException e) {
            throw e;
        } catch (Exception anyException) {
            throw new NextGenAutoUpdatesException(anyException);
        }

        _log.exiting(NextGenAutoUpdatesImpl.class.getName(), "getPatchesFromLocation",
                "Found " + localPatches.size() + "patch(es).");
        return localPatches;
    }

    /**
     * A patch that declares no required components always passes. Otherwise every component it
     * requires must be in the available set, which holds the selected (or all) distribution
     * components plus those already installed in the home.
     */
    private boolean canApplyPatch(boolean ignoreSelectedInstallType, PatchReference patchRef)
            throws NextGenAutoUpdatesException
    {
        Set<Reference> patchComponents =
                new HashSet<Reference>(NextGenPatchHelper.getInstance().getRequiredComponentsFromPatch(patchRef.getLocation()));
        if (patchComponents.isEmpty()) {
            return true;
        }

        if (getAllAvailableComponentRefs(ignoreSelectedInstallType).containsAll(patchComponents)) {
            return true;
        } else {
            _log.warning("Skipping patch:"+patchRef.getBug()+" - "+patchRef.getDesciption()+ ". Required components were not selected for install:");
            // The available set is fetched again here only to log each missing component. It comes
            // from the same cache, so it matches the set used in the check above.
            for (Reference compRef : patchComponents) {
                if (!getAllAvailableComponentRefs(ignoreSelectedInstallType).contains(compRef)) {
                    _log.info("Missing required component:" + compRef.getName() + " version: " + compRef.getVersion());
                }
            }
            return false;
        }
    }

    /**
     * Same rule as the PatchReference overload, applied to ARU metadata: no components means no
     * validation, otherwise all of them must be available.
     */
    private boolean canApplyPatch(boolean ignoreSelectedInstallType, ARUPatchMetadata aruPatch)
            throws NextGenAutoUpdatesException
    {

        if (aruPatch.getComponents().isEmpty()) {
            _log.warning("No components defined in patch" + aruPatch.getBug() + " - " + aruPatch.getDescription() +
                    ". Skipping component validation.");
            return true;
        }

        if (getAllAvailableComponentRefs(ignoreSelectedInstallType).containsAll(aruPatch.getComponents())) {
            return true;
        } else {
            _log.warning("Skipping patch: " + aruPatch.getBug() + " - " + aruPatch.getDescription() +
                    ". Required components were not selected for install.");
            _log.info(" Conflicts:");
            for (Reference compRef : aruPatch.getComponents()) {
                if (!getAllAvailableComponentRefs(ignoreSelectedInstallType).contains(compRef)) {
                    _log.info("Missing required component:" + compRef.getName() + " version: " + compRef.getVersion());
                }
            }
            return false;
        }

    }

    /**
     * Builds references only for patches listed in the metadata file whose zip is present in
     * patchesLocation. Each zip is extracted into its own folder under extractLocation, named by
     * the artifact id.
     */
    private List<PatchReference> getPatchesFromPatchMetadata(File patchMetadataFile, String patchesLocation,
                                                             File extractLocation)
    {
        List<PatchReference> availablePatches = new ArrayList<PatchReference>();

        try {
            PatchMetadata patchMetadata = PatchMetadataHelper.getInstance().getPatchMetadata(patchMetadataFile);
            _log.info("Found patch-metadada.xml: " + patchMetadataFile.getPath());

            for (Patch patch : patchMetadata.getPatches().getPatchList()) {

                String patchFileName = PatchAttachmentInfoHelper.getInstance()
                        .getPatchArtifactId(patch.getId(), patch.getRelease(), patch.getAruPlatform());
                File patchFile = new File(patchesLocation, patchFileName + ".zip");

                if (patchFile.exists()) {
                    PatchReference patchRef = null;
                    File patchLocation = new File(extractLocation, patchFileName);
                    PatchHelper.getInstance().extractPatch(patchFile, patchLocation);

                    // get the first dir which is patch dir, then create PatchReference object by patChHelper.getPatchReference
                    for (File file : patchLocation.listFiles()) {
                        if (file.isDirectory()) {
                            patchRef = NextGenPatchHelper.getInstance().getPatchReference(file.getPath());

                            if (patchRef != null) {
                                patchRef.setPatchID(patch.getId());
                                patchRef.setDesciption(patch.getDescription());
                                patchRef.setBug(patch.getId());
                                availablePatches.add(patchRef);
                                break;
                            }
                        }
                    }

                } else {
                    _log.info("Patch " + patch.getId() +
                            " defined in patch-metadada.xml was not found in specified directory.");
                }
            }

        } catch (IOException | DataHandlerException | GdrException e) {
            _log.warning("The patch-metadata.xml was invalid. File name: " + patchesLocation);
        }

        return availablePatches;
    }

    /**
     * Linear scan comparing patch IDs with equals. It returns true if any entry matches, and false
     * for an empty set.
     */
    private boolean containsPatch(String patchId, Set<PatchReference> patches) throws NextGenAutoUpdatesException
    {
        boolean attached = false;

        for (PatchReference attachedPatchRef : patches) {
            if (attachedPatchRef.getPatchID().equals(patchId)) {
                attached = true;
            }
        }

        return attached;
    }

    /**
     * Get available Patches from ARU.
     *
     * @param config
     * @return List<PatchReference>
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> getAvailablePatchesFromARU(ARUConfiguration config)
            throws NextGenAutoUpdatesException
    {
        return getAvailablePatchesFromARU(config, false);
    }

    /**
     * Get available Patches from ARU.
     *
     * @param config,                   configuration to connect to ARU site.
     * @param ignoreSelectedInstallType
     * @return List<PatchReference> List of available patches.
     * @throws NextGenAutoUpdatesException
     */
    @Override
    public List<PatchReference> getAvailablePatchesFromARU(ARUConfiguration config, boolean ignoreSelectedInstallType)
            throws NextGenAutoUpdatesException
    {
        // Converts the filtered ARU metadata into references. The file name is copied so
        // downloadPatchesFromARU can find the metadata again in _cachedARUPatchMetadata.
        List<ARUPatchMetadata> patches = getAvailablePatches(config, ignoreSelectedInstallType);
        List<PatchReference> patchRefs = new ArrayList<PatchReference>();

        for (ARUPatchMetadata patch : patches) {
            PatchReference patchRef = new PatchReferenceImpl();
            patchRef.setPatchID(patch.getPatchId().toString());
            patchRef.setDesciption(patch.getDescription());
            patchRef.setAppliesForBootstrapComp(patch.isBootstrap());
            patchRef.setComponents(patch.getComponents());
            patchRef.setFileName(patch.getFileName());
            patchRef.setBug(patch.getBug().toString());
            patchRefs.add(patchRef);
        }

        return patchRefs;
    }

    /**
     * Get available Patches from ARU.
     *
     * @param config ,configuration to connect to ARU site.
     * @return List<ARUPatchMetadata> List of available patches.
     * @throws NextGenAutoUpdatesException
     */
    public List<ARUPatchMetadata> getAvailablePatches(ARUConfiguration config)
            throws NextGenAutoUpdatesException
    {
        return getAvailablePatches(config, false);
    }

    /**
     * Get available Patches from ARU.
     *
     * @param config , configuration to connect to ARU site.
     * @param ignoreSelectedInstallType
     * @return List<ARUPatchMetadata> List of available patches.
     * @throws NextGenAutoUpdatesException
     */
    private List<ARUPatchMetadata> getAvailablePatches(ARUConfiguration config, boolean ignoreSelectedInstallType)
            throws NextGenAutoUpdatesException
    {

        _log.entering(NextGenAutoUpdatesImpl.class.getName(), "getAvailablePatches");
        List<ARUPatchMetadata> patchesMetadata = new ArrayList<ARUPatchMetadata>();
        List<ARUPatchMetadata> availablePatches = new ArrayList<ARUPatchMetadata>();

        // The cache is rebuilt on every query, so only the patches from the most recent listing
        // can later be downloaded through downloadPatchesFromARU.
        _cachedARUPatchMetadata.clear();

        // With no download location configured, the config object itself is updated to point at
        // the scratch download folder. The caller's config is changed as a side effect.
        if (StringUtil.isNullOrEmpty(config.getDownloadLocation())) {
            File downloadLoc = new File(getDefaultDownloadLocation());
            config.setDownloadLocation(downloadLoc.getPath());
        }

        // TreeSet keeps the platform IDs sorted and free of duplicates, even though the current
        // platform may also be among the service platforms.
        Set<Integer> platforms = new TreeSet<Integer>();
        List<com.oracle.cie.gdr.dao.di.Patch> patches = null;
        Set<PatchReference> attachedPatches = new HashSet<PatchReference>();

        try {
            InstallerSession session = GdrSessionFactory.getGdrInstallSession();

            // Get primary platform and patches
            if (session instanceof DistributionInstallationSession) {
                DistributionInstallationSession distSession = (DistributionInstallationSession) session;
                try {
                    // The distribution loader also fills the platform set here. A GdrException is
                    // only logged, and then leads to the empty result below.
                    patches = DistributionInfoHelper.getInstance().getPatchesFromDistributionInfo(distSession.getDistributionLoader().getDistributionInfo(), platforms, true);
                } catch (GdrException e) {
                    _log.log(Level.WARNING, "Failed to get patches from distribution info.", e);
                }
            }

            // With no bug IDs tied to the distribution, ARU is never contacted and an empty list
            // is returned.
            if (patches == null || patches.isEmpty()) {

                _log.warning("Unable to find available patches. No bug Id(s) associated to current distribution.");
                return patchesMetadata;
            }

            // The session's platforms and the current platform are added after the distribution
            // patches, so the ARU query covers all of them.
            platforms.addAll(session.getServiceHolder().getPlatformService().getPlatforms());
            platforms.add(PlatformInfoHelper.getInstance().getCurrentPlatformId());
            attachedPatches = getAttachedPatches(session);

        } catch (NextGenInstallerException e) {
            // Only the cause is kept in the wrapped exception, not the NextGenInstallerException
            // itself.
            throw new NextGenAutoUpdatesException("Error while trying to get Installer Session", e.getCause());
        }

        try {
            availablePatches.addAll(PatchDownloader.getInstance().getAvailablePatches(patches, platforms, config));

            for (ARUPatchMetadata aruPatch : availablePatches) {
                if (!containsPatch(aruPatch.getPatchId().toString(), attachedPatches)) {
                    if (canApplyPatch(ignoreSelectedInstallType, aruPatch)) {
                        patchesMetadata.add(aruPatch);
                        // Keyed by file name. Two ARU patches with the same file name would leave
                        // only the last one in the cache.
                        _cachedARUPatchMetadata.put(aruPatch.getFileName(), aruPatch);
                    }
                } else {
                    _log.warning("Skiping patch " +
                            aruPatch.getPatchId() + ". The patch is attached to the installer.");
                }
            }

        } catch (GdrException e) {
            throw new NextGenAutoUpdatesException(e);
        }
        _log.exiting(NextGenAutoUpdatesImpl.class.getName(), "getAvailablePatches",
                "Found " + patchesMetadata.size() + " patch(es).");

        return patchesMetadata;
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches, List of patches to download. A list of available patches can be retrieved using: getAvailablePatches (ARUConfiguration config)
     * @param config,          This is used to download patches from ARU repository
     * @return List<ARUPatchMetadata> list of failed patches to download.
     * @throws NextGenAutoUpdatesException
     */
    public List<ARUPatchMetadata> downloadPatches(List<ARUPatchMetadata> selectedPatches, ARUConfiguration config)
            throws NextGenAutoUpdatesException
    {
        return downloadPatches(selectedPatches, config, new ARUDownloadProgressHolder());
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches, List of patches to download. A list of available patches can be retrieved using: getAvailablePatches ()
     * @param config,          This is used to download patches from ARU repository
     * @param progressHolder,  ARUDownloadProgress is holding the download status until completing successfully.
     * @return List<ARUPatchMetadata> list of failed patches to download.
     * @throws NextGenAutoUpdatesException
     */
    public List<ARUPatchMetadata> downloadPatches(List<ARUPatchMetadata> selectedPatches, ARUConfiguration config,
                                                  ARUDownloadProgressHolder progressHolder)
            throws NextGenAutoUpdatesException
    {
        return downloadPatches(selectedPatches, config, progressHolder, false);
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches,      List of patches to download. A list of available patches can be retrieved using: getAvailablePatches ()
     * @param config,               This is used to download patches from ARU repository
     * @param progressHolder,       ARUDownloadProgress is holding the download status until completing successfully.
     * @param keepDownloadedPatches if true it will not delete the downloaded patches.
     * @return List<ARUPatchMetadata> list of failed patches to download.
     * @throws NextGenAutoUpdatesException
     */
    private List<ARUPatchMetadata> downloadPatches(List<ARUPatchMetadata> selectedPatches, ARUConfiguration config,
                                                   ARUDownloadProgressHolder progressHolder,
                                                   boolean keepDownloadedPatches)
            throws NextGenAutoUpdatesException
    {
        // The full download returns the successful patches. This overload turns that into the
        // failures: every selected patch that is not in the success list, compared with equals.
        List<ARUPatchMetadata> successfulPatches = downloadPatches(selectedPatches, config, progressHolder, keepDownloadedPatches,
                false, false);
        List<ARUPatchMetadata> failedPatches = new ArrayList<ARUPatchMetadata>();

        for (ARUPatchMetadata patch : selectedPatches) {
            if (!successfulPatches.contains(patch)) {
                failedPatches.add(patch);
            }
        }

        return failedPatches;
    }

    /**
     * Downloads every selected patch, extracts each one, keeps those whose components are
     * available and, unless downloadOnly is set, moves them into the auto-updates folders.
     * Progress status is 0 at start, 2 after all downloads and 3 when done. The return value lists
     * the successful ARU patches.
     */
    private List<ARUPatchMetadata> downloadPatches(List<ARUPatchMetadata> selectedPatches, ARUConfiguration config,
                                                   ARUDownloadProgressHolder progressHolder,
                                                   boolean keepDownloadedPatches,
                                                   boolean downloadOnly, boolean ignoreSelectedInstallType)
            throws NextGenAutoUpdatesException
    {
        _log.entering(NextGenAutoUpdatesImpl.class.getName(), "downloadPatches");

        long totalSizeInBytes = 0;

        // The total size is the sum of the selected patch sizes, for progress reporting. For
        // example, patches of 100 and 250 bytes give 350. A null list fails here with an exception
        // before the null check further down is reached.
        for (ARUPatchMetadata aruPatchMetadata : selectedPatches) {
            totalSizeInBytes += aruPatchMetadata.getSize();
        }

        progressHolder.setStatus(0);
        progressHolder.setTotalSizeInBytes(totalSizeInBytes);
        ArrayList<ARUPatchMetadata> failedPatches = new ArrayList<ARUPatchMetadata>();

        ArrayList<PatchReference> conflictFreePatches = new ArrayList<PatchReference>();
        ArrayList<ARUPatchMetadata> successfulPatches = new ArrayList<ARUPatchMetadata>();


        if (StringUtil.isNullOrEmpty(config.getDownloadLocation())) {
            config.setDownloadLocation(getDefaultDownloadLocation());
        }

        File downloadLoc = new File(config.getDownloadLocation());
        downloadLoc.mkdirs();

        File extractLocation = new File(getDefaultExtractLocation());

        // The extract folder is shared by all patches of this call, so it must start empty for the
        // new-entry detection below to work.
        if (extractLocation.exists()) {
            Delete.delete(extractLocation);
        }
        extractLocation.mkdirs();

        // Any previous auto-updates configuration is dropped before the new one is built, even if
        // this call turns out to be download only.
        Delete.delete(new File(getAutoUpdatesLocation()));
        Delete.delete(new File(getInstallerAutoUpdatesLocation()));
        if (selectedPatches != null) {
            for (ARUPatchMetadata patch : selectedPatches) {
                // The first failed download throws and stops the run. Patches already downloaded
                // are kept, and progress status stays where it was.
                if (!PatchDownloader.getInstance().downloadPatch(patch, config, progressHolder)) {
                    throw new NextGenAutoUpdatesException("Error while downloading patch " +
                            patch.getPatchId());
                }
            }

            progressHolder.setStatus(2);

            try {
                _log.info("Checking required components are present in the Distribution.");

                // All zips are extracted into the same folder. Subtracting the entries already
                // seen leaves only the entries added by the current zip. For example, after patch
                // A the folder holds {a}; after patch B it holds {a, b}, and only {b} is reviewed
                // for B.
                Set<File> examinedFiles = new HashSet<File>();
                HashSet<File> filesToReview = new HashSet<File>();

                for (ARUPatchMetadata patch : selectedPatches) {
                    File zipFile = new File(downloadLoc, patch.getFileName());
                    PatchHelper.getInstance().extractPatch(zipFile, extractLocation);
                    if (!keepDownloadedPatches) {
                        Delete.delete(zipFile);
                    }
                    // The extracted zip is deleted only when downloaded patches are not being
                    // kept.
                    filesToReview.addAll(Arrays.asList(extractLocation.listFiles()));

                    filesToReview.removeAll(examinedFiles);

                    for (File patchExtracted : filesToReview) {
                        if (patchExtracted.isDirectory()) {

                            PatchReference patchRef =
                                    NextGenPatchHelper.getInstance().getPatchReference(patchExtracted.getPath());
                            if (patchRef != null) {
                                // Metadata from ARU overrides what was read from the extracted
                                // patch, so description, file name and bug match the selection.
                                // The same ARU patch is added once for each qualifying directory
                                // its zip produced.
                                if (canApplyPatch(ignoreSelectedInstallType, patchRef)) {
                                    patchRef.setDesciption(patch.getDescription());
                                    patchRef.setFileName(patch.getFileName());
                                    patchRef.setBug(patch.getBug().toString());
                                    conflictFreePatches.add(patchRef);
                                    successfulPatches.add(patch);
                                } else {
                                    failedPatches.add(patch);
                                }
                            }
                        }
                    }
                    examinedFiles.addAll(filesToReview);
                    filesToReview.clear();
                }

                if (!conflictFreePatches.isEmpty()) {

                    // With downloadOnly set, patches stay in the extract folder and no installer
                    // options are set.
                    if (downloadOnly) {
                        _log.info("Specified download only. Skipping Auto Updates configuration.");
                    } else {
                        configureAutoUpdates(conflictFreePatches);
                    }
                } else {
                    _log.info("No conflic free patches found. Skipping Auto Updates configuration.");
                }

                if (!keepDownloadedPatches && downloadLoc.equals(new File(getDefaultDownloadLocation()))) {
                    // The default download folder is removed as a whole. A folder configured by
                    // the caller is kept; only the zips from this run were removed from it.
                    Delete.delete(downloadLoc);
                }

            } catch (GdrException e) {
                // Only the cause of the GdrException is passed on.
                throw new NextGenAutoUpdatesException("Error while downloading patches.", e.getCause());
            }
            progressHolder.setStatus(3);

        }

        _log.exiting(NextGenAutoUpdatesImpl.class.getName(), "downloadPatches", "Number of failed patches: " +
                failedPatches.size());
        return successfulPatches;
    }

    /**
     * Moves each patch out of the extract folder. Bootstrap patches go to InstallerAutoUpdates,
     * named after their folder; all other patches go to AutoUpdates, named by patch ID. If any
     * patch was moved, installUpdates and downloadLocation are set so the install phase applies
     * them.
     */
    private void configureAutoUpdates(List<PatchReference> selectedPatches) throws NextGenAutoUpdatesException
    {
        _log.info("Configuring Auto Updates");
        boolean reboot = false;
        boolean configure = false;

        if (!selectedPatches.isEmpty()) {

            for (PatchReference patch : selectedPatches) {
                File patchLoc = new File(patch.getLocation());

                PatchReference ref = NextGenPatchHelper.getInstance().getPatchReference(patch.getLocation());
                // The reference is read again from disk to make sure the patch is still at its
                // location before it is moved.
                if (ref != null) {
                    configure = true;

                    if (patch.appliesForBootstrapComp()) {
                        reboot = true;
                        try {

                            copyFolder(patchLoc, new File(getInstallerAutoUpdatesLocation(), patchLoc.getName()));
                            Delete.delete(patchLoc, false);
                        } catch (IOException e) {
                            throw new NextGenAutoUpdatesException("Error while configuring Auto Updates for the Installer.",
                                    e);
                        }
                    } else {
                        try {
                            // Non-bootstrap patches are stored by patch ID, so two patches with
                            // the same ID would share one destination folder.
                            copyFolder(patchLoc, new File(getAutoUpdatesLocation(), patch.getPatchID()));
                            Delete.delete(patchLoc, false);
                        } catch (IOException e) {
                            throw new NextGenAutoUpdatesException(e);
                        }
                    }
                }
                // else we need to stop further processing
                else {
                    _log.warning("Skipping patch " + patch.getPatchID() + " - " + patch.getDesciption() +
                            " because it was not found in extract location,.");
                    // Processing stops at the first patch not found on disk. Patches already moved
                    // stay configured, and the options below are still set for them.
                    break;
                }

            }

            if (configure) {
                _log.info("Updates for the installer have been found.");
                // Only bootstrap patches trigger the reboot file, which carries the update
                // locations across the installer restart.
                if (reboot) {
                    try {
                        createRebootPropertiesFile();
                    } catch (IOException e) {
                        throw new NextGenAutoUpdatesException("Error while configuring Auto Updates for the Installer.",
                                e);
                    }
                    _log.info("Reboot is required.");
                }

                InputHandler.getInputs().setOption("oracle.installer.installUpdates", "true");
                InputHandler.getInputs().setOption("oracle.installer.downloadLocation", getAutoUpdatesLocation());
            }
        }

    }

    /**
     * Writes reboot.properties into the scratch path. It holds both update locations, the
     * installUpdates flag, the inventory location and, when known, ORACLE_HOME, so the restarted
     * installer can read them back.
     */
    private void createRebootPropertiesFile() throws IOException
    {
        String propFile = new File(System.getProperty("oracle.installer.scratchPath") + File.separator + REBOOT_PROPERTIES).toString();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(propFile);

            Properties prop = new Properties();
            prop.setProperty("INSTALLER_UPDATES_LOCATION", getInstallerAutoUpdatesLocation());
            prop.setProperty("oracle.installer.installUpdates", "true");
            prop.setProperty("oracle.installer.downloadLocation", getAutoUpdatesLocation());

            prop.setProperty("oracle.installer.custom_inventory", NextGenInventoryUtil.getInventoryLocation());

            // ORACLE_HOME is written only when the variable has a value; Properties does not
            // accept null values.
            if (InputHandler.getInputs().getVariables().getVariable("ORACLE_HOME").getValue() !=
                    null) {
                prop.setProperty("ORACLE_HOME",
                        InputHandler.getInputs().getVariables().getVariable("ORACLE_HOME").getValue().toString());
            }

            prop.store(out, null);
            // Closing here and again in finally is harmless, because closing a closed stream does
            // nothing. The second close only matters when store throws.
            out.close();
        } catch (IOException e) {
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches, List of patches to download. A list of available patches can be retrieved using: getAvailablePatches (ARUConfiguration config)
     * @param config,          This is used to download patches from ARU repository
     * @return List<PatchReference> list of successful patches to download.
     * @throws NextGenAutoUpdatesException
     */
    @Override
    public List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config)
            throws NextGenAutoUpdatesException
    {
        return downloadPatchesFromARU(selectedPatches, config, new ARUDownloadProgressHolder());
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches,      List of patches to download. A list of available patches can be retrieved using: getAvailablePatches (ARUConfiguration config)
     * @param config,               This is used to download patches from ARU repository
     * @param keepDownloadedPatches if true it will not delete the downloaded patches.
     * @return List<PatchReference> list of successful patches to download.
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config,
                                                       boolean keepDownloadedPatches)
            throws NextGenAutoUpdatesException
    {
        return downloadPatchesFromARU(selectedPatches, config, new ARUDownloadProgressHolder(),
                keepDownloadedPatches);

    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches, List of patches to download. A list of available patches can be retrieved using: getAvailablePatches(ARUConfiguration config)
     * @param config,          This is used to download patches from ARU repository
     * @param progressHolder,  ARUDownloadProgress is holding the download status until completing successfully.
     * @return List<PatchReference> list of successful patches to download.
     * @throws NextGenAutoUpdatesException
     */
    @Override
    public List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config,
                                                       ARUDownloadProgressHolder progressHolder)
            throws NextGenAutoUpdatesException
    {
        return downloadPatchesFromARU(selectedPatches, config, progressHolder, false);
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches,      List of patches to download. A list of available patches can be retrieved using: getAvailablePatches(ARUConfiguration config)
     * @param config,               This is used to download patches from ARU repository
     * @param progressHolder,       ARUDownloadProgress is holding the download status until completing successfully.
     * @param keepDownloadedPatches if true it will not delete the downloaded patches.
     * @return List<PatchReference> list of successful patches to download.
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config,
                                                       ARUDownloadProgressHolder progressHolder,
                                                       boolean keepDownloadedPatches)
            throws NextGenAutoUpdatesException
    {
        return downloadPatchesFromARU(selectedPatches, config, progressHolder, keepDownloadedPatches, false);
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches,      List of patches to download. A list of available patches can be retrieved using: getAvailablePatches(ARUConfiguration config)
     * @param config,               This is used to download patches from ARU repository
     * @param progressHolder,       ARUDownloadProgress is holding the download status until completing successfully.
     * @param keepDownloadedPatches if true it will not delete the downloaded patches.
     * @param downloadOnly          Downloads only and does not configure Auto Updates.
     * @return List<PatchReference> list of successful patches to download.
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config,
                                                       ARUDownloadProgressHolder progressHolder,
                                                       boolean keepDownloadedPatches, boolean downloadOnly)
            throws NextGenAutoUpdatesException
    {
        return downloadPatchesFromARU(selectedPatches, config, progressHolder, keepDownloadedPatches, downloadOnly,
                false);
    }

    /**
     * Downloads the selected list of Patch from ARU.
     *
     * @param selectedPatches,      List of patches to download. A list of available patches can be retrieved using: getAvailablePatches(ARUConfiguration config)
     * @param config,               This is used to download patches from ARU repository
     * @param progressHolder,       ARUDownloadProgress is holding the download status until completing successfully.
     * @param keepDownloadedPatches if true it will not delete the downloaded patches.
     * @param downloadOnly          Downloads only and does not configure Auto Updates.
     * @param ignoreSelectedInstallType
     * @return List<PatchReference> list of successful patches to download.
     * @throws NextGenAutoUpdatesException
     */
    public List<PatchReference> downloadPatchesFromARU(List<PatchReference> selectedPatches, ARUConfiguration config,
                                                       ARUDownloadProgressHolder progressHolder,
                                                       boolean keepDownloadedPatches, boolean downloadOnly, boolean ignoreSelectedInstallType)
            throws NextGenAutoUpdatesException
    {
        // Each selected reference is turned back into its ARU metadata by file name, using the
        // cache filled by the last getAvailablePatches call. A reference not from that listing
        // yields null.
        List<PatchReference> successfulPatches = new ArrayList<PatchReference>();
        List<ARUPatchMetadata> selectedARUPatches = new ArrayList<ARUPatchMetadata>();

        for (PatchReference patchRef : selectedPatches) {
            selectedARUPatches.add(_cachedARUPatchMetadata.get(patchRef.getFileName()));
        }

        List<ARUPatchMetadata> sucPatches =
                downloadPatches(selectedARUPatches, config, progressHolder, keepDownloadedPatches, downloadOnly, ignoreSelectedInstallType);

        // Result references are rebuilt from the ARU metadata, in selection order, for the patches
        // that succeeded.
        for (ARUPatchMetadata patch : selectedARUPatches) {
            if (sucPatches.contains(patch)) {
                PatchReference patchRef = new PatchReferenceImpl();
                patchRef.setPatchID(patch.getPatchId().toString());
                patchRef.setDesciption(patch.getDescription());
                patchRef.setAppliesForBootstrapComp(patch.isBootstrap());
                patchRef.setComponents(patch.getComponents());
                patchRef.setFileName(patch.getFileName());
                patchRef.setBug(patch.getBug().toString());
                successfulPatches.add(patchRef);
            }
        }

        return successfulPatches;
    }


    /**
     * @param       configuration  ARUConfiguration to verify.
     * @return boolean configuration is ok.
     */
    @Override
    public boolean verifyConnection(ARUConfiguration configuration)
    {
        return PatchDownloader.getInstance().verifyConnection(configuration);
    }

    /**
     * @param patchesToInstall, Specifies the list of patches to install.
     */
    @Override
    public void addPatchesForInstall(List<PatchReference> patchesToInstall)
            throws NextGenAutoUpdatesException
    {
        Delete.delete(new File(getAutoUpdatesLocation()));

        // After a reboot, the installer updates folder still holds the bootstrap patches being
        // applied, so it is kept.
        if (!OiixInstallUtil.isOptionSet("oracle.installer.rebooted")) {
            Delete.delete(new File(getInstallerAutoUpdatesLocation()));
        }

        // The flag is cleared first. configureAutoUpdates sets it again only if at least one patch
        // is moved into place.
        OiixInstallUtil.unsetOption("oracle.installer.installUpdates");
        if (patchesToInstall != null) {

            if (!patchesToInstall.isEmpty()) {
                configureAutoUpdates(patchesToInstall);
            } else {
                _log.warning("List of patches to install was empty.");
            }
        } else {
            _log.warning("Specify a valid list of patches.");
        }
    }

    /**
     * Recursive copy. mkdir creates one level, which is enough because each parent is created
     * before its children. The executable bit is copied for files.
     */
    private static void copyFolder(File src, File dest)
            throws IOException
    {

        if (src.isDirectory()) {

            if (!dest.exists()) {
                dest.mkdir();
            }

            String[] files = src.list();

            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyFolder(srcFile, destFile);
            }

        } else {
            //if file, then copy it
            FileCopy.copy(src, dest, true);
            dest.setExecutable(src.canExecute());
        }
    }

    /**
     * @param ignoreSelectedInstallType if true, all components of the distribution are used instead of the
     *                                  currently selected features.
     * @return Set<Reference> References of the selected (or all) distribution components, plus
     * installed components in home directory.
     */
    private Set<Reference> getAllAvailableComponentRefs(boolean ignoreSelectedInstallType)
    {
        InstallerSession session = null;

        if (_refCachedComponents == null) {
            _refCachedComponents = new HashSet<Reference>();
        }

        try {
            session = GdrSessionFactory.getGdrInstallSession();

            // Without a distribution session the current cache is returned unchanged, which may be
            // empty.
            if (!(session instanceof DistributionInstallationSession)) {
                _log.severe("Unable to get Install Session.");
                return _refCachedComponents;
            }

        } catch (NextGenInstallerException e) {
            _log.warning("Unable to get Install Session due error: " + e.getMessage());
        }

        // Once filled in ignore mode, the cache is returned without being refreshed until a
        // call in normal mode.
        if (ignoreSelectedInstallType) {
            if (_ignoreSelectedInstallType) {
                return _refCachedComponents;
            } else {
                _ignoreSelectedInstallType = ignoreSelectedInstallType;
                _selectedInstallType = null;
                _refCachedComponents.clear();
                _refCachedComponents.addAll(((DistributionInstallationSession) session).getDistributionLoader().getFeatureLoader().getComponentReferences());
            }
        } else {
            if (_ignoreSelectedInstallType) {
                _ignoreSelectedInstallType = false;
                _refCachedComponents.clear();
            }
            if (_selectedInstallType != null) {
                // Install types are compared by reference, so the cache is reused only while the
                // session returns the same InstallType object.
                if (session.getInstallType() == _selectedInstallType) {
                    return _refCachedComponents;
                } else {
                    _refCachedComponents.clear();
                }
            }
            _selectedInstallType = session.getInstallType();

            try {
                Set<FeatureSet> selectedFeatureSets = ((DistributionInstallationSession) session).getCurrentlySelectedFeatures();

                for (FeatureSet feature : selectedFeatureSets) {
                    for (Component comp : feature.getComponents()) {
                        _refCachedComponents.add(new Reference(comp.getName(), comp.getVersion()));
                    }
                }
            } catch (InventoryException e) {
                _log.severe("Unable to retrieve the components. Error: " + e.getMessage());
            }
        }
        // Components already installed in the home directory
        try {
            File homeDir = session.getHomeDir();
            if (homeDir == null) {
                _log.info("Home dir has not been selected.");
            } else {
                // Installed components are added to the shared cache, so they stay in it for later
                // calls.
                Home home = Home.getHome(homeDir);
                _refCachedComponents.addAll(home.getInstalledComponents());
            }
        } catch (IOException | DataHandlerException | GdrException e) {
            _log.warning("There was a problem loading meta-data from the home directory. " + e.getMessage());
        }

        return _refCachedComponents;
    }


    /**
     * Specifies if a reboot will be required after applying patches.
     *
     * @return true, if reboot is required.
     */
    @Override
    public boolean isRebootNeeded()
    {
        List<PatchReference> patches = NextGenPatchHelper.getInstance().getPatchRefs(getInstallerAutoUpdatesLocation());
        boolean reboot = false;

        if (!patches.isEmpty()) {
            for (PatchReference patch : patches) {
                if (patch.appliesForBootstrapComp()) {
                    reboot = true;
                    break;
                }
            }
        }
        _log.finest("isRebootNeeded returned " + Boolean.toString(reboot));
        return reboot;
    }

    /**
     * Returns a Set of failed patches.
     *
     * @return Set<PatchReference> failed patches.
     * @throws NextGenAutoUpdatesException
     */
    public Set<PatchReference> getFailedPatches(String homeDir) throws NextGenAutoUpdatesException
    {
        Set<PatchReference> failedPatches = new LinkedHashSet<PatchReference>();

        Set<PatchReference> selectedPatches = new HashSet<PatchReference>();

        try {
            selectedPatches.addAll(getAttachedPatches());

            // After a reboot the locations come from reboot.properties; otherwise they come from
            // the current installUpdates options.
            if (OiixInstallUtil.isOptionSet("oracle.installer.rebooted")) {
                Properties props = NextGenPatchHelper.getInstance().getRebootProperties();
                selectedPatches.addAll(NextGenPatchHelper.getInstance().getPatchRefs(props.getProperty("oracle.installer.downloadLocation")));

                selectedPatches.addAll(NextGenPatchHelper.getInstance().getPatchRefs(props.getProperty("INSTALLER_UPDATES_LOCATION")));

            } else if (OiixInstallUtil.isOptionSet("oracle.installer.installUpdates")) {
                selectedPatches.addAll(NextGenPatchHelper.getInstance().getPatchRefs(InputHandler.getInputs().getStringValue("oracle.installer.downloadLocation")));
            }

            OracleHomeInventory inventory = InventoryFactory.getOracleHomeInventory(new File(homeDir));

            for (PatchReference patch : selectedPatches) {

                // The inventory's installed components are looked up again for each component;
                // nothing is cached between lookups.
                boolean isOptional = true;

                for (Reference component : patch.getComponents()) {
                    if (inventory.getInstalledComponents().contains(component)) {
                        isOptional = false;
                        break;
                    }
                }

                String patchId = String.valueOf(patch.getPatchID());
                com.oracle.cie.gdr.external.Patch installedPatch = inventory.getInstalledPatch(patchId);

                if (installedPatch == null && !isOptional) {
                    failedPatches.add(patch);
                }
            }
        } catch (Exception e) {
            throw new NextGenAutoUpdatesException(e);
        }
        return failedPatches;
    }

    /**
     * All working folders sit directly under the oracle.installer.scratchPath system property.
     */
    private String getAutoUpdatesLocation()
    {
        return System.getProperty("oracle.installer.scratchPath") + File.separator + AUTO_UPDATES_LOCATION;
    }


    private String getDefaultExtractLocation()
    {
        return System.getProperty("oracle.installer.scratchPath") + File.separator + TMP_EXTRACT_LOCATION;
    }

    private String getInstallerAutoUpdatesLocation()
    {
        return System.getProperty("oracle.installer.scratchPath") + File.separator + INSTALLER_AUTO_UPDATES_LOCATION;
    }

    private String getDefaultDownloadLocation()
    {
        return System.getProperty("oracle.installer.scratchPath") + File.separator + DOWNLOAD_LOCATION;
    }

    /**
     * Indicates if it is needed AutoUpdates configuration
     *
     * @return true if AutoUpdates configuration is needed.
     */
    @Override
    public boolean hasAutoUpdates() throws NextGenAutoUpdatesException
    {
        try {
            InstallerSession session = GdrSessionFactory.getGdrInstallSession();
            return hasAutoUpdates(session);
        } catch (NextGenInstallerException e) {
            _log.severe("There was a problem while trying to get the Installer Session.");
            throw new NextGenAutoUpdatesException("There was a problem while trying to get the Installer Session.", e);
        }

    }

    @Override
    public boolean hasAutoUpdates(InstallerSession installerSession)
    {
        // The checks run in order: attached patches, reboot, existing installUpdates option, then
        // AUTO_UPDATES_LOCATION. The first match wins.
        _log.entering("NextGenAutoUpdatesImpl", "isAutoUpdatesPhaseNeeded");

        // Check the patches attached to the Distribution
        _log.finest("Searching patches included in the Distribution.");
        Set<PatchReference> attachedPatches = getAttachedPatches(installerSession);

        if (attachedPatches != null && !attachedPatches.isEmpty()) {
            _log.finest("Found Patch Attachment.");
            return true;
        }
        _log.finest("There are no patches attached to current Distribution.");

        // Check reboot
        if (OiixInstallUtil.isOptionSet("oracle.installer.rebooted")) {
            _log.finest("The installer has been rebooted, there are patches to be applied.");
            return true;
        }

        // check properties
        _log.finest("Searching auto updates configuration.");
        if (OiixInstallUtil.isOptionSet("oracle.installer.installUpdates")) {
            _log.finest("Found auto updates configuration.");
            return true;
        }

        // Checks the option DECLINE_AUTO_UPDATES is not set in input files
        boolean declineAutoUpdates = Boolean.parseBoolean(InputHandler.getInputs().getStringValue("DECLINE_AUTO_UPDATES"));
        if (!declineAutoUpdates) {

            // check the input field AUTO_UPDATES_LOCATION
            String autoUpdatesLocation = InputHandler.getInputs().getStringValue("AUTO_UPDATES_LOCATION");
            if (!StringUtil.isNullOrEmpty(autoUpdatesLocation)) {
                // A location given in the input files is turned into the installUpdates options as
                // a side effect, so later checks see it as configured.
                InputHandler.getInputs().setOption("oracle.installer.installUpdates", "true");
                InputHandler.getInputs().setOption("oracle.installer.downloadLocation", autoUpdatesLocation);

                _log.finest("Found auto updates configuration.");
                return true;
            }
        }

        _log.finest("No auto updates configuration.");

        _log.finest("isAutoUpdatesPhaseNeeded returned: " + false + ".");
        return false;
    }

    /**
     * Indicates if the OPatchAuto component is included in the distribution.
     *
     * @return true if OPatchAuto is included in the distribution.
     */
    @Override
    public boolean isAutoUpdatesEnabled() throws NextGenAutoUpdatesException
    {
        // Any error during the lookup is logged and reported as false.
        boolean compPresent = false;
        try {
            compPresent = GdrSessionFactory.getGdrInstallSession()
                    .containsComponent(OPATCHAUTO_COMPONENT_NAME, null);
        } catch (Exception e) {
            _log.log(Level.FINE, "Error occurred while checking the opatchauto component presence inside distribution.", e);
        }
        _log.finest("isAutoUpdatesEnabled returned " + Boolean.toString(compPresent));
        return compPresent;
    }

    private Set<PatchReference> getAttachedPatches()
            throws NextGenInstallerException
    {
        try {
            InstallerSession session = GdrSessionFactory.getGdrInstallSession();
            return getAttachedPatches(session);
        } catch (NextGenInstallerException e) {
            _log.severe("There was a problem while trying to get the Installer Session.");
            throw e;
        }
    }

    /**
     * Only ID and components are filled in, which is what containsPatch and getFailedPatches read.
     * The result is empty when the session is not a distribution session or has no attachment
     * info.
     */
    private Set<PatchReference> getAttachedPatches(InstallerSession session)
    {
        Set<PatchReference> cachedAttachedPatches = new HashSet<PatchReference>();
        PatchAttachmentInfo patchAttachmentInfo = null;

        if (session instanceof DistributionInstallationSession) {
            patchAttachmentInfo = ((DistributionInstallationSession) session).getPatchAttachmentInfo();
        }

        if (patchAttachmentInfo != null) {
            for (PatchInfo patchInfo : patchAttachmentInfo.getPatchInfos()) {
                PatchReference patchRef = new PatchReferenceImpl();
                patchRef.setPatchID(patchInfo.getId());
                patchRef.setComponents(patchInfo.getComponents());
                cachedAttachedPatches.add(patchRef);

            }
        }

        return cachedAttachedPatches;
    }
}
