package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Turns an automation action into its command: the command builders listed in
 * META-INF/services/com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder are
 * asked in turn, and the first that knows the action makes the command.
 */
public class CommandFactory {
    private static final Logger logger = Logger.getLogger(CommandFactory.class.getName());
    private final List<CommandBuilder<?>> builders = new ArrayList<CommandBuilder<?>>();

    public CommandFactory() {
        // Uses this class's loader, not the thread's context loader, so builders must be visible
        // to the framework's loader.
        Iterator<CommandBuilder> it = ServiceLoader.load(CommandBuilder.class, CommandFactory.class.getClassLoader()).iterator();
        // hasNext and next can each throw for a bad entry; catching inside the loop lets the
        // remaining builders still load.
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                builders.add(it.next());
            } catch (ServiceConfigurationError e) {
                // A listed builder that is not there is skipped.
                logger.log(Level.FINE, "Command builder not loaded: " + e.getMessage());
            }
        }
    }

    /**
     * The command for the action in the phase, or null when no builder knows the action.
     */
    public Command getCommand(ActionType action, Strategy strategy, PatchingPhase phase) {
        // Builders are asked in the order they were loaded, so with two builders for one action
        // the first one wins.
        for (CommandBuilder<?> builder : builders) {
            Command command = builder.getCommand(action, strategy);
            if (command != null) {
                // The phase is set here, not by the builder.
                command.setPatchingPhase(phase);
                return command;
            }
        }
        logger.info("No command for action " + action.getType() + " acting on " + action.getActsOn());
        // Callers get null for an action no builder knows; it is only logged.
        return null;
    }
}
