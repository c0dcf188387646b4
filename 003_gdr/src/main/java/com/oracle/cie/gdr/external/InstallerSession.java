package com.oracle.cie.gdr.external;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an installer front end chooses and reads before an installation: the install type or the
 * feature sets to install, and the sizes of the selection.
 */
public interface InstallerSession
{
    void validateInstallation() throws DependencyException, GdrException;

    Set<InstallType> getInstallTypes();

    InstallType getDefaultInstallType();

    InstallType getInstallType();

    void setInstallType(InstallType installType) throws DependencyException, GdrException;

    void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException;

    Set<FeatureSet> getCurrentlySelectedFeatures();

    void setAuxiliaryDirectoryMap(String name) throws GdrException;

    Map<ExternalFeatureReference, List<Reference>> getExternalDistributions();

    long getFeatureSize(Reference featureRef);

    long getTotalInstallationSize();
}
