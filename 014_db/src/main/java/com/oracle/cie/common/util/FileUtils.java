package com.oracle.cie.common.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * The file for a path, or null for a null or blank path.
     */
    public static File getFile(String path)
    {
        // Blank means only whitespace, so "  " also gives null.
        return StringUtil.isNullOrEmpty(path, true) ? null : new File(path);
    }
}
