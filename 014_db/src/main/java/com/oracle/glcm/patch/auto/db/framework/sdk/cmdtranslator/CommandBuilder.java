package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Makes the command of one kind of automation action; an action of another kind gives null.
 * Builders are found by the command factory through META-INF/services.
 */
public interface CommandBuilder<T extends Command> {
    /**
     * Returns null for an action of another kind, so the factory goes on to the next builder.
     */
    T getCommand(ActionType action, Strategy strategy);
}
