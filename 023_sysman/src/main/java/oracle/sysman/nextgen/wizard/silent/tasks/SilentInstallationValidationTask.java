/*
 * Runs the validation step of a silent install. It opens an install session from
 * GdrSessionFactory, checks the home directory and inventory compatibility, and resolves and
 * records the central inventory location. When auto updates are enabled it handles patches, then
 * chooses the install type and feature sets or hands that choice to a custom selector. It then
 * sets binding flags, resolves a Java home, asks the session to validate the install, and runs
 * prerequisite checks last when they are required. Steps share state through _inputs, which they
 * both read and write, and through system properties. Failures are printed to stderr and rethrown
 * as TaskExecutionException, which stops the task.
 */
package oracle.sysman.nextgen.wizard.silent.tasks;

import com.oracle.cie.common.util.PublishedMessage;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.PatchReference;
import com.oracle.cie.gdr.external.impl.ARUConfiguration;
import com.oracle.cie.gdr.external.impl.ARUDownloadProgressHolder;
import com.oracle.cie.gdr.external.impl.PatchDownloader;
import com.oracle.cie.gdr.selection.Selectable;
import com.oracle.cie.gdr.selection.SelectableFeatureSet;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.utils.JavaHomeException;
import com.oracle.cie.nextgen.common.utils.JavaHomeHelper;
import com.oracle.cie.wizard.silent.tasks.AbstractSilentTask;
import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskAttributeType;
import com.oracle.cie.wizard.tasks.TaskContext;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.sysman.nextgen.NextGenAutoUpdatesException;
import oracle.sysman.nextgen.NextGenAutoUpdatesFactory;
import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.patching.NextGenPatchHelper;
import oracle.sysman.nextgen.utils.JavaHomeUtils;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.nextgen.wizard.InventoryException;
import oracle.sysman.nextgen.wizard.helpers.CustomSelectorHelper;
import oracle.sysman.nextgen.wizard.helpers.FeatureSetSelectionHelper;
import oracle.sysman.nextgen.wizard.helpers.OracleHomeHelper;
import oracle.sysman.oii.oiii.OiiiInventoryException;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oip.oipc.oipcl.OipclPrereqLogger;
import oracle.sysman.oip.oipc.oipcp.OipcpIPrereqListener;
import oracle.sysman.oip.oipc.oipcp.OipcpIPrereqResultsSummary;
import oracle.sysman.oip.oipc.oipcp.OipcpPrereqChecker;
import oracle.sysman.oip.oipc.oipcp.OipcpPrereqCheckerFactory;
import oracle.sysman.oip.oipc.oipcp.OipcpPrereqProgress;
import oracle.sysman.oip.oipc.oipcp.OipcpPrereqWriter;
import oracle.sysman.oip.oipc.oipcp.OipcpPrerequisiteCheck;
import oracle.sysman.oip.oipc.oipcu.OipcuPrereqProps;

/**
 * Registered as the task validate_silent_install; configure must run before execute, because
 * execute and every helper dereference _inputs, which only configure assigns.
 */
@TaskDescription(name = "validate_silent_install")
public class SilentInstallationValidationTask extends AbstractSilentTask
{

   /**
    * Shared input store from InputHandler. Besides being read, it is written here:
    * INVENTORY_LOCATION, JAVA_HOME, and DECLINE_AUTO_UPDATES when credentials are missing.
    */
   private Inputs _inputs;
   /**
    * Raw attribute value, replaced in configure by its substituted form; it is only consumed when
    * the custom selector path is taken.
    */
   private String _featureSetSelectorClass;
   /**
    * Set from the ORACLE_HOME input by validateOracleHome and read by setUpCentralInventory, so
    * those two calls must keep their order.
    */
   private String _oracleHome;

   /**
    * The attribute is optional, so the field may stay null and is passed on as null to the custom
    * selector.
    */
   @TaskAttribute(type = TaskAttributeType.OBJECT_STORE_KEY, required = false)
   public void setFeatureSetSelectorClass(String clazz)
   {
      this._featureSetSelectorClass = clazz;
   }

   @Override
   public void configure(TaskContext context) throws TaskExecutionException
   {
      super.configure(context);

      // Config the inputs object
      _inputs = InputHandler.getInputs();

      // Resolves any placeholders in the stored value against this task's namespace and overwrites
      // the raw value.
      _featureSetSelectorClass = _context.substitute(_namespace, _featureSetSelectorClass);
   }

   public void execute() throws TaskExecutionException
   {
      InstallerSession session = null;
      try
      {
         session = GdrSessionFactory.getGdrInstallSession();
      }
      catch (NextGenInstallerException e)
      {
         // Silent runs have no UI, so each failure is echoed to stderr before being wrapped; the
         // same pattern repeats throughout.
         System.err.println(e.getMessage());
         throw new TaskExecutionException(this, "Error occurred in session initialization", e);
      }

      // validateOracleHome must come first, because it fills _oracleHome. If the order were
      // reversed, isPopulated would receive null, and new File(null, "inventory") would probe
      // "inventory" relative to the working directory.
      validateOracleHome(session);      
      setUpCentralInventory();

      // validate auto updates parameters
      try
      {
         // Parameter validation precedes configuration because it may set DECLINE_AUTO_UPDATES to
         // true, which configureAutoUpdates then reads to skip any download.
         if (NextGenAutoUpdatesFactory.getNextGenAutoUpdates().isAutoUpdatesEnabled())
         {
            validateAutoUpdatesParameters();
            configureAutoUpdates();
         }
         else
         {
            _logger.log(Level.INFO,
               "Skipping Auto Updates configuration... Distribution is missing the opatchauto component");
         }
      }
      catch (NextGenAutoUpdatesException e)
      {
         System.err.println(e.getMessage());
         _logger.log(Level.SEVERE, e.getMessage(), e);
         throw new TaskExecutionException(this, e.getMessage(), e);
      }

      // With a custom selector the install type and feature-set inputs are not consulted.
      // Otherwise the install type must be set first, since setCustomFeatureSets asks the session
      // whether it is custom.
      if (CustomSelectorHelper.isCustomSelectorEnabled(session))
      {
         CustomSelectorHelper.makeCustomSelectorSelection(_context, _namespace, _featureSetSelectorClass, this);
      }
      else
      {
         validateInstallType(session);
         setCustomFeatureSets(session);
      }

      // Binding flag to control processing to install time.
      setFeatureSetBindings();

      // Runs after selection and re-reads ORACLE_HOME from the inputs rather than using
      // _oracleHome.
      validateJavaHome(session);

      ///Validate the installation by comparing the existing installations available in the
      // available inventory with the installation requested.
      try
      {
         // Any exception from the session's own check, checked or runtime, becomes a task failure
         // carrying the same message.
         session.validateInstallation();
      }

      catch (Exception e)
      {
         System.err.println(e.getMessage());
         throw new TaskExecutionException(this, e.getMessage(), e);
      }

      // Prerequisite checks run only when the install utility says they are required, and only
      // after every other validation has passed.
      if (OiixInstallUtil.isPreReqRequired())
      {
         prereqExecution();
      }
   }

   /**
    * Chooses where the central inventory lives, validates it for setup, and publishes it to both
    * the inputs and system properties.
    */
   private void setUpCentralInventory() throws TaskExecutionException
   {
      String invLoc;
      // For example, if ORACLE_HOME is /u01/home and /u01/home/inventory exists, the location is
      // looked up from that home; otherwise the general lookup is used.
      if (isPopulated(_oracleHome))
      {
         invLoc = NextGenInventoryUtil.getInventoryLocation(_oracleHome);
      }
      else
      {
         invLoc = NextGenInventoryUtil.getInventoryLocation();
      }

      // A null or empty result from either lookup falls back to the default location, so
      // validation always receives some path.
      if (StringUtil.isNullOrEmpty(invLoc))
      {
         invLoc = NextGenInventoryUtil.getDefaultInventoryLocation();
      }

      try
      {
         NextGenInventoryUtil.validateInvLocForSetup(invLoc);
      }
      catch (OiiiInventoryException e)
      {
         // The published message takes the rejected location as its single argument, so the user
         // sees which path failed.
         String msg = _context.getPublishedMessage(_namespace, "64051",
            new Object[] { invLoc }).getFullMessage();
         System.err.println(msg);
         throw new TaskExecutionException(this, msg);
      }

      // Store the inventory in the inputs, so it can be saved in the runtime
      // properties
      _inputs.setVariable("INVENTORY_LOCATION", invLoc);

      // Save inventory location in properties
      System.setProperty("oracle.installer.custom_inventory", invLoc);

      // Both properties receive the same value as the INVENTORY_LOCATION input.
      System.setProperty("oracle.installer.inventory_location", invLoc);
   }

   /**
    * This method will check the validity of the Oracle Home location and
    * initialize it as target Home Directory. It also checks the inventory
    * compatibility of the session.
    * 
    * @param session GDR Installer Session
    * @throws TaskExecutionException if unable to validate Oracle Home or if
    * inventory compatibility error
    */
   private void validateOracleHome(InstallerSession session) throws TaskExecutionException
   {
      // The value goes to the helper untrimmed, but the trimmed form is stored as the session home
      // directory.
      _oracleHome = _inputs.getStringValue("ORACLE_HOME");

      try
      {
         // Validate the Oracle Home
         OracleHomeHelper.validateOracleHome(_oracleHome);

         // Store the Oracle Home in session
         session.setHomeDir(new File(_oracleHome.trim()));

         // Check the inventory compatibility
         OracleHomeHelper.checkInventoryCompatibility(session);
      }
      catch (InventoryException e)
      {
         // When the exception carries a published message, the text becomes "<messageId>:
         // <substituted cause>"; otherwise the exception's own message is used as is.
         PublishedMessage pMessage = e.getPublishedMessage();
         String message = e.getMessage();
         if (pMessage != null)
         {
            StringBuilder builder = new StringBuilder();
            builder.append(pMessage.getMessageId()).append(": ").append(pMessage.getSubstitutedCause());
            message = builder.toString();
         }
         System.err.println(message);
         throw new TaskExecutionException(this, message, e);
      }
      catch (GdrException e)
      {
         System.err.println(e.getMessage());
         throw new TaskExecutionException(this, e.getMessage(), e);
      }
   }

   /**
    * This method ensures that if the user provides the installation type
    * that it is valid and well formed. In absence of provided install type
    * the default install type of the session is set.
    * 
    * @param session session
    * @throws TaskExecutionException  TaskExecutionException
    */
   private void validateInstallType(InstallerSession session) throws TaskExecutionException
   {
      // An absent or empty value selects the session default below instead of raising an error.
      String providedInstallType = _inputs.getStringValue("INSTALL_TYPE");

      InstallType installType = null;
      if (!StringUtil.isNullOrEmpty(providedInstallType))
      {
         Set<InstallType> installTypes = session.getInstallTypes();
         // Trimming plus the case-insensitive comparison lets an input such as " typical " match a
         // type named "Typical".
         providedInstallType = providedInstallType.trim();
         // The first type whose name matches is taken, and the search stops there.
         for (InstallType instType : installTypes)
         {
            if (instType.getName().equalsIgnoreCase(providedInstallType))
            {
               installType = instType;
               break;
            }
         }

         // An unknown name prints the localized error with the provided value substituted, then
         // aborts with a fixed message.
         if (installType == null)
         {
            System.err.println(MessageFormat.format(
               _context.getI18nString(_namespace, "Error.silent.installType.invalid"),
               providedInstallType));
            throw new TaskExecutionException(this, "Install type not defined.");
         }
      }
      else
      {
         installType = session.getDefaultInstallType();
      }

      try
      {
         // Any exception the session raises while applying the type is converted to a task
         // failure.
         session.setInstallType(installType);
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
         throw new TaskExecutionException(this, e.getMessage(), e);
      }
   }

   /**
    * This method checks whether the JAVA HOME is properly set and if not
    * then it sets it as Java Home based on the Oracle Home path provided.
    * 
    * @param session session
    * @throws TaskExecutionException TaskExecutionException 
    */
   private void validateJavaHome(InstallerSession session) throws TaskExecutionException

   {
      // Either the user's value is checked, or, when it is empty, a candidate is derived from the
      // home directory.
      String javaHome = _inputs.getStringValue("JAVA_HOME");
      _logger.fine("validateJavaHome: JAVA_HOME variable=" + javaHome);

      if (StringUtil.isNullOrEmpty(javaHome))
      {
         // Set Java home from the Oracle home
         String oracleHome = _inputs.getStringValue("ORACLE_HOME");
         // Takes the first candidate; toArray()[0] yields the same element as get(0). A null or
         // empty list leaves javaHome empty, which triggers the failure below.
         List<String> candidates = JavaHomeUtils.getCandidateJavaHomes(oracleHome);
         if (candidates != null && !candidates.isEmpty())
         {
            javaHome = (String) candidates.toArray()[0];
         }
      }
      else
      {
         // Get the valid Java home from user provided candidate Java home
         try
         {
            // The helper may return a different path from the one given. If it throws, only a
            // warning is logged and the user's original value is kept.
            javaHome = JavaHomeHelper.getValidCandidateJavaHome(javaHome);
         }
         catch (JavaHomeException e)
         {
            _logger.warning(e.getMessage());
         }
      }

      // Reached with an empty value when no candidate was found or when the helper returned null
      // or empty.
      if (StringUtil.isNullOrEmpty(javaHome))
      {
         String message = "Cannot determine a valid JAVA_HOME";
         System.err.println(message);
         throw new TaskExecutionException(this, message);
      }

      // Writes the resolved path back, so later consumers of JAVA_HOME see it rather than the raw
      // input.
      _inputs.setVariable("JAVA_HOME", javaHome);
      _logger.fine("JAVA_HOME=" + javaHome);
   }

   /**
    * This method sets up feature-sets in the session if they have already been provided in the input file.
    * 
    * @param session session
    * @throws TaskExecutionException TaskExecutionException
    */
   private void setCustomFeatureSets(InstallerSession session) throws TaskExecutionException
   {
      // Expected format is comma-separated entries of "name" or "name:version", for example
      // "fsA:1.0,fsB".
      String featureSets = _inputs.getStringValue("FEATURE_SETS");

      if (StringUtil.isNullOrEmpty(featureSets))
         return;

      // Feature sets given for a non-custom install type are ignored with a warning, not treated
      // as an error.
      if (!session.getInstallType().isCustom())
      {
         _logger.log(Level.WARNING, "Feature-sets installation is only valid for custom install type.");
         return;
      }

      // Builds a name-to-version map from the session's selectable feature sets; if two share a
      // name, the later one's version wins.
      List<SelectableFeatureSet> selFeatures = session.getSelectableFeatureSets(true, false);
      Map<String, String> featureSetMap = new HashMap<String, String>();

      for (Selectable selFeature : selFeatures)
      {
         featureSetMap.put(selFeature.getName(), selFeature.getVersion());
      }

      // Entries are not trimmed, so "fsA, fsB" looks up " fsB" with a leading space and does not
      // match the map.
      String[] featureSetArray = featureSets.split(",");
      Set<Reference> references = new HashSet<Reference>();
      for (String featureset : featureSetArray)
      {
         String[] featureSetDetail = featureset.split(":");
         // An explicit version bypasses the visibility check. In "fsA:1.0,fsB", fsA is referenced
         // at 1.0 even if it is not listed, while fsB takes its version from the map or is skipped
         // with a warning. Parts after a second colon are ignored.
         if (featureSetDetail.length > 1 || featureSetMap.get(featureSetDetail[0]) != null)
         {
            references.add(InstallerConfig.createReference(featureSetDetail[0], featureSetDetail.length > 1
               ? featureSetDetail[1]
               : featureSetMap.get(featureSetDetail[0])));
         }
         else
         {
            _logger.log(Level.WARNING, "Feature set ('" + featureSetDetail[0] + "') is either invalid or not visible.");
         }
      }

      // When no entry survives, the session's feature selection is left as it was.
      if (!references.isEmpty())
      {
         try
         {
            session.setSelectedFeatures(references);
         }
         catch (Exception e)
         {
            System.err.println(e.getMessage());
            throw new TaskExecutionException(this, e.getMessage(), e);
         }
      }
   }

   private void setFeatureSetBindings() throws TaskExecutionException
   {
      try
      {
         // Any exception from the selection helper is wrapped so the task fails with the same
         // message.
         FeatureSetSelectionHelper.getInstance(_context).setBindingFlags();
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
         throw new TaskExecutionException(this, e.getMessage(), e);
      }
   }

   private void prereqExecution() throws TaskExecutionException
   {
      // The config location comes from a system property and is joined with
      // prerequisite.properties to form the properties file handed to the checker.
      String prereqConfigLoc = System.getProperty("oracle.installer.prereqConfigLoc");
      String entryPoint = System.getProperty("oracle.installer.entryPoint");
      String resultsDir = OiixInstallUtil.getPrereqResultsDir();

      // Use a PrereqChecker for the prereq. execution.
      OipcpPrereqChecker oPrereqChecker = null;
      try
      {
         // Create Oracle Prereq Properties
         OipcuPrereqProps oProps = new OipcuPrereqProps(prereqConfigLoc + File.separator
            + "prerequisite.properties", prereqConfigLoc, resultsDir);

         // Initialize the checker
         oPrereqChecker = (OipcpPrereqChecker) OipcpPrereqCheckerFactory.getPrereqChecker(oProps);
         // The checker is initialized before any listener is added; the logger, progress reporter
         // and results writer are all registered before executePrereqs is called.
         oPrereqChecker.initialize();

         // Register prereq Logger
         OipclPrereqLogger.initialize();
         OipcpIPrereqListener oLogListener = OipclPrereqLogger.getLogger();
         oPrereqChecker.addPrereqListener(oLogListener);

         // Register prereq Progress reporter
         OipcpPrereqProgress oPrereqProgress = OipcpPrereqProgress.getPrereqProgress(0, oPrereqChecker
            .getProgressUIListener());
         oPrereqChecker.addPrereqListener(oPrereqProgress);

         // Register prereq results writer
         OipcpPrereqWriter oWriter = new OipcpPrereqWriter(oProps);
         oPrereqChecker.addPrereqListener(oWriter);

         // Execute the checks.
         oPrereqChecker.executePrereqs(entryPoint);
      }
      catch (Exception e)
      {
         _logger.log(Level.SEVERE, "Failed to execute prerequisites successfully.", e);
         System.err.println(e.getMessage());
         throw new TaskExecutionException(this, "Failed to execute prerequisites successfully.", e);
      }

      // oPrereqChecker is non-null here, because any failure inside the try throws before this
      // line.
      OipcpIPrereqResultsSummary result = oPrereqChecker.getResultsSummary();
      // Print failures only
      if (result.getFailedCount() > 0)
      {
         // The localized template receives two arguments per failed check: its title and its error
         // text.
         String template = _context.getI18nString(_namespace, "Prereq.check.failure.text");
         for (OipcpPrerequisiteCheck check : result.getFailedChecks())
         {
            String message = MessageFormat.format(template, check.getTitle(), check.getErrorText());
            System.err.println(message);
            _logger.log(Level.SEVERE, message);
         }
         // Failures abort the task unless results are set to be ignored; in that case they are
         // only printed and logged.
         if (!OiixInstallUtil.ignorePrereqResults())
         {
            throw new TaskExecutionException(this, "Failure occurred in prereq execution.");
         }
      }

      // print errortext for checks to be verified.
      for (OipcpPrerequisiteCheck check : result.getChecksToVerify())
      {
         // Checks that need verification never fail the task; they are only logged at INFO.
         _logger.log(Level.INFO, check.getTitle() + ":: " + check.getErrorText());
      }
   }

   /**
    * Never throws. When credentials are incomplete it disables auto updates by writing
    * DECLINE_AUTO_UPDATES rather than failing.
    */
   private void validateAutoUpdatesParameters()
   {
      boolean declineAutoUpdates = false;
      String declineAutoUpdatesValue = _inputs.getStringValue("DECLINE_AUTO_UPDATES");
      if (!StringUtil.isNullOrEmpty(declineAutoUpdatesValue, true))
      {
         // parseBoolean is true only for "true" in any case, so a value such as "yes" counts as
         // not declined.
         declineAutoUpdates = Boolean.parseBoolean(declineAutoUpdatesValue.trim());
      }
      String mosUserName = _inputs.getStringValue("MOS_USERNAME");
      String mosPassword = _inputs.getStringValue("MOS_PASSWORD");
      String autoUpdatesLocation = _inputs.getStringValue("AUTO_UPDATES_LOCATION");

      if (!declineAutoUpdates)
      {
         String errMessage = null;
         // Credentials matter only when no local updates location is given, because only then does
         // configureAutoUpdates download patches.
         if (StringUtil.isNullOrEmpty(autoUpdatesLocation))
         {
            if (StringUtil.isNullOrEmpty(mosPassword, true))
            {
               errMessage = _context.getPublishedMessage(_namespace, "64061", new Object[0])
                  .getFullMessage();
            }
            // The username check runs second, so when both username and password are missing, the
            // username message overwrites the password one.
            if (StringUtil.isNullOrEmpty(mosUserName, true))
            {
               errMessage = _context.getPublishedMessage(_namespace, "64060", new Object[0])
                  .getFullMessage();
            }

            if (errMessage != null)
            {
               _logger.log(Level.INFO, "Auto updates disabled because of : " + errMessage);
               // Marks updates as declined so that configureAutoUpdates skips the download path.
               _inputs.setVariable("DECLINE_AUTO_UPDATES", "true");
            }
         }
         else
         {
            // Logs the variable name literally, not its value.
            _logger.log(Level.INFO, "Auto updates location: AUTO_UPDATES_LOCATION");
         }
      }
      else
      {
         _logger.log(Level.INFO, "Auto updates will be skipped as variable: 'DECLINE_AUTO_UPDATES' value is true.");
      }

   }

   private void configureAutoUpdates() throws TaskExecutionException
   {
      NextGenPatchHelper.getInstance();
      // When this option is set, the method returns without any patch processing; the branches
      // below exit with status 4 when a reboot is needed.
      if (OiixInstallUtil.isOptionSet("oracle.installer.rebooted"))
      {
         return;
      }
      //If the user have not declined auto updates
      boolean declineAutoUpdates = Boolean.parseBoolean(_inputs.getStringValue("DECLINE_AUTO_UPDATES"));
      // parseBoolean(null) is false, so an unset variable means updates proceed.
      if (!declineAutoUpdates)
      {
         //If a separate location for auto updates has not been specified in the response file
         String autoUpdatesLocation = _inputs.getStringValue("AUTO_UPDATES_LOCATION");
         // An empty location means downloading with the credentials from the inputs; a non-empty
         // one means loading patches from that local path.
         if (StringUtil.isNullOrEmpty(autoUpdatesLocation))
         {
            //start the patch download
            _logger.finest("AUTO_UPDATES_LOCATION is null or empty, starting patch download.");
            try
            {
               ARUConfiguration configuration = new ARUConfiguration();
               configuration.setUserName(_inputs.getStringValue("MOS_USERNAME"));
               configuration.setUserPassword(_inputs.getStringValue("MOS_PASSWORD"));

               String proxyPort = _inputs.getStringValue("SOFTWARE_UPDATES_PROXY_PORT");
               try
               {
                  // For example, "8080" sets port 8080, while "80a" raises NumberFormatException
                  // and fails the task with a message naming SOFTWARE_UPDATES_PROXY_PORT. An empty
                  // value leaves the port unset.
                  if (!StringUtil.isNullOrEmpty(proxyPort))
                  {
                     int iProxyPort = Integer.valueOf(proxyPort);
                     configuration.setProxyPort(iProxyPort);
                  }
               }
               catch (NumberFormatException e)
               {
                  throw new TaskExecutionException(this, "Invalid proxy port: " + proxyPort
                     + " is not a valid proxy port. Verify value of variable: "
                     + "SOFTWARE_UPDATES_PROXY_PORT");
               }

               configuration.setProxyHost(_inputs.getStringValue("SOFTWARE_UPDATES_PROXY_SERVER"));
               configuration.setUserProxy(_inputs.getStringValue("SOFTWARE_UPDATES_PROXY_USER"));
               configuration
                  .setUserPasswordProxy(_inputs.getStringValue("SOFTWARE_UPDATES_PROXY_PASSWORD"));

               // Connectivity is verified with the full proxy settings before any patch list is
               // requested.
               if (!PatchDownloader.getInstance().verifyConnection(configuration))
               {
                  throw new TaskExecutionException(this,
                     "Unable to connect to ARU. Verify proxy configuration in response file.");
               }

               //get list of patches
               List<PatchReference> availablePatches = NextGenAutoUpdatesFactory.getNextGenAutoUpdates()
                  .getAvailablePatchesFromARU(configuration, true);

               ARUDownloadProgressHolder progressHolder = new ARUDownloadProgressHolder();

               List<PatchReference> conflictFreePatches = NextGenAutoUpdatesFactory.getNextGenAutoUpdates()
                  .downloadPatchesFromARU(availablePatches, configuration, progressHolder);

               if (!conflictFreePatches.isEmpty()) //if atleast one patch has been downloaded (conflict free)
               {
                  // Each available patch is matched against the downloaded list by bug value, and
                  // a warning is logged for every patch with no match.
                  if (conflictFreePatches.size() == availablePatches.size())
                  {
                     for (PatchReference patch : availablePatches)
                     {
                        boolean downloaded = false;
                        for (PatchReference conflictFreePatch : conflictFreePatches)
                        {
                           if (patch.getBug().equals(conflictFreePatch.getBug()))
                           {
                              downloaded = true;
                           }
                        }
                        if (!downloaded)
                        {
                           _logger.warning("Patch:" + patch.toString() + " cannot be applied, removed from list.");
                        }
                     }
                  }
                  // Exits the JVM with status 4 at once, so the remaining validation steps in
                  // execute do not run. This check is skipped when nothing was downloaded.
                  if (NextGenAutoUpdatesFactory.getNextGenAutoUpdates().isRebootNeeded())
                  {
                     System.exit(4);
                  }
               }
            }
            catch (NextGenAutoUpdatesException e)
            {
               System.err.println(e.getMessage());
               throw new TaskExecutionException(this, e.getMessage(), e);
            }
         }
         else
         {
            // Only the path string of the local location is used to read patches, which are then
            // queued for install without any download.
            File localAutoUpdatesLoc = new File(autoUpdatesLocation);
            // add the patches in the location provided
            try
            {
               NextGenAutoUpdatesFactory.getNextGenAutoUpdates().addPatchesForInstall(
                  NextGenAutoUpdatesFactory.getNextGenAutoUpdates().getPatchesFromLocation(localAutoUpdatesLoc.getPath(),
                     true));
               // Same reboot handling as the download branch: exit status 4 ends the process
               // immediately.
               if (NextGenAutoUpdatesFactory.getNextGenAutoUpdates().isRebootNeeded())
               {
                  System.exit(4);
               }
            }
            catch (NextGenAutoUpdatesException e)
            {
               System.err.println(e.getMessage());
               throw new TaskExecutionException(this, e.getMessage(), e);
            }
         }
      }
      else
      {
         _logger
            .info("Skipping auto updates by my oracle support as variable: 'DECLINE_AUTO_UPDATES' value is true.");
      }

   }

   /**
    * True when an entry named "inventory" exists under the given path, whether it is a file or a
    * directory.
    */
   private static boolean isPopulated(String oracleHome)
   {
      File inventory = new File(oracleHome, "inventory");
      return inventory.exists();
   }
}
