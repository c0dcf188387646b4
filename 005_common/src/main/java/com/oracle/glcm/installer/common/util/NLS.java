package com.oracle.glcm.installer.common.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the installer commons (bundle com.oracle.glcm.installer.common.util.Messages);
 * a key the bundle lacks gives the key itself.
 */
public class NLS
{
    private static final String BUNDLE = "com.oracle.glcm.installer.common.util.Messages";

    public static String getString(String key)
    {
        try
        {
            // Uses the default locale.
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        }
        catch (MissingResourceException e)
        {
            // Also reached when the whole bundle is missing, and then every key comes back as
            // itself.
            return key;
        }
    }

    public static String getMsg(String key)
    {
        return getString(key);
    }
}
