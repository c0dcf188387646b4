package com.oracle.glcm.patch.auto.rhp;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.glcm.patch.auto.OPatchAuto;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The options of opatchauto with those of the provisioning path: -rhp chooses the path, -batches
 * moves the home in batches and -continue moves the next batch.
 */
public class OPatchAutoRHPOptions extends OPatchAutoOptions {
    public static final String RHP_KEY = "rhp";
    public static final String RHP_ARG = "-rhp";
    public static final String BATCHES_KEY = "batches";
    public static final String BATCHES_ARG = "-batches";
    public static final String CONTINUE_KEY = "continue";
    public static final String CONTINUE_ARG = "-continue";
    public static final String CONTINUE_GROUP_KEY = "rhp.continue.group";

    static {
        // The option descriptions below are keys in this bundle, which is registered once, when
        // the class loads.
        ResourceBundleManager.manageBundle(OPatchAuto.OPATCH_AUTO_NAMESPACE, "resources/opatchauto/rhp/messages");
    }

    /**
     * Kept in insertion order, so callers check the groups in the order they were added.
     */
    private final Set<OPatchAutoOptionGroup> _rhpOptionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();

    /**
     * Each call builds a fresh set of options, so nothing is shared between calls.
     */
    public static OPatchAutoRHPOptions getInstance() {
        return new OPatchAutoRHPOptions();
    }

    protected OPatchAutoRHPOptions() {
        super();
        // -rhp is also accepted by resume, so a resumed session can stay on the provisioning path.
        // -batches and -continue are accepted only by apply and rollback.
        OPatchAutoOption rhp =
            OPatchAutoOption.getCommandOption(RHP_KEY, RHP_ARG, "opatchauto.option.rhp.description", true, false,
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback, OPatchAutoCommand.resume });
        updateOptionRegistration(rhp);
        OPatchAutoOption batches =
            OPatchAutoOption.getCommandOption(BATCHES_KEY, BATCHES_ARG, "opatchauto.option.batches.description",
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        updateOptionRegistration(batches);
        OPatchAutoOption cont =
            OPatchAutoOption.getCommandOption(CONTINUE_KEY, CONTINUE_ARG, "opatchauto.option.continue.description", true, false,
                                              new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });
        updateOptionRegistration(cont);
        // The next batch can only be moved in a home moved in batches.
        _rhpOptionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(CONTINUE_GROUP_KEY,
                                                                            OPatchAutoOptionGroup.Relationship.if_first_then_all_required,
                                                                            false, cont, batches));
    }

    /**
     * Whether the command line asks for the provisioning path: -rhp is given, or a resume names
     * the session that the provisioning path ran last.
     */
    public static boolean isRHPRequest(OPatchAutoCommand command, List<String> args) {
        // Any argument equal to -rhp counts, wherever it stands on the line.
        if (args.contains(RHP_ARG)) {
            return true;
        }
        // The session id is the argument after the session option. If that option comes last and
        // has no value, the result is false.
        int session = args.indexOf(SESSION_ARG);
        // The session file is read only for a resume that names a session.
        return command.isResume() && session >= 0 && session + 1 < args.size() &&
               OPatchautoRHPHelper.isRHPSession(args.get(session + 1));
    }

    public Set<OPatchAutoOptionGroup> getRHPOptionGroups() {
        return _rhpOptionGroups;
    }

    /**
     * The provisioning path patches with one patch location, and rolls back patches given by id.
     */
    public Set<OPatchAutoOption> getRequiredRHPCommandOptions(OPatchAutoCommand command) throws OPatchAutoException {
        // Commands other than apply and rollback require nothing here and get an empty set.
        Set<OPatchAutoOption> required = new LinkedHashSet<OPatchAutoOption>();
        if (command.isApply()) {
            required.add(getOption(PATCH_LOCATION_KEY));
        } else if (command.isRollback()) {
            required.add(getOption(ID_KEY));
        }
        return required;
    }
}
