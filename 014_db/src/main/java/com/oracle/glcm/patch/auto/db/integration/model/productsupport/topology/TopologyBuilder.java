/*
 * Contract for building a database topology. createSystemInstance prepares the planner's system
 * instance, validate checks it against the config graph, and buildTopology runs the whole
 * sequence. AbstractTopologyBuilder calls createSystemInstance only when no config graph exists,
 * and calls validate before the instance XML is written.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.SystemInstance;

import java.util.List;
import java.util.Map;

public interface TopologyBuilder {
    
    public void createSystemInstance() throws OPatchAutoException;
    
    /**
     * Returns the failed validations; AbstractTopologyBuilder treats a null or empty list as
     * success.
     */
    public List<ValidationResult> validate(SystemInstance systemInstance, ConfigGraph configGraph) throws OPatchAutoException;
    
    public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException;
    
    public void setDefaultProductTypeRequired( boolean isDefaultProductTypeRequired);
    
    public Topology getTopology();

    public Map<String, String> getLibPathMap();
}
