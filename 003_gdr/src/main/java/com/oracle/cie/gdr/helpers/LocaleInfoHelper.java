package com.oracle.cie.gdr.helpers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The languages an install may be for: English (id 0), then the locales of the JVM, numbered in
 * the order of their names.
 */
public class LocaleInfoHelper
{
    private static final LocaleInfoHelper INSTANCE = new LocaleInfoHelper();

    private final Map<Integer, Locale> _locales = new LinkedHashMap<Integer, Locale>();

    private LocaleInfoHelper()
    {
        // English is always id 0, whatever locales the JVM offers.
        _locales.put(0, Locale.ENGLISH);
        Locale[] available = Locale.getAvailableLocales();
        // Sorting by name makes the numbering repeatable for one set of locales; a JVM with other
        // locales numbers them differently.
        java.util.Arrays.sort(available, java.util.Comparator.comparing(Locale::toString));
        for (Locale locale : available)
        {
            // Skips the root locale, whose name is empty, and English, already at 0.
            if (!locale.toString().isEmpty() && !_locales.containsValue(locale))
            {
                _locales.put(_locales.size(), locale);
            }
        }
    }

    public static LocaleInfoHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * The locales of a comma separated list such as "en,fr,pt_BR".
     */
    public Set<Locale> getLocaleSetFromStr(String locales)
    {
        Set<Locale> set = new LinkedHashSet<Locale>();
        for (String s : locales.split(","))
        {
            s = s.trim();
            if (!s.isEmpty())
            {
                // With limit 2, "pt_BR" gives language "pt" and country "BR"; in "a_b_c"
                // everything after the first underscore, "b_c", goes to the country.
                String[] parts = s.split("_", 2);
                set.add(parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
            }
        }
        return set;
    }

    /**
     * The ids of the named locales (as Locale.toString gives them), with their locales.
     */
    public Map<Integer, Locale> getLocaleIds(Set<String> names)
    {
        Map<Integer, Locale> ids = new LinkedHashMap<Integer, Locale>();
        // The result is ordered by id, not by names; names with no known locale are left out.
        for (Map.Entry<Integer, Locale> e : _locales.entrySet())
        {
            if (names.contains(e.getValue().toString()))
            {
                ids.put(e.getKey(), e.getValue());
            }
        }
        return ids;
    }

    /**
     * The locale of the id; null for an unknown id.
     */
    public Locale getLocale(int id)
    {
        return _locales.get(id);
    }
}
