package com.oracle.cie.gdr.locale;

import java.util.Locale;

/**
 * A language an install may be for: its id and locale.
 */
public class LocaleInfoHolder
{
    private final int _id;
    private final Locale _locale;

    public LocaleInfoHolder(int id, Locale locale)
    {
        _id = id;
        _locale = locale;
    }

    public int getId()
    {
        return _id;
    }

    public Locale getLocale()
    {
        return _locale;
    }

    @Override
    public String toString()
    {
        // The locale's own form, such as en_US; the id is not shown.
        return _locale.toString();
    }
}
