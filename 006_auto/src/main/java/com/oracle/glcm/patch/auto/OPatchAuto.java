package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.Destination;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.ReporterTypes;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.ReportingException;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.cie.wizard.WizardConfiguration;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutor;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.product.SupportType;
import com.oracle.glcm.patch.auto.rhp.OPatchAutoRHPExecutor;
import com.oracle.glcm.patch.auto.rhp.OPatchAutoRHPOptions;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;
import com.oracle.glcm.patch.auto.tracking.bindings.StatusType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.opatchauto.core.binary.BinaryPatchingSession;
import oracle.opatchauto.core.binary.FilterDirectories;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.SessionResults;

/**
 * Corresponds to the main class of OPatchAuto.
 * Processes OPatchAuto options and orchestrates the execution of the patch session.
 */
public class OPatchAuto
{
  public static final String OPATCH_AUTO_NAMESPACE = "opatchauto";
  public static final String DEFAULT_LOG_DIR = "cfgtoollogs";
  public static final String OPATCH_AUTO_SESSION_KEY = "patch.session";
  public static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";

  static
  {
    OPatchAutoHelper.manageResourceBundles();
  }

  private static final Logger _log = Logger.getLogger(OPatchAuto.class.getName());
  private static boolean _loggingSetup = false;

  private OPatchAutoCommand _command;
  private ProductSupportManager _productSupportManager;
  private boolean _fromCommandLine;
  private MutablePatchSession _patchSession;
  private String _patchPlanTarget;
  private boolean _prepared;

  private Topology _topology;

  /**
   * Public constructor for OPatchAuto that must be provided with the command to execute
   * and the product support manager used to provide product specific logic as well as
   * manage the valid options and patch action.
   *
   * Generally the leveraging of this class is through the "orchestrate(cmd, psMgr)" static call
   * with the OPatchAuto instance only exposed for special cases.
   *
   * @param command  The command to execute
   * @param productSupportManager  The product support manager
   * @param fromCommandLine  Whether the orchestration is coming from the command line.
   * @throws OPatchAutoException  If there was an error creating the OPatchAuto instance.
   */
  public OPatchAuto(OPatchAutoCommand command, ProductSupportManager productSupportManager, boolean fromCommandLine) throws OPatchAutoException
  {
    this(command, productSupportManager, null, fromCommandLine);
  }

  OPatchAuto(OPatchAutoCommand cmd, ProductSupportManager psMgr, Topology topology, boolean fromCmdLine) throws OPatchAutoException
  {
    _command = cmd;
    _productSupportManager = psMgr;
    _topology = topology;
    _fromCommandLine = fromCmdLine;
    // validate
    if(_command == null)
    {
      throw new OPatchAutoException("68004", new Object[] {OPatchAutoCommand.getExternalCommands()});
    }
    if (_productSupportManager == null)
    {
      throw new OPatchAutoException("68005");
    }
  }

  /**
   * Returns the OPatchAuto command to execute.
   */
  public OPatchAutoCommand getCommand()
  {
    return _command;
  }

  /**
   * Returns the ProductSupportManager to be used during the OPatchAuto session.
   */
  public ProductSupportManager getProductSupportManager()
  {
    return _productSupportManager;
  }

  MutablePatchSession getPatchSession()
  {
    return _patchSession;
  }

  /**
   * Default main that will prepare and execution the orchestration based on the OPatchAuto command.
   * The command and options will be extracted from the arguments provided to the program as well
   * as determined by the ProductSupportManager.
   *
   * @param args The command line arguments specified.
   */
  public static void main(String[] args)
  {
    int retCode = 0;
    Throwable throwable = null;
    try
    {
      // Launch OPatchAuto by processing the args, provided scripts and properties,
      // setting defaults and initializing the product managers.
      orchestrate(args);
    }
    catch (OPatchAutoRestartException e)
    {
      try
      {
        // The restart exception comes from orchestrate() when the runtime was copied to a
        // temporary home. This JVM hands the work to a child process started from that copy,
        // passing the same arguments.
        OPatchAutoHelper.invokeOPatchAuto(e.getHome(), e.getJavaHome(), e.getPatchSession(), Arrays.asList(args));

        // Give the child JVM a chance to start.
        try
        {
          // The sleep gives the child JVM time to start before System.exit below ends this
          // process. An interruption only shortens the wait.
          Thread.sleep(2000);
        }
        catch (InterruptedException ie)
        {
          // ignore
        }
        retCode = 0;
      }
      catch (Throwable t)
      {
        Reporting.report(e.getMessage());
        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.opatchauto.failed"));
        // The exit codes are 0 for success, help or a successful restart handoff; 40 when the
        // restart fails; 41 for invalid options; and 42 for any other failure.
        retCode = 40;
      }
    }
    catch (OPatchAutoOptionsException e)
    {
      if (!e.isHelpRequested())
      {
        throwable = e;
        retCode = 41;
      }
      // Help exits with zero; the exception is logged at fine level until logging is set up
      Level level = _loggingSetup ? Level.INFO : Level.FINE;
      if (_log.isLoggable(level))
      {
        _log.log(level, "OPatchAuto options exception...", e);
      }
      // Should already have formatted OPatchAutoOptionsException message
      Reporting.report(e.getMessage());
    }
    catch (Throwable e)   // Catching Throwable since we want to handle Errors as well
    {
      throwable = e;
      retCode = 42;

      _log.log(Level.SEVERE, "OPatchAuto failed.", e);
      if (!_loggingSetup)
      {
        // just emit the exception stack trace
        e.printStackTrace();
        // Have to emit manually since logging not ready at this point...
        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.opatchauto.failed"));
      }
      else
      {
        // Logging is set up, so report the exception message.
        Reporting.report(e.getMessage());
        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.opatchauto.failed"));
      }
    }

    // System exit can be disabled via system property
    if (!Boolean.getBoolean("OPatchAuto.disable.system.exit"))
    {
      System.exit(retCode);
    }
    else if (retCode != 0)
    {
      throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68001", retCode), throwable);
    }
  }

  /**
   * Initialize the orchestration based on the arguments specified. This will include extracting
   * the command to execute and the associated options.  The validation of the command options
   * as well will be performed prior to orchestrating the execution.  Invalid arguments or
   * missing options will result in an OPatchAuto usage message being thrown with an
   * {@link OPatchAutoOptionsException}.
   *
   * Once command and options are prepared and verified, {@link #orchestrate(OPatchAutoCommand, ProductSupportManager, boolean)}
   * will be invoked with the results.
   *
   * @param args The arguments for OPatchAuto.
   * @throws OPatchAutoException Any error occurred during preparing the arguments or the execution.
   */
  public static void orchestrate(String[] args) throws OPatchAutoException
  {
    // Prepare the options and determine the command for the orchestration
    ProductSupportManager productSupportManager = ProductSupportManager.getInstance();
    OPatchAutoOptions options = productSupportManager.getOptions();
    Set<OPatchAutoCommand> unsupportedCommands = productSupportManager.getUnsupportedCommand();

    List<String> argsList = new ArrayList<String>();
    if (args != null)
    {
      argsList.addAll(Arrays.asList(args));
    }

    if(argsList.isEmpty())
    {
      usage(productSupportManager, OPatchAutoHelper.getPublishedMessage("68002"));
    }
    // This default is never used on a failure path, because the catch below calls usage, which
    // always throws.
    OPatchAutoCommand command = OPatchAutoCommand.apply;
    // Taking the first argument is safe here because every usage call throws, so an empty list
    // never gets past the check above.
    String operationArg = argsList.remove(0);
    //Special check for help command
    if (operationArg.equalsIgnoreCase(options.getOption("help").getArg()))
    {
      String message = null;
      boolean helpRequest = true;

      if (!argsList.isEmpty())
      {
        message = OPatchAutoHelper.getPublishedMessage("68148", argsList);
        helpRequest = false;
      }
      usage(productSupportManager, message, helpRequest);
    }
    try
    {
      command = OPatchAutoCommand.valueOf(operationArg.toLowerCase());
      if (unsupportedCommands.contains(command))
      {
        // An unsupported command is turned into the same error as an unknown name, so both end in
        // the usage listing of supported commands.
        throw new IllegalArgumentException("Unsupported command::"+command);
      }
      options.setCommand(command);
    }
    catch (IllegalArgumentException e)
    {
      Set<OPatchAutoCommand> filteredCommandList= filterUnsuporttedCommands(OPatchAutoCommand.getExternalCommands() ,productSupportManager);
      usage(productSupportManager, OPatchAutoHelper.getPublishedMessage("68003", operationArg, filteredCommandList));
    }
    // A command that has options but was given none gets command-specific usage instead of running
    // with defaults.
    if (argsList.isEmpty() && command.hasOptions())
    {
      usage(productSupportManager, OPatchAutoHelper.getPublishedMessage("68002"), command);
    }

    // The provisioning path (-rhp, or a resume of its session) runs with its own options and executor.
    if (OPatchAutoRHPOptions.isRHPRequest(command, argsList))
    {
      OPatchAutoRHPOptions rhpOptions = OPatchAutoRHPOptions.getInstance();
      rhpOptions.setCommand(command);
      try
      {
        rhpOptions.setPopulatedOptions(populateOptionsFromArgs(command, rhpOptions, argsList));
      }
      catch (OPatchAutoOptionsException e)
      {
        usage(productSupportManager, e.getMessage(), command);
      }
      if (rhpOptions.getOption(OPatchAutoOptions.HELP_KEY).isSwitchEnabled())
      {
        usage(productSupportManager, null, true, command, null);
      }
      // The executor sets up the logging first thing, so its failures are reported as messages.
      _loggingSetup = true;
      new OPatchAutoRHPExecutor().prepareExecution(rhpOptions, command);
      Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.opatchauto.successful"));
      return;
    }

    try
    {
      options.setPopulatedOptions(populateOptionsFromArgs(command, options, argsList));
    }
    catch (OPatchAutoOptionsException e)
    {
      usage(productSupportManager, e.getMessage(), command);
    }

    // The binary leg that the database support's binary action runs (-binary with -persistresult):
    // the core binary session patches the home and writes its results to that file.
    if (options.getOption(OPatchAutoOptions.BINARY_KEY).isSwitchEnabled() && options.getOption(OPatchAutoOptions.PERSIST_RESULT_KEY).hasValue())
    {
      _loggingSetup = true;
      runBinarySession(command, options);
      return;
    }

    // Orchestrate the command
    orchestrate(command, productSupportManager, true);
  }

  private static void runBinarySession(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException
  {
    List<String> locations = new ArrayList<String>();
    if (options.getOption("patch.location").hasValue())
    {
      locations.add(options.getOption("patch.location").getValue());
    }
    if (options.getOption("patch.base.directory").hasValue())
    {
      for (File patchDir : new File(options.getOption("patch.base.directory").getValue()).listFiles(new FilterDirectories()))
      {
        locations.add(patchDir.getPath());
      }
    }
    List<String> ids = new ArrayList<String>();
    if (options.getOption("id").hasValue())
    {
      ids.addAll(Arrays.asList(options.getOption("id").getValue().split(",")));
    }
    PatchingSessionOptions sessionOptions = new PatchingSessionOptions();
    sessionOptions.setOhInstanceRunning(options.getOption("online").isSwitchEnabled());
    sessionOptions.setForceConflict(options.getOption("force.conflict").isSwitchEnabled());
    sessionOptions.setSkipConflict(options.getOption("skip.conflict").isSwitchEnabled());
    sessionOptions.setNoRelink(options.getOption("no.relink").isSwitchEnabled());
    sessionOptions.setNoPatchgen(options.getOption("no.patchgen").isSwitchEnabled());
    sessionOptions.setPrepareHome(options.getOption("prepare.home").isSwitchEnabled());
    OACLogger.logDir = options.getOption("customLogDir").getValue();
    SessionResults results;
    try
    {
      results = BinaryPatchingSession.run(options.getOption("home").getValue(), options.getOption("inventory.pointer.location").getValue(),
        options.getOption("target.type").getValue(), command.isRollback(), locations, ids, sessionOptions, options.getOption("analyze").isSwitchEnabled(),
        options.getOption("analyzed.result").getValue(), options.getOption(OPatchAutoOptions.PERSIST_RESULT_KEY).getValue());
    }
    catch (Exception e)
    {
      throw new OPatchAutoException("68008", e, new Object[0]);
    }
    if (!results.collectFailSummary().isEmpty())
    {
      throw new OPatchAutoException("68067", options.getOption(OPatchAutoOptions.BINARY_KEY).getArg() + " " + options.getOption("target.type").getValue());
    }
  }

  private static Set<OPatchAutoCommand> filterUnsuporttedCommands(Collection<OPatchAutoCommand> orginalCommandLst, ProductSupportManager productSupportManager) throws OPatchAutoException
  {
    Set<OPatchAutoCommand> filteredCommandList= new HashSet<OPatchAutoCommand>(orginalCommandLst);

    Set<OPatchAutoCommand> unsupportedCommands =  productSupportManager.getUnsupportedCommand();
    Iterator<OPatchAutoCommand> filIterator = filteredCommandList.iterator();

    while (filIterator.hasNext())
    {
      OPatchAutoCommand externalCommand = filIterator.next();
      if (unsupportedCommands.contains(externalCommand))
      {
        filIterator.remove();
      }
    }
    return filteredCommandList;
  }

  /**
   * Orchestrate the execution of the command provided.
   *
   * @param command The command to execute
   * @param productSupportManager  ProductSupportManager that has initialized with supported and patch actions
   * @throws OPatchAutoException Any error occurred during the execution.
   */
  public static void orchestrate(OPatchAutoCommand command, ProductSupportManager productSupportManager)
    throws OPatchAutoException
  {
    orchestrate(command, productSupportManager, false);
  }

  /**
   * Orchestrate the execution of the command provided.
   *
   * @param command The command to execute
   * @param productSupportManager  ProductSupportManager that has initialized with supported and patch actions
   * @param fromCmdLine Whether the orchestrate is coming from the command line.
   * @throws OPatchAutoException Any error occurred during the execution.
   */
  public static void orchestrate(OPatchAutoCommand command, ProductSupportManager productSupportManager,
    boolean fromCmdLine)
    throws OPatchAutoException
  {
    // Orchestrate the command
    try
    {
      OPatchAuto opatchAuto = new OPatchAuto(command, productSupportManager, fromCmdLine);
      opatchAuto.handleUsageRequests();
      opatchAuto.prepareOrchestration();
      opatchAuto.orchestrate();
    }
    finally
    {
      // The standard streams are restored only for embedded callers. From the command line the
      // process exits, so the redirection can stay in place.
      if (!fromCmdLine)
      {
        // Restore the standard streams to stdout, stderr
        // (and thus avoid accidental writing of log entries to redirected log file).
        OPatchAutoHelper.restoreStandardStreams();
      }
    }
  }

  public void handleUsageRequests()
    throws OPatchAutoException
  {
    OPatchAutoOptions options = _productSupportManager.getOptions();
    // With help, a user-given patch plan narrows the usage to that plan. Any other option given
    // alongside help turns the request into an error (68148) rather than a plain help request.
    if (Boolean.parseBoolean(options.getOption("help").getValue()))
    {
      OPatchAutoOption patchPlanOption = options.getOption("patch.plan");
      String patchPlan = null;
      if (patchPlanOption.hasValue() && !patchPlanOption.isUsingDefault())
      {
        patchPlan = patchPlanOption.getValue();
        // Validate only a user-specified patch plan
        _productSupportManager.validatePatchPlanName(patchPlan);
      }
      Set<OPatchAutoOption> populatedOptions = options.getPopulatedOptions();
      if (populatedOptions != null)
      {
        // help and patch.plan are removed because they are the only options allowed with a help
        // request. This mutates the stored populated set.
        populatedOptions.remove(options.getOption("help"));
        populatedOptions.remove(options.getOption("patch.plan"));
      }
      String message = null;
      boolean helpRequest = true;
      if (populatedOptions != null && !populatedOptions.isEmpty())
      {
        message = OPatchAutoHelper.getPublishedMessage("68148", getOptionNames(populatedOptions, true));
        helpRequest = false;
      }
      // Output the usage then abort
      usage(_productSupportManager, message, helpRequest, _command, patchPlan);
    }
    // versionUsage always throws, so the lsphases/lsplans handling below is reached only for other
    // commands.
    if (_command.isVersion())
    {
      // we don't need to initialize productSupportManager in this case
      versionUsage(_productSupportManager);
    }

    // Determine if phase goals or patch plans usage or abort
    if (_command.isLsPhases() || _command.isLsPlans())
    {
      // Register the patch action classes prior to outputting the usage
      _productSupportManager.initialize(_command);

      // If command is lsphases output the phases and goals of the orchestration
      if (_command.isLsPhases())
      {
        phaseUsage(_productSupportManager);
      }
      // If command is lsplan output the supported targets and their patch plans of the orchestration
      else if (_command.isLsPlans())
      {
        planUsage(_productSupportManager);
      }
    }
  }

  /**
   * Prepare the execution of the command based on the arguments, extract and parse the options and
   * validate all the provided options are valid.
   *
   * @throws OPatchAutoException Any error occurred during preparing the arguments and validation of the options.
   */
  public void prepareOrchestration()
    throws OPatchAutoException
  {
    OPatchAutoOptions options = _productSupportManager.getOptions();

    // The flag is set before any work so that orchestrate() can tell whether preparation ran. The
    // catch block resets it on any failure.
    _prepared = true;

    try
    {
      String log =
        options.getOption(OPatchAutoOptions.LOG_KEY).getValue(getDefaultLogFileLocation(OPatchAutoHelper.getOPatchAutoHome()));
      String logLevel =
        options.getOption(OPatchAutoOptions.LOG_LEVEL_KEY).getValue();
      LogFactory logFactory = LogFactory.getFactory();
      logFactory.setupLogging(log, logLevel != null ? logLevel.toUpperCase() : null, true);

      // Log reported messages at INFO level
      Reporter defaultReporter = Reporting.getDefaultReporter();
      if (defaultReporter != null) defaultReporter.setMessageLoggingLevel(Level.INFO);

      _loggingSetup = true;

      // Report the version and session log file
      _log.info("OPatchAuto version: " + OPatchAutoHelper.getInstance().getOPatchAutoVersion());
      Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.session.log.file", log));

      // Do not redirect stdout and stderr when executing a patch actions
      if (_command.isAction())
      {
        Destination stdoutDest = Destination.createSystemOutDestination();
        for (Logger logger : logFactory.getRootLogs())
        {
          logFactory.addDestination(logger, stdoutDest);
        }

        // The default reporter will be reporting to the file log location.
        // Add a reporter for System.out and set the remote message indicator
        // which will be used for getting structured reports.
        try
        {
          Reporter reporter = Reporting.addReporter(ReporterTypes.jackson, System.out);
          reporter.setMessageIndicator(OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
        }
        catch (ReportingException e)
        {
          throw new OPatchAutoException("68006", e, new Object[0]);
        }

        // Register the patch action classes to be able to validate the options
        _productSupportManager.initialize(_command);

        // Validate the options supplied.
        options.validate(_command);

        String containerPath = options.getOption("container").getValue();
        if (StringUtil.isNullOrEmpty(containerPath, true))
        {
          throw new OPatchAutoException("68007");
        }
        // Return now since orchestrate will be executing the patch action based on this point
        return;
      }

      // Redirect stdout and stderr to the log file, since we don't want any output
      // coming from any opatch commands run, remote commands, or product specific commands.
      OPatchAutoHelper.redirectStandardStreams(log);

      OPatchAutoOption sessionOption = options.getOption("session");
      String sessionId;
      PatchTracking patchTracking;
      if (_command.isResume())
      {
        // For resume command, ensure session is supplied and valid, no further validation
        // since that was done in the session that was previously executed.
        sessionId = sessionOption.getValue();
        if (StringUtil.isNullOrEmpty(sessionId))
        {
          if (!_fromCommandLine)
          {
             throw new OPatchAutoException("68010", new Object[] {sessionOption.getKey()});
          }
          // This call throws, so a missing session id never reaches the PatchTracking constructor
          // on the command-line path.
          usage(_productSupportManager, OPatchAutoHelper.getPublishedMessage("68009", sessionOption.getArg()), _command);
        }
        patchTracking = new PatchTracking(sessionId);

        // Resuming a session that already succeeded is reported as a help-style message, which
        // gives exit code 0, rather than as an error.
        if (patchTracking.getSessionStatus().equals(StatusType.SUCCESS))
        {
          OPatchAutoOptionsException exception = new OPatchAutoOptionsException("68155", new Object[] {sessionId});
          exception.setHelpRequested(true);
          throw exception;
        }

        // If session doesn't exist then report a resume command error
        if (!patchTracking.isExistingSession())
        {
          throw new OPatchAutoException("68011", new Object[] {sessionId});
        }
        _log.info("Resuming existing session with id " + sessionId);
        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.resuming.existing.session",
          sessionId));

        // Use the options and command of the resumed session
        patchTracking.populatePreviousSessionOptionValues(options);
        _command = patchTracking.getCommand();
        _command.setResumed(true);
        options.setCommand(_command);
      }
      else
      {
        // For a rollback with a session, that session must exist and must have been an apply. Its
        // option values are then loaded as defaults for this new session.
        if (_command.isRollback() && sessionOption.hasValue())
        {
          String prevSessionId = sessionOption.getValue();
          PatchTracking previousPatchTracking =  new PatchTracking(prevSessionId);

          // If the previous session doesn't exist then report an error
          if (!previousPatchTracking.isExistingSession())
          {
            throw new OPatchAutoException("68012", new Object[] {prevSessionId});
          }
          if (previousPatchTracking.getCommand() != OPatchAutoCommand.apply)
          {
            throw new OPatchAutoException("68013", new Object[] {OPatchAutoCommand.apply, prevSessionId, previousPatchTracking.getCommand()});
          }

          Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.loading.previous.session", prevSessionId));
          previousPatchTracking.populatePreviousSessionOptionValues(options, true);
        }
        // Every run except resume gets a fresh session id, which is written back into the options
        // so that tracking and later lookups see it.
        sessionId = PatchTracking.generateSessionId();
        patchTracking = new PatchTracking(sessionId, _command);
        options.getOption("session").setValue(sessionId);
      }

      // initialize must precede updateProductOptions and validate, because the product-specific
      // and patch action options exist only after initialization.
      _productSupportManager.initialize(_command);

      // Now update the product manager since the command is set
      _productSupportManager.updateProductOptions();

      // Ensure no duplicate options are provided for product support command and
      // product support options.
      options.validate(_command);

      // Validate the patch plan argument value
      OPatchAutoOption patchPlan = options.getOption("patch.plan");
      _productSupportManager.validatePatchPlanName(patchPlan.getValue());

      // Get all the phase and goals that will be executed based on the patchplan
      // Either by using the specified patch plan or if custom phases are provided those
      // will override.
      _patchPlanTarget = patchPlan.getValue();

      IObjectStore objectStore = ObjectStoreManager.getObjectStore("opatchauto");
      // Handle phases for binary patching. if binary is specified then ignore all
      // other phases specified
      OPatchAutoOption binary = options.getOption("binary");
      OPatchAutoOption phasesOption = options.getOption("phases");
      // The binary option forces the phases to the binary_patching and finalize_binary_patching
      // goals. Giving explicit phases together with binary is rejected.
      if (Boolean.parseBoolean(binary.getValue()))
      {
        // If the phases value is already set the throw an error
        if (phasesOption.hasValue())
        {
          // If provided through the command line, add output to usage
          if (!_fromCommandLine)
          {
            throw new OPatchAutoException("68015", new Object[] {binary.getArg(), phasesOption.getArg()});
          }
          usage(_productSupportManager,
            OPatchAutoHelper.getPublishedMessage("68014", binary.getArg(), phasesOption.getArg()),
            _command);
        }
        phasesOption.setValue(OfflinePhase.Goal.binary_patching.getPhaseGoal() + "," + OfflinePhase.Goal.finalize_binary_patching.getPhaseGoal());
      }

      // A LinkedHashSet keeps goals in the order they were requested and drops goals named twice,
      // for example "offline" followed by "offline:x".
      Set<Goal> goals = new LinkedHashSet<Goal>();
      if (phasesOption.hasValue())
      {
        // Any custom phase list replaces the plan target name with "custom", which is what is
        // later stored as patch.plan.target.
        _patchPlanTarget = "custom";

        // Validate the custom phases are either valid phases or valid phase:goal syntax
        String[] phasesSplit = phasesOption.getValue().trim().split(",");
        Collection<String> customPhases = new ArrayList<String>();
        Collection<String> invalid = new ArrayList<String>();
        for (String p : phasesSplit)
        {
          customPhases.add(p.trim());
          // Each entry is either "phase" or "phase:goal". The phase name is matched lower-cased,
          // while the goal is passed to getGoal exactly as typed. An unknown phase makes valueOf
          // throw, and it is collected as invalid.
          String[] phaseAndGoal = p.split(":");
          try
          {
            Phase phase = Phase.valueOf(phaseAndGoal[0].toLowerCase());
            // If the goal was also specified, get it and validate.
            if (phaseAndGoal.length > 1)
            {
              Goal goal = phase.getGoal(phaseAndGoal[1]);
              if (goal == null)
              {
                invalid.add(p);
              }
              else
              {
                goals.add(goal);
              }
            }
            // Else if the goal not specified add all the goals of the phase to be executed
            else if (phase.hasGoals())
            {
              goals.addAll(Arrays.asList(phase.getGoals()));
            }
          }
          catch (IllegalArgumentException e)
          {
            invalid.add(p);
          }
        }

        // All invalid entries are reported together, rather than stopping at the first one.
        if (!invalid.isEmpty())
        {
          throw new OPatchAutoException("68016", invalid);
        }
        // Store the custom phases entered
        objectStore.storeObject("CustomPhaseAndGoals.list", customPhases);
      }
      else
      {
        // Add all the phases and goals for the target patch plan
        goals.addAll(Phase.getAllGoals());
      }

      // Update the product managers with the patch action options for the phase goals
      _productSupportManager.updatePatchActionOptions(goals);

      // Log the options to debug
      options.logOptions();

      // Now validate the options
      validateOptions(_command, _productSupportManager, _fromCommandLine);

      // Store the credentials for the hosts from the wallet and the standard credentials
      CredentialManager credentialManager = new CredentialManager();
      String wallet = options.getOption("wallet").getValue();
      if (!StringUtil.isNullOrEmpty(wallet,true))
      {
        OPatchAutoOption walletPassword = options.getOption("wallet.password");
        credentialManager.setWallet(new File(wallet),
          walletPassword.hasValue() ? walletPassword.getPasswordValue() : null);
      }
      String username = options.getOption("username").getValue();
      if (!StringUtil.isNullOrEmpty(username,true))
      {
        String hostName = options.getOption("host").getValue();
        // A comma-separated host list shares one username and password. Host names are trimmed
        // before being registered.
        String[] hostNames = hostName.contains(",") ? hostName.split(",") : new String[] {hostName};
        OPatchAutoOption passwordOption = options.getOption("password");
        // Without a password option, the user is prompted once on the console for all the listed
        // hosts.
        char[] password = passwordOption.hasValue() ? passwordOption.getPasswordValue() :
          OPatchAutoHelper.getPasswordFromConsole(
            OPatchAutoHelper.getLocalizedString("OPatchAuto.password.prompt", username, hostName));
        for (String host : hostNames)
        {
          credentialManager.addCredential(host.trim(), username, password);
        }
        // The password array is cleared after it has been handed to the credential manager, so
        // this method does not keep the plain text around.
        if (password != null) Arrays.fill(password, (char) 0);
      }
      // Initialize the session execution
      patchTracking.initSessionExecution(options);

      // Only a new session reports its id, because a resumed session's id was already shown.
      if (!patchTracking.isExistingSession())
      {
        _log.info("The id for this session is " + sessionId);
        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.id.for.session", sessionId));
      }

      // Create and store the patch session, setting the product support manager which owns all the
      // supporting structures
      _patchSession = new PatchSessionImpl();
      _patchSession.setCommand(_command);
      _patchSession.setCredentialManager(credentialManager);
      _patchSession.setPatchInfo(options.getOption("patch.location").getValue(),
        options.getOption("patch.base.directory").getValue(),
        options.getOption("id").getValue());
      _patchSession.setOptions(options);
      _patchSession.setOPatchAutoHome(new File(OPatchAutoHelper.getOPatchAutoHome()));
      _patchSession.setProductSupportManager(_productSupportManager);
      _patchSession.setAnalyze(Boolean.parseBoolean(options.getOption("analyze").getValue()));
      _patchSession.setParallelEnabled(Boolean.parseBoolean(options.getOption("parallel").getValue()));
      // Put the patch session on the object store so we can reference it within a patch action
      objectStore.storeObject(OPATCH_AUTO_SESSION_KEY, _patchSession);

      _patchSession.setTopology(loadTopology(options, _productSupportManager, credentialManager));

      _patchSession.setPatchTracking(patchTracking);
      _patchSession.setOutOfPlaceEnabled(Boolean.parseBoolean(options.getOption("out.of.place").getValue()));
      _patchSession.setCreateImageEnabled(Boolean.parseBoolean(options.getOption("create.image").getValue()));
      _patchSession.setApplyImageEnabled(Boolean.parseBoolean(options.getOption("apply.image").getValue()));
      _patchSession.setImageLocation(options.getOption("image.location").getValue());
      // Push-image is keyed off the plan name "push-image" rather than a separate option.
      _patchSession.setPushImage("push-image".equals(options.getOption("patch.plan").getValue()));

      // Update the patch tracking with the options of this session
      patchTracking.updateOptions(options);
      // Initialize patch targets in a patching session
      patchTracking.initPatchTargets(_patchSession.getPatchPlanManager().getPatchTargets());

      // Allow the product managers to perform any post patch session creation initialization,
      // or validation
      _productSupportManager.postPatchSessionInit(_patchSession);

      // Now validate the patch session has everything it needs to perform the operations requested.
      _productSupportManager.validatePatchSession(_patchSession);
    }
    catch (Throwable t)
    {
      // On any failure, the prepared state is dropped and product sessions and remote connections
      // are closed before the error is rethrown. Non-OPatchAutoException errors are wrapped.
      _prepared = false;
      _patchSession = null;
      // Close the product sessions
      if (_productSupportManager != null)
      {
        _productSupportManager.closeSession(_command, false);
      }
      // Close all open remote listeners and connectors
      RemoteConnectionManager.closeAll();

      // Post restarted if required
      postRestarted(options, _patchSession != null ? _patchSession.getPatchTracking() : null);

      if (t instanceof OPatchAutoException)
      {
        throw (OPatchAutoException)t;
      }
      throw new OPatchAutoException(t);
    }
  }

  public void orchestrate()
    throws OPatchAutoException
  {
    // orchestrate() requires a successful prepareOrchestration, because _prepared is reset
    // whenever preparation fails.
    if (!_prepared)
    {
      throw new OPatchAutoException("68151");
    }
    boolean isSuccessful = false;
    OPatchAutoOptions options = null;
    try
    {
      // Get the patch session, orchestrate, then close the product sessions.
      options = _productSupportManager.getOptions();

      String log =
        options.getOption(OPatchAutoOptions.LOG_KEY).getValue(getDefaultLogFileLocation(OPatchAutoHelper.getOPatchAutoHome()));
      String logLevel =
        options.getOption(OPatchAutoOptions.LOG_LEVEL_KEY).getValue();

      if (_command.isAction())
      {
        String containerPath = options.getOption("container").getValue();
        if (StringUtil.isNullOrEmpty(containerPath, true))
        {
          throw new OPatchAutoException("68007");
        }
        try
        {
          PatchActionExecutor.executeSerializedPatchAction(containerPath, _productSupportManager,
            OPatchAutoHelper.getPluginClassLoader());
          isSuccessful = true;
        }
        catch (PatchActionException e)
        {
          _log.log(Level.SEVERE, "Failed to execute patch action.", e);
          throw new OPatchAutoException("68008", e, new Object[0]);
        }
      }
      else
      {
        // For out of place or apply image patching of the local home, copy the OPatchAuto home
        // to a temporary location and restart from there, unless already restarted.
        if ((_patchSession.isOutOfPlacePatchingEnabled() || _patchSession.isApplyImageEnabled()) &&
          !_patchSession.isCreateImageEnabled() &&
          _patchSession.getPatchPlanManager().
            isLocalHomeTargetForPatching(OPatchAutoHelper.getOPatchAutoHome(),
            _productSupportManager.getExternalOPatchAutoProductTypes()) &&
          !Boolean.parseBoolean(options.getOption("restarted").getValue()))
        {
          File tmpHome = OPatchAutoHelper.copyOPatchAutoRuntime(_productSupportManager);
          File javaHome = OPatchAutoHelper.copyJavaHome();

          File srcDir = new File(OPatchAutoHelper.getOPatchAutoHome(), "inventory/opatchauto");
          File destDir = new File(tmpHome, "inventory/opatchauto");
          try
          {
            DirectoryCopy.copy(srcDir, destDir);
          }
          catch (IOException e)
          {
            throw new OPatchAutoException("68017", e, new Object[]{srcDir, destDir});
          }

          // Restart from the new opatchauto home with the copied java home
          Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.copy.and.restart"));
          // This exception is handled in main, which launches the copied runtime. The finally
          // block still records this session as failed and closes its sessions.
          throw new OPatchAutoRestartException(tmpHome, javaHome, _patchSession);
        }

        // Get the IObjectStore to store the values used by the orchestration
        IObjectStore objectStore = ObjectStoreManager.getObjectStore("opatchauto");

        objectStore.storeObject("patching.products.set", _productSupportManager.getProductIds());

        // Store the options on the object store
        objectStore.storeAll(options.getOptionsValueMap());

        // Store the values needed by OrchestrationEngine (configWiz)
        objectStore.storeObject("patch.plan.target", _patchPlanTarget);
        objectStore.storeObject("plugin.classpath", OPatchAutoHelper.getInstance().getPluginClasspath());

        Map<String,String> configWizOptions = new HashMap<String,String>();
        configWizOptions.put("mode", "silent");
        configWizOptions.put(WizardConfiguration.LOGFILE.getName(), log);
        configWizOptions.put(WizardConfiguration.LOGPRIORITY.getName(), logLevel);
        configWizOptions.put(WizardConfiguration.TARGET.getName(), _command.name());

        // Run the orchestration engine
        OrchestrationEngineFactory.getOrchestrationEngine().orchestrate(configWizOptions);
        // The orchestration engine signals through the object store whether the requested plan
        // matched a target. A missing flag counts as not found.
        if (!Boolean.parseBoolean(objectStore.getString("patch.plan.found")))
        {
          throw new OPatchAutoException("68018", options.getOption("patch.plan").getValue());

        }
        isSuccessful = true;
        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.opatchauto.successful"));
      }
    }
    finally
    {
      // Patch actions have no patch tracking, so only sessions update the status. The product
      // sessions are told whether the run succeeded.
      if (!_command.isAction())
      {
        _patchSession.getPatchTracking().updateSessionStatus(isSuccessful ? StatusType.SUCCESS : StatusType.FAILURE);
      }
      if (_productSupportManager != null)
      {
        _productSupportManager.closeSession(_command, isSuccessful);
      }
      // Close all open remote listeners and connectors
      RemoteConnectionManager.closeAll();

      // Post restarted if required
      postRestarted(options, _patchSession != null ? _patchSession.getPatchTracking() : null);
    }
  }

  /**
   * Validate the options for the command specified.
   *
   * @param command The command to execute
   * @param productSupportManager ProductSupportManager that is configured with supported target and the command to verifyOptions for
   * @param fromCmdLine Whether the validation is occurring from command line, if true display usage if invalid.
   * @throws OPatchAutoException Any error occurred during the execution.
   */
  private void validateOptions(OPatchAutoCommand command, ProductSupportManager productSupportManager,
    boolean fromCmdLine)
    throws OPatchAutoException

  {
    // Check to see if any options that are considered required together, mutually exclusive,
    // if first is supplied than all required are required, if first is supplied then the others must not be
    // are supplied.
    Set<OPatchAutoOptionGroup> optionGroups = productSupportManager.getOptions().getOptionGroups();
    for (OPatchAutoOptionGroup optionGroup : optionGroups)
    {
      if (optionGroup.getRelationship().isRequiredTogether())
      {
        Set<OPatchAutoOption> requireOptions = optionGroup.validateRequiredTogether(false);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (!fromCmdLine)
          {
            throw new OPatchAutoException("68020", getOptionNames(requireOptions, false));
          }
          usage(productSupportManager,
            OPatchAutoHelper.getPublishedMessage("68019", getOptionNames(requireOptions, true)), command);
        }

        requireOptions = optionGroup.validateRequiredTogether(true);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (fromCmdLine)
          {
            usage(productSupportManager,
              OPatchAutoHelper.getPublishedMessage("68021", getOptionNames(requireOptions, true)), command);
          }
          else
          {
            throw new OPatchAutoException("68022", getOptionNames(requireOptions, false));          }
        }
      }
      else if (optionGroup.getRelationship().isMutuallyExclusive())
      {
        Set<OPatchAutoOption> requireOptions = optionGroup.validateMutuallyExclusive(false);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (!fromCmdLine)
          {
            throw new OPatchAutoException("68024", getOptionNames(requireOptions, false));
          }
          usage(productSupportManager,
            OPatchAutoHelper.getPublishedMessage("68023", getOptionNames(requireOptions, true)), command);
        }


        requireOptions = optionGroup.validateMutuallyExclusive(true);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (fromCmdLine)
          {
            usage(productSupportManager,
              OPatchAutoHelper.getPublishedMessage("68025", getOptionNames(requireOptions, true)), command);
          }
          else
          {
            throw new OPatchAutoException("68026", getOptionNames(requireOptions, false));
          }
        }
      }
      else if (optionGroup.getRelationship().isIfFirstThenAllRequired())
      {
        Set<OPatchAutoOption> requireOptions = optionGroup.validateIfFirstThenAllRequired(false);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          // If first option then all required
          if (!fromCmdLine)
          {
            throw new OPatchAutoException("68020", getOptionNames(requireOptions, false));
          }
          usage(productSupportManager,
            OPatchAutoHelper.getPublishedMessage("68019", getOptionNames(requireOptions, true)), command);
        }

        requireOptions = optionGroup.validateIfFirstThenAllRequired(true);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (fromCmdLine)
          {
            usage(productSupportManager,
              OPatchAutoHelper.getPublishedMessage("68021", getOptionNames(requireOptions, true)), command);
          }
          else
          {
            throw new OPatchAutoException("68022", getOptionNames(requireOptions, false));          }
        }
      }
      else if (optionGroup.getRelationship().isIfFirstThenAtLeastOneRequired())
      {
        Set<OPatchAutoOption> requireOptions = optionGroup.validateIfFirstThenAtLeastOneRequired(false);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          // If first option then at least one of the others is required
          if (!fromCmdLine)
          {
            throw new OPatchAutoException("68028", optionGroup.getOptions().iterator().next().getKey(),
              getOptionNames(requireOptions, false));
          }
          usage(productSupportManager,
            OPatchAutoHelper.getPublishedMessage("68027", optionGroup.getOptions().iterator().next().getArg(),
              getOptionNames(requireOptions, true)), command);

        }

        requireOptions = optionGroup.validateIfFirstThenAtLeastOneRequired(true);
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (fromCmdLine)
          {
            usage(productSupportManager,
              OPatchAutoHelper.getPublishedMessage("68021", getOptionNames(requireOptions, true)), command);
          }
          else
          {
            throw new OPatchAutoException("68022", getOptionNames(requireOptions, false));          }
        }
      }
      else if (optionGroup.getRelationship().isIfFirstThenExcludeAll())
      {
        Set<OPatchAutoOption> requireOptions = optionGroup.validateIfFirstThenExcludeAll();
        if (requireOptions != null && !requireOptions.isEmpty())
        {
          if (fromCmdLine)
          {
            usage(productSupportManager,
              OPatchAutoHelper.getPublishedMessage("68158",
                optionGroup.getOptions().iterator().next().getArg(), getOptionNames(requireOptions, true)), command);

          }
          else
          {
            throw new OPatchAutoException("68159",
                optionGroup.getOptions().iterator().next().getArg(), getOptionNames(requireOptions, false));
          }
        }
      }
    }

    // Null entries in the required set are skipped. Missing options are reported in the order of
    // the required set.
    Set<OPatchAutoOption> requiredArgs = productSupportManager.getOptions().getRequiredCommandOptions(command);
    if (!requiredArgs.isEmpty())
    {
      Set<OPatchAutoOption> missingRequired = new LinkedHashSet<OPatchAutoOption>();
      for (OPatchAutoOption option : requiredArgs)
      {
        if ((option != null) && !option.hasValue())
        {
          missingRequired.add(option);
        }
      }

      if (!missingRequired.isEmpty())
      {
        if (!fromCmdLine)
        {
          throw new OPatchAutoException("68022", getOptionNames(missingRequired, false));

        }
        usage(productSupportManager,
          OPatchAutoHelper.getPublishedMessage("68021", getOptionNames(missingRequired, true)),
          command);
      }

    }
  }

  /**
   * Parse the arguments provided on the command line and populate the specified OPatchAutoOptions with those values.
   *
   * @param command command
   * @param options OPatchAutoOptions to be updated based on the args
   * @param argsList List of command line arguments
   * @return Return set of OPatchAutoOptions that were set
   * @throws OPatchAutoException thrown if an argument is invalid or disabled
   */
  public static Set<OPatchAutoOption> populateOptionsFromArgs(OPatchAutoCommand command,
    OPatchAutoOptions options,
    List<String> argsList)
    throws OPatchAutoException
  {
    // The order in which options were supplied is kept, as it feeds the 68148 message.
    Set<OPatchAutoOption> populatedOptions = new LinkedHashSet<OPatchAutoOption>();
    Set<OPatchAutoOption> supportedOptions = new LinkedHashSet<OPatchAutoOption>();
    supportedOptions.addAll(options.getGlobalOptions());
    supportedOptions.addAll(options.getCommandOptions(command));
    OPatchAutoOption parameter = options.getCommandParameter(command);
    if (parameter != null)
    {
      supportedOptions.add(parameter);
    }

    Collection<String> switches = new HashSet<String>();
    Collection<String> validArgs = new HashSet<String>();
    for (OPatchAutoOption option : supportedOptions)
    {
      if (option.isSwitch()) switches.add(option.getArg());
      else validArgs.add(option.getArg());
    }

    // Parse the command line into a map of command line args
    Map<String, String> parsedCommandArgs = parseCommandLineArgs(argsList, validArgs, switches, parameter != null ? parameter.getArg() : null);

    // For each supplied command argument set the value of the matching options
    for (Map.Entry<String, String> entry : parsedCommandArgs.entrySet())
    {
      String arg = entry.getKey();
      String value = entry.getValue();

      // An argument is matched against every supported option, so each option sharing that
      // argument string is set to the value.
      for (OPatchAutoOption option : supportedOptions)
      {
        if (option.getArg().equals(arg))
        {
          // A disabled option is rejected even when its argument is recognised by the parser.
          if (option.isDisabled())
          {
            throw new OPatchAutoOptionsException("68150", arg);
          }

          // Password values are stored as char arrays rather than strings.
          if (option.isPassword())
          {
            option.setPasswordValue(value.toCharArray());
          }
          else
          {
            option.setValue(value);
          }
          populatedOptions.add(option);
        }
      }
    }
    return populatedOptions;
  }

  /**
   * Get the command line argument if fromCommandLine is true or key if false.
   */
  private static Collection<String> getOptionNames(Collection<OPatchAutoOption> options, boolean fromCommandLine)
  {
    Collection<String> missingRequired = new ArrayList<String>();
    if (options != null)
    {
      for (OPatchAutoOption option : options)
      {
        if (option != null)
        {
          missingRequired.add(fromCommandLine ? option.getArg() : option.getKey());
        }
      }
    }
    return missingRequired;
  }

  /**
   * Prints out usage of the command line interface of OPatchAuto.
   * If a command is specified then usage command specific is printed.
   *
   * @param productSupportManager ProductSupportManager that is used to get product support options which may be filtered based on the command
   * @throws OPatchAutoOptionsException Thrown with the usage
   */
  private static void usage(ProductSupportManager productSupportManager, String message)
    throws OPatchAutoException
  {
    usage(productSupportManager, message, false);
  }

  private static void usage(ProductSupportManager productSupportManager, String message, boolean helpRequest)
    throws OPatchAutoException
  {
    usage(productSupportManager, message, helpRequest, null, null);
  }

  /**
   * Prints out usage of the command line interface of OPatchAuto.
   * If a command is specified then usage command specific is printed.
   *
   * @param productSupportManager ProductSupportManager that is used to get product support options which may be filtered based on the command
   * @param command OPatchAutoCommand to to output usage for.
   * @throws OPatchAutoOptionsException Thrown with the usage
   */
  private static void usage(ProductSupportManager productSupportManager, String message, OPatchAutoCommand command)
    throws OPatchAutoException
  {
    usage(productSupportManager, message, false, command, null);
  }

  /**
   * Prints out usage of the command line interface of OPatchAuto.
   * If a command is specified then usage command specific is printed.
   * If patchplan is specified the usage is specifically patch plan specific.
   *
   * @param productSupportManager ProductSupportManager that is used to get product support options which may be filtered based on the command
   * @param command OPatchAutoCommand to to output usage for.
   * @param patchPlan Patch plan that is being executed, usage is sepecific to those options.
   * @throws OPatchAutoOptionsException Thrown with the usage
   */
  private static void usage(ProductSupportManager productSupportManager, String message,
    boolean helpRequest, OPatchAutoCommand command, String patchPlan)
    throws OPatchAutoException
  {
    StringBuilder sb = new StringBuilder();
    if (!StringUtil.isNullOrEmpty(message, true))
    {
      sb.append(message).append("\n\n");
    }
    sb.append(getUsageHeader());

    if (command == null)
    {
      // No command specified, output the general usage.

      // Command line application usage
      sb.append(getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.usage.line1.indent"))));
      sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.usage.line1"));
      sb.append("\n\n");

      int indentSize = Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.usage.command.prefix.indent"));
      String commandPrefix = OPatchAutoHelper.getLocalizedString("opatchauto.usage.command.prefix") + " ";
      sb.append(getIndent(indentSize)).append(commandPrefix);
      indentSize += commandPrefix.length();

      Set<OPatchAutoCommand> filterCommandList = filterUnsuporttedCommands(OPatchAutoCommand.getExternalCommands(), productSupportManager);
      // List all the external commands
      for (OPatchAutoCommand c: filterCommandList)
      {
        sb.append(c.name()).append("\n").append(getIndent(indentSize));
      }
      sb.append("\n");
      indentSize = Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.usage.global.prefix.indent"));
      String globalPrefix = OPatchAutoHelper.getLocalizedString("opatchauto.usage.global.prefix") + " ";
      sb.append(getIndent(indentSize)).append(globalPrefix);
      indentSize += globalPrefix.length();
      Set<OPatchAutoOption> globalOptions = productSupportManager.getOptions().getGlobalOptions();
      for (OPatchAutoOption option : globalOptions)
      {
        sb.append(option.getArg()).append("\n").append(getIndent(indentSize));
      }
      sb.append("\n");

      // Examples
      indentSize = Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.usage.examples.prefix.indent"));
      String examplesPrefix = OPatchAutoHelper.getLocalizedString("opatchauto.usage.examples.prefix");
      sb.append(getIndent(indentSize)).append(examplesPrefix).append("\n");
      indentSize = Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.usage.example.indent"));
      String appName = OPatchAutoHelper.getLocalizedString("opatchauto.usage.app.name");
      // List the global commands as examples
      for (OPatchAutoOption option : globalOptions)
      {
        sb.append(getIndent(indentSize)).append("'").append(appName).append(" ").append(option.getArg()).append("'\n");
      }
      // List the invokable commands with no options and the globals as examples
      for (OPatchAutoCommand c: filterCommandList)
      {
        if (!c.isInternal())
        {
          if (!c.hasOptions())
          {
            sb.append(getIndent(indentSize)).append("'").append(appName).append(" ").append(c.name()).append("'\n");
          }
          else
          {
            for (OPatchAutoOption option : globalOptions)
            {
              if (option.isPerCommandGlobal())
              {
                sb.append(getIndent(indentSize)).append("'").append(appName).append(" ").append(c.name()).append(" ").append(option.getArg()).append("'\n");
              }
            }
          }
        }
      }
      // Output examples for specifying a patch plan with the help option
      OPatchAutoOption patchPlanOption = productSupportManager.getOptions().getOption("patch.plan");
      if (patchPlanOption.isVisible())
      {
        OPatchAutoOption helpOption = productSupportManager.getOptions().getOption("help");
        sb.append(getIndent(indentSize)).append("'").append(appName).append(" ").append(OPatchAutoCommand.apply.name())
          .append(" ").append(patchPlanOption.getCommandLineDescription())
          .append(" ").append(helpOption.getArg()).append("'\n");
        sb.append(getIndent(indentSize)).append("'").append(appName).append(" ").append(OPatchAutoCommand.rollback.name())
          .append(" ").append(patchPlanOption.getCommandLineDescription())
          .append(" ").append(helpOption.getArg()).append("'\n");
      }

    }
    else
    {
      // A resumed command shows the resume usage rather than that of the command it resumed.
      if (command.isResumed())
      {
        command = OPatchAutoCommand.resume;
      }

      boolean patchPlanSpecific = !StringUtil.isNullOrEmpty(patchPlan, true);
      Set<OPatchAutoOption> commandOptions = productSupportManager.getOptions().getCommandOptions(command);
      // Keep only the visible options that apply to the patch plan, if one is given
      Iterator<OPatchAutoOption> it = commandOptions.iterator();
      while (it.hasNext())
      {
        OPatchAutoOption commandOption = it.next();
        // Invisible options are always dropped. Without a plan, plan-specific options are dropped;
        // with a plan, only options belonging to that plan are kept.
        if (!commandOption.isVisible() ||
          (!patchPlanSpecific && commandOption.isPatchPlanSpecific()) ||
          (patchPlanSpecific && !commandOption.hasPatchPlan(patchPlan)))
        {
          it.remove();
        }
      }

      String indent =
        getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.command.description.indent")));
      // A plan with no options ends the usage early, with only a note.
      if (patchPlanSpecific && commandOptions.isEmpty())
      {
        sb.append(indent).append(OPatchAutoHelper.getLocalizedString("opatchauto.patch.plan.no.options", patchPlan)).append("\n");
        OPatchAutoOptionsException exception = new OPatchAutoOptionsException(sb.toString());
        exception.setHelpRequested(helpRequest);
        throw exception;
      }

      // Command description
      sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.command.description.header"));
      sb.append("\n");
      String description;
      if (patchPlanSpecific)
      {
        description = OPatchAutoHelper.getLocalizedString("opatchauto.patch.plan.specific.description", patchPlan);
      }
      else
      {
        description = command.getDescription();
      }
      String formattedDescription = description.replace("\n", "\n" + indent);
      sb.append(indent).append(formattedDescription);
      sb.append("\n\n");

      // If command has applicable options then output the syntax and options that can be specified to execute it
      sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.syntax.description.header"));
      sb.append("\n");
      if (!command.hasOptions())
      {
        sb.append(indent).append(OPatchAutoHelper.getLocalizedString("opatchauto.command.no.options", command)).append("\n");
      }
      else
      {
        int wrap = Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.syntax.wrap"));
        String appName = indent + OPatchAutoHelper.getLocalizedString("opatchauto.usage.app.name");

        // command line application usage
        appName = appName + " " + command.name();

        // Continuation lines line up just after the command name. With appName "  opatchauto
        // apply" (17 characters), wrapped lines start at column 18.
        int indentSize = appName.length() + 1;
        int currentSize = indentSize;
        String args = "";
        OPatchAutoOption commandParameter = null;
        if (!patchPlanSpecific)
        {
          commandParameter = productSupportManager.getOptions().getCommandParameter(command);
          if (commandParameter != null)
          {
            String argsStr = "[ <" + commandParameter.getArg() + "> ]";
            currentSize += argsStr.length();
            args += " " + argsStr;
          }
        }

        // Wrap the syntax line when it gets too long
        for (OPatchAutoOption commandOption : commandOptions)
        {
          String argsStr = "[ " + commandOption.getCommandLineDescription() + " ]";
          // A line wraps before an option would push it past the configured width. A single option
          // longer than the width still goes on its own line.
          if ((currentSize + argsStr.length()) > wrap)
          {
            args += "\n" + getIndent(indentSize);
            currentSize = indentSize;
          }
          else
          {
            args += " ";
          }
          currentSize += argsStr.length();
          args += argsStr;
        }

        sb.append(appName).append(args);
        sb.append("\n\n");

        // Options description
        sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.options.description.header"));
        String optionIndent =
          getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.option.indent")));
        String optionDescIndent =
          getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.option.description.indent")));
        for (OPatchAutoOption commandOption : commandOptions)
        {
          sb.append("\n");
          sb.append(optionIndent).append(commandOption.getCommandLineDescription());
          sb.append("\n");
          sb.append(optionDescIndent).
            append(commandOption.getDescription().replace("\n", "\n" + optionDescIndent));
          if (commandOption.hasSupportedValues())
          {
            String supportIndent = optionDescIndent + "  ";
            sb.append("\n").append(supportIndent);
            sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.option.supported.values"));
            supportIndent = supportIndent + "  ";
            sb.append("\n").append(supportIndent);
            sb.append(commandOption.getSupportedValues().replace("\n", "\n" + supportIndent));
          }
          sb.append("\n");
        }

        // Command parameter description
        if (commandParameter != null)
        {
          optionIndent =
            getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.parameter.indent")));
          optionDescIndent =
            getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.parameter.description.indent")));
          sb.append("\n");
          sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.parameters.description.header"));
          sb.append("\n");
          sb.append(optionIndent).append(commandParameter.getArg());
          sb.append("\n");
          sb.append(optionDescIndent).
            append(commandParameter.getDescription().replace("\n", "\n" + optionDescIndent));
          sb.append("\n");
        }
      }

      String example = command.getExample();
      if (!StringUtil.isNullOrEmpty(example))
      {
        sb.append("\n");
        String exampleHeaderString = OPatchAutoHelper.getLocalizedString("opatchauto.command.example.header");
        sb.append(exampleHeaderString);
        sb.append("\n");
        String formattedExample = example.replace("\n", "\n" + indent);
        sb.append(indent).append(formattedExample);
        sb.append("\n");
      }
    }
    OPatchAutoOptionsException exception = new OPatchAutoOptionsException(sb.toString());
    exception.setHelpRequested(helpRequest);
    throw exception;
  }

  private static void versionUsage(ProductSupportManager productSupportManager) throws OPatchAutoException
  {
    OPatchAutoOptionsException e = new OPatchAutoOptionsException(getUsageHeader() +
      getOpatchAutoDisplayVersions(productSupportManager) + '\n');
    e.setHelpRequested(true);
    throw e;
  }

  private static void phaseUsage(ProductSupportManager productSupportManager)
    throws OPatchAutoException
  {
    // phaseUsage always throws, after listing every phase and goal together with the patch actions
    // registered for it.
    StringBuilder sb = new StringBuilder();
    sb.append(getUsageHeader());

    // Command line application usage
    String indent = "    ";

    sb.append("  ").append(OPatchAutoHelper.getLocalizedString("opatchauto.lsphases.header"));

    for (Phase phase : Phase.values())
    {
      sb.append("\n\n");
      sb.append(indent).append(OPatchAutoHelper.getLocalizedString("opatchauto.lsphases.phase", phase));
      for(Goal goal : phase.getGoals())
      {
        sb.append("\n").append(indent).append("  ").append(
          OPatchAutoHelper.getLocalizedString("opatchauto.lsphases.goal", goal.getPhaseGoal()));
        List<PatchAction> patchActions = productSupportManager.getPatchActionManager().getPatchActions(goal);
        if (patchActions != null && !patchActions.isEmpty())
        {
          for (PatchAction patchAction : patchActions)
          {
            String actionName = indent + "    " + OPatchAutoHelper.getLocalizedString("opatchauto.lsphases.patchaction", patchAction.getDisplayName());
            sb.append("\n").append(actionName);
            String description = patchAction.getDescription();
            if (!StringUtil.isNullOrEmpty(description,true))
            {
              String descriptionHeader =
                indent + "      " + OPatchAutoHelper.getLocalizedString("opatchauto.lsphases.patchaction.description") + " ";
              sb.append(descriptionHeader);
              sb.append(description.replace("\n", "\n" + getIndent(actionName.length() + descriptionHeader.length())));
            }
          }
        }
        else sb.append("\n").append(indent).append("    ").append(OPatchAutoHelper.getLocalizedString("opatchauto.lsphases.noaction"));

      }
    }
    sb.append("\n");

    OPatchAutoOptionsException exception = new OPatchAutoOptionsException(sb.toString());
    exception.setHelpRequested(true);
    throw exception;
  }

  private static void planUsage(ProductSupportManager productSupportManager)
    throws OPatchAutoException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getUsageHeader());

    // Command line application usage
    String indent = "  ";

    sb.append(indent).append(OPatchAutoHelper.getLocalizedString("opatchauto.lsplans.header"));

    // The default product is listed first. The LinkedHashSet and the equals check stop it from
    // appearing a second time.
    Set<ProductSupport> productSupports = new LinkedHashSet<ProductSupport>();
    ProductSupport defaultProductSupport = productSupportManager.getDefaultProductSupport();
    productSupports.add(productSupportManager.getDefaultProductSupport());
    for (ProductSupport productSupport : productSupportManager.getProductSupport())
    {
      if (!productSupport.equals(defaultProductSupport))
      {
        productSupports.add(productSupport);
      }
    }

    for (ProductSupport productSupport : productSupports)
    {
      Set<String> patchPlans = productSupport.getPatchPlans();
      if (patchPlans != null && !patchPlans.isEmpty())
      {
        sb.append("\n\n").append(indent).append("  ")
          .append(OPatchAutoHelper.getLocalizedString("opatchauto.lsplans.product",
            productSupport.getProductDisplayName()));
        for (String patchPlan : patchPlans)
        {
          String planNameLine =
            indent + "    " + OPatchAutoHelper.getLocalizedString("opatchauto.lsplans.patch.plan", patchPlan);
          sb.append("\n").append(planNameLine);
          // "rolling" is always marked as the default plan in the listing.
          if ("rolling".equals(patchPlan))
          {
            sb.append(" ").append(OPatchAutoHelper.getLocalizedString("opatchauto.lsplans.default"));
          }
          String description = productSupport.getPatchPlanDescription(patchPlan);
          if (!StringUtil.isNullOrEmpty(description, true))
          {
            String descriptionHeader =
              indent + "      " + OPatchAutoHelper.getLocalizedString("opatchauto.lsplans.patch.plan.description") + " ";
            sb.append("\n").append(descriptionHeader);
            sb.append(description.replace("\n", "\n" + getIndent(descriptionHeader.length())));
          }
        }
      }
      else
      {
        sb.append("\n").append(indent).append("    ")
          .append(OPatchAutoHelper.getLocalizedString("opatchauto.lsplans.noplans"));
      }
    }
    sb.append("\n");

    OPatchAutoOptionsException exception = new OPatchAutoOptionsException(sb.toString());
    exception.setHelpRequested(true);
    throw exception;
  }

  private static String getUsageHeader()
  {
    return MessageFormat.format(OPatchAutoHelper.getLocalizedString("opatchauto.usage.header1"),
      OPatchAutoHelper.getInstance().getOPatchAutoVersion()) + "\n" +
      OPatchAutoHelper.getLocalizedString("opatchauto.usage.header2") + "\n\n";

  }

  /**
   * Return spaces of the size to indent.
   *
   * @param size Size of indention with spaces.
   * @return indention with spaces.
   */
  private static String getIndent(int size)
  {
    return StringUtil.getPad(" ", size);
  }
  /**
   * Parse the command line arguments.
   *
   * @param argsList List of command line arguments.
   * @param validArgs Valid arguments.
   * @param validSwitches Valid switches, these values are just included in the options.
   * @param parameter arg value for special parameter that may be specified
   * @return Map of key/values
   * @throws OPatchAutoOptionsException Failed to parse the command line arguments
   */
  public static Map<String, String> parseCommandLineArgs(List<String> argsList, Collection<String> validArgs,
    Collection<String> validSwitches, String parameter)
    throws OPatchAutoOptionsException
  {
    boolean hasParameter = !StringUtil.isNullOrEmpty(parameter, true);
    // This is a HashMap, so a repeated argument keeps only its last value and the order of the
    // arguments is not preserved.
    Map<String, String> options = new HashMap<String,String>();
    if (argsList != null && !argsList.isEmpty())
    {
      String value;
      for (int x = 0; x < argsList.size(); x++)
      {
        String arg = argsList.get(x);
        if (arg == null) throw new OPatchAutoOptionsException("68029", "null");
        if (!arg.startsWith("-"))
        {
          // If not null parameter and key not already used then its the paramter
          if (!hasParameter || options.containsKey(parameter))
          {
            throw new OPatchAutoOptionsException("68029", arg);
          }
          options.put(parameter, arg);
        }
        else
        {
          // See if valid switch and then add as true if so
          if (validSwitches != null && validSwitches.contains(arg))
          {
            // A switch never consumes the next token, so the value recorded for it is always the
            // literal "true".
            value = "true";
          }
          else
          {
            // When validArgs is null, any dashed argument is accepted and still consumes the next
            // token as its value.
            if (validArgs != null && !validArgs.contains(arg))
            {
              throw new OPatchAutoOptionsException("68029", arg);
            }
            // A non-switch argument takes the following token as its value. For ["-patch", "/p",
            // "-analyze"], "-patch" maps to "/p" and, if "-analyze" is a switch, it maps to
            // "true".
            x++;
            // A missing value is rejected, and so is a following token that starts with "-". A
            // value that itself begins with a dash therefore can never be passed.
            if (argsList.size() <= x || argsList.get(x).startsWith("-"))
            {
              // Invalid. value not specified for argument.
              if (argsList.size() <= x)
              {
                throw new OPatchAutoOptionsException("68030",arg);
              }
              throw new OPatchAutoOptionsException("68031", new Object[]{argsList.get(x), arg});
            }
            value = argsList.get(x);
          }
          options.put(arg, value);
        }
      }
    }
    return options;
  }

  /**
   * Loads the topology from a topology file if specified, otherwise from the
   * basic topology discovery, together with the product specific topology loaders.
   *
   * The result will be a merged topology, if multiple loading technique have identified more than
   * one topology.
   *
   * @param options OPatchAutoOptions for the orchestration
   * @param productSupportManager ProductSupportManager for this orchestration used to support the
   *                              loading of topology specific to that ProductSupport.
   * @param credentialManager CredentialManager holding the host credentials
   * @return Merged Topology loaded based on the various techniques.
   * @throws OPatchAutoException If the topology cannot be loaded or is empty
   */
  private Topology loadTopology(OPatchAutoOptions options, ProductSupportManager productSupportManager, CredentialManager credentialManager)
    throws OPatchAutoException
  {
    // Use the topology supplied on construction, if any
    if (_topology != null)
    {
      // A topology passed to the package-private constructor bypasses both the topology file and
      // discovery.
      return _topology;
    }

    Topology basicTopology = null;
    // Get the topology file if specified.
    String topologyPath = options.getOption("topology").getValue();
    if (!StringUtil.isNullOrEmpty(topologyPath, true))
    {
      File topologyFile = new File(topologyPath);
      if (!topologyFile.exists())
      {
        throw new OPatchAutoException("68032",
          new Object[]{topologyPath});
      }
      // Determine the ProductSupport that supports this topology file.
      boolean found = false;
      Set<ProductSupport> productSupports = productSupportManager.getProductSupport();
      // Every product support that accepts the file receives it. The file is rejected only when
      // none accepts it.
      for (ProductSupport support : productSupports)
      {
        if (support.isSupportedTopology(topologyFile, options, credentialManager))
        {
          support.setTopologyFile(topologyFile);
          found = true;
        }
      }
      if (!found)
      {
        throw new OPatchAutoException("68033", new Object[]{topologyPath});
      }
      // Let the product specific loader of the ProductSupport load the topology
    }
    // Otherwise discover the topology
    else
    {
      if (!productSupportManager.isDefaultTopologyDisabled())
      {
        basicTopology = TopologyFactory.getBasicTopology(options, credentialManager);

        // Detemine the product support that supports this instance and add it to the product list
        Set<Instance> instances = basicTopology.getInstances();
        if (instances != null && !instances.isEmpty())
        {
          for (Instance instance : instances)
          {
            boolean found = false;
            Set<ProductType> productTypes = productSupportManager.getProductSupportTypes(SupportType.instance);
            for (ProductType productType : productTypes)
            {
              if (productType.isSupportedInstance(instance))
              {
                instance.addProductType(productType);
                // Set the basic topology for the productsupport supporting this instance.
                productSupportManager.getProductSupportForProductType(productType.getType()).setTopology(basicTopology);
                found = true;
              }
            }
            // Every discovered instance and every home must be claimed by at least one product
            // type. Otherwise loading fails and names the unclaimed one.
            if (!found)
            {
              throw new OPatchAutoException("68034", new Object[]{instance});
            }
          }
        }
        // Determine the product support for this home and add it to the product list
        Set<ProductType> productTypes = productSupportManager.getProductSupportTypes(SupportType.home);
        for (Home home : basicTopology.getHomes())
        {
          boolean found = false;
          for (ProductType type : productTypes)
          {
            if (type.isSupportedHome(home))
            {
              home.addProductType(type);
              found = true;
            }
          }
          if (!found)
          {
            throw new OPatchAutoException("68035", new Object[]{home});
          }
        }
      }

    }

    // Product topologies come first and the basic one last. Insertion order is kept for the merge.
    Set<Topology> topologies = new LinkedHashSet<Topology>();
    for (ProductSupport productSupport : productSupportManager.getProductSupport())
    {
      productSupport.loadTopology(options, credentialManager);
      Topology topology = productSupport.getTopology();
      // Add topology models from each product
      if (topology != null)
      {
        topologies.add(topology);
      }
    }
    // Include the basic topology last, if it was discovered.
    if (basicTopology != null)
    {
      topologies.add(basicTopology);
    }

    Topology fullTopology = TopologyFactory.mergeTopologies(topologies);

    // If not specified topology disabled then, Add default product support to all the Homes in case not discovered
    if (!productSupportManager.isDefaultTopologyDisabled())
    {
      Set<Home> homes = fullTopology.getHomes();
      if (homes != null)
      {
        for (Home home : homes)
        {
          home.addProductType(productSupportManager.getDefaultProductSupport().getType("default"));
        }
      }
    }

    // A topology with neither homes nor instances is an error, since there would be nothing to
    // patch.
    if (fullTopology.getHomes().isEmpty() && fullTopology.getInstances().isEmpty())
    {
      throw new OPatchAutoException("68036");
    }
    _log.info("Topology loaded:\n" + fullTopology);
    return fullTopology;
  }

  private String getDefaultLogFileLocation(String home )
  {
    // The result has the form <home>/cfgtoollogs/opatchauto/opatchauto<timestamp>.log, with the
    // timestamp in LOG_FILENAME_DATE_FORMAT.
    return getDefaultLogDirectoryLocation(home) + File.separator + OPATCH_AUTO_NAMESPACE +
      OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT)+ ".log";
  }

  private String getDefaultLogDirectoryLocation(String home)
  {
    return home + File.separator + DEFAULT_LOG_DIR + File.separator + OPATCH_AUTO_NAMESPACE;
  }

  /**
   * Get the versions info of opatchauto and current plugins,
   * which will be display in opatchauto -v.
   */
  private static String getOpatchAutoDisplayVersions(ProductSupportManager productSupportManager)
  {
    // The list is numbered from 1, with OPatchAuto first. Two plugins give the items 1, 2 and 3.
    int i = 1;
    String s = i + ". " +
      OPatchAutoHelper.getLocalizedString("OPatchAuto.opatchauto.version", OPatchAutoHelper.getInstance().getOPatchAutoVersion());

    Map<String, String> versions = productSupportManager.getPluginVersions();
    if (versions != null)
    {
      for (Map.Entry<String, String> entry : versions.entrySet())
      {
        i++;
        s = s + "\n" + i + ". " +
        OPatchAutoHelper.getLocalizedString("OPatchAuto.version", entry.getKey(), entry.getValue());
      }
    }
    return s;
  }

  /**
   * post restarted tasks.  copy the source log file, patch tracking file and delete temporary OPatchAuto
   * home.
   */
  private void postRestarted(OPatchAutoOptions options, PatchTracking patchTracking)
    throws OPatchAutoException
  {
    if (options != null && Boolean.parseBoolean(options.getOption("restarted").getValue()))
    {
      String originalHome = options.getOption("home").getValue();
      if (!StringUtil.isNullOrEmpty(originalHome))
      {
        OPatchAutoOption logOption = options.getOption(OPatchAutoOptions.LOG_KEY);
        // Only a default log location is copied back, because a log path chosen by the user
        // already lies where the user wants it.
        if (logOption.isUsingDefault())
        {
          // Copy the log file back to the original home's log location
          File sourceLog = new File(logOption.getValue());
          File destLog = new File(getDefaultLogDirectoryLocation(originalHome), sourceLog.getName());
          try
          {
            Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.copying.log.file", sourceLog, destLog));
            FileCopy.copy(sourceLog, destLog);
          }
          catch (IOException e)
          {
            _log.log(Level.WARNING, "Failed to copy log file " + sourceLog + " to " + destLog, e);
          }
        }

        // Copy the patch tracking file back to the original sessions directory
        if (patchTracking != null)
        {
          File sourceTracking = patchTracking.getSessionFile();
          File destTracking = new File(PatchTracking.getSessionDir(originalHome), sourceTracking.getName());
          try
          {
            Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.copying.patch.tracking", patchTracking.getSessionId(), originalHome));
            FileCopy.copy(sourceTracking, destTracking);
          }
          catch (IOException e)
          {
            _log.log(Level.WARNING, "Failed to copy patch tracking file " + sourceTracking + " to " + destTracking, e);
          }
        }

        // Delete the temporary opatchauto home
        String tmpHome = OPatchAutoHelper.getOPatchAutoHome();

        Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.deleting.temporary.home", tmpHome));
        // The temporary home is deleted by a shutdown hook rather than immediately, since this
        // process is still running from it.
        OPatchAutoCleanupShutdownHook.add(new File(tmpHome), true);
      }
    }
  }
}
