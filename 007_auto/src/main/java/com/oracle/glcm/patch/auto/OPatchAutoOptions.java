/*
 * Builds and holds the registry of command-line options and option groups for the opatchauto
 * commands. The constructor calls loadOptions, which creates each built-in option through the
 * OPatchAutoOption factories and attaches validators, defaults and default resolvers.
 * registerOption files each option as a global option, as the single parameter of a command, or in
 * a per-command option set, and also adds it to one ordered set of all options; groups tying
 * options together are kept in a separate set. loadProductOptions then adds each product support's
 * options and groups, and only afterwards lets every product adjust applicability. Several
 * resolvers and validators look up other options by key at the moment they run, so they depend on
 * those options being registered on the same instance.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.wizard.WizardConfiguration;
import com.oracle.glcm.patch.auto.OPatchAutoOption.DefaultValueResolver;
import com.oracle.glcm.patch.auto.OPatchAutoOption.ValueValidator;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Container class for all options
public class OPatchAutoOptions {
    private static final Logger _log = Logger.getLogger(OPatchAutoOptions.class.getName());

    // Define simple (single option) keys
    public static final String PATCH_LOCATION_KEY = "patch.location";

    public static final String PATCH_DIRECTORY_KEY = "patch.base.directory";
    public static final String PATCH_DIRECTORY_ARG = "-phBaseDir";

    public static final String ID_KEY = "id";
    public static final String ID_ARG = "-id";
    
    // Define grouped option keys
    public static final String PATCH_LOCATION_GROUP_KEY = "patch.location.group";
    public static final String PATCH_ID_GROUP_KEY = "patch.id.group";

    public static final String HELP_KEY = "help";
    public static final String HELP_ARG = "-help";

    public static final String HOME_KEY = "home";
    public static final String HOME_ARG = "-oh";
    
    public static final String PHASES_KEY = "phases";
    public static final String PHASES_ARG = "-phases";
    
    // Map common tool options
    public static final String LOG_KEY = WizardConfiguration.LOGFILE.getName();
    public static final String LOG_ARG = "-log";
    /**
     * Like LOG_KEY, this key is the name of a WizardConfiguration setting rather than a literal,
     * so the option key and the wizard's log priority setting share one name.
     */
    public static final String LOG_LEVEL_KEY = WizardConfiguration.LOGPRIORITY.getName();
    public static final String LOG_LEVEL_ARG = "-logLevel";
    public static final String CUSTOM_LOG_DIR_KEY = "customLogDir";
    public static final String CUSTOM_LOG_DIR_ARG = "-customLogDir";
    public static final String LOG_GROUP_KEY = "log.group";
    
    public static final String BINARY_KEY = "binary";
    public static final String BINARY_ARG = "-binary";
    /**
     * No matching argument constant exists for this key; its argument, -persistresult, is supplied
     * by the hidden binary-leg loop in loadOptions.
     */
    public static final String PERSIST_RESULT_KEY = "persist.result";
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
    public static final String WALLET_AND_USERNAME_GROUP = "wallet.and.username.group";
    public static final String WALLET_AND_PASSWORD_GROUP = "wallet.and.password.group";
    public static final String WALLET_PASSWORD_AND_USERNAME_GROUP = "wallet.password.and.username.group";
    public static final String WALLET_PASSWORD_AND_PASSWORD_GROUP = "wallet.password.and.password.group";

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
    public static final String OUT_OF_PLACE_PATCH_GROUP = "out.of.place.patch.group";
    public static final String OUT_OF_PLACE_PHASES_GROUP = "out.of.place.phases.group";
    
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
    public static final String SKIP_CONFLICT_KEY = "skip.conflict";
    public static final String SKIP_CONFLICT_ARG = "-skip_conflict";    
    public static final String FORCE_SKIP_CONFLICT_GROUP_KEY = "force.skip.conflict.group";

    public static final String NO_RELINK_KEY = "no.relink";
    public static final String NO_RELINK_ARG = "-no_relink";
    
    public static final String SKIP_ENABLEALL_KEY = "skip.twostage.enable";
    public static final String SKIP_ENABLEALL_ARG = "-skip_twostage_enable";

    public static final String SSH_USER_EQUIVALENCE_KEY = "sshuserequivalence";
    public static final String SSH_USER_EQUIVALENCE_ARG = "-sshuserequivalence";
    public static final String SSH_USER_EQUIVALENCE_GROUP = "ssh.user.equivalence.group";
    public static final String SSH_ACCESS_KEY_GROUP = "ssh.access.key.group";
    public static final String SSH_ACCESS_KEY_PATH_KEY = "sshaccesskey";
    public static final String SSH_ACCESS_KEY_PATH_ARG = "-sshaccesskey";
    public static final String BACKUP_LOCATION_KEY = "backup.location";
    public static final String BACKUP_LOCATION_ARG = "-backup-location";
    public static final String REMOTE_IMAGE_LOCATION_KEY = "remote.image.location";
    public static final String REMOTE_IMAGE_LOCATION_ARG = "-remote-image-location";
    public static final String JRE_PATH_KEY = "jre";
    public static final String JRE_PATH_ARG = "-jre";

    public static final String REPORTING_TYPE_KEY = "type";
    public static final String REPORTING_TYPE_ARG = "-type";
    public static final String REPORTING_FORMAT_KEY = "format";
    public static final String REPORTING_FORMAT_ARG = "-format";
    public static final String REPORTING_OUTPUT_LOCATION_KEY = "output";
    public static final String REPORTING_OUTPUT_LOCATION_ARG = "-output";

    /**
     * Non-parameter, non-global options for each command, each set kept in registration order; a
     * command with no such options has no entry, and getCommandOptions turns that into an empty
     * set.
     */
    private Map<OPatchAutoCommand, Set<OPatchAutoOption>> _commandOptions =
            new HashMap<OPatchAutoCommand, Set<OPatchAutoOption>>();
    /**
     * Options registered with isGlobal true; they are never placed in the per-command maps.
     */
    private Set<OPatchAutoOption> _globalOptions = new LinkedHashSet<OPatchAutoOption>();
    /**
     * At most one parameter option per command: registerOption rejects a second parameter for a
     * command that already has one.
     */
    private Map<OPatchAutoCommand, OPatchAutoOption> _commandParameters =
            new LinkedHashMap<OPatchAutoCommand, OPatchAutoOption>();
    /**
     * Every registered option of any kind in registration order; getOption, getOptionsValueMap and
     * logOptions all scan this set, so order here is the order of lookups, the value map and the
     * log.
     */
    private Set<OPatchAutoOption> _allOptions = new LinkedHashSet<OPatchAutoOption>();
    /**
     * Groups are only collected here; the relationships they declare are not checked anywhere in
     * this class.
     */
    private Set<OPatchAutoOptionGroup> _optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();
    /**
     * Held only for callers through getCommand and setCommand; nothing in this class reads it to
     * choose options.
     */
    private OPatchAutoCommand _command;

    /**
     * Set and returned as given through the accessors, with no copy; no method in this class reads
     * or fills it.
     */
    Set<OPatchAutoOption> _populatedOptions;

    /**
     * Returns a new, fully loaded registry on each call, so two callers get separate option
     * objects and values.
     */
    public static OPatchAutoOptions getInstance() {
        OPatchAutoOptions instance = new OPatchAutoOptions();

        return instance;
    }

    /**
     * Every instance starts with the full built-in set because loadOptions runs here; product
     * options are added later by loadProductOptions.
     */
    protected OPatchAutoOptions() {
        loadOptions();
    }

    /**
     * Returns the stored set itself, or null if setPopulatedOptions was never called.
     */
    public Set<OPatchAutoOption> getPopulatedOptions() {
        return _populatedOptions;
    }

    public void setPopulatedOptions(Set<OPatchAutoOption> populatedOptions) {
        _populatedOptions = populatedOptions;
    }

    /**
     * Registers the built-in options and groups in a fixed order, which becomes the order of
     * getAllOptions. Options are registered before the groups that name them, and the factory
     * calls take an arg, a description key and the commands an option applies to. This runs from
     * the constructor, and any duplicate key, empty arg or second parameter for a command makes
     * registerOption throw an unchecked exception.
     */
    private void loadOptions() {
        // Load global options
        OPatchAutoOption help =
            OPatchAutoOption.getGlobalOption(HELP_KEY, HELP_ARG, "opatchauto.option.help.description", true, false);
        help.setPerCommandGlobal(true);
        registerOption(help);

        // Load patch directory option
        OPatchAutoOption patchDirectory =
            OPatchAutoOption.getCommandOption(PATCH_DIRECTORY_KEY, PATCH_DIRECTORY_ARG,
                                              "opatchauto.option.patchDirectory.description",
                                              OPatchAutoCommand.apply,
                                              OPatchAutoCommand.rollback);
        // An empty or missing value passes, since the option may just not be given; any other
        // value must name an existing directory, so a path to a plain file is rejected.
        patchDirectory.setValueValidator(new ValueValidator(){
                @Override
                public void validate(String value) throws OPatchAutoException {
                    if (!StringUtil.isNullOrEmpty(value, true) && !new File(value).isDirectory()) {
                        throw new OPatchAutoException("68052", value);
                    }
                }
            });
        registerOption(patchDirectory);

        // Load patch location option
        OPatchAutoOption patchLocation =
            OPatchAutoOption.getParameterOption(PATCH_LOCATION_KEY, "patch-location",
                                                "opatchauto.option.patchLocation.description", false,
                                                OPatchAutoCommand.apply, OPatchAutoCommand.rollback);
        // Unlike the patch directory check, this accepts anything that exists, whether a file or a
        // directory; an empty value passes unchecked.
        patchLocation.setValueValidator(new ValueValidator(){
                @Override
                public void validate(String value) throws OPatchAutoException {
                    if (!StringUtil.isNullOrEmpty(value, true) && !new File(value).exists()) {
                        throw new OPatchAutoException("68053", value);
                    }
                }
            });
        // Registered as the parameter of both apply and rollback, so no other parameter option can
        // later be registered for either command.
        registerOption(patchLocation);

        // Load patch Ids option
        OPatchAutoOption id =
            OPatchAutoOption.getCommandOption(ID_KEY, ID_ARG, "opatchauto.option.id.description", 
                                              OPatchAutoCommand.rollback);       
        // Accepts a comma-separated list of numeric patch ids, collecting every bad token before
        // throwing so the user sees them all at once.
        id.setValueValidator(new ValueValidator(){
                @Override
                public void validate(String value) throws OPatchAutoException {
                      if (!StringUtil.isNullOrEmpty(value, true)) {
                      boolean allPatchesValid = true;
                      StringBuffer invalidPatches = new StringBuffer("");
                      Pattern pattern = Pattern.compile("[0-9]+");

                      // Parse delimited string in 'patchIds'
                      StringTokenizer idTokenizer = new StringTokenizer(value, ",");
                      
                      // StringTokenizer skips empty tokens, so a value made only of commas, such
                      // as ",,", yields no token and fails here, while "12,,34" yields two valid
                      // tokens.
                      if(!idTokenizer.hasMoreTokens())
                      throw new OPatchAutoException("68154");

                      while (idTokenizer.hasMoreTokens()) {
                      String patchID = idTokenizer.nextToken();
                      // matches requires the whole token to be digits, so a token with a space,
                      // such as " 123", or a sign fails just like "abc".
                      Matcher matcher = pattern.matcher(patchID);
                      if(!matcher.matches()){
                      allPatchesValid = false;
                      // Worked case: "123,abc,4x" gives tokens "123", "abc" and "4x"; the last two
                      // fail, invalidPatches becomes "abc, 4x", and the single exception after the
                      // loop reports that text.
                      invalidPatches.append((invalidPatches.length() == 0 ? "" : ", ")+patchID);
                      }
                      }
                      if(!allPatchesValid) {
                      throw new OPatchAutoException("68153", invalidPatches);
                      }
                      
                      }
                      
                      }
                      
                }
                   );
        registerOption(id);
        
        // Create patch location option group
        OPatchAutoOptionGroup patchLocationGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(PATCH_LOCATION_GROUP_KEY,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                                           false, patchDirectory, patchLocation);
        // Declares patch directory and patch location as mutually exclusive for the commands that
        // take them.
        registerOptionGroup(patchLocationGroup);

        // Create patch ID option group
        OPatchAutoOptionGroup patchIdGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(PATCH_ID_GROUP_KEY,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                                           false, patchDirectory,patchLocation,id);
        // A wider mutually exclusive group that adds the id option to the two patch source
        // options, so an id list is declared exclusive with either patch source.
        registerOptionGroup(patchIdGroup);

        OPatchAutoOption oh =
            OPatchAutoOption.getCommandOption(HOME_KEY, HOME_ARG, "opatchauto.option.oh.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.report });
        // The home option resolves its default lazily from OPatchAutoHelper at the time the
        // resolver is called, not when the option is built.
        oh.setDefaultValueResolver(new DefaultValueResolver(){
                @Override
                public String getDefaultValue() throws OPatchAutoException {
                    // Retrieve default value
                    return OPatchAutoHelper.getOPatchAutoHome();
                }
            });
        registerOption(oh);
        
        OPatchAutoOption phases =
            OPatchAutoOption.getCommandOption(PHASES_KEY, PHASES_ARG, "opatchauto.option.phases.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        registerOption(phases);

        // Load tool logging options
        OPatchAutoOption log =
            OPatchAutoOption.getCommandOption(LOG_KEY, LOG_ARG, "opatchauto.option.log.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.action, OPatchAutoCommand.resume, OPatchAutoCommand.report });
        log.setTracked(false);
        registerOption(log);

        OPatchAutoOption logLevel =
            OPatchAutoOption.getCommandOption(LOG_LEVEL_KEY, LOG_LEVEL_ARG,
                                              "opatchauto.option.logLevel.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.action, OPatchAutoCommand.resume, OPatchAutoCommand.report });
        // A fixed default; the validator below only checks a value that is actually given, so the
        // default itself is not passed through Level.parse here.
        logLevel.setDefaultValue("INFO");
        logLevel.setTracked(false);
        // The supported levels are stored as one element holding the string form of the helper's
        // collection, not as one element per level.
        logLevel.setSupportedValues(new String[] { OPatchAutoHelper.getSupportedLogLevels().toString() });
        logLevel.setValueValidator(new ValueValidator(){
                @Override
                public void validate(String value) throws OPatchAutoException {
                    // Validate specified value as valid log level
                    if (!StringUtil.isNullOrEmpty(value, true)) {
                        try {
                            // The value is upper-cased first, so "fine" is accepted; Level.parse
                            // also accepts an integer string, so a value like "800" passes as
                            // well.
                            Level.parse(value.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            throw new OPatchAutoException("68054", value, OPatchAutoHelper.getSupportedLogLevels());
                        }
                    }
                    // No specified value means option is defaulted
                }
            });
        registerOption(logLevel);

        OPatchAutoOption customLogDir =
            OPatchAutoOption.getCommandOption(CUSTOM_LOG_DIR_KEY, CUSTOM_LOG_DIR_ARG, "opatchauto.option.customLogDir.description",
                            new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.action, OPatchAutoCommand.resume, OPatchAutoCommand.report });
        // Same rule as the patch directory check: a given value must be an existing directory, and
        // an empty value passes.
        customLogDir.setValueValidator(new ValueValidator() {
            @Override
            public void validate(String value) throws OPatchAutoException {
                if (!StringUtil.isNullOrEmpty(value, true) && !new File(value).isDirectory()) {
                    throw new OPatchAutoException("68167", value);
                }
            }
        });
        registerOption(customLogDir);

        OPatchAutoOption binary =
            OPatchAutoOption.getCommandOption(BINARY_KEY, BINARY_ARG, "opatchauto.option.binary.description",
                                              true, false, 
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        binary.setTracked(false);
        registerOption(binary);

        // The options the database support's binary action passes to the binary leg
        // (<home>/OPatch/opatchauto apply|rollback ... -binary); not shown in help.
        for (String[] binaryLeg : new String[][] { { "target.type", "-target_type" }, { PERSIST_RESULT_KEY, "-persistresult" },
                { "analyzed.result", "-analyzedresult" }, { "online", "-online" }, { "prepare.home", "-prepare_home" },
                { "no.patchgen", "-no_patchgen" }, { "ignore.jdk.validation", "-ignorejdkvalidation" } }) {
            // The fifth argument is false for -target_type and for the two args containing
            // "result" (-persistresult, -analyzedresult), and true for the other four, the same
            // position in which -binary and the other switches shown here pass true.
            OPatchAutoOption option = OPatchAutoOption.getCommandOption(binaryLeg[0], binaryLeg[1], "opatchauto.option.binary.description",
                    !binaryLeg[1].contains("result") && !binaryLeg[1].equals("-target_type"), false,
                    new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
            option.setVisible(false);
            option.setTracked(false);
            registerOption(option);
        }

        // Read by the database support when it configures a home patched out of place (the extra
        // relink targets of a RAC home); not shown in help.
        OPatchAutoOption extremePerf = OPatchAutoOption.getCommandOption("relink.extreme.performance", "-extreme_perf",
                "opatchauto.option.out.of.place.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply });
        extremePerf.setVisible(false);
        extremePerf.setTracked(false);
        registerOption(extremePerf);

        OPatchAutoOption analyze =
            OPatchAutoOption.getCommandOption(ANALYZE_KEY, ANALYZE_ARG, "opatchauto.option.analyze.description",
                                              true, false, 
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        registerOption(analyze);

        OPatchAutoOption instance =
            OPatchAutoOption.getCommandOption(INSTANCE_KEY, INSTANCE_ARG, "opatchauto.option.instance.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        registerOption(instance);

        OPatchAutoOption inventoryPtr =
            OPatchAutoOption.getCommandOption(INV_PTR_LOC_KEY, INV_PTR_LOC_ARG,
                                              "opatchauto.option.inventoryPtr.description", 
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        registerOption(inventoryPtr);

        OPatchAutoOption host =
            OPatchAutoOption.getCommandOption(HOST_KEY, HOST_ARG,
                                              "opatchauto.option.host.description", new OPatchAutoCommand[] { 
                                                  OPatchAutoCommand.apply,
                                                  OPatchAutoCommand.rollback,
                                                  OPatchAutoCommand.report });
        // Like the home option, the host default is resolved through OPatchAutoHelper only when
        // the resolver is asked.
        host.setDefaultValueResolver(new DefaultValueResolver(){
                @Override
                public String getDefaultValue() throws OPatchAutoException {
                    // Retrieve default value
                    return OPatchAutoHelper.getOPatchAutoHost();
                }
            });
        
        registerOption(host);

        OPatchAutoOption username =
            OPatchAutoOption.getCommandOption(USERNAME_KEY, USERNAME_ARG, "opatchauto.option.username.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.report });
        registerOption(username);
        
        OPatchAutoOption password =
            OPatchAutoOption.getCommandOption(PASSWORD_KEY, PASSWORD_ARG, "opatchauto.option.password.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume, OPatchAutoCommand.report });
        // Marking it as a password keeps its value out of getOptionsValueMap and makes logOptions
        // print it masked.
        password.setPassword(true);
        registerOption(password);
        
        OPatchAutoOption plan =
            OPatchAutoOption.getCommandOption(PATCH_PLAN_KEY, PATCH_PLAN_ARG, "opatchauto.option.plan.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        // The plan defaults to the fixed text "rolling" when not given; no validator restricts the
        // value.
        plan.setDefaultValue("rolling");
        registerOption(plan);

        // Unlike most options here, this one applies to the action command alone.
        OPatchAutoOption container = OPatchAutoOption.getCommandOption(
                                    CONTAINER_KEY, CONTAINER_ARG, 
                                    "opatchauto.option.container.description", 
                                    OPatchAutoCommand.action);
        registerOption(container);

        OPatchAutoOption wallet =
            OPatchAutoOption.getCommandOption(WALLET_KEY, WALLET_ARG, "opatchauto.option.wallet.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.report });
        registerOption(wallet);

        OPatchAutoOption walletPassword =
            OPatchAutoOption.getCommandOption(WALLET_PASSWORD_KEY, WALLET_PASSWORD_ARG,
                                              "opatchauto.option.walletPassword.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume, OPatchAutoCommand.report });
        // Treated as a password like -password, so it is left out of the value map and masked in
        // the log.
        walletPassword.setPassword(true);
        registerOption(walletPassword);

        OPatchAutoOptionGroup walletAndUsernameGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_AND_USERNAME_GROUP,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                                           false, wallet, username);
        // These four mutually exclusive pairs set each wallet option against username and
        // password, but no group pairs wallet with walletPassword, so those two may be given
        // together.
        registerOptionGroup(walletAndUsernameGroup);

        OPatchAutoOptionGroup walletAndPasswordGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_AND_PASSWORD_GROUP,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                                           false, wallet, password);
        registerOptionGroup(walletAndPasswordGroup);

        OPatchAutoOptionGroup walletPasswordAndUsernameGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_PASSWORD_AND_USERNAME_GROUP,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                                           false, walletPassword, username);
        registerOptionGroup(walletPasswordAndUsernameGroup);

        OPatchAutoOptionGroup walletPasswordAndPasswordGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(WALLET_PASSWORD_AND_PASSWORD_GROUP,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive,
                                                           false, walletPassword, password);
        registerOptionGroup(walletPasswordAndPasswordGroup);

     
        OPatchAutoOption topology =
            OPatchAutoOption.getCommandOption(TOPOLOGY_KEY, TOPOLOGY_ARG, "opatchauto.option.topology.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.report });
        registerOption(topology);
        
        // The flag pair here is the reverse of the switches (false, true), the same pattern used
        // for the report type option, and the option applies to rollback and resume only.
        OPatchAutoOption session =
            OPatchAutoOption.getCommandOption(SESSION_KEY, SESSION_ARG, "opatchauto.option.session.description",
                                              false, true, OPatchAutoCommand.rollback, OPatchAutoCommand.resume);
        registerOption(session);
        
        OPatchAutoOption parallel =
            OPatchAutoOption.getCommandOption(PARALLEL_KEY, PARALLEL_ARG, "opatchauto.option.parallel.description",
                                              true, false,
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        registerOption(parallel);

        OPatchAutoOption restarted =
            OPatchAutoOption.getCommandOption(RESTARTED_KEY, 
                                              RESTARTED_ARG, 
                                              "opatchauto.option.restarted.description",
                                              true, false,
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume});
        // Hidden from help and untracked, like the binary-leg options above.
        restarted.setTracked(false);
        restarted.setVisible(false);
        registerOption(restarted);

        OPatchAutoOption outOfPlace =
            OPatchAutoOption.getCommandOption(OUT_OF_PLACE_KEY, OUT_OF_PLACE_ARG, "opatchauto.option.out.of.place.description",
                                              true, false, OPatchAutoCommand.apply);
        registerOption(outOfPlace);
       
        OPatchAutoOptionGroup outOfPlacePatchOptionGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(OUT_OF_PLACE_PATCH_GROUP,
                                                           OPatchAutoOptionGroup.Relationship.if_first_then_at_least_one_required, false, 
                                                           outOfPlace, patchLocation, patchDirectory);
        // Groups the out-of-place switch with both patch source options under
        // if_first_then_at_least_one_required, with the switch listed first.
        registerOptionGroup(outOfPlacePatchOptionGroup);
        
        OPatchAutoOptionGroup outOfPlacePhasesOptionGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(OUT_OF_PLACE_PHASES_GROUP,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, 
                                                           outOfPlace, phases);
        // Declares out-of-place and phases as mutually exclusive.
        registerOptionGroup(outOfPlacePhasesOptionGroup);
          
        OPatchAutoOption imageLocation =
            OPatchAutoOption.getCommandOption(IMAGE_LOCATION_KEY, IMAGE_LOCATION_ARG,
                                              "opatchauto.option.image.location.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply });
        registerOption(imageLocation);

        OPatchAutoOption createImage =
            OPatchAutoOption.getCommandOption(CREATE_IMAGE_KEY, CREATE_IMAGE_ARG, "opatchauto.option.create.image.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply });
        registerOption(createImage);

        OPatchAutoOption applyImage =
            OPatchAutoOption.getCommandOption(APPLY_IMAGE_KEY, APPLY_IMAGE_ARG, "opatchauto.option.apply.image.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply });
        registerOption(applyImage);
     
        // Create option group for create image
        OPatchAutoOptionGroup createImageGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(CREATE_IMAGE_GROUP_KEY,
                                                           OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, 
                                                           createImage, imageLocation);
        // Create-image is listed first with image location under if_first_then_all_required.
        registerOptionGroup(createImageGroup);

        // Create option group for apply image
        OPatchAutoOptionGroup applyImageGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(APPLY_IMAGE_GROUP_KEY,
                                                           OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, 
                                                           applyImage, imageLocation);
        // Same rule for apply-image, sharing the one image location option with create-image.
        registerOptionGroup(applyImageGroup);

        // Create option group for create image/apply image option group
        OPatchAutoOptionGroup createApplyImageGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(CREATE_APPLY_IMAGE_GROUP_KEY,
                                                           OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, 
                                                           createImage, applyImage);
        // Create-image and apply-image are declared mutually exclusive, so one run declares either
        // building or applying an image.
        registerOptionGroup(createApplyImageGroup);

        
        
        OPatchAutoOption forceConflict =
               OPatchAutoOption.getCommandOption(FORCE_CONFLICT_KEY, FORCE_CONFLICT_ARG, "opatchauto.option.forceconflict.description", true, false, OPatchAutoCommand.apply);
        registerOption(forceConflict);
        
        OPatchAutoOption skipConflict =
                   OPatchAutoOption.getCommandOption(SKIP_CONFLICT_KEY, SKIP_CONFLICT_ARG, "opatchauto.option.skipconflict.description", true, false, OPatchAutoCommand.apply);
            registerOption(skipConflict);
            
        OPatchAutoOptionGroup forceAndSkipConflictGroup =
        OPatchAutoOptionGroup.getOPatchAutoOptionGroup(FORCE_SKIP_CONFLICT_GROUP_KEY, 
                                                       OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, 
                                                       forceConflict, skipConflict);  
        // Forcing and skipping conflicts are declared mutually exclusive.
        registerOptionGroup(forceAndSkipConflictGroup);
        
        OPatchAutoOption noRelink =
               OPatchAutoOption.getCommandOption(NO_RELINK_KEY, NO_RELINK_ARG, "opatchauto.option.norelink.description", true, false, 
                                                 new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        registerOption(noRelink);
            
        OPatchAutoOption skipenableall =
               OPatchAutoOption.getCommandOption(SKIP_ENABLEALL_KEY, SKIP_ENABLEALL_ARG, "opatchauto.option.skipenableall.description", true, false, OPatchAutoCommand.apply);
        registerOption(skipenableall);

        OPatchAutoOption sshUserEquivalence =
               OPatchAutoOption.getCommandOption(SSH_USER_EQUIVALENCE_KEY, SSH_USER_EQUIVALENCE_ARG, "opatchauto.option.sshuserequivalence.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.report });
        registerOption(sshUserEquivalence);
            
        OPatchAutoOption sshAccessKey = OPatchAutoOption.getCommandOption(SSH_ACCESS_KEY_PATH_KEY, SSH_ACCESS_KEY_PATH_ARG, "opatchauto.option.sshaccesskey.description", false, 
                                                                            false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.report });
        // Resolves a key file path only when the SSH user equivalence switch is on; otherwise it
        // returns null, leaving the option without a default.
        sshAccessKey.setDefaultValueResolver(new DefaultValueResolver(){
                @Override
                public String getDefaultValue() throws OPatchAutoException {
                    String sshAccessKey = null;
                    // The equivalence option is looked up by key when the default is requested, so
                    // this reads whatever state that switch has at that moment.
                    if (getOption(SSH_USER_EQUIVALENCE_KEY).isSwitchEnabled())
                      {   
                          // The path is built from the user.home system property, giving for
                          // example <home>/.ssh/id_rsa.
                          sshAccessKey = System.getProperty("user.home") +  File.separator +  ".ssh" + File.separator +  "id_rsa";
                          if(!new File(sshAccessKey).exists())
                            {
                                // Falls back to id_dsa when id_rsa is missing; this path is
                                // returned without checking that it exists.
                                sshAccessKey = System.getProperty("user.home") +  File.separator + ".ssh" + File.separator +  "id_dsa";
                            }
                      }
                    return sshAccessKey;
                }
            });
        registerOption(sshAccessKey);
        
        OPatchAutoOptionGroup sshUserEquivalenceOptionGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(SSH_USER_EQUIVALENCE_GROUP, OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, sshUserEquivalence, username);  
        // SSH user equivalence and username are declared mutually exclusive.
        registerOptionGroup(sshUserEquivalenceOptionGroup);
            
        OPatchAutoOptionGroup sshAccessKeyOptionGroup =
            OPatchAutoOptionGroup.getOPatchAutoOptionGroup(SSH_ACCESS_KEY_GROUP, OPatchAutoOptionGroup.Relationship.if_first_then_all_required, false, sshAccessKey, sshUserEquivalence);  
        // The access key is listed first, with the equivalence switch, under
        // if_first_then_all_required.
        registerOptionGroup(sshAccessKeyOptionGroup);

        // The JRE path has no validator or default here, so any given text is accepted as is.
        OPatchAutoOption jrePathKey =
                OPatchAutoOption.getCommandOption(JRE_PATH_KEY, JRE_PATH_ARG, "opatchauto.option.jre.description", false, false, new OPatchAutoCommand[] {
                        OPatchAutoCommand.apply, OPatchAutoCommand.rollback});
        registerOption(jrePathKey);
            
        OPatchAutoOption backupLocationKey = OPatchAutoOption.getCommandOption(BACKUP_LOCATION_KEY, BACKUP_LOCATION_ARG, "opatchauto.option.backuplocation.description", false, false
                                                                     , new OPatchAutoCommand[] {OPatchAutoCommand.apply});
        // Supplies a backup directory only when apply-image or out-of-place is switched on; in
        // every other case the resolver returns null.
        backupLocationKey.setDefaultValueResolver(new DefaultValueResolver() {
            @Override
            public String getDefaultValue() throws OPatchAutoException {
                String backupLocation = null;
                if (OPatchAutoOptions.this.getOption(APPLY_IMAGE_KEY).isSwitchEnabled() ||
                OPatchAutoOptions.this.getOption(OUT_OF_PLACE_KEY).isSwitchEnabled() ) {
                    // The home option's current value, resolved through its own default resolver
                    // if not given, is the base for the backup path.
                    File homePath = com.oracle.cie.common.util.FileUtils.getFile(OPatchAutoOptions.this.getOption(HOME_KEY).getValue());
                    if (homePath != null) {
                          String homedir = homePath.getParent();

                          // The backup.home.dir system property, when set, replaces the home's
                          // parent directory as the place for the backup.
                          File backupDir = com.oracle.cie.common.util.FileUtils.getFile(System.getProperty("backup.home.dir", homedir));
                          // Worked case: home /u01/app/dbhome_1 with session value abc and no
                          // system property gives /u01/app/dbhome_1_abc, a sibling of the home
                          // named after it and the session.
                          backupLocation = backupDir.getPath() + File.separator + homePath.getName() + "_" + OPatchAutoOptions.this.getOption(SESSION_KEY).getValue();
                    }
              }
               return backupLocation;
            }
        });
        // Rejects a backup location that is the home itself or lies inside it, and on Windows one
        // on a different root from the home; a value that resolves to null is not checked.
        backupLocationKey.setValueValidator(new ValueValidator(){
                public void validate(String value) throws OPatchAutoException {
                   File ohpath = com.oracle.cie.common.util.FileUtils.getFile(OPatchAutoOptions.this.getOption(HOME_KEY).getValue());
                        File backupLoc = com.oracle.cie.common.util.FileUtils.getFile(value);
                  if (backupLoc != null) {
                                // The appended separator keeps sibling names apart: with home
                                // /u01/db, a backup at /u01/db/bk is rejected, while /u01/db2 does
                                // not match the prefix /u01/db/ and passes.
                                if (ohpath.equals(backupLoc) || backupLoc.getPath().startsWith(ohpath.getPath()+File.separator)){
                                      throw new OPatchAutoException("68156", value);
                            } else if (ComdevHelper.isWindows()) {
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

        OPatchAutoOption remoteImage =
            OPatchAutoOption.getCommandOption(REMOTE_IMAGE_LOCATION_KEY, REMOTE_IMAGE_LOCATION_ARG, "opatchauto.option.remote.image.location.description",
                                                new OPatchAutoCommand[] { OPatchAutoCommand.apply });
        registerOption(remoteImage);

        OPatchAutoOption reportType =
            OPatchAutoOption.getCommandOption(REPORTING_TYPE_KEY, REPORTING_TYPE_ARG, "opatchauto.option.report.type.description", false, true, 
                                              new OPatchAutoCommand[] { OPatchAutoCommand.report });
        // The only supported type is "patches"; the validator below reads this list back from the
        // option instead of using this array.
        String[] reportTypeSupportedValues = new String[] {"patches"};
        reportType.setSupportedValues(reportTypeSupportedValues);
        reportType.setValueValidator(new ValueValidator(){
            @Override
            public void validate(String value) throws OPatchAutoException {
                if (!StringUtil.isNullOrEmpty(value, true)) {
                    List<String> supportedVal = new ArrayList<String>();
                    // getSupportedValues is split on newlines here, so the supported values are
                    // expected back as one line each; a value not in that list is rejected with
                    // the list in the message.
                    supportedVal.addAll(Arrays.asList(getOption(REPORTING_TYPE_KEY).getSupportedValues().split("\n")));
                    if(!supportedVal.contains(value)){
                        throw new OPatchAutoException("68162", value, supportedVal);
                    }
                }
            }
        });
        registerOption(reportType);
        
        OPatchAutoOption reportFormat =
            OPatchAutoOption.getCommandOption(REPORTING_FORMAT_KEY, REPORTING_FORMAT_ARG, "opatchauto.option.report.format.description", false, false, 
                                              new OPatchAutoCommand[] { OPatchAutoCommand.report });
        String[] reportFormatSupportedValues = new String[] {"xml"};
        reportFormat.setSupportedValues(reportFormatSupportedValues);
        // The format default is the fixed string "xml", the only supported format.
        reportFormat.setDefaultValueResolver(new DefaultValueResolver(){
                    public String getDefaultValue() throws OPatchAutoException {
                         return "xml";
                    }
                });
        reportFormat.setValueValidator(new ValueValidator(){
                @Override
                public void validate(String value) throws OPatchAutoException {
                    if (!StringUtil.isNullOrEmpty(value, true)) {
                        List<String> supportedVal = new ArrayList<String>();
                        // Same check as the report type, reading this option's supported values by
                        // key at validation time.
                        supportedVal.addAll(Arrays.asList(getOption(REPORTING_FORMAT_KEY).getSupportedValues().split("\n")));
                        if(!supportedVal.contains(value)){
                            throw new OPatchAutoException("68163", value, supportedVal);
                        }
                    }
                }
            });       
        
        
        registerOption(reportFormat);
        
        OPatchAutoOption reportOutputLocation =
            OPatchAutoOption.getCommandOption(REPORTING_OUTPUT_LOCATION_KEY, REPORTING_OUTPUT_LOCATION_ARG, "opatchauto.option.report.output.location.description", false, false,
                                              new OPatchAutoCommand[] { OPatchAutoCommand.report });
        // When no output location is given, the default is the text "console".
        reportOutputLocation.setDefaultValueResolver(new DefaultValueResolver(){
                    public String getDefaultValue() throws OPatchAutoException {
                        return "console";   
                    }
                });     
        registerOption(reportOutputLocation);
    }

    /**
     * Does nothing for a null manager. Registers every product's options and groups first, then
     * runs a second pass of updateOptionApplicability, so each product adjusts applicability while
     * the options of every product are already registered. A product option reusing a registered
     * key makes registerOption throw and stops loading.
     */
    public void loadProductOptions(ProductSupportManager productSupportManager) throws OPatchAutoException {
        if (productSupportManager != null) {
            // Register product options and option groups
            for (ProductSupport productSupport : productSupportManager.getProductSupport()) {
                Set<OPatchAutoOption> productOptions = productSupport.getOptions();
                if (productOptions != null)
                    this.registerOptions(productOptions);
                // Each product receives this registry when building its groups, after its own
                // options were registered just above.
                Set<OPatchAutoOptionGroup> productOptionGroups = productSupport.getOptionGroups(this);
                if (productOptionGroups != null)
                    this.registerOptionGroups(productOptionGroups);
            }
            // Reset application of options based on conditions
            for (ProductSupport productSupport : productSupportManager.getProductSupport()) {
                productSupport.updateOptionApplicability(this);
            }
        }
    }
    
    /**
     * Rejects a null option, an empty arg, or a key already registered, the key check being
     * case-insensitive because it goes through getOption. The option is then filed by kind:
     * global, parameter (one per command) or plain command option, and added to the set of all
     * options. All rejections are unchecked exceptions.
     */
    void registerOption(OPatchAutoOption option) {
        if (option == null)
            throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68055"));
        if (StringUtil.isNullOrEmpty(option.getArg()))
            throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68056"));
        
        // getOption throws OPatchAutoException when the key is absent, so reaching the catch means
        // the key is free; the IllegalStateException for an existing key is not caught and
        // propagates to the caller.
        try {
            OPatchAutoOption existingOption = getOption(option.getKey());
            if (existingOption != null)
                throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68057", option, existingOption));
        } catch (OPatchAutoException e) {
            // Ignore an option not already found
        }

        // A global option is filed only in the global set, so it never appears in
        // getCommandOptions or getCommandParameter even if it lists commands.
        if (option.isGlobal()) {
            _globalOptions.add(option);
        } else if (option.isParameter()) {
            OPatchAutoCommand[] commands = option.getCommands();
            if (commands != null) {
                for (OPatchAutoCommand command : commands) {
                    // A parameter listing several commands is put under each; if any command
                    // already has a parameter, the exception stops the loop, leaving earlier
                    // commands of the same option already mapped.
                    if (_commandParameters.containsKey(command))
                        throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68058", command));
                    else
                        _commandParameters.put(command, option);
                }
            }
        } else {
            OPatchAutoCommand[] commands = option.getCommands();
            if (commands != null) {
                for (OPatchAutoCommand command : commands) {
                    // Creates the per-command set on first use, so a command with no options keeps
                    // no entry in the map.
                    Set<OPatchAutoOption> options = _commandOptions.get(command);
                    if (options == null) {
                        options = new LinkedHashSet<OPatchAutoOption>();
                        _commandOptions.put(command, options);
                    }
                    options.add(option);
                }
            }
        }
        // Added last, so an option rejected above never reaches the set that getOption searches.
        _allOptions.add(option);
    }

    /**
     * Removes the option from every structure: the global set, every parameter entry whose value
     * equals it, each per-command set and the set of all options. A null option is ignored, and
     * option groups that name it are left untouched.
     */
    void unregisterOption(OPatchAutoOption option) {
        if (option != null) {
            _globalOptions.remove(option);
            // Removal goes through the entry iterator so entries can be dropped while walking the
            // map without a concurrent modification error.
            for (Iterator<Map.Entry<OPatchAutoCommand, OPatchAutoOption>> it = _commandParameters.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<OPatchAutoCommand, OPatchAutoOption> entry = it.next();
                if (option.equals(entry.getValue()))
                    it.remove();
            }
            for (Set<OPatchAutoOption> options : _commandOptions.values()) {
                if (options != null)
                    options.remove(option);
            }
            _allOptions.remove(option);
        }
    }

    /**
     * Unregistering first is required: otherwise the duplicate-key check in registerOption would
     * find the option itself and throw. Re-adding puts the option at the end of the ordered sets,
     * so its position in iteration order moves.
     */
    public void updateOptionRegistration(OPatchAutoOption option) {
        if (option != null) {
            unregisterOption(option);
            registerOption(option);
        }
    }

    /**
     * Registers in the collection's iteration order; a failure partway leaves the options before
     * it registered.
     */
    void registerOptions(Collection<OPatchAutoOption> options) {
        if (options != null) {
            for (OPatchAutoOption option : options) {
                registerOption(option);
            }
        }
    }

    /**
     * Null collections are ignored, and each group is added as is.
     */
    void registerOptionGroups(Collection<OPatchAutoOptionGroup> optionGroups) {
        if (optionGroups != null) {
            for (OPatchAutoOptionGroup option : optionGroups) {
                registerOptionGroup(option);
            }
        }
    }

    public OPatchAutoCommand getCommand() {
        return _command;
    }

    public void setCommand(OPatchAutoCommand command) {
        _command = command;
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect this registry.
     */
    Set<OPatchAutoOption> getGlobalOptions() {
        return _globalOptions;
    }

    /**
     * @return the _allOptions
     */
    public Set<OPatchAutoOption> getAllOptions() {
        // Also the live set; getOption and the value map scan it directly.
        return _allOptions;
    }

    /**
     * Returns a fresh copy, and an empty set rather than null for a command with no plain options,
     * so callers may change the result freely.
     */
    Set<OPatchAutoOption> getCommandOptions( OPatchAutoCommand command) {
        Set<OPatchAutoOption> options = _commandOptions.get(command);
        return options != null ? new LinkedHashSet<OPatchAutoOption>(options) : new LinkedHashSet<OPatchAutoOption>();
    }

    /**
     * Collects the required plain options of the command, then adds its parameter when that is
     * required; global options are not included.
     */
    Set<OPatchAutoOption> getRequiredCommandOptions(OPatchAutoCommand command) {
        Set<OPatchAutoOption> required = new LinkedHashSet<OPatchAutoOption>();
        
        Set<OPatchAutoOption> options = getCommandOptions(command);
        if (options != null) {
            for (OPatchAutoOption option : options) {
                if (option != null && option.isRequired())
                    required.add(option);
            }
        }
        OPatchAutoOption parameter = getCommandParameter(command);
        if (parameter != null && parameter.isRequired())
            required.add(parameter);

        return required;
    }

    /**
     * Returns null when the command has no parameter.
     */
    OPatchAutoOption getCommandParameter(OPatchAutoCommand command) {
        return _commandParameters.get(command);
    }

    public OPatchAutoOption getOption(String key) throws OPatchAutoException {
        return getOption(key, false);
    }
    
    /**
     * Scans every registered option linearly, comparing either the arg or the key without regard
     * to case, so "-OH" finds the -oh option when isArg is true. An empty name or no match ends in
     * an OPatchAutoException whose message names the kind searched for, argument or option, in
     * localized form.
     */
    OPatchAutoOption getOption(String name, boolean isArg) throws OPatchAutoException {
        if (!StringUtil.isNullOrEmpty(name, true)) {
            Set<OPatchAutoOption> options = getAllOptions();
            if (options != null && !options.isEmpty()) {
                for (OPatchAutoOption option : options) {
                    if ((isArg && (name.equalsIgnoreCase(option.getArg()))) ||
                        (!isArg && (name.equalsIgnoreCase(option.getKey()))))
                        return option;
                }
            }
        }
        // Reached both for no match and for an empty name, so callers cannot tell those two cases
        // apart.
        String argOrOption = isArg ? OPatchAutoHelper.getLocalizedString("OPatchAutoOptions.argument") : 
                                     OPatchAutoHelper.getLocalizedString("OPatchAutoOptions.option");
        throw new OPatchAutoException("68059", argOrOption, name);
    }

    /**
     * Added to an ordered set, so a group equal to one already held is not added twice.
     */
    void registerOptionGroup(OPatchAutoOptionGroup group) {
        _optionGroups.add(group);
    }

    Set<OPatchAutoOptionGroup> getOptionGroups() {
        return _optionGroups;
    }

    /**
     * Matches keys case-sensitively, unlike getOption, and throws OPatchAutoException when the key
     * is empty or unknown.
     */
    public OPatchAutoOptionGroup getOptionGroup(String key) throws OPatchAutoException {
        if (!StringUtil.isNullOrEmpty(key)) {
            for (OPatchAutoOptionGroup group : _optionGroups) {
                if (group != null && key.equals(group.getKey()))
                    return group;
            }
        }
        throw new OPatchAutoException("68060", key);
    }

    /**
     * Same case-sensitive scan as getOptionGroup, but answers false instead of throwing.
     */
    public boolean isOptionGroup(String key) {
        if (!StringUtil.isNullOrEmpty(key)) {
            for (OPatchAutoOptionGroup group : _optionGroups) {
                if (group != null && key.equals(group.getKey()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns a new set of the groups whose isRequired is true, in registration order.
     */
    public Set<OPatchAutoOptionGroup> getRequiredOptionGroups() {
        Set<OPatchAutoOptionGroup> required = new LinkedHashSet<OPatchAutoOptionGroup>();

        Set<OPatchAutoOptionGroup> groups = getOptionGroups();
        if (groups != null) {
            for (OPatchAutoOptionGroup group : groups) {
                if (group != null && group.isRequired())
                    required.add(group);
            }
        }

        return required;
    }

    Map<String, String> getOptionsValueMap() throws OPatchAutoException {
        return getOptionsValueMap(false);
    }

    /**
     * Builds a new ordered map of the options that have a value, keyed by arg when useArgs is true
     * and by key otherwise. Password options are skipped, so the map can be passed on or shown
     * without their values.
     */
    Map<String, String> getOptionsValueMap(boolean useArgs) throws OPatchAutoException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Set<OPatchAutoOption> options = getAllOptions();
       
        if (options != null && !options.isEmpty()) {
            for (OPatchAutoOption option : options) {
                // The value is whatever getValue gives for an option with a value, and entries
                // follow registration order because the map is a LinkedHashMap.
                if (!option.isPassword() && option.hasValue())
                    values.put(useArgs ? option.getArg() : option.getKey(), option.getValue());
            }
        }
        
        return values;
    }

    /**
     * Validates each plain option of the command, then its parameter only when the parameter is
     * required. Global options are not validated here, and the first failing option's exception
     * ends the check.
     */
    public void validate(OPatchAutoCommand command)
        throws OPatchAutoException {

        // Validate command options
        Set<OPatchAutoOption> options = getCommandOptions(command);
        if (options != null) {
            for (OPatchAutoOption option : options) {
                option.validate();
            }
        }
        // Validate required command parameter
        OPatchAutoOption parameter = getCommandParameter(command);
        if (parameter != null && parameter.isRequired())
            parameter.validate();
    }

    /**
     * Logs every option that has a value at INFO level, in registration order.
     */
    public void logOptions() throws OPatchAutoException {
        _log.info(this.getClass().getSimpleName() + " configured options:");
        for (OPatchAutoOption option : getAllOptions()) {
            if (option.hasValue()) {
                String value;
                // A password is replaced by as many '*' as it has characters; when no password
                // array is returned, an empty string is logged.
                if (option.isPassword()) {
                    value = "";
                    char[] password = option.getPasswordValue();
                    if (password != null) {
                        Arrays.fill(password, '*');
                        value = new String(password);
                    }
                } else {
                    value = option.getValue();
                }
                _log.info("Option: " + option + " Value:" + value);
            }
        }
    }

    /**
     * Returns the path of the first root from File.listRoots that is a text prefix of the file's
     * path, or null when no root matches.
     */
    private String findRootDirectory(File file) {
        String rootDirStr = null;
        File rootDirList[] = File.listRoots();
        // The loop stops at the first match, so the order of File.listRoots decides which root is
        // returned when more than one could match.
        for (File rootDir : rootDirList) {
            if (file.getPath().startsWith(rootDir.getPath())) {
                // A root's name is empty, so its path identifies it
                rootDirStr = rootDir.getPath();
                break;
            }
        }
        return rootDirStr;
    }
}
