package com.oracle.cie.gdr.external;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.selection.SelectableFeatureSet;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeModel;

/**
 * What an installer front end chooses and reads before an installation: the install type or the
 * feature sets to install, and the sizes of the selection.
 */
public interface InstallerSession
{
    /**
     * Checks the current choice against the home; dependency problems come out as
     * DependencyException.
     */
    void validateInstallation() throws DependencyException, GdrException;

    /**
     * InstallTypeImpl is equal by name, so this set holds one install type per name.
     */
    Set<InstallType> getInstallTypes();

    InstallType getDefaultInstallType();

    InstallType getInstallType();

    void setInstallType(InstallType installType) throws DependencyException, GdrException;

    void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException;

    Set<FeatureSet> getCurrentlySelectedFeatures();

    void setAuxiliaryDirectoryMap(String name) throws GdrException;

    /**
     * Each external feature reference with the list of distribution references given for it.
     */
    Map<ExternalFeatureReference, List<Reference>> getExternalDistributions();

    long getFeatureSize(Reference featureRef);

    /**
     * The size of the whole current selection; getFeatureSize gives one feature set's share.
     */
    long getTotalInstallationSize();

    /** the home to install into */
    File getHomeDir();

    /**
     * Declared to throw GdrException, so a home can be refused here rather than at install time.
     */
    void setHomeDir(File homeDir) throws GdrException;

    ServiceHolder getServiceHolder();

    /**
     * True when the distribution has the component (of that version; any version when null).
     */
    boolean containsComponent(String name, String version);

    /**
     * The feature sets of the distribution offered for selection, with whether each is selected;
     * with visibleOnly, without the stand-ins for external feature sets; with selectedOnly, only
     * the selected ones.
     */
    List<SelectableFeatureSet> getSelectableFeatureSets(boolean visibleOnly, boolean selectedOnly);

    /**
     * The feature sets of the distribution as a tree (feature sets, below each its components), to
     * show; with includeInstalled also those the home holds already.
     */
    TreeModel getFeatureSelectionTreeModel(boolean includeInstalled);

    /**
     * As getFeatureSelectionTreeModel(includeInstalled); with selectedOnly, the selected feature
     * sets only.
     */
    TreeModel getFeatureSelectionTreeModel(boolean includeInstalled, boolean selectedOnly);
}
