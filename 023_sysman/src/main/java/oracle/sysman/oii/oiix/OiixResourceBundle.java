package oracle.sysman.oii.oiix;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads installer messages from resource bundles; {0}, {1} ... in a message take the arguments.
 * Without a bundle name the installer's runtime bundle is read. A key the bundle lacks gives the
 * key itself.
 */
public class OiixResourceBundle
{
    /**
     * Package visible because OiixUtilityOps reads its messages from this bundle.
     */
    static final String RUNTIME_BUNDLE = "oracle.sysman.oii.oiir.OiirRuntimeRes";

    public static String getString(String bundleName, String key)
    {
        return getString(bundleName, key, new Object[0]);
    }

    public static String getString(String key, Object... args)
    {
        return getString(RUNTIME_BUNDLE, key, args);
    }

    public static String getString(String bundleName, String key, Object[] args)
    {
        String text;
        try
        {
            // The bundle is looked up for the default locale on each call. A missing bundle and a
            // missing key both raise MissingResourceException, so either one returns the key.
            text = ResourceBundle.getBundle(bundleName).getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
        // Without arguments the text is returned unformatted, so braces and single quotes stay as
        // written. With arguments, MessageFormat treats a single quote as an escape.
        return (args == null || args.length == 0) ? text : MessageFormat.format(text, args);
    }
}
