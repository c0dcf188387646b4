/*
 * Builds JAXB automation objects from a map keyed by ActionTypeParams: generateActionType picks a
 * LifecycleAction or a CommandAction, fills the command and environment lists for the latter, then
 * sets the common fields, adding a stripe and a readme only when their keys are given. Absent keys
 * leave fields null or take defaults. The static helpers make phases, stripes and readme messages
 * and hold no state, so calls may come in any order.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.Readme;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Stripe;
import oracle.opatch.system.db.automation.jaxb.UserMessage;

/**
 * Makes the automation actions and phases that the database actions hand to the command
 * factory, in the form a patch's automation XML would give them.
 */
public class CommandDetailsGenerator {

    /** The kind of action to make. */
    public enum ActionTypes {
        COMMAND_ACTION,
        LIFECYCLE_ACTION
    }

    /**
     * What the caller gives for the action: its type, the kind of target it acts on (default
     * OracleHome), whether it acts on the clone, the user it runs as, its tags, its stripe, its
     * readme keys, and for a command action the commands (COMMAND_DETAILS, a map from each
     * command's source to its parameters, in the map's order) and their environment
     * (COMMAND_ENV_DETAILS, a map from the command to its NAME/value settings).
     */
    public enum ActionTypeParams {
        TYPE,
        ACTS_ON,
        ACTS_ON_CLONE,
        RUN_AS,
        TAG,
        COMMAND_TAG,
        DEPENDENCY_TYPE,
        SERVICE_STATUS,
        STRIPE_NAME,
        STRIPE_TARGETHOME,
        STRIPE_HOMETYPE,
        README_TITLE_KEY,
        README_MSG_KEY,
        COMMAND_DETAILS,
        COMMAND_ENV_DETAILS
    }

    private static final String DEFAULT_ACTS_ON = "OracleHome";

    /**
     * Only LIFECYCLE_ACTION gives a lifecycle action; COMMAND_ACTION, and also a null type, fall
     * to the else branch and get a command action with its commands. Every value is cast to the
     * type its key implies, so a wrong type throws ClassCastException.
     */
    public static ActionType generateActionType(ActionTypes actionType, Map<ActionTypeParams, Object> args) {
        ActionType action;
        if (actionType == ActionTypes.LIFECYCLE_ACTION) {
            action = new LifecycleAction();
        } else {
            CommandAction commandAction = new CommandAction();
            addCommands(commandAction, args);
            action = commandAction;
        }
        action.setType((String) args.get(ActionTypeParams.TYPE));
        String actsOn = (String) args.get(ActionTypeParams.ACTS_ON);
        // An action with no ACTS_ON acts on "OracleHome".
        action.setActsOn(actsOn != null ? actsOn : DEFAULT_ACTS_ON);
        Object actsOnClone = args.get(ActionTypeParams.ACTS_ON_CLONE);
        // Accepts a Boolean or a String: "true" in any case gives true, while "yes", any other
        // text or no value gives false.
        action.setActsOnClone(actsOnClone != null && Boolean.parseBoolean(actsOnClone.toString()));
        action.setRunAs((String) args.get(ActionTypeParams.RUN_AS));
        String tag = (String) args.get(ActionTypeParams.TAG);
        // COMMAND_TAG is read only when TAG is absent, so TAG wins if both are given.
        action.setTag(tag != null ? tag : (String) args.get(ActionTypeParams.COMMAND_TAG));
        Object dependencyType = args.get(ActionTypeParams.DEPENDENCY_TYPE);
        // A collection is joined with commas, for example ["a", "b"] gives "a,b"; any other value
        // is turned into text with toString, and no value leaves the dependency type unset.
        if (dependencyType instanceof Collection) {
            action.setDependencyType(String.join(",", (Collection<String>) dependencyType));
        } else if (dependencyType != null) {
            action.setDependencyType(dependencyType.toString());
        }
        action.setServiceStatus((ServiceStatus) args.get(ActionTypeParams.SERVICE_STATUS));
        String stripeName = (String) args.get(ActionTypeParams.STRIPE_NAME);
        String targetHome = (String) args.get(ActionTypeParams.STRIPE_TARGETHOME);
        String homeType = (String) args.get(ActionTypeParams.STRIPE_HOMETYPE);
        // A stripe is made when at least one of its three keys is given; the keys that are missing
        // stay null in it.
        if (stripeName != null || targetHome != null || homeType != null) {
            action.setStripe(getStripe(stripeName, targetHome, homeType));
        }
        String titleKey = (String) args.get(ActionTypeParams.README_TITLE_KEY);
        String msgKey = (String) args.get(ActionTypeParams.README_MSG_KEY);
        // Either readme key is enough; the key that is missing gives a null title or message.
        if (titleKey != null || msgKey != null) {
            Readme readme = new Readme();
            readme.setTitle(getUserMessage(titleKey));
            readme.setMessage(getUserMessage(msgKey));
            action.setReadme(readme);
        }
        return action;
    }

    /**
     * Adds one Command per COMMAND_DETAILS entry, in the map's iteration order, with the key as
     * the source and the list as the parameters, where a null list gives none. The keys of
     * COMMAND_ENV_DETAILS are not read: every inner entry becomes a NAME=value line, for example
     * {cmd: {ORACLE_HOME: /u01/db}} gives "ORACLE_HOME=/u01/db".
     */
    private static void addCommands(CommandAction action, Map<ActionTypeParams, Object> args) {
        Map<String, List<String>> details = (Map<String, List<String>>) args.get(ActionTypeParams.COMMAND_DETAILS);
        if (details != null) {
            for (Map.Entry<String, List<String>> e : details.entrySet()) {
                Command command = new Command();
                Command.Source source = new Command.Source();
                source.setValue(e.getKey());
                command.setSource(source);
                if (e.getValue() != null) {
                    command.getParameter().addAll(e.getValue());
                }
                action.getCommand().add(command);
            }
        }
        Map<String, Map<String, String>> env = (Map<String, Map<String, String>>) args.get(ActionTypeParams.COMMAND_ENV_DETAILS);
        if (env != null) {
            for (Map<String, String> settings : env.values()) {
                for (Map.Entry<String, String> s : settings.entrySet()) {
                    action.getEnv().add(s.getKey() + "=" + s.getValue());
                }
            }
        }
    }

    /**
     * A null key gives null, so that readme part is left out.
     */
    private static UserMessage getUserMessage(String key) {
        if (key == null) {
            return null;
        }
        UserMessage message = new UserMessage();
        message.setPropertyKey(key);
        return message;
    }

    public static PatchingPhase generatePatchingPhase(PhaseType type, ServiceStatus serviceStatus) {
        PatchingPhase phase = new PatchingPhase();
        phase.setType(type);
        phase.setServiceStatus(serviceStatus);
        return phase;
    }

    /**
     * Any of the three values may be null; the stripe keeps whatever it is given.
     */
    public static Stripe getStripe(String name, String targetHome, String homeType) {
        Stripe stripe = new Stripe();
        stripe.setName(name);
        stripe.setTargetHome(targetHome);
        stripe.setHomeType(homeType);
        return stripe;
    }
}
