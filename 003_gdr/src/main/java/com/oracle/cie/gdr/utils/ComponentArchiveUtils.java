/*
 * Static helpers for component archives (carbs): they name and match a target by its platforms and
 * locales, unpack the carbs a target needs from the first repository cache that holds each one,
 * and write bare component definitions for components that no archive delivers. The class keeps no
 * state. extractCarbs reads only local cache files, so the carbs must already be in a cache before
 * it is called.
 */
package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;
import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Component archives (carbs: zips laid out as a ship home's Components folder) of repositories.
 */
public class ComponentArchiveUtils
{
    /**
     * Private, because the class holds only static methods and is never instantiated.
     */
    private ComponentArchiveUtils()
    {
    }

    /**
     * The name of the platforms and locales of a target carb: their names sorted, joined by '_'.
     */
    public static String getTargetIdentifier(Set<String> platforms, Set<String> locales)
    {
        // Platforms and locales go into one sorted set, so duplicates collapse and the result does
        // not depend on the order of the input sets: platforms {win64, linux64} with locales {fr,
        // de} give de_fr_linux64_win64.
        Set<String> names = new TreeSet<String>(platforms);
        names.addAll(new TreeSet<String>(locales));
        return String.join("_", names);
    }

    /**
     * Whether a target for the platforms and locales (either may be empty: any) serves one of the
     * target platforms and one of the target locales.
     */
    public static boolean matchesTarget(Set<String> platforms, Set<String> locales,
                                        Collection<PlatformInfoHolder> targetPlatforms,
                                        Collection<LocaleInfoHolder> targetLocales)
    {
        // An empty platform set, or a null target collection, matches; otherwise one target
        // platform whose name is in the set is enough.
        boolean platform = platforms.isEmpty() || targetPlatforms == null;
        if (!platform)
        {
            for (PlatformInfoHolder p : targetPlatforms)
            {
                platform |= platforms.contains(p.getName());
            }
        }
        boolean locale = locales.isEmpty() || targetLocales == null;
        if (!locale)
        {
            for (LocaleInfoHolder l : targetLocales)
            {
                // Locales are compared by the Locale's toString form, such as en_US, so the set
                // must hold that same form.
                locale |= locales.contains(l.getLocale().toString());
            }
        }
        return platform && locale;
    }

    /**
     * Unzips the carbs (found in the cache of the first repository that has them) into the
     * folder.
     */
    public static void extractCarbs(Set<Artifact> carbs, File outputDir, List<Repository> repositories) throws IOException
    {
        for (Artifact carb : carbs)
        {
            File file = null;
            for (Repository repository : repositories)
            {
                // Repositories are tried in list order; the first whose cache holds the carb as a
                // file is used and the rest are skipped.
                File f = carb.getLocalLocation(repository.getCacheLocation());
                if (f.isFile())
                {
                    file = f;
                    break;
                }
            }
            if (file == null)
            {
                throw new IOException("The component archive " + carb + " is in no repository cache.");
            }
            // Normalized once per carb so that each entry's resolved path can be compared against
            // it below.
            Path out = outputDir.toPath().toAbsolutePath().normalize();
            try (ZipFile zip = new ZipFile(file))
            {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                {
                    ZipEntry entry = e.nextElement();
                    Path dest = out.resolve(entry.getName()).normalize();
                    // An entry whose normalized path leaves the output folder, such as one named
                    // ../x, stops the extraction with an IOException, and entries written before
                    // it stay on disk.
                    if (!dest.startsWith(out))
                    {
                        throw new IOException("The entry " + entry.getName() + " of " + file + " is outside the archive.");
                    }
                    if (entry.isDirectory())
                    {
                        Files.createDirectories(dest);
                        continue;
                    }
                    // Parent folders are made here as well, because a zip need not list folder
                    // entries before their files; an existing file is overwritten.
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(entry))
                    {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Writes definitions without files for the components (those no repository delivers).
     */
    public static void createEmptyComponents(Collection<Reference> components, File outputDir) throws DataHandlerException
    {
        ComponentHelper helper = ComponentHelper.getInstance();
        for (Reference ref : components)
        {
            Component component = new Component(ref.getName(), ref.getVersion(), null);
            // Each definition goes into the folder that ComponentHelper assigns to the name and
            // version under outputDir; a failing save stops the loop with DataHandlerException,
            // and the definitions already written stay.
            helper.save(component, helper.getComponentArchiveDir(outputDir.toPath(), ref.getName(), ref.getVersion())
                .resolve(ComponentHelper.getComponentDefFileName()));
        }
    }
}
