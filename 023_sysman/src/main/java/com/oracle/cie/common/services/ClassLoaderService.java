package com.oracle.cie.common.services;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Tells where classes were loaded from.
 */
public class ClassLoaderService
{
    private static final ClassLoaderService INSTANCE = new ClassLoaderService();

    private ClassLoaderService()
    {
    }

    public static ClassLoaderService getInstance()
    {
        return INSTANCE;
    }

    /**
     * The jar or class folder the class was loaded from, or null when that is not known.
     */
    public File locateClass(Class<?> c)
    {
        // A class may have no code source, or a code source with no location, as can happen for
        // classes of the boot class path.
        CodeSource source = c.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null)
        {
            return null;
        }
        try
        {
            // toURI fails on a location with unescaped characters, and File(URI) rejects URIs that
            // are not file: URIs.
            return new File(source.getLocation().toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return null;
        }
    }
}
