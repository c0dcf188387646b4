/*
 * When an SDB session is being resumed, checks that every Oracle home on each host of the pseudo
 * topology passes a Perl root-session script run with the given session id. Local hosts run the
 * script home by home through GISystemCall inside the host loop. Each remote host gets one
 * RemoteCommandExecutor, wrapped in a thread that startRemoteExecution starts only after all hosts
 * are queued, and each remote outcome comes back through notifyResult. Failures from both paths go
 * into one shared result list, and script output is kept per home in outPutMap.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall.ExecReturn;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.utils.remote.IRemoteCommandResult;
import com.oracle.glcm.patch.auto.db.utils.remote.RemoteCommandExecutor;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetRootSessionValidator implements IValidator, IRemoteCommandResult {
    private Logger                    logger                 = Logger.getLogger(TargetRootSessionValidator.class.getName());
    /**
     * Holds one unstarted thread per remote host that has homes; the threads are started together
     * later.
     */
    private List<Thread> remoteHandlers = new ArrayList<Thread>();
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult ();
    /**
     * Holds each home's script output. A concurrent map is used because entries arrive from the
     * notifyResult callbacks as well as from the local loop.
     */
    private Map<Home, String> outPutMap = new ConcurrentHashMap<Home, String>();
    
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.FINE, "Reading target root session info file to compare root id with catalog session id.");
        String rootSessionid = (String) params.get(ValidationParamKey.SESSION_ID.ordinal());
        Topology topology = (Topology) params.get(ValidationParamKey.PSEUDO_TOPOLOGY.ordinal());

        boolean isSdbMode = false;
        // If the SDB or resume flag is missing, it defaults to false, and validate then reports
        // "Validation not required".
        if (params.get(ValidationParamKey.SDB_OPTION.ordinal()) != null) {
            isSdbMode = (Boolean) params.get(ValidationParamKey.SDB_OPTION.ordinal());
        }
        
        boolean isResume = false;
        // The resume flag is keyed by the ordinal of OPatchAutoCommand.resume rather than by a
        // ValidationParamKey.
        if (params.get(OPatchAutoCommand.resume.ordinal()) != null) {
            isResume = (Boolean) params.get(OPatchAutoCommand.resume.ordinal());
        }
        
        try {
            // validation is only needed when resuming an SDB session
            if (isSdbMode && isResume) {
                // Local hosts are verified synchronously inside this loop, while remote hosts only
                // queue a thread. All queued threads run after the loop ends.
                Set<Host> hosts = topology.getHosts();
                Iterator<Host> itr = hosts.iterator();
                while(itr.hasNext()) {
                    Host host = itr.next();
                    if (host.isRemote()) {
                        verifyRootSessionOnRemote(host,rootSessionid);
                    }
                    else {
                        verifyRootSessionOnLocal(host,rootSessionid);
                    }
                }
                startRemoteExecution();
                // The list is returned as soon as a FAILED entry is found. Otherwise the same list
                // is returned at the end, so a passing check may return an empty list or only "No
                // target to verify" entries.
                if (!multipleValidationResult.isEmpty()) {
                    List<ValidationResult> resultList = multipleValidationResult.getValidationResultList();
                    for(ValidationResult result : resultList) {
                        if (result.getStatus() == ValidationStatus.FAILED) {
                            return multipleValidationResult;
                        }
                    }
                }
              }
                else {
                    multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationStatus.SUCCESS, null,
                            "Validation not required"));
                    return multipleValidationResult;
                }
        }
       catch (OPatchAutoException e) {
           // An OPatchAutoException becomes one FAILED result with the exception attached, and
           // results gathered so far stay in the list.
           multipleValidationResult.addValidationResult(new ValidationResult(
                       ValidationStatus.FAILED,
                       DBValidationFailureReason.TARGET_ROOT_SESSION_ID_CHECK, e));
       }
       return multipleValidationResult;
    }
    
    /**
     * Every thread is started before any join, so remote hosts run in parallel. An interrupted
     * join is logged, and waiting moves on to the next thread.
     */
    private void startRemoteExecution() {
        for( Thread t: remoteHandlers ) {
            t.start();
        }

        for( Thread t: remoteHandlers ) {
            try 
                {
                    t.join();
                } 
            catch (InterruptedException e) 
                {
                    logger.warning( "InterruptedException: " + e.getMessage() );
                }
         }
    }
    
    private void verifyRootSessionOnLocal(Host host, String rootSessionId) {
        Iterator<Home> itr = host.getHomes().iterator();
        while(itr.hasNext()) {
            Home home = itr.next();
            logger.info("checking root session info details for home : " + home.getLocation() + " in current host");
            ExecReturn ret = executeCommand(host, home, rootSessionId);
            // A failing command is reported and recorded as FAILED. The loop then continues with
            // the remaining homes instead of stopping at the first error.
            if (!ret.isOK()) {
                Reporting.report(OPatchAutoHelper.getLocalizedString("DBValidationController.target.root.session.id.failed",new Object[] { home.getLocation(),host.getHost(), ret.getErrorMessage() }));
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.TARGET_ROOT_SESSION_ID_CHECK,
                        "Not able to retrieve root session info details"));
                continue;
            }
            logger.finest("Root session info of home: " + home.getLocation() + ":" +ret.getNormalMessage());
            outPutMap.put(home,ret.getNormalMessage());
        }
    }
    
    private ExecReturn executeCommand(Host host,Home home, String rootSessionId) {
        String commandToExecute = getCommandToExecute(home, rootSessionId);
        // The command runs under the host's username and password taken from the topology.
        ExecReturn ret = GISystemCall.process(commandToExecute , host.getUsername(), host.getPassword());
        return ret;
    }
    
    private void verifyRootSessionOnRemote(Host host, String rootSessionId) {
        // This validator is passed as the callback, so the executor reports each home's outcome
        // through notifyResult.
        RemoteCommandExecutor remoteHandler = new RemoteCommandExecutor(host ,this);
        Iterator<Home> itr = host.getHomes().iterator();
        Map<Home,String> commandList = new HashMap<Home,String>();
        if (itr.hasNext()) {
            while (itr.hasNext()) {
                Home home = itr.next();
                logger.info("validating root session info file in the home : " + home.getLocation() + " in host:" +host.getHost());
                String command = getCommandToExecute(home, rootSessionId);
                commandList.put(home,command);
            }
            if (!commandList.isEmpty()) {
                remoteHandler.setCommandToExecuteInHomes(commandList);
                Thread t = new Thread(remoteHandler);
                remoteHandlers.add(t);
            }
            else {
                multipleValidationResult.addValidationResult(new ValidationResult(
                        ValidationStatus.SUCCESS,
                        null,
                        "No target to verify"));
            }
        }
        else {
            // A remote host with no homes queues no thread and gets a SUCCESS "No target to
            // verify".
            multipleValidationResult.addValidationResult(new ValidationResult(
                    ValidationStatus.SUCCESS,
                    null,
                    "No target to verify"));
        }
    }
    
    private String getCommandToExecute(Home home, String rootSessionId) {
        String OH_Path = home.getLocation();
        StringBuilder perlPath = new StringBuilder();
        // The trailing space separates the interpreter from the script path. For example, on Unix,
        // home /u01/db and id S1 give "/u01/db/perl/bin/perl
        // /u01/db/OPatch/auto/database/bin/RootSessionValidation.pl -parentid S1 -customConfigDir
        // " followed by SessionData.getConfigDir().
        final String PERL_PATH = File.separator + "perl" + File.separator + "bin" + File.separator + "perl ";
        perlPath.append(OH_Path).append(PERL_PATH);
        String command = perlPath + OH_Path + File.separator + "OPatch" + File.separator + "auto" + File.separator + "database" + File.separator + "bin" + File.separator + "RootSessionValidation.pl -parentid " + rootSessionId
                + " -customConfigDir " + SessionData.getConfigDir();
        return command;

    }

    /**
     * A resultID of 0 counts as success, and resultMsg is stored as the home's output. Any other
     * value adds a FAILED TARGET_ROOT_SESSION_ID_CHECK result carrying resultMsg and reports the
     * localized failure message with the home and host.
     */
    @Override
    public void notifyResult(int resultID, String resultMsg, Host host,
            Home home, Thread executedThread, Object payload) {
        ValidationResult  validationResult = null;
        if (resultID == 0) {
            logger.info("Root session info of home: " + home.getLocation() + ", in " +host.getHost() + " :" +resultMsg );
            outPutMap.put(home, resultMsg);
        } else {
            validationResult = new ValidationResult(
                    ValidationStatus.FAILED,
                    DBValidationFailureReason.TARGET_ROOT_SESSION_ID_CHECK,
                    resultMsg);
            logger.info("Validation failed: " + DBValidationFailureReason.TARGET_ROOT_SESSION_ID_CHECK.name() );

            Reporting.report(OPatchAutoHelper.getLocalizedString("DBValidationController.target.root.session.id.failed",new Object[] { home.getLocation(),host.getHost(), resultMsg }));
            multipleValidationResult.addValidationResult(validationResult);
        }
    }
}
