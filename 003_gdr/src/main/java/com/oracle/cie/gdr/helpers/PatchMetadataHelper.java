/*
 * Provides one shared reader that parses a patch-metadata root element of its namespace into
 * PatchMetadata, using the base class's getRootWrapper; getPatchMetadata first checks that the
 * path is a regular file.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.pmd.PatchMetadata;

import java.io.File;
import java.io.IOException;

/**
 * Reads the patch-metadata.xml file of a folder of patch archives.
 */
public class PatchMetadataHelper extends GdrHelper<PatchMetadata>
{
    private static PatchMetadataHelper _instance;

    private PatchMetadataHelper(ClassLoader classLoader)
    {
        super(PatchMetadata.class, classLoader);
    }

    public static synchronized PatchMetadataHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new PatchMetadataHelper(null);
        }
        return _instance;
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/pmd";
    }

    public String getRootElement()
    {
        return "patch-metadata";
    }

    public String getPath()
    {
        return ".";
    }

    public PatchMetadata getPatchMetadata(File file) throws IOException, DataHandlerException
    {
        // A missing path or a directory fails here with an IOException naming it, before any
        // parsing is tried.
        if (!file.isFile())
        {
            throw new IOException("No patch metadata file " + file);
        }
        return getRootWrapper(file);
    }
}
