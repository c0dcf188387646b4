/*
 * Keeps the de-install record of a home in inventory/deinstallinfo.xml. It holds reference counts
 * of shared files that installs overwrote, and lists of extra files each component or feature set
 * created. Callers load the record with getDeInstallInfoFromHome, which gives an empty record when
 * the file is absent. They change it through updateDeInstallRefCounts,
 * addExtraFilesToDeInstallInfo or removeFeatureSetFiles, then write it back with
 * saveDeInstallInfoToHome or saveMergedDeInstallInfo. Two private helpers hold the bookkeeping
 * rules: addRefCount keeps only positive counts, and getExtraFiles finds or creates the single
 * entry per name, version and feature flag.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads, merges and writes the de-install information of a home (inventory/deinstallinfo.xml).
 */
public class DeInstallInfoHelper extends GdrHelper<DeInstallInfo>
{
    public static final String DEINSTALL_INFO_FILE = "deinstallinfo.xml";

    private static DeInstallInfoHelper _instance;

    private DeInstallInfoHelper(ClassLoader classLoader)
    {
        super(DeInstallInfo.class, classLoader);
    }

    public static synchronized DeInstallInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new DeInstallInfoHelper(null);
        }
        return _instance;
    }

    public static DeInstallInfoHelper getInstance(ClassLoader classLoader)
    {
        // A non-null loader gets a fresh, unshared helper on each call; only the null case returns
        // the singleton.
        return classLoader == null ? getInstance() : new DeInstallInfoHelper(classLoader);
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/dei";
    }

    public String getRootElement()
    {
        return "deinstall-info";
    }

    public String getPath()
    {
        return "";
    }

    public Path getDeInstallInfoFilePath(Path inventoryDir)
    {
        return inventoryDir.resolve(DEINSTALL_INFO_FILE);
    }

    public DeInstallInfo getDeInstallInfo(Path file) throws DataHandlerException
    {
        return (DeInstallInfo) getRootWrapper(file);
    }

    /**
     * The de-install information of the home; empty when it has none.
     */
    public static DeInstallInfo getDeInstallInfoFromHome(Path home) throws DataHandlerException
    {
        // Being static, this always uses the shared singleton, never a helper tied to a class
        // loader.
        Path file = getInstance().getDeInstallInfoFilePath(home.resolve(Home.INVENTORY_DIR));
        // A missing file yields a new empty record, so a home with no de-install history needs no
        // special handling.
        return Files.isRegularFile(file) ? getInstance().getDeInstallInfo(file) : new DeInstallInfo();
    }

    public static void saveDeInstallInfoToHome(DeInstallInfo info, Path home) throws DataHandlerException
    {
        // Overwrites the file with the record as given; saveMergedDeInstallInfo is the variant
        // that keeps what the file already holds.
        getInstance().save(info, getInstance().getDeInstallInfoFilePath(home.resolve(Home.INVENTORY_DIR)));
    }

    /**
     * Adds what info records to what the file holds, and writes the result to the file.
     */
    public void saveMergedDeInstallInfo(DeInstallInfo info, Path file) throws DataHandlerException
    {
        // Starts from the file's current content so that entries already written there are kept.
        DeInstallInfo merged = Files.isRegularFile(file) ? getDeInstallInfo(file) : new DeInstallInfo();
        for (DeInstallInfo.SharedFile shared : info.getSharedFiles())
        {
            // Counts are added, not replaced: a file counted 2 on disk and 1 in info ends at 3.
            addRefCount(merged, shared.getPath(), shared.getRefCount());
        }
        for (DeInstallInfo.ExtraFiles extra : info.getExtraFiles())
        {
            DeInstallInfo.ExtraFiles target = getExtraFiles(merged, extra.getName(), extra.getVersion(), extra.isFeature());
            for (String f : extra.getFiles())
            {
                // Extra file lists act as sets, so a path already recorded for that entry is not
                // added again.
                if (!target.getFiles().contains(f))
                {
                    target.getFiles().add(f);
                }
            }
        }
        save(merged, file);
    }

    /**
     * Counts the files (destinations relative to the home) overwritten by an install as used by
     * one more item each (or, without increment, one less).
     */
    public void updateDeInstallRefCounts(DeInstallInfo info, Map<String, Integer> overwritten, boolean increment)
    {
        if (overwritten != null)
        {
            for (Map.Entry<String, Integer> e : overwritten.entrySet())
            {
                // A decrement passes the negated count, so a value of 1 removes one user;
                // addRefCount drops the entry once it falls to zero or below.
                addRefCount(info, e.getKey(), increment ? e.getValue() : -e.getValue());
            }
        }
    }

    /**
     * Records files an item made outside its targets, to be removed with it.
     */
    /**
     * As addExtraFilesToDeInstallInfo on the deinstall info of the home, which is saved.
     */
    public void addExtraFilesToDeInstallInfo(File home, String name, String version, Collection<File> files,
                                             boolean isFeature) throws GdrException, DataHandlerException
    {
        // Converts the files to paths, loads the home's record, adds to it and saves it straight
        // back, so the file on disk changes within this call.
        Collection<Path> paths = new java.util.ArrayList<Path>();
        for (File f : files)
        {
            paths.add(f.toPath());
        }
        DeInstallInfo info = getDeInstallInfoFromHome(home.toPath());
        addExtraFilesToDeInstallInfo(info, name, version, paths, isFeature, home.toPath());
        saveDeInstallInfoToHome(info, home.toPath());
    }

    public void addExtraFilesToDeInstallInfo(DeInstallInfo info, String name, String version, Collection<Path> files,
                                             boolean isFeature, Path home) throws GdrException
    {
        DeInstallInfo.ExtraFiles extra = getExtraFiles(info, name, version, isFeature);
        for (Path file : files)
        {
            // Relative paths are taken against the home and normalized, so a/../b becomes b before
            // the containment check.
            Path abs = home.resolve(file).normalize();
            // Rejects paths that leave the home, such as ../other or an absolute path elsewhere,
            // before anything is recorded.
            if (!abs.startsWith(home.normalize()))
            {
                throw new GdrException("The file " + file + " of " + name + " is not in the home " + home);
            }
            // Stored relative with forward slashes so the record reads the same on every platform;
            // lib\x.jar becomes lib/x.jar.
            String rel = home.normalize().relativize(abs).toString().replace(File.separatorChar, '/');
            if (!extra.getFiles().contains(rel))
            {
                extra.getFiles().add(rel);
            }
        }
    }

    /**
     * Removes the extra files of the feature set from the home and from the information.
     */
    public static void removeFeatureSetFiles(DeInstallInfo info, Home home, FeatureSet feature) throws IOException
    {
        // The explicit iterator allows entries to be removed during the loop without
        // ConcurrentModificationException.
        for (Iterator<DeInstallInfo.ExtraFiles> it = info.getExtraFiles().iterator(); it.hasNext();)
        {
            DeInstallInfo.ExtraFiles extra = it.next();
            // Only feature entries match, so a component entry with the same name and version is
            // left alone.
            if (extra.isFeature() && extra.getName().equals(feature.getName()) && feature.getVersion().equals(extra.getVersion()))
            {
                for (String f : extra.getFiles())
                {
                    // Each stored path is relative to the home, in the form
                    // addExtraFilesToDeInstallInfo records, so it is resolved against the home
                    // before deletion.
                    NioDelete.delete(home.getHomePath().resolve(f));
                }
                // The entry is dropped only after all its files are deleted; if a deletion throws,
                // the entry stays in the record.
                it.remove();
            }
        }
    }

    /**
     * Adjusts an existing entry and removes it at zero or below; for instance, a count of 1 plus
     * -1 gives 0 and drops the entry. An unknown path is added only for a positive count, so
     * decrementing a path that was never counted has no effect.
     */
    private static void addRefCount(DeInstallInfo info, String path, int count)
    {
        for (Iterator<DeInstallInfo.SharedFile> it = info.getSharedFiles().iterator(); it.hasNext();)
        {
            DeInstallInfo.SharedFile shared = it.next();
            if (shared.getPath().equals(path))
            {
                shared.setRefCount(shared.getRefCount() + count);
                if (shared.getRefCount() <= 0)
                {
                    it.remove();
                }
                return;
            }
        }
        if (count > 0)
        {
            info.getSharedFiles().add(new DeInstallInfo.SharedFile(path, count));
        }
    }

    private static DeInstallInfo.ExtraFiles getExtraFiles(DeInstallInfo info, String name, String version, boolean feature)
    {
        for (DeInstallInfo.ExtraFiles extra : info.getExtraFiles())
        {
            // Versions are compared with Objects.equals, so two entries with a null version match
            // each other.
            if (extra.getName().equals(name) && java.util.Objects.equals(version, extra.getVersion()) && extra.isFeature() == feature)
            {
                return extra;
            }
        }
        // The new entry is appended to info itself, so callers always get an entry that is already
        // part of the record.
        DeInstallInfo.ExtraFiles extra = new DeInstallInfo.ExtraFiles(name, version, feature);
        info.getExtraFiles().add(extra);
        return extra;
    }
}
