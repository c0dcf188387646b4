/*
 * Runs one opatchauto session through RHP. It sets up logging, then either resumes a tracked
 * session or starts a new one, and a new rollback can first load the options of an earlier apply
 * session. It then validates the options, loads the Oracle home inventory and validates the RHP
 * session. Next it generates the RHP commands for the chosen operation and runs them in order,
 * stopping at the first failure. On every exit it writes the session id and a success flag to the
 * RHP session property file and updates the tracked session status.
 */
package com.oracle.glcm.patch.auto.rhp;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptionsException;
import com.oracle.glcm.patch.auto.rhp.command.Command;
import com.oracle.glcm.patch.auto.rhp.command.RHPCommandGenerator;
import com.oracle.glcm.patch.auto.rhp.command.RHPParams;
import com.oracle.glcm.patch.auto.rhp.executor.RHPCommandExecutor;
import com.oracle.glcm.patch.auto.rhp.executor.RHPParamCreator;
import com.oracle.glcm.patch.auto.rhp.executor.RHPResult;
import com.oracle.glcm.patch.auto.rhp.repository.system.OracleHomeInformationLoader;
import com.oracle.glcm.patch.auto.rhp.repository.system.ProductDriverException;
import com.oracle.glcm.patch.auto.rhp.validation.OPatchautoRHPValidationController;
import com.oracle.glcm.patch.auto.rhp.validation.RHPValidationResult;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;
import com.oracle.glcm.patch.auto.tracking.bindings.StatusType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPatchAutoRHPExecutor {
    private final Logger _log = Logger.getLogger(OPatchAutoRHPExecutor.class.getName());
    private static final String OPATCH_AUTO_NAMESPACE = "opatchauto";
    private static final String DEFAULT_LOG_DIR = "cfgtoollogs";
    private static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";

    /**
     * Fixed order: logging, session resolution, option validation, environment and inventory
     * setup, operation lookup, RHP validation, tracking init, then execution. Any Throwable leaves
     * this method as an OPatchAutoException: ones already of that type are rethrown unchanged, and
     * anything else is wrapped. The finally block runs on success and on failure alike.
     */
    public void prepareExecution(OPatchAutoRHPOptions options, OPatchAutoCommand command)
            throws OPatchAutoException
    {
        boolean isSuccessful = false;
        PatchTracking patchTracking = null;
        try {
            // getValue is given a fallback path under the OPatchAuto home. For a home of /oh this
            // has the form /oh/cfgtoollogs/opatchauto/opatchauto<stamp>.log.
            String log = options.getOption("logfile")
                             .getValue(getDefaultLogFileLocation(OPatchAutoHelper.getOPatchAutoHome()));
            String logLevel = options.getOption("logpriority").getValue();

            LogFactory logFactory = LogFactory.getFactory();
            // The priority is upper-cased before use, so "info" becomes "INFO". A missing priority
            // is passed on as null.
            logFactory.setupLogging(log, logLevel != null ? logLevel.toUpperCase() : null, true, new String[0]);

            Reporter defaultReporter = Reporting.getDefaultReporter();
            // Reporting may have no default reporter, so the level is set only when one exists.
            if (defaultReporter != null) {
                defaultReporter.setMessageLoggingLevel(Level.INFO);
            }

            this._log.info("OPatchAuto version: " + OPatchAutoHelper.getInstance().getOPatchAutoVersion());

            Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.session.log.file", new Object[] { log }));
            // The log path is reported before the standard streams are redirected into that same
            // log file.
            OPatchAutoHelper.redirectStandardStreams(log);


            OPatchAutoOption sessionOption = options.getOption("session");
            String sessionId;
            // When resuming, the session option names the session to continue. A session already
            // marked SUCCESS is rejected with 68155 and help requested. This status check comes
            // before the existence check, which fails with 68011.
            if (command.isResume()) {
                sessionId = sessionOption.getValue();

                patchTracking = new PatchTracking(sessionId);

                if (patchTracking.getSessionStatus().equals(StatusType.SUCCESS)) {
                    OPatchAutoOptionsException exception = new OPatchAutoOptionsException("68155",
                                                                                          new Object[] {
                                                                                              sessionId });
                    exception.setHelpRequested(true);
                    throw exception;
                } else if (!patchTracking.isExistingSession()) {
                    throw new OPatchAutoException("68011", new Object[] { sessionId });
                }

                this._log.info("Resuming existing session with id " + sessionId);
                Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.resuming.existing.session",
                                                                     new Object[] { sessionId }));


                // The options recorded for the previous session are copied into the current
                // options. If that session stopped INCOMPLETE and a batches value is present, the
                // continue option is set to "true".
                patchTracking.populatePreviousSessionOptionValues(options);
                if (patchTracking.getSessionStatus().equals(StatusType.INCOMPLETE) &&
                        options.getOption("batches").hasValue()) {
                    OPatchAutoOption contine = options.getOption("continue");

                    contine.setValue(Boolean.TRUE.toString());
                }

                // The command passed in is replaced by the command recorded for the session. It is
                // flagged as resumed and handed back to the options, so every later step uses the
                // recorded command.
                command = patchTracking.getCommand();
                command.setResumed(true);
                options.setCommand(command);
            } else {
                // A rollback given a session id reuses that session's option values. That session
                // must exist (68012) and must have been an apply (68013). Only then are its values
                // loaded with the extra flag set to true.
                if (command.isRollback() && sessionOption.hasValue()) {
                    String prevSessionId = sessionOption.getValue();

                    PatchTracking previousPatchTracking = new PatchTracking(prevSessionId);
                    if (!previousPatchTracking.isExistingSession()) {
                        throw new OPatchAutoException("68012", new Object[] { prevSessionId });
                    }

                    if (previousPatchTracking.getCommand() != OPatchAutoCommand.apply) {
                        throw new OPatchAutoException("68013",
                                                      new Object[] { OPatchAutoCommand.apply, prevSessionId,
                                                                     previousPatchTracking.getCommand() });
                    }


                    Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.loading.previous.session",
                                                                         new Object[] { prevSessionId }));
                    previousPatchTracking.populatePreviousSessionOptionValues(options, true);
                }


                // Every non-resumed run gets a fresh id, which overwrites the session option. For
                // a rollback this replaces the earlier apply session's id, so the finally block
                // records the new id.
                sessionId = PatchTracking.generateSessionId();
                patchTracking = new PatchTracking(sessionId, command);
                options.getOption("session").setValue(sessionId);
            }

            // Generic option validation runs before the RHP-specific group and required-option
            // checks in validateOptions.
            options.validate(command);
            options.logOptions();
            
            validateOptions(command, options);
            
            // initialize must come before the operation lookup and RHP validation, because it sets
            // up the environment and loads the inventory.
            initialize(options);
            
            RHPOperation operationType = OPatchautoRHPHelper.getRHPOperationType(command, options);
            
            // No RHP operation matches this command and option combination, so the run stops with
            // 75053 before any tracking is initialised.
            if (operationType == null) {
                throw new OPatchAutoException(Integer.toString(75053), new Object [0]);
            }
            
            validateRHPSession(operationType, options);
            
            patchTracking.initSessionExecution(options);

            // The session id is announced only for a newly created session. A resumed session
            // already had its id reported as it was loaded.
            if (!patchTracking.isExistingSession()) {
                this._log.info("The id for this session is " + sessionId);
                Reporting.report(
                    OPatchAutoHelper.getLocalizedString("OPatchAuto.id.for.session", new Object[] { sessionId }));
            }
            
            startExecution(command, options);
            
            isSuccessful = true;
        } catch (Throwable t) {
            if (t instanceof OPatchAutoException) {
                throw ((OPatchAutoException)t);
            }
            throw new OPatchAutoException(t);
        } finally {
            // This write happens on every exit, including failures thrown before a new session id
            // was assigned. In that case the value read is whatever the session option held at
            // that point.
            writeSessionProperties(OPatchautoRHPHelper.getRHPSessionPropertyFile(), options.getOption("session").getValue(), isSuccessful);
            
            // Session status ends INCOMPLETE only when the run succeeded and either a batches
            // value was given or the continue switch is on. A plain run, or any failed run, is
            // marked SUCCESS or FAILURE. If patchTracking was never assigned because the logging
            // setup or an earlier step threw, there is no session to mark.
            if (patchTracking == null) {
                // the failure is reported as it is
            } else if (((!options.getOption("batches").hasValue()) && (!options.getOption("continue").isSwitchEnabled())) ||
                (!isSuccessful)) {
                patchTracking.updateSessionStatus(isSuccessful ? StatusType.SUCCESS : StatusType.FAILURE);
            } else {
                patchTracking.updateSessionStatus(StatusType.INCOMPLETE);
            }
        }
    }
    
    /**
     * Replaces the whole file each time with two keys: sessionid, and status, which is "true" or
     * "false". An IOException while opening or storing is caught and ignored, so this write never
     * replaces the exception that is already leaving prepareExecution. The stream is closed in
     * finally whether or not the store succeeded.
     */
    private void writeSessionProperties(String sessionFile, String sessionID, boolean isSuccess) {
                
        Properties prop = new Properties();
        OutputStream output = null;

        try {

            output = new FileOutputStream(sessionFile);

            prop.setProperty("sessionid",sessionID);
            prop.setProperty("status",Boolean.toString(isSuccess));

            prop.store(output, null);
            
            _log.info("Session ID stored ="+sessionID);
            _log.info("Session status ="+isSuccess);

        } catch (IOException io) {
            
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }

        }

    }
    
    /**
     * The operation type is looked up again rather than passed in, so it comes from the same
     * command and options already checked in prepareExecution. A single params object is built
     * once and shared by every command's preExecute, generateCommand, postExecute and status
     * messages. Commands run strictly in list order, and a failure stops the loop, so later
     * commands are not run.
     */
    private void startExecution(OPatchAutoCommand command, OPatchAutoRHPOptions options) throws OPatchAutoException {
        RHPCommandGenerator generator = new RHPCommandGenerator();
        
        // Get RHP operation 
        RHPOperation operationType = OPatchautoRHPHelper.getRHPOperationType(command, options);
        
        // Create params
        RHPParamCreator paramGenerator = new RHPParamCreator();
        RHPParams params = paramGenerator.createParams(command, options, operationType);

        // Get list of commands to execute
        List<Command> commandList = generator.getCommand(operationType);
        
        RHPCommandExecutor commandExecutor = new RHPCommandExecutor();
        for (Command rhpCommand : commandList) {
            // Each command's START message is reported before preExecute, and only then is its
            // command line generated from params.
            Reporting.report(rhpCommand.getStatusMessage(RHPCommandExecutor.Status.START, params));
            rhpCommand.preExecute(params);
            List<String> commands = generator.generateCommand(rhpCommand, params);
            List<RHPResult> resultList = commandExecutor.executeRHPCommand(commands, null, null, true);
            // Process the result
            try {
                processResult(resultList);
                rhpCommand.postExecute(params);
                Reporting.report(rhpCommand.getStatusMessage(RHPCommandExecutor.Status.SUCCESSFUL, params));
            } catch (OPatchAutoException e) {
                Reporting.report(rhpCommand.getStatusMessage(RHPCommandExecutor.Status.FAILED, params));
                throw e;
            }
        }
    }
    
    /**
     * Scans the results in order and stops at the first nonzero return code. For return codes 0,
     * 3, 1, the second result is reported and thrown as 75051, and the third is never examined.
     * The shown output is the error message, or the command output when the error message is null
     * or empty.
     */
    private void processResult(List<RHPResult> resultList) throws OPatchAutoException {
        for (RHPResult result : resultList) {
            if (result.getReturnCode() != 0) {
                Reporting.report(OPatchAutoHelper.getLocalizedString("RHPCommandExecutor.command.execution.failed", new Object[0]));
                Reporting.report(OPatchAutoHelper.getLocalizedString("RHPCommandExecutor.command.failed", new Object[] {result.getCommand()}));
                String errorMsg = StringUtil.isNullOrEmpty(result.getErrorMessage(), true) ? result.getCommandOutput() :
                    result.getErrorMessage();
                
                Reporting.report(OPatchAutoHelper.getLocalizedString("RHPCommandExecutor.failed.command.output", 
                    new Object[] { errorMsg}));
                
                throw new OPatchAutoException(Integer.toString(75051), new Object[] { result.getCommand() });
            }
        }
    }
    
    /**
     * The Oracle home comes from the OPatch.ORACLE_HOME system property, not from an option. The
     * inventory pointer location option is passed along with it. The environment is set up before
     * the inventory is loaded from that home. A ProductDriverException during the load becomes
     * 75005, carrying its localized message.
     */
    private void initialize(OPatchAutoRHPOptions options) throws OPatchAutoException {
        String invPtrLocStr = options.getOption("inventory.pointer.location").getValue();

        String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
        OPatchautoRHPHelper.setupEnvironment(oracleHome, invPtrLocStr);
        
        OracleHomeInformationLoader ohInfoLoader = OracleHomeInformationLoader.getInstance();
        try {
            ohInfoLoader.loadInventory(oracleHome);
        } catch (ProductDriverException e) {
            throw new OPatchAutoException(Integer.toString(75005), new Object [] {e.getLocalizedMessage()});
        }
    }
    
    /**
     * The first FAILED result ends validation with the error code of its failure reason, and
     * results with any other status are skipped. Its params go into the exception only when there
     * is at least one. Otherwise an empty argument array is used.
     */
    private void validateRHPSession(RHPOperation operation, OPatchAutoRHPOptions options) throws OPatchAutoException {
        OPatchautoRHPValidationController rhpValidationController = new OPatchautoRHPValidationController();
        List<RHPValidationResult> resultList = rhpValidationController.validate(operation, options);
        
        if (!resultList.isEmpty()) {
            for (RHPValidationResult result : resultList) {
                if (result.getStatus() == RHPValidationResult.ValidationStatus.FAILED) {
                    if ((result.getParams() == null) || (result.getParams().length <= 0)){
                        throw new OPatchAutoException(Integer.toString(result.getFailureReason().getErrorCode()), new Object [0]);
                    }
                    throw new OPatchAutoException(Integer.toString(result.getFailureReason().getErrorCode()), result.getParams());
                }
            }
        }
    }
    
    /**
     * Each option group is checked by the first relationship test it matches, in the else-if order
     * below. Most checks run twice, first with false and then with true, and each pass has its own
     * error code. The required-together and if-first-then-all cases share 68020 and 68022. The
     * first group that fails decides the error.
     */
    private void validateOptions(OPatchAutoCommand command, OPatchAutoRHPOptions options) throws OPatchAutoException {
        // Validate option groups
        Set<OPatchAutoOptionGroup> optionGroups = options.getRHPOptionGroups();
        for (OPatchAutoOptionGroup optionGroup : optionGroups) {
            if (optionGroup.getRelationship().isRequiredTogether()) { // OPTIONS_REQUIRED_TOGETHER
                Set<OPatchAutoOption> requireOptions = optionGroup.validateRequiredTogether(false);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68020", new Object [] {getOptionNames(requireOptions)});
                }
                requireOptions = optionGroup.validateRequiredTogether(true);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68022", new Object [] {getOptionNames(requireOptions)});
                }
            } else if (optionGroup.getRelationship().isMutuallyExclusive()){ //OPTIONS_MUTUALLY_EXCLUSIVE
                Set<OPatchAutoOption> requireOptions = optionGroup.validateMutuallyExclusive(false);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68024", new Object [] {getOptionNames(requireOptions)});
                }
                requireOptions = optionGroup.validateMutuallyExclusive(true);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68026", new Object [] {getOptionNames(requireOptions)});
                }
            } else if (optionGroup.getRelationship().isIfFirstThenAllRequired()){ //OPTIONS_IF_FIRST_THEN_ALL_REQUIRED
                Set<OPatchAutoOption> requireOptions = optionGroup.validateIfFirstThenAllRequired(false);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68020", new Object [] {getOptionNames(requireOptions)});
                }
                requireOptions = optionGroup.validateIfFirstThenAllRequired(true);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68022", new Object [] {getOptionNames(requireOptions)});
                }
            } else if (optionGroup.getRelationship().isIfFirstThenAtLeastOneRequired()){ // OPTIONS_IF_FIRST_THEN_AT_LEAST_ONE_REQUIRED
                Set<OPatchAutoOption> requireOptions = optionGroup.validateIfFirstThenAtLeastOneRequired(false);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    // The message names the key of the first option in the group's iteration
                    // order, followed by the arguments of the offending options.
                    throw new OPatchAutoOptionsException("68028", new Object [] {optionGroup.getOptions().iterator().next().getKey(), getOptionNames(requireOptions)});
                }
                requireOptions = optionGroup.validateIfFirstThenAtLeastOneRequired(true);
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    throw new OPatchAutoOptionsException("68022", new Object [] {getOptionNames(requireOptions)});
                }
            } else if (optionGroup.getRelationship().isIfFirstThenExcludeAll()) { //OPTIONS_IF_FIRST_THEN_EXCLUDE_ALL
                Set<OPatchAutoOption> requireOptions = optionGroup.validateIfFirstThenExcludeAll();
                if ((requireOptions != null) && (!requireOptions.isEmpty())){
                    // This case uses a single check with no flag, and its message names the arg of
                    // the group's first option rather than its key.
                    throw new OPatchAutoOptionsException("68159", new Object [] {optionGroup.getOptions().iterator().next().getArg(), getOptionNames(requireOptions)});
                }
            }
        }
        
        // Validate the arguments required for the command
        Set<OPatchAutoOption> requiredArgs = options.getRequiredRHPCommandOptions(command);
        // Every required option without a value is collected, and all of them are reported
        // together in one 68022 error. The LinkedHashSet keeps the order in which they were
        // required. For required a, b, c where only a has a value, the message lists b then c.
        // Null entries are skipped.
        if (!requiredArgs.isEmpty()) {
            Set<OPatchAutoOption> missingRequired = new LinkedHashSet();
            for (OPatchAutoOption option : requiredArgs) {
                if ((option != null) && (!option.hasValue())) {
                    missingRequired.add(option);
                }
            }
            if (!missingRequired.isEmpty()){
                throw new OPatchAutoOptionsException("68022", new Object [] { getOptionNames(missingRequired)});
            }
        }
    }

    /**
     * Maps options to their command-line args, skipping null entries. A null collection yields an
     * empty list rather than null.
     */
    private static Collection<String> getOptionNames(Collection<OPatchAutoOption> options)
    {
        Collection<String> missingRequired = new ArrayList();
        if (options != null){
            for (OPatchAutoOption option : options) {
                if (option != null) {
                    missingRequired.add(option.getArg());
                }
            }
        }
        return missingRequired;
    }

    /**
     * There is no separator between "opatchauto" and the timestamp. For home /oh the result has
     * the form /oh/cfgtoollogs/opatchauto/opatchauto<stamp>.log, with the stamp built from the
     * pattern given here.
     */
    private String getDefaultLogFileLocation(String home) {
        return getDefaultLogDirectoryLocation(home) + File.separator + "opatchauto"
                + OPatchAutoHelper.getCurrentDateTimeStamp("yyyy-MM-dd_hh-mm-ssa") + ".log";
    }

    private String getDefaultLogDirectoryLocation(String home) {
        // Builds the path as <home>/cfgtoollogs/opatchauto using the platform's file separator. It
        // does not check that the directory exists or create it.
        return home + File.separator + "cfgtoollogs" + File.separator + "opatchauto";
    }
}
