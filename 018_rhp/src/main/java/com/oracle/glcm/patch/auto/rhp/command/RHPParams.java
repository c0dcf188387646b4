/*
 * A string map from the key constants below to their values. set with null removes a key, and has
 * counts only values with non-blank text; this is the test Command.preExecute and
 * RHPCommandGenerator rely on.
 */
package com.oracle.glcm.patch.auto.rhp.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values the commands of one provisioning operation are made from, by name.
 */
public class RHPParams {
    public static final String COMMAND_TOOL = "command.tool";
    public static final String SESSION_ID = "session.id";
    public static final String HOME = "home";
    public static final String HOME_NAME = "home.name";
    public static final String PATCH_LOCATION = "patch.location";
    public static final String PATCH_IDS = "patch.ids";
    public static final String WORKINGCOPY = "workingcopy";
    public static final String PATCHED_HOME = "patched.home";
    public static final String SOURCE_HOME = "source.home";
    public static final String DESTINATION_HOME = "destination.home";
    public static final String BATCHES = "batches";

    /**
     * Insertion order is kept, so toString lists the values in the order they were set, as logged
     * by Command.preExecute.
     */
    private final Map<String, String> _values = new LinkedHashMap<String, String>();

    public String get(String key) {
        return _values.get(key);
    }

    public void set(String key, String value) {
        if (value == null) {
            _values.remove(key);
        } else {
            _values.put(key, value);
        }
    }

    public boolean has(String key) {
        String value = _values.get(key);
        // A value of only spaces is still returned by get but is reported as absent here.
        return value != null && !value.trim().isEmpty();
    }

    @Override
    public String toString() {
        return _values.toString();
    }
}
