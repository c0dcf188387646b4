package oracle.opatchauto.core.binary.systempatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Keeps track, per Oracle Home, of which sub-patches of each system patch are installed. The
 * store is a properties file in the patch storage of the home, mapping a system patch ID to the
 * comma-separated IDs of its installed sub-patches.
 */
public class SystemPatchInformationLoader {

    private static final String STORE_FILE = "opatchauto_systempatch.properties";

    /**
     * The loader keeps no state between calls; the store is read from disk each time.
     */
    private static SystemPatchInformationLoader instance = null;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized SystemPatchInformationLoader getInstance() {
        if (instance == null) {
            instance = new SystemPatchInformationLoader();
        }
        return instance;
    }

    /**
     * The ID of the system patch the patches belong to, or null when none does. For an apply the
     * system patch is the one whose bundle.xml, in a directory above a patch, lists that patch;
     * for a rollback it is the one the store of the home records a patch under.
     */
    public String getSystemPatchID(List<OPatchPatch> patches, boolean isRollback) {
        // The first patch that resolves decides the ID; the patches after it are not checked.
        for (OPatchPatch patch : patches) {
            String id = isRollback ? findInStore(patch) : findInBundle(patch.getPatchLocation());
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Records the sub-patches as installed under the system patch after an apply, or removes them
     * after a rollback; a system patch left with none is dropped from the store.
     */
    public void updateSubpatchInformationStore(String oracleHome, String systemPatchID, List<String> patchIDs,
                                               boolean isRollback) {
        File storeFile = getStoreFile(oracleHome);
        Properties store = load(storeFile);
        // A system patch missing from the store starts from an empty set. With "123=1,2", applying
        // [3] gives "1,2,3", and rolling back [1,2,3] removes the key.
        Set<String> ids = split(store.getProperty(systemPatchID));
        if (isRollback) {
            // Rolling back IDs that are not recorded leaves the set unchanged.
            ids.removeAll(patchIDs);
        } else {
            ids.addAll(patchIDs);
        }
        if (ids.isEmpty()) {
            store.remove(systemPatchID);
        } else {
            // The LinkedHashSet drops duplicates and keeps the order of first insertion.
            store.setProperty(systemPatchID, String.join(",", ids));
        }
        // Creates the patch storage directory when it is missing. The parent is never null, since
        // the file is built with a parent.
        storeFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, "Installed sub-patches of system patches");
        } catch (IOException e) {
            OACLogger.info("Unable to update the system patch information in " + storeFile);
            OACLogger.printStackTrace(e);
        }
    }

    private String findInBundle(String patchLocation) {
        if (patchLocation == null) {
            return null;
        }
        PatchAnalyzer analyzer = new PatchAnalyzer();
        // The walk starts at the parent, so the nearest enclosing bundle.xml is tried first, and
        // one in the patch's own directory is never read.
        for (File dir = new File(patchLocation).getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (!new File(dir, PatchingConstants.BUNDLE_XML).isFile()) {
                continue;
            }
            try {
                SystemPatchBundleXML model = analyzer.analyzePatch(dir.getPath());
                for (PatchAnalyzer.SubPatchInfo info : analyzer.getSubPatchesInfoFromModel(model, null)) {
                    if (OPatchAutoBinaryUtil.comparePaths(info.getPatchLocation(), patchLocation)) {
                        return model.getPatchID();
                    }
                }
            } catch (RuntimeException e) {
                OACLogger.info("Unable to read the system patch at " + dir + ": " + e.getMessage());
            }
        }
        return null;
    }

    private String findInStore(OPatchPatch patch) {
        String oracleHome = patch.getOracleHome();
        // When the patch names no home, the environment's Oracle Home is used instead.
        if (oracleHome == null || oracleHome.length() == 0) {
            oracleHome = OPatchEnv.getOracleHome();
        }
        Properties store = load(getStoreFile(oracleHome));
        // Property order is unspecified, so an ID recorded under two system patches may return
        // either one.
        for (String systemPatchID : store.stringPropertyNames()) {
            if (split(store.getProperty(systemPatchID)).contains(patch.getPatchId())) {
                return systemPatchID;
            }
        }
        return null;
    }

    private File getStoreFile(String oracleHome) {
        return new File(OPatchEnv.getPatchStorageDirectoryPath(oracleHome), STORE_FILE);
    }

    private Properties load(File storeFile) {
        Properties store = new Properties();
        // A missing store gives empty properties. A read error is logged and may leave the
        // properties partly loaded.
        if (storeFile.isFile()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in);
            } catch (IOException e) {
                OACLogger.info("Unable to read the system patch information in " + storeFile);
                OACLogger.printStackTrace(e);
            }
        }
        return store;
    }

    private Set<String> split(String ids) {
        Set<String> set = new LinkedHashSet<String>();
        if (ids != null && ids.length() > 0) {
            // Splits on commas with no trimming, so " 2" and "2" are different IDs. For example,
            // "1,2" gives {1, 2}.
            set.addAll(Arrays.asList(ids.split(",")));
        }
        return set;
    }
}
