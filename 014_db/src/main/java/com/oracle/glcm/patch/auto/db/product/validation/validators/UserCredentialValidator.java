/*
 * Checks, before patching runs as a non-root user, that every host in the topology has the
 * credentials the patch steps will need. For each host it first confirms that a password, a
 * username and a wallet are present and, when the homes have more than one owner, that the wallet
 * holds a credential for each owner; this step also sets the hasCRS and isMultiuserSetup flags
 * that later steps read. A local host is then probed in place by running sudo through bash and by
 * looking for expect, while a remote host gets a RemoteCommandExecutor thread that runs
 * remotevalidation.sh there. These threads are started only after the host loop ends, then joined,
 * and each one reports back through notifyResult. Every outcome lands in the one
 * MultipleValidationResult that validate returns.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.utils.remote.IRemoteCommandResult;
import com.oracle.glcm.patch.auto.db.utils.remote.RemoteCommandExecutor;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class UserCredentialValidator implements IValidator, IRemoteCommandResult {

    /**
     * Returned by execute and executeWithInput when the process could not be started or read, so
     * it is kept apart from any real exit code.
     */
    private static final int SCRIPT_EXECUTION_FAILED = -1;
    /**
     * Probe directories for bash and expect, tried in this order before falling back to a PATH
     * lookup.
     */
    public static final String BIN_PATH = File.separator + "bin";
    public static final String SU_CMD = "su";
    public static final String BASH_CMD = "bash";
    public static final String EXPECT_CMD = "expect";
    public static final String USR_BIN_PATH = File.separator + "usr" + File.separator + "bin";
    
    /**
     * Filled during the host loop and started only after it ends, so all remote checks run at the
     * same time.
     */
    private List<Thread> remoteHandlers;
    /**
     * Set to true by verifyUserHostCredentials when a host's homes have more than one owner, and
     * read afterwards by validateLocalHostCredentials; nothing in the shown code sets it back to
     * false, so a true value also holds for the hosts checked after it.
     */
    private boolean isMultiuserSetup;
    /**
     * Set to true by verifyUserHostCredentials when a home has a CRS or SIHA product type, and
     * never set back to false here. It decides the sudo checks on a local host and is sent as
     * -HAS_CRS to the remote script.
     */
    private boolean hasCRS;
    /**
     * Collects results from the calling thread and also from notifyResult, which the remote
     * executor threads call.
     */
    private MultipleValidationResult multipleValidationResult;
    private Logger logger;
    
    public UserCredentialValidator() {
        remoteHandlers = new ArrayList<Thread>();
        isMultiuserSetup = false;
        hasCRS = false;
        multipleValidationResult = new MultipleValidationResult();
        logger = Logger.getLogger(UserCredentialValidator.class.getName());  
    }
    
    
	@Override
	public MultipleValidationResult validate(ValidationParam params) {
	
	    // The option must be present, because casting a null to boolean throws
	    // NullPointerException.
	    boolean isGenerateStep = (boolean) params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal());
	    String currentUser = System.getProperty("user.name");
	    Map<String, String> perlLibMap = (Map<String, String>) params.get(ValidationParamKey.PERL_LIB_MAP
                .ordinal());
	    // When only generating steps, or when already running as root, a single SUCCESS is
	    // returned and the topology is never read.
	    if (isGenerateStep || currentUser.equals("root")) {
	        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS,
	                null, "Validation not required"));
	        return multipleValidationResult;
	    }
	    
	    
		Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());
		
		String wallet = (String) params.get(ValidationParamKey.WALLET_LOC.ordinal());
		
		
		Set<Host> hosts = topology.getHosts();
		Iterator<Host> itr = hosts.iterator();
		while (itr.hasNext()) {
		    Host host = itr.next();
		    
		    String perlPath= null;
		    // The map is optional and keyed by host name; a host with no entry falls back to a
		    // path chosen below.
		    if (perlLibMap != null) {
		        perlPath = perlLibMap.get(host.getHost());
		    }
		    
		    try {
		        // A missing credential ends the whole validation at once: later hosts are not
		        // checked and no queued remote thread is ever started.
		        if (!this.verifyUserHostCredentials(host, wallet)) {
    		        return multipleValidationResult;
    		    }  
		        
		        // The fallback is the location of the first home in the set's iteration order, or
		        // the OPatchAuto home when the host has no homes.
		        if (null == perlPath) {
		            if (null != host.getHomes() && host.getHomes().iterator().hasNext()) {
		                Home home = host.getHomes().iterator().next();
		                perlPath = home.getLocation();
		            } else {
		                perlPath = OPatchAutoHelper.getOPatchAutoHome();
		            }
		        }

		        // A remote check is only queued here, while a local check runs at once on this
		        // thread.
		        if (host.isRemote()) {
		            validateRemoteCredentials(host, perlPath);
		        } else {
		            validateLocalHostCredentials(host, wallet);
		        }
               
            } catch (OPatchAutoException e) {
                // A failure on one host is recorded, and the loop goes on with the next host.
                logger.warning("OPatchAutoException: " + e.getMessage());
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
                        DBValidationFailureReason.USER_CREDENTIAL_VALIDATION_FAILED,
                        e.getMessage()));
            }
		}
		
		// Every thread is started before any is joined, so the remote checks overlap; the joins
		// then wait for them all to finish.
		for (Thread t : remoteHandlers) {
		   t.start();
		}

		for (Thread t : remoteHandlers) {
		    try {
				t.join();
			} catch (InterruptedException e) {
				// An interrupted join is recorded as a failure, and the loop still joins the
				// remaining threads.
				logger.warning("InterruptedException: " + e.getMessage());
				multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
				        DBValidationFailureReason.USER_CREDENTIAL_VALIDATION_FAILED, e.getMessage()));	
			}
		}
	
      
        return multipleValidationResult;
		
	}
	
	private void validateRemoteCredentials(Host host, String perlPath) {
	    
	    logger.info("validation for host: " + host.getHost() + " on home " + perlPath);
	    // A remote host with no homes has nothing to check, so it counts as a success and no
	    // thread is made.
	    if (host.getHomes().size() < 1) {
	        logger.finest("Not validating remote user credentials");
	        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS,
                        null, "No target to verify"));
	    } else {
	        // This object is passed as the callback, so the executor's result arrives through
	        // notifyResult.
	        RemoteCommandExecutor remoteHandler = new RemoteCommandExecutor(getRemoteCommand(host, perlPath), host, this);
	        Thread t = new Thread(remoteHandler);
	        remoteHandlers.add(t);
	    }
	}
	
	
	/**
	 * The home parameter receives the perl path. For example, a home of /u01/app gives '/u01/app'
	 * + OPATCH_AUTO_BIN_DIR + 'remotevalidation.sh' quoted as one word, followed by -PASSWORD='…'
	 * -HAS_CRS=false -HOME='/u01/app'.
	 */
	private String getRemoteCommand(Host host, String home) {
	    StringBuilder command = new StringBuilder();
	    command.append(shellQuote(home + DBCommonPatchingConstants.OPATCH_AUTO_BIN_DIR + "remotevalidation.sh"));
	    command.append(" ");
        command.append(createArgumentsForRemoteScript(host, home));
        
	    return command.toString();
	}
	
	/**
	 * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
	 * reopen), so it's becomes 'it'\''s'. A null value becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String value) {
	    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * hasCRS is appended unquoted as true or false, and it takes the flag's value at the moment
	 * this is called.
	 */
	private String createArgumentsForRemoteScript(Host host, String perlPath) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("-PASSWORD=");
        sb.append(shellQuote(new String(host.getPassword())));
        sb.append(" ");
        sb.append("-HAS_CRS=");
        sb.append(hasCRS);
        sb.append(" ");
        sb.append("-HOME=");
        sb.append(shellQuote(perlPath));
        
        return sb.toString();
	}
	
	private void validateLocalHostCredentials(Host host, String wallet) {
        logger.info("validation for host: " + host.getHost());

        // A missing bash or sudo is recorded, but the flow still reaches cleanSudoSession. That
        // method returns false for an empty command, which adds the sudo -k failure below as well.
        if (hasCRS){
            String bashCommand = getBashCmd();
            if(!this.ifValidCommand(bashCommand)) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.BASH_COMMAND_NOT_FOUND_ON_LOCAL, ""));
            }
            String sudoCommand = getSudoCmd();
            if(!this.ifValidCommand(sudoCommand)) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.SUDO_COMMAND_NOT_FOUND_ON_LOCAL, ""));
            }
            // sudo -k clears any cached sudo timestamp, so the following sudo -S must really read
            // and check the password rather than reuse an earlier login.
            if (cleanSudoSession(bashCommand, sudoCommand)) {
                logger.fine(" Current execution is run as " + System.getProperty("user.name"));
                ArrayList<String> cmds = new ArrayList<String>();
                cmds.add(bashCommand);
                
                // bash -c runs the single string that follows. Inside it, sudo -S reads the
                // password from standard input and runs pwd as root only to prove that the
                // authentication works.
                cmds.add("-c");
                // the password is written to the process input, not placed on the command line
                String password = new String(host.getPassword());
                cmds.add(sudoCommand + " -S -u " + "root" + " pwd");
                // Any non-zero status, including -1 when the process could not run, counts as
                // missing sudo rights.
                int retValue = executeWithInput(cmds, password);
                if (retValue != 0) {
                    logger.info(host.getUsername() + " doesn't have sudo credentials for " + "root");
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.SUDO_CREDENTIAL_CHECK_FAILED_ON_LOCAL, 
                            host.getUsername() + " doesn't have sudo credentials for " + "root"));
                }
            } else {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.SUDO_CREDENTIAL_CHECK_FAILED_ON_LOCAL,
                        "command execution failed for sudo -k"));
            }
        }
           
       logger.finest("Is multiuser patching " + this.isMultiuserSetup);
       // Multi-owner setups only need expect to be found on the local host; the command is not run
       // here.
       if(isMultiuserSetup) {
           String expectCommand = getExpectCmd();
           if(!this.ifValidCommand(expectCommand)) {
               multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                       DBValidationFailureReason.EXPECT_COMMAND_NOT_FOUND_ON_LOCAL, ""));
           }
       }
    }
	
	
	/**
	 * Returns false on the first problem found, after adding a result for it. A null password, a
	 * null username, or a null or empty wallet all give HOST_CREDENTIAL_MISSING.
	 */
	private boolean verifyUserHostCredentials(Host host, String wallet) {
	    
	    if (host.getPassword() == null || host.getUsername() == null || StringUtil.isNullOrEmpty(wallet)) {
    	    logger.info("User credential missing for host :: " + " " + host.getHost());
    	    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
                    DBValidationFailureReason.HOST_CREDENTIAL_MISSING, 
                    host.getHost()));
            
    	    return false;
        } 
	    
	    Set<Home> homes = host.getHomes();
	    Set<String> owners = new HashSet<String>();
        // Collects the distinct owners across all homes. The break leaves only the product loop of
        // the current home, so the other homes are still scanned for owners.
        for (Home home : homes) {
        	owners.add(home.getOwner());
		    Iterator<ProductType> productIterator = home.getProductTypes().iterator();
		    while (productIterator.hasNext()) {
        	    ProductType productType = productIterator.next();
        	    if (   productType.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())
        	    	|| productType.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
        	    	|| productType.getType().equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue()) 
        	    	|| productType.getType().equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
        		    hasCRS = true;
        		    break;
        	    }
		    }
        }
        
        
        // For example, homes owned by grid and by oracle give two owners, so the wallet must hold
        // a credential for both of them.
        if (owners.size() > 1) {
    	    isMultiuserSetup = true;
    	    Credential credential = null;
            ValueHolder valueHolder = null;
            CredentialManager credentialManager = new CredentialManager();
            try {
                credentialManager.setWallet(new File(wallet), valueHolder);
                for (String owner : owners) {
                	
                	// Looks up a credential for this host and owner first. A host-only credential
                	// is used as a fallback, but only when its username matches the owner,
                	// ignoring case.
                	credential =  credentialManager.getCredential(host.getHost(), null, owner);
                    if (credential == null) {//Username has not been specified
                    
                    	credential = credentialManager.getCredential(host.getHost(), null, null);
                    	if (credential != null && !credential.getUsername().equalsIgnoreCase(owner)) {
                    		credential = null;
                    	}
                    	    
                    }
            	    
            	    if (credential == null) {
            	    	multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, 
                                DBValidationFailureReason.USER_CREDENTIAL_MISSING_FOR_HOST,
                                "user " + owner + " for host " + host.getHost()));
            	    	return false;
            	    }
                }
                
            } catch (OPatchAutoException e) {
                // A failure to open or read the wallet is recorded, and the host fails validation.
                logger.severe("Validation failed due to : " + e.getMessage());
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.USER_CREDENTIAL_VALIDATION_FAILED, e.getMessage()));
                return false;
            }
        }

	    return true;
	}
	
	
	/**
	 * Returns false without running anything when either command is empty. A non-zero exit also
	 * adds its own failure result, and the caller then adds another one when this returns false.
	 */
	private boolean cleanSudoSession(String bashCommand, String sudoCommand) {
	    boolean ifSuccessfullyExecuted = false;
	    if(!bashCommand.equals("") && !sudoCommand.equals("")) {
    	    ArrayList<String> cmds = new ArrayList<String>();
            cmds.add(bashCommand);
            
            cmds.add("-c");
            cmds.add(sudoCommand + " -k");
            
            int retValue = execute(cmds);
            if (retValue != 0) {
                logger.info("Command execution failed for sudo -k");
                Reporting.report("Command execution failed for sudo -k");
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                        DBValidationFailureReason.SUDO_CREDENTIAL_CHECK_FAILED_ON_LOCAL, 
                        "command execution failed for sudo -k"));
            } else {
                ifSuccessfullyExecuted = true;
            }
	    }
	    return ifSuccessfullyExecuted;
	}
	
	/**
	 * Checks the BIN_PATH and USR_BIN_PATH from DBCommonPatchingConstants in that order, then asks
	 * GISystemCall to run which sudo. A bare "sudo" depends on PATH, and an empty string means it
	 * was not found.
	 */
	private String getSudoCmd (){
	    String sudo = "";
	    
	    if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo").exists()) {
            sudo = DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo";
        } else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo").exists()) {
            sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo";
        } else {
            int ret =GISystemCall.runTimeExecution("which sudo");
            if (ret == 0) {
                sudo = "sudo";
            }
        }
        logger.info("Sudo path::" + sudo);
        return sudo;
	}
	
	private String getBashCmd (){
        String bash = "";
        
        if (new File(BIN_PATH + File.separator + "bash").exists()) {
            bash = BIN_PATH + File.separator + "bash";
        } else if (new File(USR_BIN_PATH + File.separator + "bash").exists()) {
            bash = USR_BIN_PATH + File.separator + "bash";
        } else {
            // The fallback runs which through execute; on exit 0 the bare name is returned, so
            // later commands rely on PATH to find it.
            ArrayList<String> cmds = new ArrayList<String>();
            
            cmds.add("which bash");
            int ret = execute(cmds);
            if (ret == 0) {
                bash = "bash";
            }
        }
        return bash;
    }
	
	private String getExpectCmd (){
        String expect = "";
        
        if (new File(BIN_PATH + File.separator + "expect").exists()) {
            expect = BIN_PATH + File.separator + "expect";
        } else if (new File(USR_BIN_PATH + File.separator + "expect").exists()) {
            expect = USR_BIN_PATH + File.separator + "expect";
        } else {
            ArrayList<String> cmds = new ArrayList<String>();
            
            cmds.add("which expect");
            int ret = execute(cmds);
            if (ret == 0) {
                expect = "expect";
            }
        }
        return expect;
    }
	
	/**
	 * Any null or empty path, as returned by the lookup methods when nothing is found, is treated
	 * as invalid.
	 */
	private boolean ifValidCommand(String command) {
	    boolean isValid = false;
	    if(!StringUtil.isNullOrEmpty(command))
	        isValid = true;
	    return isValid;
	}
	
	/**
	 * Runs the command with the given text written as one line to its standard input. Returns
	 * the exit code, or -1 on failure. Output is used only for logging.
	 */
	private int executeWithInput(ArrayList<String> cmds, String input) {
	    // Standard error is merged into standard output, so one reader drains everything the
	    // process prints. The output is read to its end before waitFor so the process cannot stall
	    // on a full pipe. Closing stdin after the write gives the command end of file. getBytes
	    // uses the platform's default charset.
	    int retValue = SCRIPT_EXECUTION_FAILED;
	    try {
	        Process process = new ProcessBuilder(cmds).redirectErrorStream(true).start();
	        OutputStream stdin = process.getOutputStream();
	        try {
	            stdin.write((input + "\n").getBytes());
	            stdin.close();
	        } catch (IOException e) {
	            // the command may end without reading its input; its exit code still decides
	            logger.fine("input not read by the command: " + e.getMessage());
	        }
	        BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        StringBuffer output = new StringBuffer();
	        String outputLine = "";
	        while ((outputLine = outputReader.readLine()) != null) {
	            output.append(outputLine);
	            output.append("\n");
	        }
	        retValue = process.waitFor();
	        logger.info("command execution status:: " + output.toString());
	    } catch (Throwable t) {
	        logger.severe("command execution failed due to ," + t.getMessage());
	        retValue = SCRIPT_EXECUTION_FAILED;
	    }
	    return retValue;
	}

	/**
	 * Waits for the process to exit before reading its error output and then its standard output.
	 * Both are used only for logging, and the result is the exit code, or -1 if any Throwable
	 * occurs.
	 */
	private int execute(ArrayList<String> cmds) {
        ProcessBuilder processBuilder = new ProcessBuilder(cmds);
        
        int retValue = SCRIPT_EXECUTION_FAILED;
        try {
            Process process = processBuilder.start();
            retValue = process.waitFor();
            InputStreamReader errorStreamReader = new InputStreamReader(process.getErrorStream());
            BufferedReader errorReader = new BufferedReader(errorStreamReader);
            StringBuffer errorOutput = new StringBuffer();
            String errorLine = "";
            while ((errorLine = errorReader.readLine()) != null) {
                errorOutput.append(errorLine);
                errorOutput.append("\n");
            }

            InputStreamReader outputStreamReader = new InputStreamReader(process.getInputStream());
            BufferedReader outputReader = new BufferedReader(outputStreamReader);
            StringBuffer output = new StringBuffer();
            String outputLine = "";
            while ((outputLine = outputReader.readLine()) != null) {
                output.append(outputLine);
                output.append("\n");
            }

            logger.info("command execution status:: " + errorOutput.toString());
            logger.info("command execution status:: " + output.toString());
        } catch (Throwable t) {
            logger.severe("command execution failed due to ," + t.getMessage());
            retValue = SCRIPT_EXECUTION_FAILED;
        }
        return retValue;
    }

    /**
     * Called by each remote executor thread when it finishes. The message has the password removed
     * by replacePwdFrmCmd before it is stored. Exit 0 means success, 2 means the connection
     * failed, and any other code, for example 1, gives REMOTE_COMMAND_EXECUTION_FAILED.
     */
    @Override
    public void notifyResult(int resultID, String resultMsg, Host host, Home home, Thread executedThread,
            Object payload) {
        ValidationResult validationResult = null;
        resultMsg = PatchActionUtil.replacePwdFrmCmd(resultMsg);
        if (resultID == 0) {
            validationResult = new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, resultMsg);
            logger.info("Validation successfull on " + host.getHost());
        } else if (resultID == 2) {
            validationResult = new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                    DBValidationFailureReason.REMOTE_CONNECTION_FAILED, resultMsg);
            logger.info("Validation failed: " + DBValidationFailureReason.REMOTE_CONNECTION_FAILED.name());
        } else {
            validationResult = new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                    DBValidationFailureReason.REMOTE_COMMAND_EXECUTION_FAILED, resultMsg);
            logger.info("Validation failed: " + DBValidationFailureReason.REMOTE_COMMAND_EXECUTION_FAILED.name());
        }
        
        multipleValidationResult.addValidationResult(validationResult);
    }

}
