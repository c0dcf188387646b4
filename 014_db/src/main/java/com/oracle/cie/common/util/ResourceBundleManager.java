package com.oracle.cie.common.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Groups resource bundles by namespace; a key is looked up in the bundles of its namespace in
 * the order they were added. A namespace may have a prefix for its published message ids.
 */
public class ResourceBundleManager
{
    /**
     * A LinkedHashMap per namespace keeps the adding order, which decides the winner when two
     * bundles have the same key.
     */
    private static final Map<String, Map<String, ResourceBundle>> _bundles = new HashMap<String, Map<String, ResourceBundle>>();
    private static final Map<String, String> _prefixes = new HashMap<String, String>();

    public static void manageBundle(String namespace, String bundleName)
    {
        manageBundle(namespace, bundleName, ResourceBundleManager.class.getClassLoader());
    }

    /**
     * Adds the bundle to the namespace; adding the same bundle name again has no effect.
     *
     * @throws MissingResourceException when the bundle cannot be found
     */
    public static synchronized void manageBundle(String namespace, String bundleName, ClassLoader classLoader)
    {
        Map<String, ResourceBundle> bundles = _bundles.get(namespace);
        if (bundles == null)
        {
            bundles = new LinkedHashMap<String, ResourceBundle>();
            _bundles.put(namespace, bundles);
        }
        if (!bundles.containsKey(bundleName))
        {
            // The bundle is loaded for the default locale at the time it is added; a later locale
            // change does not reload it.
            bundles.put(bundleName, ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader));
        }
    }

    public static void manageBundles(String namespace, String[] bundleNames)
    {
        for (String bundleName : bundleNames)
        {
            // Each name is loaded through this class's class loader. A missing bundle throws, and
            // the names after it are not added.
            manageBundle(namespace, bundleName);
        }
    }

    public static synchronized void setPrefix(String namespace, String prefix)
    {
        _prefixes.put(namespace, prefix);
    }

    public static synchronized String getPrefix(String namespace)
    {
        return _prefixes.get(namespace);
    }

    /**
     * The text of the key, formatted with the arguments when there are any; the key itself when
     * no bundle of the namespace has it.
     */
    public static String getString(String namespace, String key, Object... args)
    {
        String text = null;
        // The loop walks a copy, so the lookup runs outside the lock while other threads add
        // bundles.
        for (ResourceBundle bundle : getBundles(namespace))
        {
            if (bundle.containsKey(key))
            {
                text = bundle.getString(key);
                break;
            }
        }
        if (text == null)
        {
            // A missing entry shows up as its key rather than as null or an exception.
            return key;
        }
        // MessageFormat is applied only with arguments, so without them the text is returned raw:
        // "It''s" keeps both quotes and "{0}" stays literal.
        return args != null && args.length > 0 ? MessageFormat.format(text, args) : text;
    }

    /**
     * Whether a bundle of the namespace has the key.
     */
    public static boolean containsKey(String namespace, String key)
    {
        for (ResourceBundle bundle : getBundles(namespace))
        {
            if (bundle.containsKey(key))
            {
                return true;
            }
        }
        return false;
    }

    private static synchronized List<ResourceBundle> getBundles(String namespace)
    {
        Map<String, ResourceBundle> bundles = _bundles.get(namespace);
        // The caller gets a copy it can walk without the lock. An unknown namespace gives an empty
        // list.
        return bundles != null ? new ArrayList<ResourceBundle>(bundles.values()) : new ArrayList<ResourceBundle>();
    }
}
