/*
 * Stages patching files on one host's Oracle homes, and can run as a worker thread. The
 * constructor used picks one of three jobs that run performs: deleting listed remote files over an
 * open connection, pushing a local root session file to each home, or preparing each home for
 * patching. Preparing a home means creating its work folder, copying and unzipping the patch,
 * writing the wallet and session ID, and writing sharding files, with start and completion
 * messages reported around each home. All file work goes through SDBRemoteFileHandlerHelper.
 * Failures are caught, their messages have passwords masked, and they are kept in a field that
 * getResults hands back after run has finished.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.utils.helper.SDBRemoteFileHandlerHelper;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class helps to execute in multithread env to write wallet, zip patch and session id on remote host
 * using remote connections
 */
public class SDBRemoteFileHandler implements Runnable {
  private static final Logger _log = Logger.getLogger(SDBRemoteFileHandler.class.getName());

  /**
   * Host whose homes are processed and the key under which getResults reports. The delete
   * constructor leaves it null, so that result is stored under a null key.
   */
  private Host hostImpl;
  private CredentialManager credentialManager;
  private OPatchAutoOptions options;
  private OPatchAutoCommand command;
  /**
   * The two flags choose the branch run takes. Delete is tested first, then root-session push.
   * When neither is set, the staging path runs, and that path reads options and command from the
   * first constructor.
   */
  private boolean isDeleteOperation = false;
  private boolean isPushRootSession = false;
  private File localSessionInfoFile= null;
  /**
   * Each key is a remote path that is checked for existence and then removed. Its value is passed
   * unchanged to the helper's delete call.
   */
  private Map<String, String> filesToBeDeleted;
  /**
   * Stays null on success. Each caught failure replaces it, so after several failures only the
   * last one is kept. getResults reads it, so call that only once run has finished.
   */
  private PatchActionResult _patchActionResult;

  /**
   * In delete mode the caller supplies it. In staging mode it is reassigned to a fresh connection
   * for each remote home, so afterwards it holds the last home's connection.
   */
  private RemoteConnectionHandler handler = null;


  /**
   * Constructor for staging patch content on every home of the host. It is the only constructor
   * that sets options and command.
   */
  public SDBRemoteFileHandler(Host hostImpl, CredentialManager credentialManager,
      OPatchAutoOptions options, OPatchAutoCommand command) {
    this.hostImpl = hostImpl;
    this.credentialManager = credentialManager;
    this.options = options;
    this.command = command;
  }
  
  /**
   * Constructor for delete mode. It needs only an open connection and the paths, with no host,
   * credentials or options.
   */
  public SDBRemoteFileHandler(RemoteConnectionHandler handler,
	      Map<String, String> filesToBeDeleted, boolean isDeleteOperation) {
          this.isDeleteOperation = isDeleteOperation;
          this.filesToBeDeleted = filesToBeDeleted;
          this.handler = handler;
	}

   /**
    * Constructor for pushing the local root session file. Options and command stay null here,
    * which makes isPatchIDForRollback return false.
    */
   public SDBRemoteFileHandler(Host hostImpl, CredentialManager credentialManager, boolean isPushRootSession,
           File localSessionInfoFile) {
	      this.isPushRootSession= isPushRootSession;
	      this.credentialManager = credentialManager;
	      this.hostImpl = hostImpl;
	      this.localSessionInfoFile = localSessionInfoFile;
	  }

  @Override
  public void run() {
	  // Delete mode does nothing when the map or the handler is null. Each path is handled in its
	  // own try block, so one failed delete is recorded and the loop moves on to the next entry.
	  if (isDeleteOperation) {
		  if (filesToBeDeleted != null && this.handler != null) {
		      Iterator<Map.Entry<String, String>> entries = 
		    		  filesToBeDeleted.entrySet().iterator();
		      while (entries.hasNext()) {
		          Map.Entry<String, String> entry = entries.next();
		          String fileToBeDeleted =  entry.getKey();
		          try {
		              // Only paths that exist are passed to the helper, so a file that is already
		              // gone is not treated as an error.
		              if (this.handler.exists(fileToBeDeleted)) {
		            	  SDBRemoteFileHandlerHelper sdbRemoteFileHandlerHelper = 
		        			  new SDBRemoteFileHandlerHelper();
		            	  sdbRemoteFileHandlerHelper.deleteDestinationFile(handler, fileToBeDeleted,
			      		      		entry.getValue());
		              }
		          } catch (Throwable ex) {
				      // Throwable is caught, so errors as well as exceptions end up in the result
				      // instead of ending the worker thread.
				      OPatchAutoException opatchAutoException = createNewOAException(ex);		 
				      _log.throwing("Detailed Exception while deleting Local And Remote files : ",
				              opatchAutoException.getMessage(), opatchAutoException);
				      _patchActionResult = new PatchActionResult(opatchAutoException);
		          }		
		      }
		  }   
      } else if (isPushRootSession){
          // Root-session push. For each home, the owner's credential on this host is looked up and
          // a host object is built for that owner and home location. A remote home gets a
          // connection: its folder is created first and the session file is then pushed through
          // that connection. A local home gets a null handler and a null transfer handler. One
          // exception stops the remaining homes.
          SDBRemoteFileHandlerHelper sdbRemoteFileHandlerHelper = new SDBRemoteFileHandlerHelper();
          RemoteContentTransferHandler contentHandler = RemoteContentTransferHandler.getInstance();
          try {
              for (Home home : hostImpl.getHomes()) {
                  // Homes are skipped when the host has no name.
                  if (hostImpl.getHost() != null) {
                      String owner = home.getOwner();
                      Credential credential = credentialManager.getCredential(hostImpl.getHost(), null, owner);
                      HostImpl dbHostImpl = PatchActionUtil.createHostImpl(credentialManager, hostImpl.getHost(),
                		  home.getLocation(), owner);
                      if (dbHostImpl.isRemote()) {
                          RemoteConnectionHandler handler = PatchActionUtil.getHandler(dbHostImpl);
                          sdbRemoteFileHandlerHelper.createRemoteFolder(contentHandler, handler,
                        		  (DBHomeImpl) home, owner, credential);
                          sdbRemoteFileHandlerHelper.persistRootSession(handler, home.getLocation(),
                        		  contentHandler, hostImpl.isRemote(), owner, credential, localSessionInfoFile);
                      } else {
                          sdbRemoteFileHandlerHelper.persistRootSession(null, home.getLocation(),
                        		  null, hostImpl.isRemote(), owner, credential, localSessionInfoFile);
                      }      
                  }      
              }  
          } catch (Exception e) {
        	  OPatchAutoException opatchAutoException = createNewOAException(e);		 
        	  _log.throwing("Detailed Exception while pushing root session details to remote : ",
        			  opatchAutoException.getMessage(), opatchAutoException);
              _patchActionResult = new PatchActionResult(opatchAutoException);
          } 
      } else {
	      // Staging mode. parseBoolean returns true only for the text "true" in any letter case,
	      // so a missing value counts as non-sharded.
	      boolean isShardedDatabase = false;
	      String dataGuardName = null;
	      try {
	          isShardedDatabase =
	              Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue())
	                  .getValue());
	          if (options.getOption(DBProductParameterConstants.DG.getValue()) != null) {
	            dataGuardName = options.getOption(DBProductParameterConstants.DG.getValue()).getValue();
          }
	          boolean shardOption = false;
	          String shardGroupName = null;
	          String shardSpaceName = null;
	          if (options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()) != null) {
	            shardGroupName =
	                options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
	          }
	          if (options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()) != null) {
	            shardSpaceName =
	                options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
	          }
	          // shardOption is set when either a shard group or a shard space name is given. For
	          // example, group "g1" with no space still sets it.
	          if (!StringUtil.isNullOrEmpty(shardGroupName) || !StringUtil.isNullOrEmpty(shardSpaceName)) {
	            shardOption = true;
	          }	
	          SDBRemoteFileHandlerHelper sdbFileHandlerHelper = new SDBRemoteFileHandlerHelper();
	          SystemInstance sysInst = PatchPlanner.getInstance().getSystemInstance();
	          boolean isOgg = PatchActionUtil.isOgg(sysInst);
	          RemoteContentTransferHandler contentHandler = null;
	          _log.info( "Starting transfer on host  "+ hostImpl.getHost());
	          //Check if patching on remote host
	          if (hostImpl.isRemote()) {
	              contentHandler = RemoteContentTransferHandler.getInstance();
	          }
	          //Iterate over each home and transfer files
	          for (Home home : hostImpl.getHomes()) {
	              DBHomeImpl dbHomeImpl = (DBHomeImpl)home;
	              Credential credential = dbHomeImpl.getCredential();
	              String owner = credential.getUsername();
	              HostImpl host = null;
	              if (hostImpl.isRemote()) {
	                  //Host impl will be created based on user and home location
	                  host = PatchActionUtil.createHostImpl(credentialManager, hostImpl.getHost(),
	                      dbHomeImpl.getLocation(), owner);
	                  // The patch location is set on the per-home host before its connection is
	                  // opened. It points under that home's own location.
	                  String patchLoc = dbHomeImpl.getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB;
	                  host.setPatchLocation(patchLoc);
	                  //Open connection for the host impl
	                  handler = PatchActionUtil.getHandler(host);
	              }
	              
	              // For a local host no per-home host is built, so the shared host is cast to
	              // HostImpl. That requires the Host given to the constructor to be a HostImpl.
	              if (null == host) {
	            	  host = (HostImpl)hostImpl;
	              }
	              
	              _log.finer( "Starting transfer on home  "+ home.getLocation());
	    
	              String oracleHomeLoc = home.getLocation();
	              //Report start unless this is the local OPatchAuto home
	              if (!oracleHomeLoc.equals(OPatchAutoHelper.getOPatchAutoHome()) 
	            		  || host.isRemote()) {
	                  String message = null;
	                  if (dbHomeImpl.getTargetType().equalsIgnoreCase("crs")
	                      || dbHomeImpl.getTargetType().equalsIgnoreCase("siha")) {
	                    message =
	                        getLocalizedString("ProductSupport.executing.start.message",
	                            host.getHost(), dbHomeImpl.getTargetName());
	                  } else if (isOgg || shardOption) {
	                    if (!StringUtil.isNullOrEmpty(shardGroupName)) {
	                      message =
	                          getLocalizedString("ProductSupport.executing.start.shardgroup.message",
	                              host.getHost(), dbHomeImpl.getTargetName(),
	                              dbHomeImpl.getShardGroupName());
	                    } else if (!StringUtil.isNullOrEmpty(shardSpaceName)) {
	                      message =
	                          getLocalizedString("ProductSupport.executing.start.shardspace.message",
	                              host.getHost(), dbHomeImpl.getTargetName(),
	                              dbHomeImpl.getShardSpaceName());
	                    } else {
	                      message =
	                          getLocalizedString("ProductSupport.executing.start.generic.message",
	                              host.getHost(), dbHomeImpl.getTargetName());
	                    }
	                  } else {
	                    message =
	                        getLocalizedString("ProductSupport.executing.start.drset.message", 
	                          host.getHost(), dbHomeImpl.isPrimary() ? " primary " : " standby ",
	                          dbHomeImpl.getDrsetNumber());
	                  }
	                      
	                  // With the sharded-database option the message is reported as is; otherwise
	                  // it is wrapped in sharding tags.
	                  if (!StringUtil.isNullOrEmpty(message)) {
	                    if (isShardedDatabase) {
	                      Reporting.report(message);
	                    } else {
	                      Reporting.report("<sharding>" + message + "</sharding>");
	                    }
	                  }

	              }	          
	              // Remote staging order: the folder must exist before the zip is copied into it
	              // and unzipped. Wallet, session ID and, for sharded databases, the instance file
	              // follow, all through the same connection.
	              if (host.isRemote()) {
	                  //Create remote folder
	                  sdbFileHandlerHelper.createRemoteFolder(contentHandler, handler, dbHomeImpl,
	                      owner, credential);
	                  //Copy and unzip patch
	                  if (!isPatchIDForRollback()) {
	                      // Copy and unzip are skipped when a rollback names patches with the id
	                      // option, as decided by isPatchIDForRollback.
	                      sdbFileHandlerHelper.copyPatchZip(handler, contentHandler, host, owner);
	                      sdbFileHandlerHelper.unzipPatch(handler, contentHandler, host, dbHomeImpl,
	                          owner, credential);
	                  }
	                  //Write wallet
	                  sdbFileHandlerHelper.writeWallet(handler, dbHomeImpl, credentialManager,
	                      contentHandler, host.isRemote(), owner, credential);
	                  //Write session id
	                  sdbFileHandlerHelper.persistSessionID(handler, dbHomeImpl, contentHandler,
	                      host.isRemote(), owner, credential);
	                  if (isShardedDatabase) {
	                      sdbFileHandlerHelper.writeSDBInstanceFile(handler, dbHomeImpl, contentHandler,
	                          options, host.isRemote(), owner, credential); 
	                  }
	                  // The system instance file is sent only for non-sharded runs that name a
	                  // Data Guard or a shard group or space. It goes only to homes whose target
	                  // type is sidb_only.
	                  if (!isShardedDatabase && (!StringUtil.isNullOrEmpty(dataGuardName) || shardOption)
	                      && null != dbHomeImpl.getTargetType()) {
	                    if (dbHomeImpl.getTargetType().equalsIgnoreCase("sidb_only")) {
	                      sdbFileHandlerHelper.transferSysInstForSIDB(handler, dbHomeImpl, contentHandler,
	                          host.isRemote(), owner, credential, dbHomeImpl.getTargetName());
	                    }
	                  }
	              } else {
	                  //For local host, create directories, unzip and write wallet, session info
	                  boolean isOk = DBPatchingUtil.mkdirs(oracleHomeLoc
	                                + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_INSTANCE, 
	                                owner, credential);
	                  // A failed mkdirs throws. The outer catch turns it into the result, and the
	                  // remaining homes are not processed.
	                  if (!isOk) {
	                       throw new OPatchAutoException(getLocalizedString("Directory.create.fail.message",
	                              oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_INSTANCE),
	                              new Object[0]);
	                  }  
	                  if (!isPatchIDForRollback()) {
	                	  // The local steps mirror the remote ones but pass a null connection and
	                	  // a null transfer handler. There is no separate zip copy step.
	                	  sdbFileHandlerHelper.unzipPatch(null, null, host, dbHomeImpl, owner, credential);
	                  }
	                  sdbFileHandlerHelper.writeWallet(null, dbHomeImpl, credentialManager, null,
	                      host.isRemote(), owner, credential);
	                  sdbFileHandlerHelper.persistSessionID(null, dbHomeImpl, null, host.isRemote(),
	                      owner, credential);
	                  if (isShardedDatabase) {
	                      sdbFileHandlerHelper.writeSDBInstanceFile(null, dbHomeImpl, null, options,
	                          host.isRemote(), owner, credential);
	                  }
	                  if (!isShardedDatabase && (!StringUtil.isNullOrEmpty(dataGuardName) || shardOption)
	                      && null != dbHomeImpl.getTargetType()) {
	                    if (dbHomeImpl.getTargetType().equalsIgnoreCase("sidb_only")) {
	                      sdbFileHandlerHelper.transferSysInstForSIDB(null, dbHomeImpl, null,
	                          host.isRemote(), owner, credential, dbHomeImpl.getTargetName());
	                    }
	                  }
	              }
	              //Report completion unless this is the local OPatchAuto home
	              if (!oracleHomeLoc.equals(OPatchAutoHelper.getOPatchAutoHome()) 
	            		  || host.isRemote()) {
	                  // The completion message is chosen by the same rules as the start message,
	                  // using the completed message keys and the same sharding-tag wrapping.
	                  String message = null;
	                  if (dbHomeImpl.getTargetType().equalsIgnoreCase("crs")
	                      || dbHomeImpl.getTargetType().equalsIgnoreCase("siha")) {
	                    message =
	                        getLocalizedString("ProductSupport.executing.completed.message",
	                            host.getHost(), dbHomeImpl.getTargetName());
	                  } else if (isOgg || shardOption) {
	                    if (!StringUtil.isNullOrEmpty(shardGroupName)) {
	                      message =
	                          getLocalizedString("ProductSupport.executing.completed.shardgroup.message",
	                              host.getHost(), dbHomeImpl.getTargetName(),
	                              dbHomeImpl.getShardGroupName());
	                    } else if (!StringUtil.isNullOrEmpty(shardSpaceName)) {
	                      message =
	                          getLocalizedString("ProductSupport.executing.completed.shardspace.message",
	                              host.getHost(), dbHomeImpl.getTargetName(),
	                              dbHomeImpl.getShardSpaceName());
	                    } else {
	                      message =
	                          getLocalizedString("ProductSupport.executing.completed.generic.message",
	                              host.getHost(), dbHomeImpl.getTargetName());
	                    }
	                  } else {
	                    message =
	                        getLocalizedString("ProductSupport.executing.completed.drset.message", 
	                          host.getHost(), dbHomeImpl.isPrimary() ? " primary " : " standby ",
	                          dbHomeImpl.getDrsetNumber());
	                  }
	                  if (!StringUtil.isNullOrEmpty(message)) {
	                    if (isShardedDatabase) {
	                      Reporting.report(message);
	                    } else {
	                      Reporting.report("<sharding>" + message + "</sharding>");
	                    }
	                  }
	              }
	          }     
	      } catch (Exception ex) {
		      // Any failure while staging ends processing of this host's remaining homes. It is
		      // stored in the result with passwords masked, without being logged here.
		      OPatchAutoException opatchAutoException = createNewOAException(ex);		 
		      _patchActionResult = new PatchActionResult(opatchAutoException);
	      }
      }
  }

  /**
   * Builds a replacement exception whose message has passwords removed by replacePwdFrmCmd. Its
   * cause is the original's cause, not the original itself. The original stack trace is copied so
   * logs still point to where the failure arose.
   */
  private OPatchAutoException createNewOAException(Throwable ex) {
	    String errorMessageWithoutPassword =
	            PatchActionUtil.replacePwdFrmCmd(ex.getMessage());
	    OPatchAutoException opatchAutoException = 
	    		  new OPatchAutoException(errorMessageWithoutPassword, new Object[0]);
	    opatchAutoException.initCause(ex.getCause());
	    opatchAutoException.setStackTrace(ex.getStackTrace());	
		return opatchAutoException;
  }
	
  /**
   * Looks up a resource message by key and fills in the given arguments through OPatchAutoHelper.
   */
  private String getLocalizedString(String name, Object... messageFormatting) {
    return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
  }
  
  /**
   * Returns a one-entry map from this handler's host to its result. The result is null when
   * nothing failed.
   */
  public Map<Host, PatchActionResult> getResults() {
      Map<Host, PatchActionResult> results = new HashMap<Host, PatchActionResult>();
      results.put(hostImpl, _patchActionResult);
      return results;
  }
  
  /**
   * Returns true only when the command is a rollback and a non-empty "id" option is given. With
   * null options or command, or when reading the option throws, it returns false, so the patch
   * copy and unzip still run.
   */
  private boolean isPatchIDForRollback() {
      boolean isPatchID = false;
      try {
          if (options != null && command != null){	
              if (command.isRollback() && options.getOption("id") != null) {
                  isPatchID = !StringUtil.isNullOrEmpty(options.getOption("id").getValue());
              }
          }         
      } catch (OPatchAutoException e) {
         _log.throwing("Detailed Exception while identifying if -id is used for rollback : ",
            e.getMessage(), e);
      }
      _log.finer("Is patch ID used for rollback::" + isPatchID);
      return isPatchID;
  }

}
