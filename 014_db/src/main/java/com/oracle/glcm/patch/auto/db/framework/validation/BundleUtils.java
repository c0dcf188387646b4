package com.oracle.glcm.patch.auto.db.framework.validation;

import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Messages of the validators, and the lists of targets they name in them.
 */
public class BundleUtils {

    /** The validator's message for the key, with the arguments put in. */
    public static String getMessage(Class<?> validator, String key, Object... args) {
        // The lookup key is the validator's simple class name, e.g.
        // "GIHomeValidator.MISSING_HOST".
        return PatchPlanBundle.getMessage(validator, key, args);
    }

    /** The targets, one per line, by their display text. */
    public static String makeStringOutOfList(List<? extends BaseClass> list) {
        StringBuilder sb = new StringBuilder();
        for (BaseClass obj : list) {
            // Every target starts a new indented line, so the text fits after a message ending in
            // a colon. An empty list gives empty text.
            sb.append("\n      ").append(obj);
        }
        return sb.toString();
    }

    /** Each target with the getters that returned no value for it. */
    public static String makeStringForFailedResultMap(Map<AbstractBaseTarget, List<Method>> failed) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<AbstractBaseTarget, List<Method>> entry : failed.entrySet()) {
            // Each entry gives the target's text, a colon, and then the names of its getters
            // separated by spaces.
            sb.append("\n      ").append(entry.getKey()).append(":");
            for (Method m : entry.getValue()) {
                sb.append(" ").append(m.getName());
            }
        }
        return sb.toString();
    }
}
