/*
 * Builds the registry of command-line options and option groups that OPatch Auto commands accept.
 * The constructor registers the built-in options along with their value validators, default-value
 * resolvers and the groups that limit which options may be combined. loadProductOptions can then
 * add product options, and updateOptionRegistration can replace a definition. Each option is filed
 * as global, as the single positional parameter of its commands, or as a named option per command,
 * and is also added to one ordered set used for lookup by key or argument. Callers then set the
 * command, validate its options, build key/value maps and log the configured values.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.wizard.WizardConfiguration;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines the options supported by OPatch Auto.
 */
public class OPatchAutoOptions
{
   /**
    * Used only by logOptions.
    */
   private static final Logger _log = Logger.getLogger(OPatchAutoOptions.class.getName());

   // Option strings
   public static final String PATCH_LOCATION_KEY = "patch.location";
   /**
    * Each option pairs a KEY with an ARG. getOption(key) matches the KEY, getOption(name, true)
    * matches the ARG, both case-insensitively, and getOptionsValueMap uses either one as the map
    * key.
    */
   public static final String PATCH_DIRECTORY_KEY = "patch.base.directory";
   public static final String PATCH_DIRECTORY_ARG = "-phBaseDir";
   public static final String ID_KEY = "id";
   public static final String ID_ARG = "-id";

   // Mutually exclusive options for specifying the patch location
   public static final String PATCH_LOCATION_GROUP_KEY = "patch.location.group";
   /**
    * Group keys name OPatchAutoOptionGroup instances, found by exact, case-sensitive match in
    * getOptionGroup and isOptionGroup.
    */
   public static final String PATCH_ID_GROUP_KEY = "patch.id.group";

   public static final String HELP_KEY = "help";
   public static final String HELP_ARG = "-help";
   public static final String HOME_KEY = "home";
   public static final String HOME_ARG = "-oh";
   public static final String PHASES_KEY = "phases";
   public static final String PHASES_ARG = "-phases";
   /**
    * The log keys take the names of the wizard configuration's LOGFILE and LOGPRIORITY entries, so
    * the option keys match those wizard settings.
    */
   public static final String LOG_KEY = WizardConfiguration.LOGFILE.getName();
   public static final String LOG_ARG = "-log";
   public static final String LOG_LEVEL_KEY = WizardConfiguration.LOGPRIORITY.getName();
   public static final String LOG_LEVEL_ARG = "-logLevel";
   public static final String BINARY_KEY = "binary";
   public static final String BINARY_ARG = "-binary";
   public static final String ANALYZE_KEY = "analyze";
   public static final String ANALYZE_ARG = "-analyze";
   public static final String INSTANCE_KEY = "instance";
   public static final String INSTANCE_ARG = "-instance";
   public static final String INV_PTR_LOC_KEY = "inventory.pointer.location";
   public static final String INV_PTR_LOC_ARG = "-invPtrLoc";
   public static final String HOST_KEY = "host";
   public static final String HOST_ARG = "-host";
   public static final String USERNAME_KEY = "username";
   public static final String USERNAME_ARG = "-username";
   public static final String PASSWORD_KEY = "password";
   public static final String PASSWORD_ARG = "-password";
   public static final String PATCH_PLAN_KEY = "patch.plan";
   public static final String PATCH_PLAN_ARG = "-plan";
   public static final String CONTAINER_KEY = "container";
   public static final String CONTAINER_ARG = "-container";
   public static final String WALLET_KEY = "wallet";
   public static final String WALLET_ARG = "-wallet";
   public static final String WALLET_PASSWORD_KEY = "wallet.password";
   public static final String WALLET_PASSWORD_ARG = "-walletPassword";

   // mutually exclusive combinations of wallet switches and switches for specifying username/password
   public static final String WALLET_AND_USERNAME_GROUP = "wallet.and.username.group";              // -wallet -username
   public static final String WALLET_AND_PASSWORD_GROUP = "wallet.and.password.group";              // -wallet -password
   public static final String WALLET_PASSWORD_AND_USERNAME_GROUP = "wallet.password.and.username.group";    // -walletPassword -username
   public static final String WALLET_PASSWORD_AND_PASSWORD_GROUP = "wallet.password.and.password.group";   // -walletPassword -password

   public static final String TOPOLOGY_KEY = "topology";
   public static final String TOPOLOGY_ARG = "-topology";
   public static final String SESSION_KEY = "session";
   public static final String SESSION_ARG = "-session";
   public static final String PARALLEL_KEY = "parallel";
   public static final String PARALLEL_ARG = "-parallel";
   public static final String RESTARTED_KEY = "restarted";
   public static final String RESTARTED_ARG = "-restarted";

   public static final String OUT_OF_PLACE_KEY = "out.of.place";
   public static final String OUT_OF_PLACE_ARG = "-oop";

   public static final String OUT_OF_PLACE_PATCH_GROUP = "out.of.place.patch.group";            //-oop and -patchLocation and/or -phBaseDir
   public static final String OUT_OF_PLACE_PHASES_GROUP = "out.of.place.phases.group";          //-oop and -phases

   public static final String IMAGE_LOCATION_KEY = "image.location";
   public static final String IMAGE_LOCATION_ARG = "-image-location";

   public static final String CREATE_IMAGE_KEY = "create.image";
   public static final String CREATE_IMAGE_ARG = "-create-image";
   public static final String CREATE_IMAGE_GROUP_KEY = "create.image.group";

   public static final String APPLY_IMAGE_KEY = "apply.image";
   public static final String APPLY_IMAGE_ARG = "-apply-image";
   public static final String APPLY_IMAGE_GROUP_KEY = "apply.image.group";
   public static final String CREATE_APPLY_IMAGE_GROUP_KEY = "create.apply.image.group";

   public static final String CHECK_SUM_KEY = "check.sum";

   public static final String FORCE_CONFLICT_KEY = "force.conflict";
   public static final String FORCE_CONFLICT_ARG = "-force_conflict";

   public static final String SSH_USER_EQUIVALENCE_KEY = "sshuserequivalence";
   public static final String SSH_USER_EQUIVALENCE_ARG = "-sshuserequivalence";
   public static final String SSH_USER_EQUIVALENCE_GROUP = "ssh.user.equivalence.group";      //-sshuserequivalence and -username

   // ssh related option group
   public static final String SSH_ACCESS_KEY_GROUP = "ssh.access.key.group"; //-sshaccesskey and -sshuserequivalence

   public static final String SSH_ACCESS_KEY_PATH_KEY = "sshaccesskey";
   public static final String SSH_ACCESS_KEY_PATH_ARG = "-sshaccesskey";

   public static final String BACKUP_LOCATION_KEY = "backup.location";
   public static final String BACKUP_LOCATION_ARG = "-backup-location";

   public static final String REMOTE_IMAGE_LOCATION_KEY = "remote.image.location";
   public static final String REMOTE_IMAGE_LOCATION_ARG = "-remote-image-location";

   /**
    * Maps each command to its named options, meaning options that are neither global nor
    * parameters, in registration order per command.
    */
   private Map<OPatchAutoCommand, Set<OPatchAutoOption>> _commandOptions =
      new HashMap<OPatchAutoCommand, Set<OPatchAutoOption>>();
   /**
    * Options that are not tied to any command and are kept apart from the per-command maps.
    */
   private Set<OPatchAutoOption> _globalOptions = new LinkedHashSet<OPatchAutoOption>();
   /**
    * At most one positional parameter option per command; registerOption throws if a second
    * parameter claims the same command.
    */
   private Map<OPatchAutoCommand, OPatchAutoOption> _commandParameters =
      new LinkedHashMap<OPatchAutoCommand, OPatchAutoOption>();
   /**
    * Every registered option, whatever its kind, in registration order. getOption scans it and the
    * first match wins, and it drives getOptionsValueMap and logOptions.
    */
   private Set<OPatchAutoOption> _allOptions = new LinkedHashSet<OPatchAutoOption>();
   /**
    * Groups are kept in registration order and are not checked for duplicate keys, so
    * getOptionGroup returns the first group with a matching key.
    */
   private Set<OPatchAutoOptionGroup> _optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();

   // The command associate with these options
   private OPatchAutoCommand _command;

   /**
    * Stays null until setPopulatedOptions is called; nothing in this class fills it.
    */
   Set<OPatchAutoOption> _populatedOptions;

   /**
    * Each call builds a new, separate registry with the built-in options already loaded. Product
    * options still need loadProductOptions.
    */
   public static OPatchAutoOptions getInstance()
   {
      return new OPatchAutoOptions();
   }

   /**
    * Registration happens in the constructor, so every instance already holds the full built-in
    * set before a caller can add or replace options.
    */
   protected OPatchAutoOptions()
   {
      loadOptions();
   }

   public Set<OPatchAutoOption> getPopulatedOptions()
   {
      return _populatedOptions;
   }

   public void setPopulatedOptions(Set<OPatchAutoOption> populatedOptions)
   {
      this._populatedOptions = populatedOptions;
   }

   /**
    * Each option is registered before any group that refers to it. Resolvers and validators that
    * call getOption run later, when they are invoked, so they see whatever is registered and
    * populated at that point.
    */
   private void loadOptions()
   {
      // Define global options

      OPatchAutoOption help = OPatchAutoOption.getGlobalOption(
         HELP_KEY, HELP_ARG, "opatchauto.option.help.description", true, false);
      // help is the only built-in global option and is also flagged per-command global.
      help.setPerCommandGlobal(true);

      registerOption(help);

      // Define command options

      OPatchAutoOption patchDirectory = OPatchAutoOption.getCommandOption(
         PATCH_DIRECTORY_KEY, PATCH_DIRECTORY_ARG, "opatchauto.option.patchDirectory.description",
         OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      
      // A value the helper reports as null or empty skips the check. Any other value must name an
      // existing directory, otherwise error 68052 is raised with the value.
      patchDirectory.setValueValidator( new OPatchAutoOption.ValueValidator()
      {
         @Override
         public void validate(String value) throws OPatchAutoException
         {
            if ( !StringUtil.isNullOrEmpty(value,true))
            {
               if (!new File(value).isDirectory())
               {
                  throw new OPatchAutoException("68052", value);
               }
            }
         }
      });
      
      registerOption(patchDirectory);

      // patchLocation is the positional parameter of apply and rollback, and its ARG has no
      // leading dash. Because registerOption allows one parameter per command, no other parameter
      // can be registered for these two commands.
      OPatchAutoOption patchLocation = OPatchAutoOption.getParameterOption(
         PATCH_LOCATION_KEY, "patch-location", "opatchauto.option.patchLocation.description", false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      
      // Unlike the directory check, an existing file or directory is accepted here, and error
      // 68053 is raised only when nothing exists at the path.
      patchLocation.setValueValidator( new OPatchAutoOption.ValueValidator()
      {
         @Override
         public void validate(String value) throws OPatchAutoException
         {
            if ( !StringUtil.isNullOrEmpty(value,true))
            {
               if (!new File(value).exists())
               {
                  throw new OPatchAutoException("68053", value);
               }
            }
         }
      });
      
      registerOption(patchLocation);

      OPatchAutoOption id = OPatchAutoOption.getCommandOption(
         ID_KEY, ID_ARG, "opatchauto.option.id.description", OPatchAutoCommand.rollback
      );
      // The value is a comma-separated list of numeric patch ids. For example "12,34" passes,
      // while "12,ab,3x" collects "ab, 3x" and raises 68153 with that list.
      id.setValueValidator( new OPatchAutoOption.ValueValidator()
      {
         @Override
         public void validate(String value) throws OPatchAutoException
         {
            if ( !StringUtil.isNullOrEmpty(value,true))
            {
               boolean allPatchesValid = true;
               StringBuffer invalidPatches = new StringBuffer("");
               // matches() needs the whole token to be digits, so a token with spaces, such as "
               // 34" from "12, 34", fails; StringTokenizer does not trim.
               Pattern pattern = Pattern.compile("[0-9]+");
               StringTokenizer idTokenizer = new StringTokenizer(value, ",");
               // A value made only of commas, such as ",,", yields no tokens and raises 68154
               // instead of 68153.
               if (!idTokenizer.hasMoreTokens())
               {
                  throw new OPatchAutoException("68154");
               }
               while (idTokenizer.hasMoreTokens())
               {
                  // Each id must be a number
                  String patchID = idTokenizer.nextToken();
                  Matcher matcher = pattern.matcher(patchID);
                  if (!matcher.matches())
                  {
                     allPatchesValid = false;
                     // The separator is added only after the first invalid id, so the message list
                     // has no leading comma.
                     invalidPatches.append(((invalidPatches.length() == 0) ? "" : ", ") + patchID);
                  }
               }
               if (!allPatchesValid)
               {
                  throw new OPatchAutoException("68153", invalidPatches);
               }
            }
         }
      });
      registerOption(id);

      // At most one of patch location, patch id, or directory may be specified

      OPatchAutoOptionGroup patchLocationGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
         PATCH_LOCATION_GROUP_KEY, OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, patchDirectory, patchLocation
      );

      registerOptionGroup(patchLocationGroup);

      // This group adds id to the two location options, so -id cannot be combined with either the
      // positional patch location or -phBaseDir.
      OPatchAutoOptionGroup patchIdGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
         PATCH_ID_GROUP_KEY, OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, patchDirectory, patchLocation, id
      );

      registerOptionGroup(patchIdGroup);

      OPatchAutoOption oh = OPatchAutoOption.getCommandOption(
         HOME_KEY, HOME_ARG, "opatchauto.option.oh.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );

      // Default to the OPatch Auto home
      oh.setDefaultValueResolver(new OPatchAutoOption.DefaultValueResolver()
      {
         @Override
         public String getDefaultValue() throws OPatchAutoException
         {
            // The home is computed through the resolver callback instead of being fixed when the
            // option is built.
            return OPatchAutoHelper.getOPatchAutoHome();
         }
      });
      registerOption(oh);

      OPatchAutoOption phases = OPatchAutoOption.getCommandOption(
         PHASES_KEY, PHASES_ARG, "opatchauto.option.phases.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(phases);

      // log and logLevel are not tracked
      OPatchAutoOption log = OPatchAutoOption.getCommandOption(
         LOG_KEY, LOG_ARG, "opatchauto.option.log.description", OPatchAutoCommand.apply,
         OPatchAutoCommand.rollback, OPatchAutoCommand.action, OPatchAutoCommand.resume
      );
      log.setTracked(false);
      registerOption(log);

      OPatchAutoOption logLevel = OPatchAutoOption.getCommandOption(
         LOG_LEVEL_KEY, LOG_LEVEL_ARG, "opatchauto.option.logLevel.description", OPatchAutoCommand.apply,
         OPatchAutoCommand.rollback, OPatchAutoCommand.action, OPatchAutoCommand.resume
      );
      // INFO is the fallback level; any value supplied is checked by the validator below.
      logLevel.setDefaultValue("INFO");
      logLevel.setTracked(false);
      // The supported values are kept as the string form of the helper's level collection, and
      // that same collection is also passed into error 68054.
      logLevel.setSupportedValues(OPatchAutoHelper.getSupportedLogLevels().toString());
      // Validate the value
      logLevel.setValueValidator( new OPatchAutoOption.ValueValidator()
      {
         @Override
         public void validate(String value) throws OPatchAutoException
         {
            if ( !StringUtil.isNullOrEmpty(value,true))
            {
               try
               {
                  // The value is upper-cased before parsing, so "fine" is accepted as FINE.
                  // Level.parse also accepts a numeric level string such as "800".
                  Level.parse(value.toUpperCase());
               }
               catch (IllegalArgumentException e)
               {
                  throw new OPatchAutoException("68054",
                                                value, OPatchAutoHelper.getSupportedLogLevels());
               }
            }
         }
      });
      registerOption(logLevel);

      OPatchAutoOption binary = OPatchAutoOption.getCommandOption(
         BINARY_KEY, BINARY_ARG, "opatchauto.option.binary.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );

      // Not tracked among the option parameters
      binary.setTracked(false);

      registerOption(binary);

      OPatchAutoOption analyze = OPatchAutoOption.getCommandOption(
         ANALYZE_KEY, ANALYZE_ARG, "opatchauto.option.analyze.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );

      registerOption(analyze);

      OPatchAutoOption instance = OPatchAutoOption.getCommandOption(
         INSTANCE_KEY, INSTANCE_ARG, "opatchauto.option.instance.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(instance);

      OPatchAutoOption inventoryPtr = OPatchAutoOption.getCommandOption(
         INV_PTR_LOC_KEY, INV_PTR_LOC_ARG, "opatchauto.option.inventoryPtr.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(inventoryPtr);

      OPatchAutoOption host = OPatchAutoOption.getCommandOption(
         HOST_KEY, HOST_ARG, "opatchauto.option.host.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      host.setDefaultValueResolver( new OPatchAutoOption.DefaultValueResolver()
      {
         @Override
         public String getDefaultValue() throws OPatchAutoException
         {
            return OPatchAutoHelper.getOPatchAutoHost();
         }
      });
      registerOption(host);

      OPatchAutoOption username = OPatchAutoOption.getCommandOption(
         USERNAME_KEY, USERNAME_ARG, "opatchauto.option.username.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(username);

      OPatchAutoOption password = OPatchAutoOption.getCommandOption(
         PASSWORD_KEY, PASSWORD_ARG, "opatchauto.option.password.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume
      );
      // Password options are left out of getOptionsValueMap and masked in logOptions.
      password.setPassword(true);
      registerOption(password);

      OPatchAutoOption plan = OPatchAutoOption.getCommandOption(
         PATCH_PLAN_KEY, PATCH_PLAN_ARG, "opatchauto.option.plan.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      // When no plan is given, "rolling" is used.
      plan.setDefaultValue("rolling");
      registerOption(plan);

      // container is the only option here that applies only to the action command.
      OPatchAutoOption container = OPatchAutoOption.getCommandOption(
         CONTAINER_KEY, CONTAINER_ARG, "opatchauto.option.container.description", OPatchAutoCommand.action
      );
      registerOption(container);

      OPatchAutoOption wallet = OPatchAutoOption.getCommandOption(
         WALLET_KEY, WALLET_ARG, "opatchauto.option.wallet.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(wallet);

      OPatchAutoOption walletPassword = OPatchAutoOption.getCommandOption(
         WALLET_PASSWORD_KEY, WALLET_PASSWORD_ARG, "opatchauto.option.walletPassword.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume
      );
      // Like -password, the wallet password is also offered for resume, while the wallet itself is
      // offered only for apply and rollback.
      walletPassword.setPassword(true);
      registerOption(walletPassword);


      // The following groups prevent the use of combinations of wallet and/or wallet password
      // together with a username or password
      OPatchAutoOptionGroup walletAndUsernameGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_AND_USERNAME_GROUP,
         OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, wallet, username);
      // The four pairwise groups separate wallet credentials from username/password. No group
      // pairs -wallet with -walletPassword, so those two may be used together.
      registerOptionGroup(walletAndUsernameGroup);

      OPatchAutoOptionGroup walletAndPasswordGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_AND_PASSWORD_GROUP,
         OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, wallet, password);
      registerOptionGroup(walletAndPasswordGroup);

      OPatchAutoOptionGroup walletPasswordAndUsernameGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_PASSWORD_AND_USERNAME_GROUP,
         OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, walletPassword, username);
      registerOptionGroup(walletPasswordAndUsernameGroup);

      OPatchAutoOptionGroup walletPasswordAndPasswordGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_PASSWORD_AND_PASSWORD_GROUP,
         OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, walletPassword, password);
      registerOptionGroup(walletPasswordAndPasswordGroup);

      OPatchAutoOption topology = OPatchAutoOption.getCommandOption(
         TOPOLOGY_KEY, TOPOLOGY_ARG, "opatchauto.option.topology.description", OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(topology);

      OPatchAutoOption session = OPatchAutoOption.getCommandOption(
         SESSION_KEY, SESSION_ARG, "opatchauto.option.session.description", false, true, OPatchAutoCommand.rollback, OPatchAutoCommand.resume
      );
      registerOption(session);

      OPatchAutoOption parallel = OPatchAutoOption.getCommandOption(
         PARALLEL_KEY, PARALLEL_ARG, "opatchauto.option.parallel.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );
      registerOption(parallel);

      OPatchAutoOption restarted = OPatchAutoOption.getCommandOption(
         RESTARTED_KEY, RESTARTED_ARG, "opatchauto.option.restarted.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume
      );
      // restarted is hidden and not tracked, so it can be passed without being presented as a user
      // option.
      restarted.setTracked(false);
      restarted.setVisible(false);
      registerOption(restarted);

      OPatchAutoOption outOfPlace = OPatchAutoOption.getCommandOption(
         OUT_OF_PLACE_KEY, OUT_OF_PLACE_ARG, "opatchauto.option.out.of.place.description", true, false, OPatchAutoCommand.apply
      );
      registerOption(outOfPlace);

      // If -oop is specified, at least one of the patch location or -phBaseDir is required.
      OPatchAutoOptionGroup outOfPlacePatchOptionGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(OUT_OF_PLACE_PATCH_GROUP,
         OPatchAutoOptionGroup.Relationship.if_first_then_at_least_one_required, false, outOfPlace, patchLocation, patchDirectory);
      registerOptionGroup(outOfPlacePatchOptionGroup);

      // -oop and -phases cannot be specified together.
      OPatchAutoOptionGroup outOfPlacePhasesOptionGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(OUT_OF_PLACE_PHASES_GROUP,
         OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, outOfPlace, phases);
      registerOptionGroup(outOfPlacePhasesOptionGroup);
      
      // Options for image-based patching
      OPatchAutoOption imageLocation = OPatchAutoOption.getCommandOption(
              IMAGE_LOCATION_KEY, IMAGE_LOCATION_ARG, "opatchauto.option.image.location.description", OPatchAutoCommand.apply
          );
      registerOption(imageLocation);
      
      OPatchAutoOption createImage = OPatchAutoOption.getCommandOption(
              CREATE_IMAGE_KEY, CREATE_IMAGE_ARG, "opatchauto.option.create.image.description", true, false, OPatchAutoCommand.apply
          );
      registerOption(createImage);
      
      OPatchAutoOption applyImage = OPatchAutoOption.getCommandOption(
              APPLY_IMAGE_KEY, APPLY_IMAGE_ARG, "opatchauto.option.apply.image.description", true, false, OPatchAutoCommand.apply
          );
      registerOption(applyImage);
      
      // Both image switches require -image-location, and the mutually exclusive group below stops
      // them from being used together.
      OPatchAutoOptionGroup createImageGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(CREATE_IMAGE_GROUP_KEY,
              OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, createImage, imageLocation);
      registerOptionGroup(createImageGroup);
      
      OPatchAutoOptionGroup applyImageGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(APPLY_IMAGE_GROUP_KEY,
              OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, applyImage, imageLocation);
      registerOptionGroup(applyImageGroup);
      
      // Creating an image and applying an image cannot be specified together.
      OPatchAutoOptionGroup createApplyImageGroup = 
              OPatchAutoOptionGroup.getOPatchAutoOptionGroup(
                   CREATE_APPLY_IMAGE_GROUP_KEY, 
                   OPatchAutoOptionGroup.Relationship.mutually_exclusive, 
                   false,
                   createImage, applyImage);
      registerOptionGroup(createApplyImageGroup);
      
      // ssh related options
      
      OPatchAutoOption forceConflict = OPatchAutoOption.getCommandOption(
          FORCE_CONFLICT_KEY, FORCE_CONFLICT_ARG, "opatchauto.option.forceconflict.description", true, false, OPatchAutoCommand.apply
        );

      registerOption(forceConflict);

      // -sshuserequivalence is mutually exclusive with -username, and -sshaccesskey depends on it
      // through the groups below.
      OPatchAutoOption sshUserEquivalence = OPatchAutoOption.getCommandOption(
         SSH_USER_EQUIVALENCE_KEY, SSH_USER_EQUIVALENCE_ARG, "opatchauto.option.sshuserequivalence.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );

      registerOption(sshUserEquivalence);


      OPatchAutoOption sshAccessKey = OPatchAutoOption.getCommandOption(
        SSH_ACCESS_KEY_PATH_KEY, SSH_ACCESS_KEY_PATH_ARG, "opatchauto.option.sshaccesskey.description", false, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback
      );

      // The default is a key file path only when the -sshuserequivalence switch is on; otherwise
      // the resolver returns null. The switch state is read from this registry when the resolver
      // runs.
      sshAccessKey.setDefaultValueResolver(new OPatchAutoOption.DefaultValueResolver()
         {
            @Override
            public String getDefaultValue() throws OPatchAutoException
            {
               if (getOption(OPatchAutoOptions.SSH_USER_EQUIVALENCE_KEY).isSwitchEnabled()) {
                  String sshAccessKey = System.getProperty("user.home") + File.separator +
                          ".ssh" + File.separator + "id_rsa";
                  // id_rsa under the user's home .ssh directory is preferred. If it is absent, the
                  // id_dsa path is returned without checking that it exists.
                  if (!(new File(sshAccessKey).exists())) {
                     sshAccessKey = System.getProperty("user.home") + File.separator +
                             ".ssh" + File.separator + "id_dsa";
                  }
                  return sshAccessKey;
               }
               else {
                  return null;
               }
            }
         });

      registerOption(sshAccessKey);


      OPatchAutoOptionGroup sshUserEquivalenceOptionGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(SSH_USER_EQUIVALENCE_GROUP,
         OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, sshUserEquivalence, username);

      registerOptionGroup(sshUserEquivalenceOptionGroup);


      // sshAccessKey is listed first, so giving -sshaccesskey requires -sshuserequivalence, but
      // not the other way round.
      OPatchAutoOptionGroup sshAccessKeyOptionGroup = OPatchAutoOptionGroup.getOPatchAutoOptionGroup(SSH_ACCESS_KEY_GROUP,
        OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, sshAccessKey, sshUserEquivalence);

      registerOptionGroup(sshAccessKeyOptionGroup);

      // Allow the user to specify a location for the patch backup
      OPatchAutoOption backupLocationKey = OPatchAutoOption.getCommandOption(
              BACKUP_LOCATION_KEY, BACKUP_LOCATION_ARG, "opatchauto.option.backuplocation.description", false, false, OPatchAutoCommand.apply
            );

      // A default backup path is derived only for apply-image or out-of-place patching. For any
      // other run the resolver returns null.
      backupLocationKey.setDefaultValueResolver(new OPatchAutoOption.DefaultValueResolver()
         {
            @Override
             public String getDefaultValue() throws OPatchAutoException
             {
                String backupLocation = null;
                if (getOption(OPatchAutoOptions.APPLY_IMAGE_KEY).isSwitchEnabled() ||
                    getOption(OPatchAutoOptions.OUT_OF_PLACE_KEY).isSwitchEnabled()) {
                   // The -oh value is read here, so the home option must already hold its value
                   // when this default is resolved.
                   File homePath = FileUtils.getFile(getOption(HOME_KEY).getValue());
                   if (homePath != null)
                   {
                      // The system property backup.home.dir, when set, replaces the home's parent
                      // directory as the backup base.
                      File backupDir = FileUtils.getFile(System.getProperty("backup.home.dir",
                                                                            homePath.getParent()));
                      // Example: home /u01/app/db1 with session abc and no override gives
                      // /u01/app/db1_abc, a sibling of the home named after it and the session
                      // value.
                      backupLocation = (backupDir.getPath() + File.separator +
                                        homePath.getName() +
                                        "_" + getOption(SESSION_KEY).getValue());
                   }
                }
                return backupLocation;
             }
         });
          
      // The backup location is checked against the -oh value: it may not be the home itself or lie
      // inside it, and on Windows it must be on the same drive root.
      backupLocationKey.setValueValidator( new OPatchAutoOption.ValueValidator()
         {
            @Override
             public void validate(String value) throws OPatchAutoException
             {
                File ohpath = FileUtils.getFile(getOption(HOME_KEY).getValue());
                File backupLoc = FileUtils.getFile(value);
                if (backupLoc != null) {
                   // Adding the separator before the prefix test keeps /u01/app/db1x from counting
                   // as inside /u01/app/db1, while /u01/app/db1/bak is rejected with 68156.
                   if (ohpath.equals(backupLoc) ||
                       backupLoc.getPath().startsWith(ohpath.getPath() + File.separator)) {
                      throw new OPatchAutoException("68156", value);
                   }
                   // Roots are compared as strings from findRootDirectory, so a home on C: and a
                   // backup on D: raise 68157.
                   if (ComdevHelper.isWindows()) {
                      String ohRoot = findRootDirectory(ohpath);
                      String backupRoot = findRootDirectory(backupLoc);
                      if (!ohRoot.equals(backupRoot)) {
                         throw new OPatchAutoException("68157", value);
                      }
                   }
                }
             }
         });

      registerOption(backupLocationKey);
      
      // remote-image-location is an apply-only option with no validator or default.
      OPatchAutoOption remoteImage = OPatchAutoOption.getCommandOption(
              REMOTE_IMAGE_LOCATION_KEY, REMOTE_IMAGE_LOCATION_ARG, "opatchauto.option.remote.image.location.description", OPatchAutoCommand.apply
          );
      registerOption(remoteImage);
   }

   /**
    * Product options load in two passes. All products first register their options and groups, and
    * only afterwards does each product adjust applicability, so every adjustment sees options from
    * all products. A null manager leaves the registry unchanged.
    */
   public void loadProductOptions(ProductSupportManager productSupportManager) throws OPatchAutoException
   {
      if (productSupportManager != null)
      {
         // Let each product provide its own options

         for (ProductSupport productSupport : productSupportManager.getProductSupport())
         {
            // Get the options each product support object defines
            Set<OPatchAutoOption> productOptions = productSupport.getOptions();

            if (productOptions != null)
            {
               // Product options go through registerOption, so a key that is already registered
               // throws IllegalStateException and stops the load.
               registerOptions(productOptions);
            }

            // Get the option groups each product defines
            Set<OPatchAutoOptionGroup> productOptionGroups = productSupport.getOptionGroups(this);

            if (productOptionGroups != null)
            {
               registerOptionGroups(productOptionGroups);
            }
         }

         // Now that options are defined from all the products, let each product provider adjust option applicability

         for (ProductSupport productSupport : productSupportManager.getProductSupport())
         {
            // This runs after every product has registered, so it may look up or replace options
            // defined by another product.
            productSupport.updateOptionApplicability(this);
         }
      }
   }

   // Register option allowing only one definition of an option (by key) to be registered

   void registerOption(OPatchAutoOption option)
   {
      // A null option or one with an empty ARG is rejected before anything is stored.
      if (option == null)
      {
         throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68055"));
      }

      if (StringUtil.isNullOrEmpty(option.getArg()))
      {
         throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68056"));
      }

      // Make sure an option with the same key is not defined already

      try
      {
         // getOption throws when no option has the key, and that exception is caught below as the
         // expected case. A null or empty key also throws there, so no duplicate check is done for
         // it. Keys are compared case-insensitively, so "Home" and "home" count as duplicates.
         OPatchAutoOption existingOption = getOption(option.getKey(), false);

         if (existingOption != null)
         {
            throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68057", option, existingOption));
         }
      }
      catch (OPatchAutoException e)
      {
         // Expect option not to be found
      }

      // Each option is filed in exactly one of the three kind-specific collections, checked in
      // this order: global, then parameter, then named command option.
      if (option.isGlobal())
      {
         _globalOptions.add(option);
      }
      else if (option.isParameter())
      {
         // Make sure that a command has only one parameter
         OPatchAutoCommand[] commands = option.getCommands();
         if (commands != null)
         {
            // The duplicate check is made one command at a time, so a parameter naming apply and
            // rollback is rejected if either command already has one.
            for (OPatchAutoCommand command : commands)
            {
               if (_commandParameters.containsKey(command))
               {
                  throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68058", command));
               }

               _commandParameters.put(command, option);
            }
         }
      }
      else
      {
         OPatchAutoCommand[] commands = option.getCommands();
         if (commands != null)
         {
            for (OPatchAutoCommand command : commands)
            {
               Set<OPatchAutoOption> options = _commandOptions.get(command);

               if (options == null)
               {
                  // The per-command set is created on first use; getCommandOptions returns an
                  // empty set for commands that never received one.
                  options = new LinkedHashSet<OPatchAutoOption>();
                  _commandOptions.put(command, options);
               }

               options.add(option);
            }
         }
      }

      // Reached for all three kinds, so every option registered without an exception is findable
      // through getOption.
      _allOptions.add(option);
   }

   // Unregister the specified option allowing another definition for the originally registered option to be re-registered

   void unregisterOption(OPatchAutoOption option)
   {
      // Entries equal to the option are removed from every collection, including parameter entries
      // for all commands. A null argument does nothing.
      if (option != null)
      {
         _globalOptions.remove(option);

         // An explicit iterator is used so entries can be removed while looping over the map.
         Iterator<Map.Entry<OPatchAutoCommand, OPatchAutoOption>> it = _commandParameters.entrySet().iterator();

         while (it.hasNext())
         {
            Map.Entry<OPatchAutoCommand, OPatchAutoOption> entry = it.next();

            if (option.equals(entry.getValue()))
            {
               it.remove();
            }
         }

         for (Set<OPatchAutoOption> options : _commandOptions.values())
         {
            if (options != null)
            {
               options.remove(option);
            }
         }

         _allOptions.remove(option);
      }
   }

   // Replace the option with the same key with a new definition

   public void updateOptionRegistration(OPatchAutoOption option)
   {
      // Remove the existing option definition

      if (option != null)
      {
         // The option is unregistered before it is re-registered so that registerOption's check
         // does not find the old entry. The new definition is then filed again by its own kind and
         // commands.
         unregisterOption(option);

         // Register the new option definition

         registerOption(option);
      }
   }

   /**
    * Options are registered one by one in iteration order; a failure part way leaves the earlier
    * ones registered.
    */
   void registerOptions(Collection<OPatchAutoOption> options)
   {
      if (options != null)
      {
         for (OPatchAutoOption option : options)
         {
            registerOption(option);
         }
      }
   }

   void registerOptionGroups(Collection<OPatchAutoOptionGroup> optionGroups)
   {
      if (optionGroups != null)
      {
         for (OPatchAutoOptionGroup option : optionGroups)
         {
            registerOptionGroup(option);
         }
      }
   }

   /**
    * The command this option set was configured for, or null until setCommand is called.
    */
   public OPatchAutoCommand getCommand()
   {
      return _command;
   }

   public void setCommand(OPatchAutoCommand command)
   {
      _command = command;
   }

   /**
    * Returns the live set, so changes made by the caller affect the registry.
    */
   Set<OPatchAutoOption> getGlobalOptions()
   {
      return _globalOptions;
   }

   /**
    * Returns the live set in registration order; getOption and getOptionsValueMap both iterate it.
    */
   public Set<OPatchAutoOption> getAllOptions()
   {
      return _allOptions;
   }

   /**
    * Returns a copy of the named options for the command, or an empty set, so callers may change
    * it freely. Global options and the command's parameter are not included.
    */
   Set<OPatchAutoOption> getCommandOptions(OPatchAutoCommand command)
   {
      Set<OPatchAutoOption> options = _commandOptions.get(command);

      return (options != null) ? new LinkedHashSet<OPatchAutoOption>(options) : new LinkedHashSet<OPatchAutoOption>();
   }

   /**
    * Collects the command's required named options and then appends its parameter when that is
    * required, so the parameter always comes last.
    */
   Set<OPatchAutoOption> getRequiredCommandOptions(OPatchAutoCommand command)
   {
      Set<OPatchAutoOption> required = new LinkedHashSet<OPatchAutoOption>();
      Set<OPatchAutoOption> options = getCommandOptions(command);

      if (options != null)
      {
         for (OPatchAutoOption option : options)
         {
            if ((option != null) && option.isRequired())
            {
               required.add(option);
            }
         }
      }

      OPatchAutoOption parameter = getCommandParameter(command);

      if (parameter != null && parameter.isRequired())
      {
         required.add(parameter);
      }

      return required;
   }

   OPatchAutoOption getCommandParameter(OPatchAutoCommand command)
   {
      return _commandParameters.get(command);
   }

   /**
    * Looks an option up by key, not by command-line argument.
    */
   public OPatchAutoOption getOption(String key) throws OPatchAutoException
   {
      return getOption(key, false);
   }

   /**
    * Performs a linear scan of all options in registration order. A null, empty or unmatched name
    * raises 68059, with the localized word "argument" or "option" depending on isArg.
    */
   OPatchAutoOption getOption(String name, boolean isArg) throws OPatchAutoException
   {
      if (!StringUtil.isNullOrEmpty(name, true))
      {
         Set<OPatchAutoOption> options = getAllOptions();

         if ((options != null) && !options.isEmpty())
         {
            for (OPatchAutoOption option : options)
            {
               // Matching ignores case, so "-OH" finds the home option when isArg is true.
               if ((isArg && name.equalsIgnoreCase(option.getArg())) ||
                   (!isArg && name.equalsIgnoreCase(option.getKey())))
               {
                  return option;
               }
            }
         }
      }

      String argOrOption = (isArg) ? OPatchAutoHelper.getLocalizedString("OPatchAutoOptions.argument") :
         OPatchAutoHelper.getLocalizedString("OPatchAutoOptions.option");
      throw new OPatchAutoException("68059", argOrOption, name);
   }

   /**
    * Groups are stored without validation; a null group would also be added.
    */
   void registerOptionGroup(OPatchAutoOptionGroup group)
   {
      _optionGroups.add(group);
   }

   Set<OPatchAutoOptionGroup> getOptionGroups()
   {
      return _optionGroups;
   }

   /**
    * Unlike getOption, the key match here is case-sensitive. A missing or empty key raises 68060.
    */
   public OPatchAutoOptionGroup getOptionGroup(String key) throws OPatchAutoException
   {
      if (!StringUtil.isNullOrEmpty(key))
      {
         for (OPatchAutoOptionGroup group : _optionGroups)
         {
            if ((group != null) && key.equals(group.getKey()))
            {
               return group;
            }
         }
      }

      throw new OPatchAutoException("68060",key);
   }
   
   /**
    * Non-throwing counterpart of getOptionGroup, using the same case-sensitive match.
    */
   public boolean isOptionGroup(String key)
   {
      if (!StringUtil.isNullOrEmpty(key))
      {
         for (OPatchAutoOptionGroup group : _optionGroups)
         {
            if ((group != null) && key.equals(group.getKey()))
            {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns a new set holding only the groups that report themselves as required, in registration
    * order.
    */
   public Set<OPatchAutoOptionGroup> getRequiredOptionGroups()
   {
      Set<OPatchAutoOptionGroup> required = new LinkedHashSet<OPatchAutoOptionGroup>();
      Set<OPatchAutoOptionGroup> groups = getOptionGroups();

      if (groups != null)
      {
         for (OPatchAutoOptionGroup group : groups)
         {
            if ((group != null) && group.isRequired())
            {
               required.add(group);
            }
         }
      }

      return required;
   }

   Map<String, String> getOptionsValueMap() throws OPatchAutoException
   {
      return getOptionsValueMap(false);
   }

   /**
    * Builds the map from all options, not just the current command's. Options without a value and
    * password options are skipped, so secrets never enter the map. Keys are ARGs when useArgs is
    * true and KEYs otherwise.
    */
   Map<String, String> getOptionsValueMap(boolean useArgs) throws OPatchAutoException
   {
      Map<String, String> values = new LinkedHashMap<String, String>();
      Set<OPatchAutoOption> options = getAllOptions();

      if ((options != null) && !options.isEmpty())
      {
         for (OPatchAutoOption option : options)
         {
            // Do not add an entry if the option has no value or if it is a password
            if (!option.isPassword() && option.hasValue())
            {
               values.put((useArgs ? option.getArg() : option.getKey()), option.getValue());
            }
         }
      }

      return values;
   }

   /**
    * Only the command's named options are always validated. The positional parameter is validated
    * only when it is required, and global options are not validated here.
    */
   public void validate(OPatchAutoCommand command) throws OPatchAutoException
   {
      Set<OPatchAutoOption> options = getCommandOptions(command);

      if (options != null)
      {
         for (OPatchAutoOption option : options)
         {
            option.validate();
         }
      }

      OPatchAutoOption parameter = getCommandParameter(command);

      if (parameter != null && parameter.isRequired())
      {
         parameter.validate();
      }
   }

   /**
    * Logs every option that has a value, whatever the command. Password values are shown as
    * asterisks of the same length, or as an empty string when no characters are returned.
    */
   public void logOptions() throws OPatchAutoException
   {
      _log.info(getClass().getSimpleName() + " configured options:");

      for (OPatchAutoOption option : getAllOptions())
      {
         if (option.hasValue())
         {
            String value;

            if (option.isPassword())
            {
               value = "";
               char[] password = option.getPasswordValue();

               if (password != null)
               {
                  // The characters returned by getPasswordValue are overwritten with '*' before
                  // the string is built, so the clear-text password is never put into the log
                  // line.
                  Arrays.fill(password, '*');
                  value = new String(password);
               }
            }
            else
            {
               value = option.getValue();
            }

            _log.info("Option: " + option + " Value:" + value);
         }
      }
   }



   // Returns the file system root that the given file lies on
   private String findRootDirectory( File file )
   {
      String rootDirStr = null;
      // Returns the first file system root whose path is a case-insensitive prefix of the file's
      // absolute path, so C:\app yields C:\. Returns null when no root matches.
      File[] rootDirList = File.listRoots();
      for (File rootDir : rootDirList) {
         // regionMatches with ignoreCase true compares only the root-length prefix, so drive
         // letters match whatever their case.
         if (file.getAbsolutePath().regionMatches(true, 0, rootDir.getPath(), 0, rootDir.getPath().length())) {
            rootDirStr = rootDir.getPath();
            break;
         }
      }
      return rootDirStr;
   }




}
