package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.pch.Patch;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads and names the patch records of a metadata home (patches/patchId.xml).
 */
public class PatchHelper extends GdrHelper<Patch>
{
    public static final String PATCHES_DIR = "patches";

    private static PatchHelper _instance;

    private PatchHelper(ClassLoader classLoader)
    {
        super(Patch.class, classLoader);
    }

    public static synchronized PatchHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new PatchHelper(null);
        }
        return _instance;
    }

    public static PatchHelper getInstance(ClassLoader classLoader)
    {
        return classLoader == null ? getInstance() : new PatchHelper(classLoader);
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/pch";
    }

    public String getRootElement()
    {
        return "patch";
    }

    public String getPath()
    {
        return PATCHES_DIR;
    }

    public String getPatchFileName(String patchId)
    {
        return patchId + ".xml";
    }

    /**
     * The patch records under the metadata home; none when it has no patches folder.
     */
    public Set<Patch> getPatches(File metaDataHome) throws IOException, DataHandlerException
    {
        Set<Patch> patches = new LinkedHashSet<Patch>();
        Path dir = metaDataHome.toPath().resolve(getPath());
        if (Files.isDirectory(dir))
        {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml"))
            {
                for (Path file : files)
                {
                    patches.add((Patch) getRootWrapper(file));
                }
            }
        }
        return patches;
    }
}
