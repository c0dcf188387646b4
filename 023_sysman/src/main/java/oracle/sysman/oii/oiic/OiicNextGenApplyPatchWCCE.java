/*
 * Applies patches to the Oracle home during the install phase, drawing on up to three sources in a
 * fixed order: patch attachments carried by an install API session, updates recorded in the reboot
 * properties after an installer restart, and updates from a download location given in the inputs.
 * initialize must run before doOperation, since it resolves the Oracle home, progress listener and
 * inputs that every later step reads. Each source becomes a list of patch references, which is
 * filtered by platform and by installed components, applied in one binary patching call, and then
 * checked against the inventory. Failures are logged or turned into warnings rather than thrown.
 */
package oracle.sysman.oii.oiic;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.external.PatchReference;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.nextgen.patching.BinaryPatchingHelper;
import oracle.sysman.nextgen.patching.NextGenPatchHelper;
import oracle.sysman.nextgen.wizard.operation.NextGenInstallOperator;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixPathOps;
import oracle.sysman.oii.oiix.OiixResourceBundle;

public class OiicNextGenApplyPatchWCCE implements OiifbWizOperation {
    private static final Logger _logger = Logger.getLogger(OiicNextGenApplyPatchWCCE.class.getName());
    /**
     * Its context supplies ORACLE_HOME, and its runtime type decides whether patch attachments are
     * processed at all.
     */
    private OiicPullSession m_pullSession;
    private InstallerSession _installerSession;
    private OiicSessionInterfaceManager m_interfaceManager;
    /**
     * Null until initialize runs; it is both the target of binary patching and the directory whose
     * inventory is read.
     */
    private String _oracleHome;

    public OiicNextGenApplyPatchWCCE(OiicPullSession pullSession, InstallerSession installerSession) {
        m_pullSession = pullSession;
        _installerSession = installerSession;
    }

    public static String FILE_SEP = File.separator;
    /**
     * May be null, so every use below is guarded.
     */
    private OiifrProgressActionListener _progressListener;
    Inputs _inputs;

    @Override
    public void initialize() throws OiifbEndIterateException {

        // The value is normalized once here so that the patching call and both inventory lookups
        // use the same path string.
        _oracleHome  = OiixPathOps.getStandardForm((String)m_pullSession.getContext().getVariable("ORACLE_HOME").getValue());
        _logger.finest("Oracle Home value set as " + _oracleHome);
        m_interfaceManager =
          OiicSessionInterfaceManager.getInterfaceManager();
        _progressListener =
          (OiifrProgressActionListener)m_interfaceManager.getProgressListener();
        _inputs = InputHandler.getInputs();
    }


    /**
     * isBack is not read. Sources run in sequence, so a later source is filtered against an
     * inventory that already includes patches applied by earlier ones. Returns 0 whenever it
     * completes.
     */
    public int doOperation(boolean isBack) throws OiifbEndIterateException {
        final String progMessage =
            OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes",
                                         "S_PHASE_INPROGRESS_AUTO_UPDATES");
        // The same phase number is passed to onDonePhase at the end, so the start and done
        // notifications pair up.
        if (_progressListener != null) {
          _progressListener.onStartPhase(16384);
          _progressListener.setStatus(progMessage);
        }

        if (m_pullSession instanceof OiicNextGenInstallAPISession) {
            OiicNextGenInstallAPISession session =
                (OiicNextGenInstallAPISession)m_pullSession;
            PatchAttachmentInfo patchAttachmentInfo =
                session.getPatchAttachmentInfo();

            // Either a missing attachment info or one with no patch infos skips extraction
            // entirely.
            if (patchAttachmentInfo == null || patchAttachmentInfo.getPatchInfos().isEmpty()) {
                _logger.info("Patch attachment info is empty, skipping patch attachment installation");
            } else {
                File attachedPatchesLoc = null;
                List<File> patches = new ArrayList<>();
                try {
                    // Patches are extracted into a swflib subdirectory of the scratch path.
                    attachedPatchesLoc = new File(System.getProperty("oracle.installer.scratchPath"), "swflib");
                    patches = PatchHelper.getInstance().extractPatches(patchAttachmentInfo.getPatchLocation(), attachedPatchesLoc, true);
                } catch (GdrException e) {
                    _logger.severe("An error occurred while trying to get Patch Attachment.");
                    _logger.throwing(OiicNextGenApplyPatchWCCE.class.getName(), "doOperation", e);
                }

                // If extraction threw, patches is still the empty list, so apply only logs that
                // there is nothing to apply.
                applyPatches(patches, "Patch Attachment");
            }
        }

        // After a reboot, settings come from the saved reboot properties rather than the current
        // inputs. The installer updates location is always applied, and the download location only
        // when the saved flag parses as true; parseBoolean treats a missing property as false.
        if ( OiixInstallUtil.isOptionSet("oracle.installer.rebooted") ) {
            _logger.finest("The installer was rebooted.");

            Properties props = NextGenPatchHelper.getInstance().getRebootProperties();
            String installerUpdatesLoc = props.getProperty("INSTALLER_UPDATES_LOCATION");
            applyPatches(installerUpdatesLoc, "Installer Auto Updates");
            if (Boolean.parseBoolean(props.getProperty("oracle.installer.installUpdates"))) {
                applyPatches(props.getProperty("oracle.installer.downloadLocation"), "Auto Updates");
            } else {
                _logger.info("oracle.installer.installUpdates property is set to false, skipping the checking of updates.");
            }
        }
        
        // This check uses the current option, independent of the reboot branch, and it also needs
        // a non-empty download location before anything is applied.
        if (!OiixInstallUtil.isOptionSet("oracle.installer.installUpdates")){
            _logger.info("oracle.installer.installUpdates property is set to false, skipping the checking of updates.");
        }else {
            if (!StringUtil.isNullOrEmpty(_inputs.getStringValue("oracle.installer.downloadLocation"))) {
                applyPatches(_inputs.getStringValue("oracle.installer.downloadLocation"), "Auto Updates");
            }
        }

        // Adds 2 to the progress, then closes the phase opened at the start.
        if (_progressListener != null) {
          _progressListener.addPercentage(2);
          _progressListener.onDonePhase(16384);
        }

        return 0;
    }



    /**
     * Takes files already extracted to disk, which is used for patch attachments.
     */
    private void applyPatches(List<File> patches, String phaseName){
        List<PatchReference> availablePatches = NextGenPatchHelper.getInstance().getPatchRefs(patches);
        apply(availablePatches, phaseName);
    }

    /**
     * Takes a directory location, which is resolved to patch references with the installer
     * session.
     */
    private void applyPatches(String patchesLocation, String phaseName){
        List<PatchReference> availablePatches = NextGenPatchHelper.getInstance().getPatchRefs(patchesLocation, _installerSession);
        apply(availablePatches, phaseName);
    }

    /**
     * Filters the patches, collects their locations and hands them to one binary patching call;
     * verification follows only when something was applied.
     */
    private void apply(List<PatchReference> availablePatches, String phaseName){
 
        _logger.info("Applying " + phaseName);
        List<PatchReference> applicablePatches = getApplicablePatches(availablePatches);
        List<String> patchLocations = new ArrayList<String>();
        for (PatchReference patch: applicablePatches) {
            patchLocations.add(patch.getLocation());
        }

        if (!applicablePatches.isEmpty()) {
            // The boolean result is only logged, and verification runs either way, so missing
            // patches are reported even when the call reports success.
            if (BinaryPatchingHelper.getInstance().applyBinaryPatching(patchLocations,_oracleHome)) {
                _logger.info("Applying " +phaseName+" succeeded.");
            }
            else {
                _logger.warning("Applying " +phaseName+" failed.");
            }
            verifyInstallation(applicablePatches, phaseName);
        } else {
            _logger.info("No patches to be applied in phase "+ phaseName+".");
        }
    }

    /**
     * Keeps a patch only when it applies to the current platform and it either lists no required
     * components or all of them are installed. Example: a patch requiring A 1.0 is kept when A 1.0
     * and B 2.0 are installed, while one requiring A 1.0 and C 3.0 is skipped with a warning.
     */
    private List<PatchReference> getApplicablePatches(List<PatchReference> availablePatches){
        List<PatchReference> applicablePatches = new ArrayList<PatchReference>();
        Set<Reference> installedComponents = new HashSet<Reference>();

        try {
            // If the inventory cannot be read, installedComponents stays empty, so only patches
            // with no required components pass.
            OracleHomeInventory inventory = InventoryFactory
                    .getOracleHomeInventory(new File(_oracleHome));
            for (Component comp: (Set<Component>)inventory.getInstalledComponents()){
                installedComponents.add(new com.oracle.cie.gdr.dao.cmn.Reference(
                        comp.getName(), comp.getVersion()));
            }
        } catch (InventoryException e) {
            _logger.severe("Error while reading the Inventory");
            _logger.severe(e.getMessage());
        }

        for (PatchReference patchRef: availablePatches) {
            // Patches for another platform are dropped without a log entry.
            if (NextGenPatchHelper.getInstance().isPatchApplicableOnCurrentPlatorm(patchRef.getLocation(), _installerSession)) {
                Set<Reference> patchComponents = new HashSet<Reference>(NextGenPatchHelper
                        .getInstance().getRequiredComponentsFromPatch(
                                patchRef.getLocation()));

                // containsAll compares these Reference objects through their equals method.
                if (patchComponents.isEmpty() ||
                        installedComponents.containsAll(patchComponents)) {
                    _logger.info("Adding patch " + patchRef.toString()
                            + " to the list of available patches.");
                    applicablePatches.add(patchRef);

                } else {
                    _logger.warning("Skiping patch "
                            + patchRef.toString()
                            + ". Required components are not installed.");
                }
            }
        }
        return applicablePatches;
    }

    /**
     * Opens the inventory again after patching so that it reflects the new state, and treats each
     * patch whose ID has no installed entry as failed.
     */
    private void verifyInstallation(List<PatchReference> patches,
            String phaseName) {
        try {
            OracleHomeInventory inventory = InventoryFactory
                    .getOracleHomeInventory(new File(_oracleHome));
            List<String> failedPatches = new ArrayList<String>();
            // Collects the failed IDs one per line, so they appear in a single log entry.
            String failedPatchesStr = "";
            for (PatchReference patch: patches) {
                String patchId = String.valueOf(patch.getPatchID());
                Patch installedPatch = inventory.getInstalledPatch(patchId);
                if (installedPatch == null) {
                    failedPatches.add(patchId);
                    failedPatchesStr = failedPatchesStr + patchId + System.lineSeparator();
                }
            }

            if (!failedPatches.isEmpty()) {
                _logger.warning("Error applying patches: " + System.lineSeparator() + failedPatchesStr);
                for (String patchId: failedPatches) {
                    // Warnings reach the user only when the listener is a NextGenInstallOperator,
                    // with one message per failed patch; with any other listener they stay in the
                    // log.
                    if (_progressListener != null && _progressListener instanceof NextGenInstallOperator) {
                        ((NextGenInstallOperator)_progressListener).addWarningMessage(phaseName + " - Error applying patch: " + patchId);
                    }
                }

            }
        } catch (InventoryException e) {
            // A read failure here leaves the patches unverified, and no warnings are added.
            _logger.severe("Error while reading the Inventory");
            _logger.severe(e.getMessage());
        }
    }

    /**
     * The operation holds nothing that needs releasing, so this is empty.
     */
    @Override
    public void dispose() {
    }

}
