package oracle.sysman.oii.oiix;

import java.util.ResourceBundle;

/**
 * Reads installer messages from resource bundles.
 */
public class OiixResourceBundle
{
    public static String getString(String bundleName, String key)
    {
        return ResourceBundle.getBundle(bundleName).getString(key);
    }
}
