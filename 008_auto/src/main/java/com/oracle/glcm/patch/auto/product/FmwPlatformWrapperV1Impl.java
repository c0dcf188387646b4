/*
 * Connects the V1 FMW platform environment model and action framework to OPatchAuto's own topology
 * and instance objects. Instance properties are filled in two ways: buildOPatchAutoTopology turns
 * the whole environment model into hosts, homes and instances, while
 * populateInstanceProperties(PatchTarget, ...) matches one discovered target to its servers by
 * host address and path. Both routes write the same instance properties (serverIds, isAdminServer,
 * domainId, homeId, nodemanagerId and InstancePropertiesLoaded). The start and stop methods read
 * these properties back to build action targets. Each start or stop call first rebuilds the
 * environment model through discovery, then runs a standard startServers or stopServers action and
 * wraps the ActionResult.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.fmwplatform.actionframework.Action;
import oracle.fmwplatform.actionframework.ActionFactory;
import oracle.fmwplatform.actionframework.ActionResult;
import oracle.fmwplatform.actionframework.ActionStatusCode;
import oracle.fmwplatform.actionframework.exceptions.ActionFactoryInitException;
import oracle.fmwplatform.actionframework.exceptions.ActionInvocationException;
import oracle.fmwplatform.credentials.exception.FMWCredentialsException;
import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.EnvironmentModelBuilder;
import oracle.fmwplatform.envspec.model.EnvironmentModelTarget;
import oracle.fmwplatform.envspec.model.topology.Domain;
import oracle.fmwplatform.envspec.model.topology.Host;
import oracle.fmwplatform.envspec.model.topology.MappedDomain;
import oracle.fmwplatform.envspec.model.topology.MappedOracleHome;
import oracle.fmwplatform.envspec.model.topology.NodeManager;
import oracle.fmwplatform.envspec.model.topology.OracleHome;
import oracle.fmwplatform.envspec.model.topology.ServerBinding;

/**
 * Works on the environment model held by the base class through hasEnvironmentModel and
 * getEnvironmentModel, so model-dependent methods need that model to be built first.
 */
public class FmwPlatformWrapperV1Impl extends CommonFmwPlatformWrapperImpl{

    private static final Logger _log = 
            Logger.getLogger(FmwPlatformWrapperV1Impl.class.getName());
    
    public FmwPlatformWrapperV1Impl() {
    }

    /**
     * Finds which servers of domainId run on the target's host in three passes. First it keeps the
     * server bindings whose listen address equals one of the host's resolved addresses. Next it
     * narrows that set to the refs of the first mapped domain whose home path and domain path
     * match the target. Last it works out the admin flag and the comma-joined id list. It throws
     * 71043 when no servers remain, and turns envspec errors into 71068.
     */
    @Override
    protected void populateInstanceProperties(PatchTarget patchTarget,
                                              EnvironmentModel environmentModel,
                                              String domainId) throws OPatchAutoException {
        try {
            Domain domain = environmentModel.getDomainById(domainId);
            //get AdminServer ID
            String adminServerId = domain.getAdminServerId();
            String hostname = patchTarget.getHost().getHost();
            // A host can resolve to several addresses (multi-IP), so every later address
            // comparison is made against this whole set.
            Set<String> hostAddresses = OPatchAutoHelper.getHostAddresses(hostname);
            //Support for Multi-IP
            //get all server bindings and check if any of them are associated with this instance ip
            List<ServerBinding> serverBindings = domain.getServerBindings();
            // LinkedHashSet keeps the bindings in order and drops duplicate refs, so each server
            // appears once in the joined serverIds, in discovery order.
            Set<String> serverRefs = new LinkedHashSet<>();
            for(ServerBinding serverBinding : serverBindings) {
                String address = serverBinding.getListenAddress();
                // A binding with no usable listen address cannot be tied to a host, so it is
                // skipped. If every binding is like this, the set stays empty and error 71043
                // follows.
                if(StringUtil.isNullOrEmpty(address, true) ||
                   "localhost".equalsIgnoreCase(address) ||
                   "127.0.0.1".equals(address)) {
                    _log.warning("Encountered server binding with no listen address defined or a "+
                                 "localhost/127.0.0.1 listen address.  " + 
                                 "This type of configuration may limit the ability to locate a "+
                                 "specific server in the discovered environment model. " +
                                 "Please define listen addresses in your domain configuration or "+
                                 "provide a topology file which defines the hosts which require "+
                                 "patching.");
                    continue;
                }
                // Plain string equality is used, so a binding listening on a hostname only matches
                // when that exact string is among the resolved addresses.
                for (String hostAddress: hostAddresses) {
                    if (hostAddress.equals(address)) {
                        String serverId = serverBinding.getServerRef();
                        serverRefs.add(serverId);
                        break;
                    }
                }
            }
            Instance instance = patchTarget.getInstance();
            boolean foundDomain = false;
            //find the mapped domain this instance one belongs to
            List<Host> fmwHosts = environmentModel.getHosts();
            for (Host fmwHost : fmwHosts) {
                // The model host is chosen by checking whether its address string is in the
                // resolved address set.
                if(hostAddresses.contains(fmwHost.getAddress())) {
                    List<MappedOracleHome> mappedOracleHomes = fmwHost.getMappedOracleHomes();
                    for (MappedOracleHome mappedOracleHome : mappedOracleHomes) {
                        // Oracle home and domain locations are compared with pathsMatch rather
                        // than with string equality.
                        if (pathsMatch(mappedOracleHome.getOracleHome().getPath(),
                                       patchTarget.getHome(true).getLocation())) {
                            List<MappedDomain> mappedDomains = mappedOracleHome.getMappedDomains();
                            for (MappedDomain mappedDomain : mappedDomains) {
                                if(pathsMatch(mappedDomain.getDomain().getPath(), instance.getLocation())) {
                                    List<String> modelServerRefs = mappedDomain.getServerRefs();
                                    // A mapped domain with no server refs does not count as found,
                                    // so the search goes on. If no mapped domain is ever found,
                                    // serverRefs is not narrowed and keeps every address match
                                    // from every domain.
                                    if (!modelServerRefs.isEmpty()) {
                                        foundDomain = true;
                                        //remove any server refs that are not in this mapped domain
                                        Iterator<String> it = serverRefs.iterator();
                                        while (it.hasNext()){
                                            String serverRef = it.next();
                                            if (!modelServerRefs.contains(serverRef)) {
                                                it.remove();
                                            } else {
                                                // The node manager id is recorded only when at least
                                                // one address-matched ref belongs to this mapped
                                                // domain.
                                                NodeManager nodeManager = mappedDomain.getNodeManager();
                                                if (nodeManager != null) {
                                                    instance.setProperty(InstanceProperties.nodemanagerId.name(), 
                                                                         nodeManager.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                                // These three breaks carry the "found" state out through the
                                // nested loops, so the first matching mapped domain wins.
                                if (foundDomain) {
                                    // found it
                                    break;
                                }
                            }
                        }
                        if (foundDomain) {
                            // found it
                            break;
                        }
                    }
                }
                if (foundDomain) {
                    break;
                }
            }
            //check if servers empty
            //throw exception if so
            if (serverRefs.isEmpty()) {
                // Reached when no server on this host could be matched, either by address or after
                // narrowing to the mapped domain.
                throw new OPatchAutoException("71043",
                                              new Object[] { patchTarget });
            }
            boolean isAdminServer = false;
            //check if admin server
            for (String serverRef : serverRefs) {
                // The instance is flagged as admin if any retained ref equals the domain's admin
                // server id.
                if(serverRef.equals(adminServerId)) {
                    isAdminServer = true;
                    break;
                }
            }
            String refsString = null;
            //set serverids
            for(String serverRef : serverRefs) {
                // Joins the refs in set order, for example {"AdminServer", "ms1"} becomes
                // "AdminServer,ms1".
                refsString = refsString == null ? serverRef : refsString + "," +serverRef;
            }
            // Find the ID for the OracleHome on which this instance discovery
            // was done. Add it as a property of the instance.
            for (OracleHome oracleHome : environmentModel.getOracleHomes()) {
                if (pathsMatch(oracleHome.getPath(),patchTarget.getHome(true).getLocation())) {
                    instance.setProperty(InstanceProperties.homeId.name(),oracleHome.getId());
                }
            }
            instance.setProperty(InstanceProperties.serverIds.name(),refsString);
            //set isadminserver
            instance.setProperty(InstanceProperties.isAdminServer.name(),String.valueOf(isAdminServer));
            //set domainId
            instance.setProperty(InstanceProperties.domainId.name(),domainId);
            // The loaded marker is written last, so it is set only after all the other properties
            // were stored without an exception.
            instance.setProperty(InstanceProperties.InstancePropertiesLoaded.name(), "true");
        } catch (FMWEnvSpecException e) {
            throw new OPatchAutoException("71068", e, new Object[] {patchTarget});
        }
        
    }

    /**
     * Returns null when there is no environment model. Otherwise each model host becomes a
     * topology host, with its credential looked up by address. Each mapped Oracle home becomes a
     * Home on that host, and each mapped domain becomes an Instance under that home, tagged with
     * productType and given its properties from the model.
     */
    @Override
    public Topology buildOPatchAutoTopology(CredentialManager credsManager,
                                            ProductType productType)
                                     throws OPatchAutoException {
        Topology topology = null;
        if (hasEnvironmentModel()) {
            // LinkedHashSet keeps hosts in model order for the resulting topology.
            Set<com.oracle.glcm.patch.auto.topology.Host> hosts = 
                new LinkedHashSet<com.oracle.glcm.patch.auto.topology.Host>();  

            List<Host> fmwHosts = getEnvironmentModel().getHosts();
            for (Host fmwHost : fmwHosts) {
                com.oracle.glcm.patch.auto.topology.Host host = 
                    TopologyFactory.getHost(fmwHost.getAddress(),
                                            credsManager.getCredential(fmwHost.getAddress()));
                hosts.add(host);
                
                List<MappedOracleHome> mappedOracleHomes = fmwHost.getMappedOracleHomes();
                for (MappedOracleHome mappedOracleHome : mappedOracleHomes) {
                    Home home = TopologyFactory.getHome(mappedOracleHome.getOracleHome().getPath(), null, host);
                    host.addHome(home);

                    List<MappedDomain> mappedDomains = mappedOracleHome.getMappedDomains();
                    for (MappedDomain mappedDomain : mappedDomains) {
                        Instance instance = 
                            TopologyFactory.getInstance(mappedDomain.getDomain().getPath(), home);
                        
                        try {
                            // Calls the private overload, which takes all of the mapped domain's
                            // servers without any address filtering. Its envspec errors are
                            // wrapped without a message code.
                            populateInstanceProperties(instance,
                                                       fmwHost,
                                                       mappedOracleHome,
                                                       mappedDomain);
                        } catch (FMWEnvSpecException e) {
                            throw new OPatchAutoException(e);
                        }
                        
                        instance.addProductType(productType);
                        
                        home.addInstance(instance);
                    }
                }
            }
            // The host set is converted to an array in insertion order for TopologyFactory.
            topology = TopologyFactory.getTopology(hosts.toArray(new com.oracle.glcm.patch.auto.topology.Host[hosts.size()]));
        }
        
        return topology;
    }

    
    /**
     * Fills instance properties straight from the model mapping. serverIds is every server ref of
     * the mapped domain joined by commas, and isAdminServer is true if any ref equals the domain's
     * admin server id. A null admin id always gives false.
     */
    private void populateInstanceProperties(Instance instance,
                                            Host fmwHost,
                                            MappedOracleHome mappedOracleHome,
                                            MappedDomain mappedDomain)
                                     throws FMWEnvSpecException {
        instance.setProperty(InstanceProperties.hostId.name(),fmwHost.getId());
        instance.setProperty(InstanceProperties.homeId.name(),mappedOracleHome.getOracleHome().getId());

        boolean isAdminServer = false;
        String adminServerId = mappedDomain.getDomain().getAdminServerId();
        String serverRefs = null;
        List<String> serverRefsList = mappedDomain.getServerRefs();
        for (String serverRef : serverRefsList) {
            if (adminServerId != null && adminServerId.equals(serverRef)) {
                isAdminServer = true;
            }
            serverRefs = serverRefs == null ? serverRef : serverRefs + "," + serverRef;
        }

        // No refs would leave serverIds null, so it is stored as an empty string instead. The
        // start and stop methods can then split it without failing and simply get no server
        // targets.
        if (null == serverRefs) {
            serverRefs = "";
        }

        instance.setProperty(InstanceProperties.serverIds.name(),serverRefs);
        instance.setProperty(InstanceProperties.isAdminServer.name(),isAdminServer+"");
        instance.setProperty(InstanceProperties.domainId.name(),mappedDomain.getDomain().getId());
        NodeManager nodeManager = mappedDomain.getNodeManager();
        // nodemanagerId is left unset when the mapped domain has no node manager, and the
        // start/stop methods read that as "no node manager".
        if (nodeManager != null) {
            instance.setProperty(InstanceProperties.nodemanagerId.name(),nodeManager.getId());
        }
        instance.setProperty(InstanceProperties.InstancePropertiesLoaded.name(), "true");
    }
    
    /**
     * Rebuilds the model, then stops every server listed in the instance's serverIds within
     * domainId. If serverIds was never set, the split fails and the error is reported as 71034,
     * like every other failure in this method.
     */
    public ActionResultWrapper stopServers(PatchSession patchSession, PatchTarget patchTarget) 
    throws OPatchAutoException {
        buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        try {
            String actionName = "fmwplatform_standardactions.stopServers";
            String oracleHomePath = OPatchAutoHelper.getOPatchAutoHome();
            String serverIds = patchTarget.getInstance().getProperty(InstanceProperties.serverIds.name());
            String domainId = patchTarget.getInstance().getProperty(InstanceProperties.domainId.name());
            String nodemanagerId = 
                patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
            List<EnvironmentModelTarget> targets = new ArrayList<EnvironmentModelTarget>();

            // Empty entries are skipped, so a serverIds of "" produces no server targets.
            for (String serverId : serverIds.split(",")) {
                if (serverId.isEmpty())
                    continue;
                targets.add(new EnvironmentModelTarget(domainId, serverId,
                                                       EnvironmentModelTarget.EnvironmentModelScopeType.Server));            
            }
            Map<String, String> extraParameters = new HashMap<String, String>();
            // When no node manager id was recorded, the action is told to run without one through
            // NoNodeManager=True.
            if (StringUtil.isNullOrEmpty(nodemanagerId)) {
                extraParameters.put("NoNodeManager", "True");
            }
            return performStartStopAction(oracleHomePath, getEnvironmentModel(), 
                                          targets, actionName, extraParameters);
        } catch (Exception e) {
            throw new OPatchAutoException("71034", e, new Object[] {patchTarget});
        }
    }
    
    /**
     * Stops the node manager through the same stopServers action, using a single target scoped
     * only by the node manager id, with no server or scope type and no extra parameters. Failures
     * are reported as 71035.
     */
    public ActionResultWrapper stopNodeManager(PatchSession patchSession, PatchTarget patchTarget)
    throws OPatchAutoException {
        buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        try {
            String actionName = "fmwplatform_standardactions.stopServers";
            String oracleHomePath = OPatchAutoHelper.getOPatchAutoHome();
            String nodemanagerId = 
                patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
            List<EnvironmentModelTarget> targets = new ArrayList<EnvironmentModelTarget>();
            targets.add(new EnvironmentModelTarget(nodemanagerId, null, null));
            return performStartStopAction(oracleHomePath, getEnvironmentModel(), 
                                          targets, actionName, null);
        } catch (Exception e) {
            throw new OPatchAutoException("71035", e, new Object[] {patchTarget});
        }
    }

    
    /**
     * Mirror of stopNodeManager that uses the startServers action, with failures reported as
     * 71036.
     */
    public ActionResultWrapper startNodeManager(PatchSession patchSession, PatchTarget patchTarget)
    throws OPatchAutoException {
        buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        try {
            String actionName = "fmwplatform_standardactions.startServers";
            String oracleHomePath = OPatchAutoHelper.getOPatchAutoHome();
            String nodemanagerId = 
                patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
            List<EnvironmentModelTarget> targets = new ArrayList<EnvironmentModelTarget>();
            targets.add(new EnvironmentModelTarget(nodemanagerId, null, null));
            return performStartStopAction(oracleHomePath, getEnvironmentModel(),
                                          targets, actionName, null);
        } catch (Exception e) {
            throw new OPatchAutoException("71036", e, new Object[] {patchTarget});
        }
    }

    
    /**
     * Starts servers from the instance's serverIds, filtered by serverRefs. A null or empty
     * serverRefs means start them all; otherwise only ids in both lists are started. For example,
     * serverIds "AdminServer,ms1" with serverRefs ["ms1"] gives one target, ms1. Failures are
     * reported as 71037.
     */
    public ActionResultWrapper startServers(PatchSession patchSession, PatchTarget patchTarget, 
                                            Collection<String> serverRefs) throws OPatchAutoException{
        buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        try {
            String actionName = "fmwplatform_standardactions.startServers";
            String oracleHomePath = OPatchAutoHelper.getOPatchAutoHome();
            String serverIds = 
                patchTarget.getInstance().getProperty(InstanceProperties.serverIds.name());
            String domainId = 
                patchTarget.getInstance().getProperty(InstanceProperties.domainId.name());
            String nodemanagerId = 
                patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
            List<EnvironmentModelTarget> targets = new ArrayList<EnvironmentModelTarget>();
            for (String serverId : serverIds.split(",")) {
                if (!serverId.isEmpty() && (serverRefs == null || serverRefs.isEmpty() || serverRefs.contains(serverId))) {
                    targets.add(new EnvironmentModelTarget(domainId, serverId,
                                                           EnvironmentModelTarget.EnvironmentModelScopeType.Server));            
            
                }
            }
            Map<String, String> extraParameters = new HashMap<String, String>();
            if (StringUtil.isNullOrEmpty(nodemanagerId)) {
                extraParameters.put("NoNodeManager", "True");
            }
            return performStartStopAction(oracleHomePath, getEnvironmentModel(),
                                          targets, actionName, extraParameters);
        } catch (Exception e) {
            throw new OPatchAutoException("71037", e, new Object[] {patchTarget});
        }
    }

    /**
     * Populates the given model from live discovery, scoped by a target built from scopeValue. It
     * returns the builder's result, which callers must use in place of the model they passed in.
     */
    @Override
    protected EnvironmentModel buildEnvironmentModelFromDiscovery(EnvironmentModelBuilder environmentModelBuilder,
                                                                  EnvironmentModel environmentModel,
                                                                  String scopeValue,
                                                                  Class envClass)
                                                           throws FMWEnvSpecException, 
                                                                  FMWCredentialsException {
        environmentModel = 
                environmentModelBuilder.populateFromEnvironment(environmentModel, 
                                                                new EnvironmentModelTarget(scopeValue), 
                                                                envClass);
        return environmentModel;
    }

    /**
     * Gets an Action for the OPatchAuto home, runs the named action on the targets, then closes
     * the action before wrapping the result. A null extraParameters map is passed through as is.
     */
    private ActionResultWrapper performStartStopAction(String oracleHomePath,
                                                       EnvironmentModel envModel,
                                                       List<EnvironmentModelTarget> targets,
                                                       String actionName, Map<String, String> extraParameters)
                                                throws ActionInvocationException,
                                                       ActionFactoryInitException {
        Action action = ActionFactory.getAction(oracleHomePath);
        ActionResult result = action.invokeAction(actionName, envModel, 
                                                  targets, extraParameters);
        action.closeAction();

        return new FmwPlatformWrapperV1Impl.ActionResultWrapperV1Impl(result);
    }
    
    /**
     * Topology passing is never enabled in the V1 wrapper.
     */
    public boolean isPassTopologyEnabled() {
        return false;
    }
    
    /**
     * Needs an environment model to exist, since it reads the model's topology directly.
     */
    public String getTopologyString() {
        return getEnvironmentModel().getTopology().toCompactString();
    }

    /**
     * Non-static inner wrapper that maps the action status code to booleans. SUCCESS,
     * SUCCESS_NO_ACTION and FAILURE each turn on exactly one check, and any other code leaves all
     * three false.
     */
    public class ActionResultWrapperV1Impl implements ActionResultWrapper {
        ActionResult _actionResult;

        public ActionResultWrapperV1Impl(final ActionResult actionResult) {
            _actionResult = actionResult;
        }

        public boolean isSuccess() {
            return (_actionResult.getStatusCode() == 
                    ActionStatusCode.SUCCESS);
        }

        public boolean isSuccessNoAction() {
            return (_actionResult.getStatusCode() == 
                    ActionStatusCode.SUCCESS_NO_ACTION);
        }

        public boolean isFailure() {
            return (_actionResult.getStatusCode() == 
                    ActionStatusCode.FAILURE);
        }

        public String getStatusDetail() {
            return _actionResult.getStatusDetail();
        }

        public String getStatusCodeString() {
            return _actionResult.getStatusCode().toString();
        }

        /**
         * With no child results, the wrapper covers this same result for any targetId. Otherwise
         * it returns the first child whose target scope equals targetId, or null when none
         * matches. targetId must be non-null whenever child results exist.
         */
        public ActionResultWrapper getChildResultForTarget(final String targetId) {
            ActionResultWrapper actionResult = null;

            List<ActionResult> results = _actionResult.getActionResultList();
            if (results == null || results.isEmpty()) {
                actionResult = new FmwPlatformWrapperV1Impl.ActionResultWrapperV1Impl(_actionResult);
            } else {
                for(ActionResult result : results) {
                    if (result.getTarget() != null && 
                        targetId.equals(result.getTarget().getScope())) {
                        actionResult = new FmwPlatformWrapperV1Impl.ActionResultWrapperV1Impl(result);
                        break;
                    }
                }
            }

            return actionResult;
        }

        public String toString() {
            return _actionResult.toString();
        }

    }

}
