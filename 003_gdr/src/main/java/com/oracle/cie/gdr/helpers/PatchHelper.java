/*
 * Handles patch records and patch archives of a metadata home. getPatches parses every xml file in
 * the patches folder. extractPatch unpacks one zip and rejects entries that would land outside the
 * destination. extractPatches goes through a folder of sources, or a single file, in path order,
 * unpacks zip archives and copies unpacked patch folders, then reports the subfolders of the
 * destination.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
        // A null loader falls back to the shared instance; any other loader gets a new helper on
        // each call.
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
        // Records are named by patch id alone: id 12345 gives 12345.xml, unlike the name_version
        // files of other kinds.
        return patchId + ".xml";
    }

    /**
     * The patch records under the metadata home; none when it has no patches folder.
     */
    public Set<Patch> getPatches(File metaDataHome) throws IOException, DataHandlerException
    {
        Set<Patch> patches = new LinkedHashSet<Patch>();
        Path dir = metaDataHome.toPath().resolve(getPath());
        // A missing folder, or a plain file of that name, gives an empty set instead of an error.
        if (Files.isDirectory(dir))
        {
            // The glob takes only names ending in .xml, in an order the file system chooses; one
            // file that fails to parse stops the whole read with DataHandlerException.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml"))
            {
                for (Path file : files)
                {
                    // The LinkedHashSet keeps records in read order, and of records that are equal
                    // only the first is kept.
                    patches.add((Patch) getRootWrapper(file));
                }
            }
        }
        return patches;
    }

    /**
     * Unpacks the patch archive (a zip) into the folder.
     */
    public void extractPatch(File archive, File dest) throws GdrException
    {
        // Made absolute and normalized so that the startsWith check below compares paths of the
        // same form.
        Path base = dest.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath())))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
            {
                // Normalizing collapses .. segments: with dest /tmp/p, an entry ../x becomes
                // /tmp/x, which fails the check and stops the unpacking, and files already written
                // are left in place.
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base))
                {
                    throw new GdrException("The entry " + entry.getName() + " of " + archive + " lies outside " + dest);
                }
                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                }
                else
                {
                    // A zip may list a file without an entry for its folder, so the parent is
                    // created here.
                    Files.createDirectories(target.getParent());
                    // ZipInputStream ends at the end of the current entry, so only that entry's
                    // bytes are copied; an existing file is replaced.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch (IOException e)
        {
            throw new GdrException("Unable to unpack the patch " + archive + ": " + e.getMessage(), e);
        }
    }

    /**
     * Puts each patch of the folder (a zip archive, which is unpacked, or an unpacked patch folder,
     * one holding etc/config/inventory.xml, which is copied) into dest; a zip archive given as
     * patches is unpacked itself.
     */
    public void extractPatches(File patches, File dest) throws GdrException
    {
        extractPatches(patches, dest, false);
    }

    /**
     * As extractPatches(patches, dest); with ownFolder, each archive goes into a folder of its own
     * named after it.
     * @return the folders of dest that now hold patches
     */
    public List<File> extractPatches(File patches, File dest, boolean ownFolder) throws GdrException
    {
        // listFiles gives null when the folder cannot be listed, and that case raises the error
        // below; a single file becomes a one-element array.
        File[] sources = patches.isDirectory() ? patches.listFiles() : new File[] { patches };
        if (sources == null)
        {
            throw new GdrException("Unable to read the patches in " + patches);
        }
        // Sorting makes the order of processing fixed, which matters when sources write the same
        // files into dest, because later ones overwrite earlier ones.
        Arrays.sort(sources);
        try
        {
            for (File source : sources)
            {
                String name = source.getName();
                // The extension test ignores case; with ownFolder the last four characters are
                // dropped, so p123_X.ZIP unpacks into dest/p123_X.
                if (source.isFile() && name.toLowerCase().endsWith(".zip"))
                {
                    extractPatch(source, ownFolder ? new File(dest, name.substring(0, name.length() - 4)) : dest);
                }
                else if (new File(source, "etc" + File.separator + "config" + File.separator + "inventory.xml").isFile())
                {
                    copyFolder(source.toPath(), dest.toPath().resolve(name));
                }
            }
        }
        catch (IOException e)
        {
            throw new GdrException("Unable to copy the patches of " + patches + ": " + e.getMessage(), e);
        }
        List<File> folders = new ArrayList<File>();
        // Lists every subfolder of dest, including any that were there before this call; when
        // ownFolder is false, these are the top-level folders of the unpacked content.
        File[] extracted = dest.listFiles(File::isDirectory);
        if (extracted != null)
        {
            Arrays.sort(extracted);
            folders.addAll(Arrays.asList(extracted));
        }
        return folders;
    }

    private static void copyFolder(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            // Files.walk visits a folder before its contents, so each target folder exists before
            // files are copied into it; from itself maps to to.
            for (Path file : (Iterable<Path>) files::iterator)
            {
                // The relative part is passed as a string so that to's own file system builds the
                // target path.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    // COPY_ATTRIBUTES keeps file times and, where the platform supports them,
                    // other attributes.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
