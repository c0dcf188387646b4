/*
 * Builds the OPatchAuto host/home/instance topology from a platform environment model, and starts
 * and stops WebLogic servers and node managers through the v2 action framework. The model comes
 * from the superclass (`getEnvironmentModel`, `buildEnvironmentModelFromDiscovery`). All model
 * queries go through one lazily created `EnvironmentModelHelper`. Both
 * `populateInstanceProperties` variants record the host, home, domain, comma-joined server ids,
 * admin flag and node manager id as string properties on an `Instance`. The start and stop methods
 * first rediscover the model, then read those properties back to build `ModelTarget` lists for
 * `performStartStopAction`. That method runs the named action and wraps its result in an
 * `ActionResultWrapperV2Impl`.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.fmwplatform.actionframework.api.v2.Action;
import oracle.fmwplatform.actionframework.api.v2.ActionFactory;
import oracle.fmwplatform.actionframework.api.v2.ActionResult;
import oracle.fmwplatform.actionframework.api.v2.ActionStatusCode;
import oracle.fmwplatform.actionframework.api.v2.DefaultActionFactoryLocator;
import oracle.fmwplatform.actionframework.api.v2.exceptions.ActionException;
import oracle.fmwplatform.credentials.exception.FMWCredentialsException;
import oracle.fmwplatform.envspec.environment.topology.DiscoveryOptions;
import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.helper.EnvironmentModelHelper;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.EnvironmentModelBuilder;
import oracle.fmwplatform.envspec.model.targets.ModelTarget;
import oracle.fmwplatform.envspec.model.targets.ModelTargetFactory;

/**
 * Platform wrapper for the v2 action framework, built on the shared behaviour in
 * `CommonFmwPlatformWrapperImpl`.
 */
public class FmwPlatformWrapperV2Impl extends CommonFmwPlatformWrapperImpl {
	
	private static final Logger _log = Logger.getLogger(FmwPlatformWrapperV2Impl.class.getName());
	
	/*
	 * Members for EnvironmentModelHelper
	 */
	private EnvironmentModelHelper _envModelHelper;
	
	//for environment model helper, created lazily
	private EnvironmentModelHelper getEnvModelHelper(){
		// The helper is built on first use and then reused by every model query in this class.
		if(_envModelHelper == null){
			_envModelHelper = new EnvironmentModelHelper();
		}
		return _envModelHelper;
	}
	
	@Override
	public Topology buildOPatchAutoTopology(CredentialManager credentialManager, ProductType productType) throws OPatchAutoException {
		// Stays null when no environment model is available, so callers get a null topology rather
		// than an empty one.
		Topology topology = null;
	    if(hasEnvironmentModel()){
	        // A `LinkedHashSet` keeps hosts in the order the model lists them and skips a host
	        // equal to one already added.
	        Set<Host> hosts = new LinkedHashSet<Host>();

	        List<String> hostIds = getEnvModelHelper().getHostIds(getEnvironmentModel());
	        for(String hostId : hostIds){
	            String hostAddress = getEnvModelHelper().getHostAddress(getEnvironmentModel(), hostId);
	            // Credentials are looked up by the resolved host address, not by the model's host
	            // id, so the credential manager must be keyed by address.
	            Host h = TopologyFactory.getHost(hostAddress,credentialManager.getCredential(hostAddress));
	            hosts.add(h);

	            List<String> homeIds = getEnvModelHelper().getOracleHomeIdsForHost(getEnvironmentModel(),hostId);
	            for(String homeId : homeIds){
	                String homePath = getEnvModelHelper().getOracleHomePath(getEnvironmentModel(),homeId);
	                Home home = TopologyFactory.getHome(homePath,null,h);
	                h.addHome(home);

	                List<String> domainIds = getEnvModelHelper().getDomainIds(getEnvironmentModel(), homeId);
	                for(String domainId : domainIds){
	                	String domainPath = getEnvModelHelper().getDomainPath(getEnvironmentModel(), domainId);
	                    Instance instance = TopologyFactory.getInstance(domainPath,home);
	                	// The checked model exception is wrapped so callers only need to handle
	                	// `OPatchAutoException`.
	                	try { 
	                		populateInstanceProperties(instance, hostId, homeId, domainId); 
	                	}catch (FMWEnvSpecException fese) {
			        		throw new OPatchAutoException(fese);
			        	}
	                    // Every instance built here is tagged with the same product type passed in
	                    // by the caller.
	                    instance.addProductType(productType);
	                    home.addInstance(instance);
	                }

	            }
	        }
	        // The host array follows the set's insertion order, which is the model's host order.
	        topology = TopologyFactory.getTopology(hosts.toArray(new Host[hosts.size()]));
	    }
	    return topology;
	}
	
	/**
	 * Fills an instance built by `buildOPatchAutoTopology`. Server ids are found by matching any
	 * address of the instance's host together with the domain and home locations. The instance
	 * counts as an admin server when the domain's admin server id is among the matches.
	 */
	private void populateInstanceProperties(Instance instance, String hostId, String oracleHomeId, String domainId)
	        throws FMWEnvSpecException, OPatchAutoException {

	        instance.setProperty(InstanceProperties.hostId.name(), hostId);
	        instance.setProperty(InstanceProperties.homeId.name(), oracleHomeId);

	        String adminServerId = getEnvModelHelper().getAdminServerId(getEnvironmentModel(),
	                domainId);
	        boolean isAdminServer = false;

	        String serverHandle = null;

	        // Copied into a `List` because the helper's server and node manager lookups take a
	        // list of addresses.
	        List<String> listenAddresses = new ArrayList<String>(OPatchAutoHelper.getHostAddresses(instance.getHost().getHost()));
			
	        List<String> serverIds = getEnvModelHelper()
	                .getServerIds(getEnvironmentModel(), listenAddresses, instance.getLocation(),instance.getHome().getLocation());

	        for (String serverId : serverIds) {
	            // Once a match sets the flag it stays true. If the domain has no admin server id,
	            // the flag stays false.
	            if ((adminServerId != null) && adminServerId.equals(serverId)) {
	                isAdminServer = true;
	            }
	            // Server ids are joined with commas. For example, matches "AdminServer" and "ms1"
	            // give "AdminServer,ms1", which `stopServers` and `startServers` later split back
	            // apart.
	            serverHandle =
	                    serverHandle == null ? serverId : serverHandle + "," + serverId;
	        }

	        // An empty handle split on commas yields one empty piece, which the start and stop
	        // loops skip, so no server targets are built.
	        if (serverHandle == null) {
	            // no servers found: set an empty string instead of
	            // throwing an exception
	            serverHandle = "";
	        }

	        instance.setProperty(InstanceProperties.serverIds.name(), serverHandle);

	        // Stored as the string "true" or "false", because instance properties hold strings.
	        instance.setProperty(InstanceProperties.isAdminServer.name(),
	                isAdminServer + "");
	        instance.setProperty(InstanceProperties.domainId.name(), domainId);

	        // set node manager
	        String nodeManagerId = getEnvModelHelper().getNodeManagerId(getEnvironmentModel(), listenAddresses, instance.getLocation(),instance.getHome().getLocation());

	        // The node manager property is left unset when the lookup is blank. The node manager
	        // start and stop methods then read null for it.
	        if (!StringUtil.isNullOrEmpty(nodeManagerId, true)) {
	            instance.setProperty(InstanceProperties.nodemanagerId.name(), nodeManagerId);
	        }
	        // The loaded marker is written last, after every other property, so it is only present
	        // when population got this far without throwing.
	        instance.setProperty(InstanceProperties.InstancePropertiesLoaded.name(), "true");

	    }
	
	/**
	 * Fills the properties for a patch target against a given model and domain. Unlike the private
	 * variant, it warns about servers with unusable listen addresses. It fails with "71043" when
	 * no server matches the target host. It asks the helper per server whether that server is an
	 * admin server, and resolves the host id from the host's addresses.
	 */
	@Override
	protected void populateInstanceProperties(PatchTarget patchTarget, EnvironmentModel envModel, String domainId) throws OPatchAutoException {
		try{
		//check listen address validity
        List<String> serverIds = getEnvModelHelper().getServerIds(envModel, domainId);
        for(String serverId: serverIds){
        	String serverBindingListenAddress = getEnvModelHelper().getServerListenAddress(envModel, serverId);
        	if(StringUtil.isNullOrEmpty(serverBindingListenAddress, true)||
        			("localhost".equalsIgnoreCase(serverBindingListenAddress))||
        			("127.0.0.1".equals(serverBindingListenAddress))){
        		_log.warning("Encountered server binding with no listen address defined or a localhost/127.0.0.1 listen address.  This type of configuration may limit the ability to locate a specific server in the discovered environment model. Please define listen addresses in your domain configuration or provide a topology file which defines the hosts which require patching.");
        	}
        }
			
        //Get the addresses of the patch target host
        List<String> listenAddresses = new ArrayList<String>(OPatchAutoHelper.getHostAddresses(patchTarget.getHost().getHost()));
        
        // The domain-wide list is replaced by only the servers that match this target's host
        // addresses, domain location and home location.
        serverIds = getEnvModelHelper().getServerIds(envModel, listenAddresses, patchTarget.getInstance().getLocation(),patchTarget.getHome().getLocation() );

        // Throwing here guarantees the `serverHandle` built below is never null.
        if (serverIds.isEmpty()) {
            throw new OPatchAutoException("71043",
                    new Object[] { patchTarget });
        }

        String serverHandle = null;
        boolean isAdminServer = false;
        for (String tmpServerId : serverIds) {
            // The `!isAdminServer` check short-circuits, so the helper is not queried again once
            // one admin server is found.
            if (!isAdminServer && getEnvModelHelper().isAdminServer(envModel, tmpServerId)) {
                isAdminServer = true;
            }
            serverHandle =
                    serverHandle == null ? tmpServerId : serverHandle + "," + tmpServerId;
        }

        Instance instance = patchTarget.getInstance();
        // The host id is resolved from the same address list used to match servers, so both refer
        // to the same model host.
        String hostId =  getEnvModelHelper().getHostId(envModel, listenAddresses);

        instance.setProperty(InstanceProperties.hostId.name(), hostId);
        instance.setProperty(InstanceProperties.homeId.name(), getEnvModelHelper().getOracleHomeId(envModel, domainId));
        instance.setProperty(InstanceProperties.domainId.name(), domainId);
        instance.setProperty(InstanceProperties.serverIds.name(), serverHandle);
        instance.setProperty(InstanceProperties.isAdminServer.name(), String.valueOf(isAdminServer));
        String nodeManagerId = getEnvModelHelper().getNodeManagerId(envModel, listenAddresses, instance.getLocation(),instance.getHome().getLocation());
        if(!StringUtil.isNullOrEmpty(nodeManagerId, true)){
            instance.setProperty(InstanceProperties.nodemanagerId.name(), nodeManagerId);
        }
        // Marks the properties as loaded only after all other properties are set.
        instance.setProperty(InstanceProperties.InstancePropertiesLoaded.name(), "true");
		}catch(FMWEnvSpecException fese){
		    // Any model lookup failure in the block above surfaces as an `OPatchAutoException`
		    // carrying the cause.
		    throw new OPatchAutoException(fese);
	    }
		
	}
	
	//build an environment model by discovering the given domain
    @Override
    protected EnvironmentModel buildEnvironmentModelFromDiscovery(EnvironmentModelBuilder _envModelBuilder, EnvironmentModel envModel,String domainId, Class envClass) throws FMWEnvSpecException, FMWCredentialsException {
        // Discovery is restricted to a single domain target, and the given environment class is
        // passed through to the discovery options.
        DiscoveryOptions disoveryOptions = new DiscoveryOptions(false,false,envClass);
        List<ModelTarget> modelTargets = new ArrayList<ModelTarget>();
        modelTargets.add(ModelTargetFactory.createDomainTarget(domainId));
        // Returns the builder's result, which may be a different object from the model passed in.
        envModel = _envModelBuilder.populateFromEnvironment(envModel, disoveryOptions, modelTargets);
        return envModel;
    }
    
    /**
     * Stops every server recorded in the target's `serverIds` property within its `domainId`. The
     * model is rediscovered first so the action runs against current state.
     */
    @Override
    public ActionResultWrapper stopServers(PatchSession patchSession,
            PatchTarget patchTarget) throws OPatchAutoException {
        this.buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        ActionResultWrapper resultWrapper = null;
        try{
            String actionId = "stop";
            String v2JavaMw  = OPatchAutoHelper.getOPatchAutoHome();
            String handle = patchTarget.getInstance().getProperty(InstanceProperties.serverIds.name());
            String domainId = patchTarget.getInstance().getProperty(InstanceProperties.domainId.name());
            List<ModelTarget> targets = new ArrayList<ModelTarget>();
            // For example, "AdminServer,ms1" with domain "d1" gives two server-in-domain targets.
            // Empty pieces from a blank handle are skipped.
            for (String serverHandle : handle.split(","))
                if (!serverHandle.isEmpty())
                    targets.add(ModelTargetFactory.createServerInDomainTarget(serverHandle, domainId));
            
            resultWrapper = performStartStopAction(v2JavaMw, getEnvironmentModel(), targets, actionId);
        }catch(Exception e){
            // Any exception, including a null `serverIds` property failing on `split`, is reported
            // as "71034" with the patch target as its argument.
            throw new OPatchAutoException("71034", e, new Object[]{patchTarget});
        }
        return resultWrapper;
    }

    /**
     * Stops the node manager named by the target's `nodemanagerId` property on the host named by
     * `hostId`. Exactly one target is always built.
     */
    @Override
    public ActionResultWrapper stopNodeManager(PatchSession patchSession,
            PatchTarget patchTarget) throws OPatchAutoException {
        this.buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        ActionResultWrapper resultWrapper = null;
        try{
            String actionId = "stop";
            String v2JavaMw  = OPatchAutoHelper.getOPatchAutoHome();
            String handle = patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
            String hostHandle = patchTarget.getInstance().getProperty(InstanceProperties.hostId.name());
            List<ModelTarget> targets = new ArrayList<ModelTarget>();
            targets.add(ModelTargetFactory.createNodeManagerOnHostTarget(handle, hostHandle));
            
            resultWrapper = performStartStopAction(v2JavaMw, getEnvironmentModel(), targets, actionId);
        }catch(Exception e){
            throw new OPatchAutoException("71035",e,new Object[]{patchTarget});
        }
        return resultWrapper;
    }

    /**
     * Mirror of `stopNodeManager` using the "start" action, with failures reported as "71036".
     */
    @Override
    public ActionResultWrapper startNodeManager(PatchSession patchSession,
            PatchTarget patchTarget) throws OPatchAutoException {
        this.buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        ActionResultWrapper resultWrapper = null;
        try{
            String actionId = "start";
            String v2JavaMw  = OPatchAutoHelper.getOPatchAutoHome();
            String handle = patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
            String hostHandle = patchTarget.getInstance().getProperty(InstanceProperties.hostId.name());
            List<ModelTarget> targets = new ArrayList<ModelTarget>();
            targets.add(ModelTargetFactory.createNodeManagerOnHostTarget(handle, hostHandle));
            
            resultWrapper = performStartStopAction(v2JavaMw, getEnvironmentModel(), targets, actionId);
        }catch(Exception e){
            throw new OPatchAutoException("71036", e, new Object[]{patchTarget});
        }
        return resultWrapper;
    }

    /**
     * Starts the recorded servers, optionally narrowed by `serverHandles`. A null or empty
     * collection starts all of them. For example, the handle "AdminServer,ms1,ms2" with
     * `serverHandles` {"ms2"} starts only "ms2".
     */
    @Override
    public ActionResultWrapper startServers(PatchSession patchSession,
            PatchTarget patchTarget, Collection<String> serverHandles)
            throws OPatchAutoException {
        this.buildEnvironmentModelFromDiscovery(patchSession, patchTarget);
        ActionResultWrapper resultWrapper = null;
        try{
        	String actionId = "start";
            String v2JavaMw  = OPatchAutoHelper.getOPatchAutoHome();
            String handle = patchTarget.getInstance().getProperty(InstanceProperties.serverIds.name());
            String domainId = patchTarget.getInstance().getProperty(InstanceProperties.domainId.name());
            List<ModelTarget> targets = new ArrayList<ModelTarget>();
            for (String serverHandle : handle.split(",")){
            	if(!serverHandle.isEmpty() && ((serverHandles==null)|| (serverHandles.isEmpty())|| (serverHandles.contains(serverHandle))))
            		targets.add(ModelTargetFactory.createServerInDomainTarget(serverHandle, domainId));
            }
            
            resultWrapper = performStartStopAction(v2JavaMw, getEnvironmentModel(), targets, actionId);
        }catch(Exception e){
            throw new OPatchAutoException("71037", e, new Object[]{patchTarget});
        }
        return resultWrapper;
    }

    
    /**
     * A factory is located on every call. The action is chosen by id ("start" or "stop") and the
     * OPatchAuto home path, run against the model and targets, then closed before its result is
     * wrapped.
     */
    private ActionResultWrapper performStartStopAction(String v2JavaMw, EnvironmentModel envModel, 
            List<ModelTarget> targets, String actionId) throws ActionException{
        ActionFactory factory = DefaultActionFactoryLocator.locateActionFactory();
        Action action = factory.getAction(actionId, v2JavaMw);
        ActionResult result = action.run(envModel, targets);
        action.close();
        return new ActionResultWrapperV2Impl(result);
    }
    
    /**
     * An inner class that maps the framework's `ActionResult` status codes onto the
     * `ActionResultWrapper` checks used by callers.
     */
    public class ActionResultWrapperV2Impl implements ActionResultWrapper{
        ActionResult _actionResult = null;
        
        public ActionResultWrapperV2Impl(ActionResult actionResult){
            _actionResult = actionResult;
        }
        
        @Override
        public boolean isSuccess() {
            // Exactly one of the three status checks can be true for a given status code.
            return _actionResult.getStatusCode() == ActionStatusCode.SUCCESS;
        }

        @Override
        public boolean isSuccessNoAction() {
            return _actionResult.getStatusCode() == ActionStatusCode.SUCCESS_NO_ACTION;
        }

        @Override
        public boolean isFailure() {
            return _actionResult.getStatusCode() == ActionStatusCode.FAILURE;
        }

        @Override
        public String getStatusDetail() {
            return _actionResult.getStatusDetail();
        }

        @Override
        public String getStatusCodeString() {
            return _actionResult.getStatusCode().toString();
        }

        /**
         * Finds the sub-result for one target by name, so callers can inspect each server's
         * outcome from one multi-target action.
         */
        @Override
        public ActionResultWrapper getChildResultForTarget(String targetHandle) {
            ActionResultWrapper result = null;
            List<ActionResult> childActionResultList = _actionResult.getActionResultList();
            // A result with no children is returned as a fresh wrapper around itself, so
            // single-target actions still answer per-target queries.
            if((childActionResultList == null) || (childActionResultList.isEmpty())){
            	//no child results, return the top-level result as it is.
                result = new ActionResultWrapperV2Impl(this._actionResult);
                return result;
            }
            
            //parsing the result list.
            for(ActionResult childActionResult : childActionResultList){
                // Children without a target are skipped. The first child whose target name equals
                // the handle wins.
                if((childActionResult.getTarget() !=null )&& (targetHandle.equals(childActionResult.getTarget().getTargetName()))){
                    result = new ActionResultWrapperV2Impl(childActionResult);
                    return result;
                }
            }            
            // Null when children exist but none matches the handle.
            return result;
        }
        
        @Override
        public String toString(){
            return _actionResult.toString();
        }
    }


    /**
     * Always true for this wrapper.
     */
    @Override
    public boolean isPassTopologyEnabled() {
        return true;
    }

    @Override
    public String getTopologyString() {
        // Serializes the current model's topology as compact JSON, so a model must already be
        // present.
        return this.getEnvironmentModel().getTopology().toJsonCompactString();
    }
	
}
