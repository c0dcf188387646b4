package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.LocaleInfoHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The languages an operation is for; English when none is given.
 */
public class LocaleService
{
    private final Set<String> _locales = new LinkedHashSet<String>();

    public LocaleService(Collection<Integer> localeIds)
    {
        // Null or empty means English, which is named "en".
        if (localeIds == null || localeIds.isEmpty())
        {
            _locales.add(Locale.ENGLISH.toString());
            return;
        }
        for (int id : localeIds)
        {
            Locale locale = LocaleInfoHelper.getInstance().getLocale(id);
            // Ids the helper has no locale for are skipped. If every id is unknown, the set is
            // empty rather than English.
            if (locale != null)
            {
                _locales.add(locale.toString());
            }
        }
    }

    /**
     * The locales of the operation, named as "fr" or "pt_BR".
     */
    public Set<String> getLocales()
    {
        return _locales;
    }

    /**
     * Whether the named locale (as "fr" or "pt_BR") is among those of the operation.
     */
    public boolean contains(String locale)
    {
        // The match is exact, so "pt_BR" does not match "pt".
        return _locales.contains(locale);
    }
}
