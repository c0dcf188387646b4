/*
 * Drives a WebLogic zero-downtime rollout workflow through a remote JMX connection to the domain
 * runtime MBean server. open() lazily builds the service URL, connects with the host's stored
 * credential and finds the rollout service MBean. Every operation and attribute read calls open()
 * first, so a dropped connection is rebuilt on demand. A workflow MBean is obtained either by
 * initRollout or by initExistingWorkflow, and it must be set before the workflow calls (execute,
 * revert, status, nodes, error) will work. close(false) drops only the connection and rollout
 * service MBean, while close() also forgets the workflow.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.utils.HostPortUrlHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;

/**
 * Holds one connection and at most one workflow at a time; instances keep mutable state and
 * nothing here synchronizes access.
 */
public class WlsZdtHandler {
  private static final Logger _log = Logger.getLogger(WlsZdtHandler.class.getName());
  /**
   * Matched as "Type=RolloutServiceRuntime" inside ObjectName strings when open() searches for the
   * rollout service.
   */
  public static final String ROLLOUT_SERVICE_NAME = "RolloutServiceRuntime";
  public static final String DEFAULT_WLS_PORT = "7001";

  /**
   * getStatus maps the workflow's Status attribute onto these values by upper-casing it; UNKNOWN
   * covers null or unrecognized values.
   */
  public static enum Status {
    STARTED,
    SUCCESS,
    RETRY,
    REVERTING,
    FAIL,
    REVERTED,
    REVERT_FAIL,
    CANCELED,
    REVERT_CANCELED,
    UNKNOWN
  }
  
  /** Configurable property for dumping MBean info */
  public static boolean _dumpMBeanInfo = Boolean.parseBoolean(System.getProperty("WlsZdtHandler.dump.mbean.info", "false"));
  
  private HostPortUrlHolder _hostPortUrlHolder;
  private CredentialManager _credentialManager;
  /**
   * Built once on the first open() and kept even by close(), so reconnects reuse the same URL.
   */
  private JMXServiceURL _jmxServiceURL;
  private MBeanServerConnection _mbeanServerConnection;
  private JMXConnector _jmxConnector;
  /**
   * Discovered by open() and cleared by close(); its presence tells open() whether to search the
   * MBean server again.
   */
  private ObjectName _rolloutServiceMBean;
  private ObjectName _workflowMBean;
  /**
   * Cached copy of the workflow MBean's WorkflowId attribute, cleared together with the workflow
   * MBean.
   */
  private String _workflowId;
  /**
   * Set by initExistingWorkflow and reset only by closeWorkFlow.
   */
  private boolean _isExistingWorkflow;
  
  /**
   * Only validates and stores its arguments; no connection is made until open() is first called.
   */
  public WlsZdtHandler(HostPortUrlHolder hostPortUrlHolder, CredentialManager credentialManager) throws OPatchAutoException {
    if (hostPortUrlHolder == null || StringUtil.isNullOrEmpty(hostPortUrlHolder.getHost(), true)) {
      throw new OPatchAutoException("71044");
    }
    
    _hostPortUrlHolder = hostPortUrlHolder;
    
    if (credentialManager == null) {
      throw new OPatchAutoException("71045");
    }
    
    _credentialManager = credentialManager;
  }

  /**
   * Safe to call repeatedly: a live connection is only probed, and missing pieces (URL, connector,
   * rollout service MBean) are created one by one in that order.
   */
  public void open() throws OPatchAutoException {
    try {
      // getConnectionId works as a cheap liveness probe; an IOException means the remote side is
      // gone.
      if (_jmxConnector != null) {
        try {
          // test to see if the connection is still good
          _jmxConnector.getConnectionId();
        }
        catch (IOException e) {
          // failed, so we will create a new connection below
          if (_log.isLoggable(Level.FINER)) {
            _log.log(Level.FINER, "Failed to get JMX connection id, will attempt to reconnect...", e);
          }
          
          // Nulling both fields makes the block below build a fresh connector; the rollout service
          // MBean name is kept, so the search is skipped after a reconnect.
          _jmxConnector = null;
          _mbeanServerConnection = null;
          Reporting.report(OPatchAutoHelper.getLocalizedString("WlsZdtHandler.reconnecting", new Object[] {_jmxServiceURL}));
        }
      }
      
      if (_jmxServiceURL == null) {
        String url = null;
        
        if (_hostPortUrlHolder.hasUrl()) {
          url = _hostPortUrlHolder.getUrl();
        }
        else {
          url = System.getProperty("wls.zdt.admin.url.protocol", "service:jmx:iiop") +
              "://" +
              _hostPortUrlHolder.getHost() +
              ":" +
              _hostPortUrlHolder.getPort(DEFAULT_WLS_PORT);
        }
        
        // The JNDI suffix is appended to an explicit URL too, so a supplied URL must not already
        // contain it.
        _jmxServiceURL = new JMXServiceURL(url + "/jndi/weblogic.management.mbeanservers.domainruntime");
      }
      
      if (_jmxConnector == null) {
        Map<String, Object> env = new HashMap<String, Object>();
        // Points the JMX connector factory at the WebLogic remote protocol provider package.
        env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
        
        // The credential is looked up under a key built from the admin host and the "wls" type; a
        // missing credential fails before any network call is made.
        String credentialKey = _credentialManager.getCredentialKey(_hostPortUrlHolder.getHost(), "wls");
        Credential credential = _credentialManager.getCredentialByKey(credentialKey);
        
        if (credential == null) {
          throw new OPatchAutoException("71046", _hostPortUrlHolder.getHost(), credentialKey);
        }
        
        // The username and password are passed as JNDI security principal and credentials in the
        // connector environment.
        env.put(InitialContext.SECURITY_PRINCIPAL, credential.getUsername());
        env.put(InitialContext.SECURITY_CREDENTIALS, new String(credential.getPassword()));
        
        // load the WebLogic protocol provider through the plugin class loader
        env.put("jmx.remote.protocol.provider.class.loader", OPatchAutoHelper.getPluginClassLoader());

        // Creating the connector and connecting are separate steps, so _jmxConnector is already
        // set if connect() throws; the catch blocks below close it again.
        _jmxConnector = JMXConnectorFactory.newJMXConnector(_jmxServiceURL, env);  
        _jmxConnector.connect();
        _mbeanServerConnection = _jmxConnector.getMBeanServerConnection();
        
        Reporting.report(OPatchAutoHelper.getLocalizedString("WlsZdtHandler.connected", new Object[] {_jmxServiceURL}));
 
        // Only runs after a fresh connection was made and no rollout service MBean is known, that
        // is, on the first open or after close().
        if (getRolloutServiceMBean() == null) {
          // queryNames with two nulls returns every registered MBean, and the loop keeps the first
          // name whose string form contains the type key.
          Set<ObjectName> mbeans = _mbeanServerConnection.queryNames(null, null);
          
          for (ObjectName mbean : mbeans) {
            if (mbean.toString().contains("Type=" + ROLLOUT_SERVICE_NAME)) {
              setRolloutServiceMBean(mbean);
              break;
            }
          }
          
          if (getRolloutServiceMBean() == null) {
            throw new OPatchAutoException("71047", ROLLOUT_SERVICE_NAME, _jmxServiceURL);
          }
          
          // Runs inside open(), and its own open() call finds the connection live and returns at
          // once, so there is no recursion.
          dumpMBeanInfo(getRolloutServiceMBean());
        }
      }
    }
    catch (OPatchAutoException e) {
      // if we can't connect, then log us out for the next time
      close(false);
      // close(false) drops the connector and the rollout service MBean but keeps the workflow
      // MBean and id, so a later open() can still reach the same workflow.
      throw e;
    }
    catch (Exception e) {
      close(false);
      // Any other failure, such as a bad URL, a refused connection or an authentication error, is
      // wrapped with the host and port for the message.
      throw new OPatchAutoException("71048", e, _hostPortUrlHolder.getHost(), _hostPortUrlHolder.getPort(DEFAULT_WLS_PORT));
    }
  }

  protected ObjectName getRolloutServiceMBean() {
    return _rolloutServiceMBean;
  }

  protected void setRolloutServiceMBean(ObjectName rolloutServiceMBean) {
    _rolloutServiceMBean = rolloutServiceMBean;
  }
  
  protected ObjectName getWorkflowMBean() {
    return _workflowMBean;
  }

  /**
   * Workflow MBean and id are always replaced together; passing nulls clears both, and
   * dumpMBeanInfo ignores a null name.
   */
  protected void setWorkflowMBean(ObjectName workflowMBean, String workflowId) {
    _workflowMBean = workflowMBean;
    _workflowId = workflowId;
    
    dumpMBeanInfo(_workflowMBean);
  }

  /**
   * Asks the rollout service to create a new workflow for the target and Oracle homes, then
   * records the returned workflow MBean and reads its WorkflowId.
   */
  public void initRollout(String target, String rolloutOracleHome, String backupOracleHome,
      boolean rollback, boolean dryrun, String zdtOptions) throws OPatchAutoException {
    if (getWorkflowMBean() != null) {
      // trying to do an init for a rollout when a workflow is already present
      throw new OPatchAutoException("71049");
    }
    
    // Example: options "a=b" with dryrun true become "a=b,isdryrun=true"; null or blank options
    // become just "isdryrun=true".
    zdtOptions = (StringUtil.isNullOrEmpty(zdtOptions, true) ? "" : zdtOptions + ",");
    zdtOptions = zdtOptions + "isdryrun=" + dryrun;

    // The rollback flag is sent as the string "true" or "false" because every one of the five
    // parameters is declared as String.
    Object[] params = {target, rolloutOracleHome, backupOracleHome, rollback + "", zdtOptions};
    String[] signatures = {String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName()};
    ObjectName workflowMBean = invokeRolloutServiceOperation("initializeRolloutOracleHome", params, signatures);
  
    setWorkflowMBean(workflowMBean, getWorkflowId(workflowMBean));
  }

  /**
   * Re-attaches to a workflow already known to the server by id; getAttribute retries also use
   * this after a reconnect.
   */
  public void initExistingWorkflow(String workflowId) throws OPatchAutoException {
    if (getWorkflowMBean() != null) {
      // trying to do an init for a workflow when one is already present
      throw new OPatchAutoException("71049");
    }
    
    if (StringUtil.isNullOrEmpty(workflowId, true)) {
      // trying to do an init but no workflow ID was provided
      throw new OPatchAutoException("71050");
    }
    
    Object[] params = {workflowId};
    String[] signatures = {String.class.getName()};
    ObjectName workflowMBean = invokeRolloutServiceOperation("getWorkflowTask", params, signatures);
  
    setWorkflowMBean(workflowMBean, getWorkflowId(workflowMBean));
    _isExistingWorkflow = true;
  }

  public void executeWorkflow() throws OPatchAutoException {
    executeWorkflow(getWorkflowMBean());
  }

  /**
   * The workflow is passed as the ObjectName argument of the rollout service's executeWorkflow
   * operation, not invoked on the workflow MBean itself.
   */
  protected void executeWorkflow(ObjectName workflowMBean) throws OPatchAutoException {
    if (workflowMBean == null) {
      throw new OPatchAutoException("71051");
    }
    
    Object[] params = {workflowMBean};
    String[] signatures = {ObjectName.class.getName()};
    invokeRolloutServiceOperation("executeWorkflow", params, signatures);
  }

  public void revertWorkflow() throws OPatchAutoException {
    revertWorkflow(getWorkflowMBean());
  }

  protected void revertWorkflow(ObjectName workflowMBean) throws OPatchAutoException {
    if (workflowMBean == null) {
      throw new OPatchAutoException("71051");
    }
    
    Object[] params = {workflowMBean};
    String[] signatures = {ObjectName.class.getName()};
    invokeRolloutServiceOperation("revertWorkflow", params, signatures);
  }

  /**
   * Reads the id first, which may fetch it from the workflow MBean, then forgets the workflow
   * locally once the server delete succeeded.
   */
  public void deleteWorkflow() throws OPatchAutoException {
    deleteWorkflow(getWorkflowId());
    setWorkflowMBean(null, null);
  }

  public void deleteWorkflow(String workflowId) throws OPatchAutoException {
    if (StringUtil.isNullOrEmpty(workflowId, true)) {
      throw new OPatchAutoException("71050");
    }
    
    Object[] params = {workflowId};
    String[] signatures = {String.class.getName()};
    invokeRolloutServiceOperation("deleteWorkflow", params, signatures);
  }

  /**
   * Lazily caches the id; when no workflow MBean is set, getMBeanAttribute throws for the null
   * name.
   */
  public String getWorkflowId() throws OPatchAutoException {
    if (_workflowId == null) {
      _workflowId = getWorkflowId(getWorkflowMBean());
    }
    
    return _workflowId;
  }

  protected String getWorkflowId(ObjectName workflowMBean) throws OPatchAutoException {
    return (String)getMBeanAttribute(workflowMBean, "WorkflowId");
  }

  /**
   * Unlike getUpdatedNodes, an empty or missing list is an error here, and each host must have a
   * credential.
   */
  public Set<Host> getTargetedNodes() throws OPatchAutoException {
    CompositeData[] targetedNodes = (CompositeData[])getWorkFlowMBeanAttribute("TargetedNodes");
    
    if (targetedNodes == null || targetedNodes.length < 1) {
      throw new OPatchAutoException("71052");
    }
    
    return getHostsFromNodes(targetedNodes, _credentialManager);
  }

  public Set<Host> getUpdatedNodes() throws OPatchAutoException {
    // Up to 60 reads, 10 seconds apart, when network errors occur; hosts are built without
    // credentials.
    CompositeData[] updatedNodes = (CompositeData[])getWorkFlowMBeanAttribute("UpdatedNodes", 60, 10);
    
    return getHostsFromNodes(updatedNodes, null);
  }

  /**
   * Groups nodes by ListenAddress into one Host per address, each with its distinct Oracle homes
   * in first-seen order. Example: (a1,n1,/h1), (a1,n1,/h2), (a2,n2,/h1) give host a1 with /h1 and
   * /h2 and host a2 with /h1. A null or empty array yields an empty set.
   */
  protected Set<Host> getHostsFromNodes(CompositeData[] nodes, CredentialManager credentialManager) throws OPatchAutoException {
    Set<Host> hosts = new LinkedHashSet<Host>();
    Credential credential;
    
    if (nodes != null && nodes.length > 0) {
      Map<String, Set<String>> addressToHome = new LinkedHashMap<String, Set<String>>();
      Map<String, String> addressToNodeName = new LinkedHashMap<String, String>();
      
      for (CompositeData node : nodes) {
        String address = (String)node.get("ListenAddress");
        String nodeName = (String)node.get("NodeName");
        String home = (String)node.get("OracleHomePath");
        
        // If several nodes share an address, the last node name seen for it is the one used for
        // the credential fallback.
        addressToNodeName.put(address, nodeName);
        
        // there may be multiple homes per listen address
        Set<String> homes = addressToHome.get(address);
        
        if (homes == null) {
          homes = new LinkedHashSet<String>();
          addressToHome.put(address, homes);
        }
        
        homes.add(home);
      }
      
      // convert to node hosts
      for (Map.Entry<String, Set<String>> entry : addressToHome.entrySet()) {
        credential = null;
        
        // With a credential manager, every host must resolve a credential, first by address and
        // then by node name; otherwise the whole call fails.
        if (credentialManager != null) {
          // get credential by listen address
          credential = credentialManager.getCredential(entry.getKey());
          
          if (credential == null) {
            // not found by address, so fall back to name
            credential = credentialManager.getCredential(addressToNodeName.get(entry.getKey()));
            
            if (credential == null) {
              throw new OPatchAutoException("71053", credentialManager.getCredentialKey(entry.getKey(), null), entry.getKey(), addressToNodeName.get(entry.getKey()));
            }
          }
        }
  
        Host host = TopologyFactory.getHost(entry.getKey(), credential);
        
        for (String homeStr : entry.getValue()) {
          Home home = TopologyFactory.getHome(homeStr, null, host);
          host.addHome(home);
        }
        
        hosts.add(host);
      }
    }
    
    return hosts;
  }

  /**
   * Example: "success" becomes SUCCESS; a null value or an unmatched string such as "paused"
   * yields UNKNOWN, the latter with a warning logged.
   */
  public Status getStatus() throws OPatchAutoException {
    String statusString = (String)getWorkFlowMBeanAttribute("Status");
    
    if (statusString != null) {
      try {
        return Status.valueOf(statusString.toUpperCase());
      }
      catch(IllegalArgumentException e) {
        _log.warning("Encountered unrecognized status value:"  + statusString);
      }
    }
    
    return Status.UNKNOWN;
  }

  public String getError(boolean stackTrace) throws OPatchAutoException {
    CompositeDataSupport error = (CompositeDataSupport)getWorkFlowMBeanAttribute("Error");
    
    // The Error attribute is composite data; its StackTrace or Message item is returned, or null
    // when the workflow has no error.
    return (error == null ? null : (stackTrace ? (String)error.get("StackTrace") : (String)error.get("Message")));
  }

  public boolean canResume() throws OPatchAutoException {
    if (getWorkflowMBean() == null) {
      throw new OPatchAutoException("71054");
    }
    
    // Invoked directly on the workflow MBean with no arguments, and the result is unboxed to
    // boolean.
    return (Boolean)invokeMBeanOperationRaw(getWorkflowMBean(), "canResume", null, null);
  }

  public boolean isRunning() throws OPatchAutoException {
    // retry this one since a reboot may be involved if it is running
    return (Boolean)getWorkFlowMBeanAttribute("Running", 60, 10);
  }

  /**
   * open() runs first so that the rollout service MBean has been discovered before it is checked.
   */
  protected ObjectName invokeRolloutServiceOperation(String operationName, Object[] params,
      String[] signatures) throws OPatchAutoException {
    
    open();
  
    if (getRolloutServiceMBean() == null) {
      throw new OPatchAutoException("71055");
    }
  
    return invokeMBeanOperation(getRolloutServiceMBean(), operationName, params, signatures);
  }

  protected ObjectName invokeWorkFlowOperation(String operationName, Object[] params, String[] signatures)
      throws OPatchAutoException {
    if (getWorkflowMBean() == null) {
      throw new OPatchAutoException("71054");
    }
    
    return invokeMBeanOperation(getWorkflowMBean(), operationName, params, signatures);
  }

  /**
   * Casts the raw result to ObjectName; callers that only need the side effect ignore it.
   */
  protected ObjectName invokeMBeanOperation(ObjectName mbean, String operationName, Object[] params, String[] signatures)
      throws OPatchAutoException {
    
    return (ObjectName)invokeMBeanOperationRaw(mbean, operationName, params, signatures);
  }

  /**
   * Validates arguments before connecting, then wraps any invocation failure, with the argument
   * list, into a single exception whose cause is the original error.
   */
  protected Object invokeMBeanOperationRaw(ObjectName mbean, String operationName, Object[] params, String[] signatures)
      throws OPatchAutoException {
    if (mbean == null) {
      // invalid mbean given
      throw new OPatchAutoException("71056");
    }
    else if (StringUtil.isNullOrEmpty(operationName, true)) {
      // invalid operation name given
      throw new OPatchAutoException("71057");
    }
    
    // Reconnects if needed, so a call made after close() opens a new connection.
    open();
    
    try {
      return _mbeanServerConnection.invoke(mbean, operationName, params, signatures);
    }
    catch(Exception e) {
      throw new OPatchAutoException("71060", e, operationName, mbean, (params == null ? null : Arrays.asList(params)), e);
    }
  }

  protected Object getWorkFlowMBeanAttribute(String attributeName) throws OPatchAutoException {
    return getWorkFlowMBeanAttribute(attributeName, 0, 0);
  }
  
  /**
   * With attempts of 0 or less the read is made once with no retry. Otherwise only failures whose
   * cause is an IOException are retried; any other failure is thrown at once.
   */
  protected Object getWorkFlowMBeanAttribute(String attributeName, int attempts, int retryInterval) throws OPatchAutoException {
    if (getWorkflowMBean() == null) {
      throw new OPatchAutoException("71054");
    }
    
    if (attempts > 0) {
      // Captured before the loop because close() below clears the workflow and its cached id.
      String workFlowId = getWorkflowId();
      int retryCount = 0;
      OPatchAutoException failure = null;
      
      while (retryCount < attempts) {
        try {
          open();
          
          // close() has cleared the workflow MBean, so initExistingWorkflow passes its guard and
          // fetches a new reference by the saved id.
          if (failure != null) {
            // if there was a connection failure, we need to get a new ref to the workflow mbean
            initExistingWorkflow(workFlowId);
          }
          
          return getMBeanAttribute(getWorkflowMBean(), attributeName);
        }
        catch(OPatchAutoException e) {
          if (_log.isLoggable(Level.FINEST)) {
            _log.log(Level.FINEST, e + " -- Attempt " + retryCount + " of " + attempts);
          }
          
          // only retry for network errors
          if (e.getCause() instanceof IOException) {
            failure = e;
            // close() drops the connection and forgets the workflow, so the next attempt
            // reconnects and re-attaches.
            close();
            
            // No sleep follows the final attempt; with 60 attempts at 10 seconds there are at most
            // 59 waits, about 590 seconds.
            if (++retryCount < attempts) {
              try {
                Thread.sleep(retryInterval * 1000);
              }
              catch(InterruptedException ee) {
                // no op
              }
            }
          }
          else {
            // won't be able to recover
            throw e;
          }
        }
      }
        
      // Reached only when every attempt failed with a network error; the last such exception is
      // rethrown.
      throw failure;
    }
    else {
      return getMBeanAttribute(getWorkflowMBean(), attributeName);
    }
  }

  protected Object getMBeanAttribute(ObjectName mbean, String attributeName) throws OPatchAutoException {
    if (mbean == null) {
      // invalid mbean given
      throw new OPatchAutoException("71056");
    }
    else if (StringUtil.isNullOrEmpty(attributeName, true)) {
      // invalid attribute name given
      throw new OPatchAutoException("71058");
    }
    
    // Like the operation path, this checks the arguments before connecting and wraps any
    // getAttribute failure with the attribute and MBean names.
    open();
    
    try {
      return _mbeanServerConnection.getAttribute(mbean, attributeName);
    }
    catch(Exception e) {
      throw new OPatchAutoException("71059", e, attributeName, mbean, e);
    }
  }

  public boolean isExistingWorkflow() {
    return _isExistingWorkflow;
  }

  public void close() {
    close(true);
  }

  /**
   * Connector close errors are logged at FINER and ignored, so close never throws; the service URL
   * survives for the next open().
   */
  public void close(boolean closeWorkflow) {
    if (_jmxConnector != null) {
      try {
        _jmxConnector.close();
      }
      catch(Throwable t) {
        if (_log.isLoggable(Level.FINER)) {
          _log.log(Level.FINER, "Failure occurred while closing the connection to " + _jmxServiceURL, t);
        }
      }
      
      _jmxConnector = null;
    }
    
    _mbeanServerConnection = null;
    setRolloutServiceMBean(null);
    
    // Only a full close forgets the workflow; open() failures pass false so the workflow reference
    // is kept.
    if (closeWorkflow) {
      closeWorkFlow();
    }
  }

  public void closeWorkFlow() {
    setWorkflowMBean(null, null);
    _isExistingWorkflow = false;
  }

  /**
   * Dumps the MBeanInfo for the given ObjectName to logger.info()
   * Only runs if dump mbean info is enabled and objectName is not null
   * NOTE: all exceptions will be caught and logged, otherwise execution will continue
   * 
   * @param objectName
   */
  private void dumpMBeanInfo(ObjectName objectName) {
    // Any failure is logged as a warning and swallowed, so dumping never affects the caller.
    if (_dumpMBeanInfo && objectName != null) {
      MBeanInfo info = null;
      
      try {
        open();
        
        info = _mbeanServerConnection.getMBeanInfo(objectName);
      }
      catch(Exception e) {
        _log.log(Level.WARNING, "Failure occurred while dumping MBean info for " + objectName, e);
      }
      
      if (info != null) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("**************     MBEAN INFO FOR \"").append(objectName).append("\"     **************");
        sb.append("Description: ").append(info.getDescription());
        sb.append("Descriptor: ").append(info.getDescriptor());
        sb.append("ClassName: ").append(info.getClassName());
        sb.append("==============ATTRIBUTES===============");
        
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
          sb.append("\n").append(attribute).append("\n");
        }
        
        sb.append("\n\n==============OPERATIONS===============");
        
        for (MBeanOperationInfo operation : info.getOperations()) {
          sb.append("\n").append(operation).append("\n");
        }
        
        sb.append("\n\n==============NOTIFICATIONS===============");
        
        for (MBeanNotificationInfo notification : info.getNotifications()) {
          sb.append("\n").append(notification).append("\n");
        }
        
        sb.append("\n\n==============CONSTRUCTORS===============");
        
        for (MBeanConstructorInfo constructor : info.getConstructors()) {
          sb.append("\n").append(constructor).append("\n");
        }
        
        _log.info(sb.toString());
      }
    }
  }
}
