/*
 * Base class for builders that prepare a SystemInstance from the PatchPlanner and persist it as
 * XML in the patch session directory. buildTopology has subclasses create the system instance when
 * the planner has no config graph yet. It then validates the instance unless the run is
 * deploy-only or report, and turns the first failure into an exception. Last, it writes the XML to
 * the file name the subclass supplies. Further helpers group homes by location to record which
 * homes share one location, and keep a library path for each host.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyImpl;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractTopologyBuilder implements TopologyBuilder{

    Logger logger = Logger.getLogger(AbstractTopologyBuilder.class.getName());

    /**
     * Not assigned in this class; getTopology() returns whatever a subclass stores here, and stays
     * null otherwise.
     */
    protected Topology topology = null;
    protected final OPatchAutoOptions options;
    protected final OPatchAutoCommand command;
    protected boolean isDefaultProductTypeRequired = false;
    protected CredentialManager credentialManager;

    /**
     * Maps a home location to every distinct Home seen at that location; addToLinkedHomeList fills
     * it and fillSharedHomeInformation reads it.
     */
    protected HashMap<String, List<Home>> _linkedHomeList =
        new HashMap<String, List<Home>>();

    /**
     * Maps host name to a home path; for the same host, a later putLibPath call replaces the
     * earlier value.
     */
    private Map<String, String> libPathMap = new HashMap<String, String>();

    public AbstractTopologyBuilder(OPatchAutoCommand command,
                                   OPatchAutoOptions options) {
        this.command = command;
        this.options = options;
    }
    
    public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException{
        logger.log(Level.FINE, "Topology creation started...");
        this.credentialManager= credentialManager;
        // createSystemInstance is called only when the planner has no config graph yet; the graph
        // is then read again so validation uses the graph that call produced.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        if(configGraph == null){
            createSystemInstance();
            configGraph = PatchPlanner.getInstance().getConfigGraph();
        }
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        OPatchAutoOption deployOnlyOption =
            options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
        // Boolean.valueOf gives false for any value other than case-insensitive "true", null
        // included, so validation runs by default.
        Boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());
        List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
        if (!isDeployOnly && !command.isReport()) {
            failedValidations =
                    validate(systemInstance, configGraph);
        }
        // Only the first failed validation is reported: its error code picks the published
        // message, and its payload, or a plain Object when there is none, becomes the single
        // message argument.
        if (null != failedValidations && !failedValidations.isEmpty()) {
            Object arguments = new Object();
            int errorCode =
                failedValidations.get(0).getFailureReason().getErrorCode();
            if (null != failedValidations.get(0).getPayload()) {
                arguments = failedValidations.get(0).getPayload();
            }
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(errorCode),
                                                                    new Object[] {
                                                                        arguments
                                                                    }), new Object[0]);
        }
        // The XML is written only when the configuration is not static and the session is not
        // resumed, and not in the apply step of an OOP switch session; for example, a non-OOP
        // apply writes it but an OOP switch apply skips it.
        if (!DBPatchingHelper.isStaticConfiguration(options) &&
            (!DBPatchingHelper.isOOPSwitchPatchingSession(options) ||
             !command.isApply()) &&
            !command.isResumed()) {
            try {
                systemInstance.writeFile(createSystemInstanceXML());
            } catch (FileNotFoundException e) {
                // A FileNotFoundException while writing is turned into a published
                // OPatchAutoException with an empty argument.
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72035), 
                                                                     new Object[] {
                                                                        ""
                                                                    }), new Object[0]);
            }
        }
    }

    public void setDefaultProductTypeRequired( boolean isDefaultProductTypeRequired){
        this.isDefaultProductTypeRequired = isDefaultProductTypeRequired;
    }
    abstract protected File createSystemInstanceXML() throws OPatchAutoException;



    /**
     * Builds a new topology from the given hosts without touching the topology field; a null list
     * gives an empty topology.
     */
    public Topology getTopology(List<Host> hosts){
        logger.log(Level.FINE, "Creating topology from system instance...");
        TopologyImpl topology = new TopologyImpl();
        if(hosts != null){
            for( Host host:hosts){
                topology.addHost(host);
            }
        }
        return topology;
    }
    
    public Topology getTopology(){
        return this.topology;
    }

    public Map<String, String> getLibPathMap() {
        return libPathMap;
    }

    /**
     * Joins the session directory from getSystemInstanceFilePath and the subclass file name with
     * the platform separator; it only builds the File and does not check that it exists.
     */
    protected File readSystemInstanceXML( ) throws OPatchAutoException{
        String path = getSystemInstanceFilePath();
        String sysInstanceConfigXML =
            path + File.separator + getSystemInstanceFileName();
        return new File(sysInstanceConfigXML);
    }

    /**
     * Picks the session folder name in this order: the patch directory of an OOP session, then the
     * "session" option for report, then the first entry of a comma-separated "id" (e.g. "p1,p2"
     * gives "p1"). Failing those, it uses the last path part of "patch.location" or
     * "patch.base.directory" (e.g. "/stage/p1" gives "p1").
     */
    protected String getSystemInstanceFilePath() throws OPatchAutoException {
        OPatchAutoHelper.getOPatchAutoHome();
        String patchId=null;
        OOPSessionInfo oopSessionInfo =
            OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
        if (oopSessionInfo != null) {
            patchId = oopSessionInfo.getPatchInfo().getPatchDirName();
        } else if (command.isReport()) {
            patchId = options.getOption("session").getValue();
        } else {
            String patchInformation = options.getOption("id").getValue();
            if (StringUtil.isNullOrEmpty(patchInformation)) {
                patchInformation = options.getOption("patch.location").getValue();
                if (StringUtil.isNullOrEmpty(patchInformation, true)) {
                    patchInformation =
                            options.getOption("patch.base.directory").getValue();
                }
                patchId = new File(patchInformation).getName();
            } else {
                String[] patchIDList = patchInformation.split(",");
                patchId = patchIDList[0];
            }
        }
        String path =
            SessionData.getConfigDir() + File.separator + patchId ;
        return path;
    }
    
    protected abstract String getSystemInstanceFileName() throws  OPatchAutoException;
    
    /**
     * Duplicates are found with contains, so a Home equal to one already listed under its location
     * is not added again.
     */
    protected void addToLinkedHomeList(Home home){
        if (_linkedHomeList.containsKey(home.getLocation())) {
            List<Home> sharedHomeList =
                _linkedHomeList.get(home.getLocation());
            if (!sharedHomeList.contains(home)) {
                sharedHomeList.add(home);
            }
        } else {
            List<Home> sharedHomeList =
                new ArrayList<Home>();
            sharedHomeList.add(home);
            _linkedHomeList.put(home.getLocation(), sharedHomeList);
        }
    }
    
    /**
     * Gives each listed home the other homes at its location; e.g. A on host1 and B on host2, both
     * at /u01/db and both added earlier, give A [B] and B [A]. A copy is edited so the shared map
     * stays whole. Homes must be HomeImpl for the cast.
     */
    protected void fillSharedHomeInformation(List<Host> hostList){
        for (Host host : hostList) {
            Set<Home> homeList = host.getHomes();
            for (Home home : homeList) {
                if (_linkedHomeList.containsKey(home.getLocation())) {
                    List<Home> sharedHomeList =
                        _linkedHomeList.get(home.getLocation());
                    List<Home> copySharedHomeList = new ArrayList<Home>(sharedHomeList);
                    if (copySharedHomeList.contains(home)) {
                        copySharedHomeList.remove(home);
                        ((HomeImpl)home).setSharedHomeList(copySharedHomeList);
                        logger.log(Level.FINE, "Adding shared home list to"+home+ ", list is "+copySharedHomeList);
                    }
                }
            }
        }
    }
    
    protected void putLibPath(String hostName, String homePath) {
        libPathMap.put(hostName, homePath);
    }
}
