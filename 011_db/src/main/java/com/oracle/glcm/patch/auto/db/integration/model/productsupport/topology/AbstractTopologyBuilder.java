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

/**
 * This is a abstract implementation of TopologyBuilder interface.
 *
 */
public abstract class AbstractTopologyBuilder implements TopologyBuilder {
  Logger logger = Logger.getLogger(AbstractTopologyBuilder.class.getName());
  protected Topology topology = null;
  protected final OPatchAutoOptions options;
  protected final OPatchAutoCommand command;
  protected boolean isDefaultProductTypeRequired = false;
  protected CredentialManager credentialManager;
  protected HashMap< String, List< Home > > _linkedHomeList = new HashMap< String, List< Home > >();
  private Map< String, String > libPathMap = new HashMap<String, String>();


  /**
   * To create an instance Of AbstractToplogyBuilder.
   * @param command Command
   * @param options options
   */
  public AbstractTopologyBuilder(OPatchAutoCommand command, OPatchAutoOptions options) {
    this.command = command;
    this.options = options;
  }

  /**
   * Build the topology of the provided command and options.
   * @param credentialManager credentials
   * @throws OPatchAutoException
   * @see CredentialManager
   */
  @Override
  public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException {
    //create system instance
    logger.log(Level.INFO,"Topology creation started...");

    this.credentialManager = credentialManager;
    // The config graph is built lazily: the system instance is only created when the planner has
    // no graph yet, then the graph is read again.
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    if (configGraph == null) {
      createSystemInstance();
      configGraph = PatchPlanner.getInstance().getConfigGraph();
    }
    SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
    OPatchAutoOption deployOnlyOption = 
    		options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
    // getOption is dereferenced directly, so the DEPLOY_ONLY option must always be registered; a
    // missing value parses as false.
    Boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());
    List<ValidationResult> failedValidations = new ArrayList<>();
    // Validation is skipped for deploy-only, report and resumed runs, since those reuse an earlier
    // state.
    if (!isDeployOnly && (!command.isReport() && !command.isResumed())) {
	    logger.log(Level.INFO,"Running Validations in build-topology phase...");
	    failedValidations = validate(systemInstance,configGraph);
	    if (null != failedValidations && !failedValidations.isEmpty()) {
	        Object arguments = new Object();
	        // Only the first failed validation is reported; its error code picks the published
	        // message and its payload, if any, fills the single message argument.
	        int errorCode = failedValidations.get(0).getFailureReason().getErrorCode();
	        if(null != failedValidations.get(0).getPayload())
	        		arguments = failedValidations.get(0).getPayload();
	        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(errorCode),
	            new Object[]{arguments}),new Object[0]);
	    }
    }
    
    // The system instance is not written for a static session, an OOP switch apply or a resumed session.
    if (!DBPatchingHelper.isStaticConfiguration(options)
    		&& !(DBPatchingHelper.isOOPSwitchPatchingSession(options) && command.isApply())
    				&& !command.isResumed()
        	) {
      try {
        // createSystemInstanceXML is supplied by the subclass and gives the target file; a
        // FileNotFoundException is mapped to published message 72035.
        systemInstance.writeFile(createSystemInstanceXML());
      } catch (FileNotFoundException e1) {
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
            Integer.toString(72035), new Object[]{""}),new Object[0]);
      }
    }
    
  }
  
  /**
   * Setter for isDefaultProductTypeRequired.
   * @param isDefaultProductTypeRequired isDefaultProductTypeRequired
   */
  @Override
  public void setDefaultProductTypeRequired(boolean isDefaultProductTypeRequired)
  {
	  this.isDefaultProductTypeRequired = isDefaultProductTypeRequired;
  }

  /**
   * Build the topology file of the provided command and options.
   * @throws OPatchAutoException Exception
   */
  protected abstract File createSystemInstanceXML() throws OPatchAutoException;

  /**
   * Builds a topology from the given hosts.
   * @param hosts List of hosts
   * @return Topology containing the hosts
   */
  public Topology getTopology(List<Host> hosts) {
    logger.log(Level.INFO,"Creating topology from system instance...");
    TopologyImpl topology = new TopologyImpl();
    // A null host list yields an empty topology rather than an exception.
    if (hosts != null) {
      for (Host host : hosts) {
        topology.addHost(host);
      }
    }
    return topology;
  }

  /**
   * Getter for topology.
   * @return topology
   */
  @Override
  public Topology getTopology() {
    return topology;
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, String> getLibPathMap() {
    return libPathMap;
  }

/**
 * Returns system instance XML path.
 * @return File pointing to system instance XML
 * @throws OPatchAutoException
 */
  protected File readSystemInstanceXML() throws OPatchAutoException {
		String path = this.getSystemInstanceFilePath();
		String sysInstanceConfigXML = path + File.separator +
				this.getSystemInstanceFileName();
		return new File(sysInstanceConfigXML);
	}

  /**
   * Returns the directory holding the system instance XML.
   * @throws OPatchAutoException Exception
   * @return the directory path
   */
  protected String getSystemInstanceFilePath() throws OPatchAutoException {
		// The return value is ignored; the call remains for the OPatchAutoException it may raise.
		OPatchAutoHelper.getOPatchAutoHome();
		String patchId = null;

		OOPSessionInfo oopSessionInfo =
				OOPSessionInfoHandler.getInstance().getOOPSessionInfo();

		// The directory name is chosen in priority order: the OOP session's patch dir name, the
		// session option for report, the first entry of the comma-separated id option, then the
		// last path element of patch.location or patch.base.directory.
		if (oopSessionInfo != null) {
			patchId = oopSessionInfo.getPatchInfo().getPatchDirName();
		} else {
			if (command.isReport()) {
				patchId = options.getOption("session").getValue();
			} else {
			String patchInformation = options.getOption("id").getValue();
			if (StringUtil.isNullOrEmpty(patchInformation)) {
				patchInformation = options.getOption("patch.location").getValue();
				if (StringUtil.isNullOrEmpty(patchInformation, true)) {
					patchInformation = options.getOption("patch.base.directory").getValue();
				}
				// For example, a patch.location of "/stage/12345" gives the directory name
				// "12345".
				patchId = new File(patchInformation).getName();
			} else {
				String[] patchIDList = patchInformation.split(",");
				// For example, an id of "111,222" gives "111"; only the first id names the session
				// directory.
				patchId = patchIDList[0];
			}
			}

		}
		String path = SessionData.getConfigDir()
				+ File.separator + patchId ;
		return path;

	}

  /**
   * Returns system instance XML file name.
   * @throws OPatchAutoException ex
   * @return system instance filename.
   */
  protected abstract String getSystemInstanceFileName() throws OPatchAutoException;

    /**
     * Adds the home to the list of homes sharing its location.
     * @param home Specifies the Home
     */
  protected void addToLinkedHomeList(Home home) {
    // Homes are grouped by location; a home already in its group is not added twice, so each list
    // holds distinct homes.
    List<Home> sharedHomeList;
    if(_linkedHomeList.containsKey(home.getLocation()))
    {
        sharedHomeList = _linkedHomeList.get(home.getLocation());
        if (!sharedHomeList.contains(home))
            sharedHomeList.add(home);
    }
    else
    {
        sharedHomeList = new ArrayList<Home>();
        sharedHomeList.add(home);
        _linkedHomeList.put(home.getLocation(), sharedHomeList);
    }
  }

    /**
     * Fills shared home information.
     * @param hostList Specifies the list of hosts
     */
    protected void fillSharedHomeInformation(List<Host> hostList) {
        for (Host host : hostList) {
            Set<Home> homeList = host.getHomes();
            for (Home home : homeList) {
                if (_linkedHomeList.containsKey(home.getLocation())) {
                    List<Home> sharedHomeList = _linkedHomeList.get(home.getLocation());
                    // A copy is taken so removing the home itself does not change the shared
                    // group, which other homes at the same location still read.
                    List<Home> copySharedHomeList = new ArrayList<Home>(sharedHomeList);
                    if (copySharedHomeList.contains(home)) {
                        copySharedHomeList.remove(home);
                        ((HomeImpl) home).setSharedHomeList(copySharedHomeList);
                        logger.log(Level.INFO,"Adding shared home list to"+home+", list is "
                                + copySharedHomeList);
                    }
                }
            }
        }
    }

  /**
   * Records the library path for a host.
   * @param hostName host name
   * @param homePath library path
   */
  protected void putLibPath(String hostName, String homePath) {
    // One entry per host name; a later call for the same host replaces the earlier path.
    libPathMap.put(hostName, homePath);
  }
  
  
}
