package com.oracle.glcm.patch.auto.db.framework.sdk.util;

/**
 * Small helpers of the planner.
 */
public class PatchPlanUtils {

    /** The path without its trailing separators ("/u01/db//" gives "/u01/db"); "/" stays "/". */
    public static String removeFileSeperatorAtEnd(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        // Both separators are stripped on every platform, so "C:\" gives "C:". The length check
        // keeps a lone "/" or "\".
        while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\"))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
