/*
 * Contract for product wrappers around the middleware platform: building an environment model from
 * a file or by discovery, stopping and starting servers and node manager for a target, turning the
 * model into this tool's Topology and running configuration patching. Lifecycle calls return an
 * ActionResultWrapper whose status and per-target child results the caller checks.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.Collection;

public interface FmwPlatformWrapper {

    // topology methods
    public abstract boolean hasEnvironmentModel();

    public abstract void buildEnvironmentModelFromFile(File topologyFile, CredentialManager credentialManager) throws OPatchAutoException;

    public abstract void buildEnvironmentModelFromDiscovery(PatchSession patchSession, PatchTarget patchTarget) throws OPatchAutoException;

    /**
     * The lifecycle calls act on the environment model, which a build method is expected to have
     * produced first.
     */
    public abstract ActionResultWrapper stopServers(PatchSession patchSession, PatchTarget patchTarget) throws OPatchAutoException;

    public abstract ActionResultWrapper stopNodeManager(PatchSession patchSession, PatchTarget patchTarget) throws OPatchAutoException;

    public abstract ActionResultWrapper startNodeManager(PatchSession patchSession, PatchTarget patchTarget) throws OPatchAutoException;

    /**
     * Servers named in serversToIgnore are left out of the start.
     */
    public abstract ActionResultWrapper startServers(PatchSession patchSession, PatchTarget patchTarget, Collection<String> serversToIgnore) throws OPatchAutoException;

    public abstract Topology buildOPatchAutoTopology(final CredentialManager credentialManager, final ProductType productType) throws OPatchAutoException;

    public abstract String getTopologyString();

    /**
     * Declares no checked exception, so failures reach the caller inside the returned result.
     */
    public abstract PatchActionResult executeOcp(PatchSession patchSession, PatchTarget patchTarget);

}
