/*
 * An immutable outcome returned by each plugin; the plugin name is used only in toString.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.glcm.patch.auto.action.PatchActionStatus;

/** How a bootstrap plugin went: its status and, on failure, the reason. */
public class BootstrapResult {

    private final String pluginName;
    private final PatchActionStatus result;
    private final String errorMessage;

    public BootstrapResult(String pluginName, PatchActionStatus result, String errorMessage) {
        this.pluginName = pluginName;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    public PatchActionStatus getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String toString() {
        // Example: a success with no message prints as "BootStrapping.pl: success", and a message
        // is added in parentheses.
        return pluginName + ": " + result + (errorMessage == null ? "" : " (" + errorMessage + ")");
    }
}
