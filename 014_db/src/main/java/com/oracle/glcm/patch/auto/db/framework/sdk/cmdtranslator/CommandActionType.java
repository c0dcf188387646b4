package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

/**
 * The action types the framework itself translates: "shell" runs the commands an automation
 * action lists (GenericShellCommand). The product adds its own types.
 */
public enum CommandActionType {
    /**
     * Lower case, as the type "shell" is written.
     */
    shell
}
