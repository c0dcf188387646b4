/*
 * Keeps a sorted map of skipped homes and persists it as a properties file, so a later run can
 * merge it back. Write and read failures are only logged, and a missing file leaves the map as it
 * is.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database homes skipped because their databases are registered as admin or policy managed
 * (home -> database type). The topology run that finds them stores them in the session info folder
 * of the config dir; the patching session reads them back for its summary.
 */
public class AdminPolicyManagedHomeDetails {
    private static final Logger logger = Logger.getLogger(AdminPolicyManagedHomeDetails.class.getName());
    private static final String FILE_NAME = "adminpolicymanagedhomes.properties";

    /**
     * TreeMap keeps the homes sorted by path; adding a home already present replaces its database
     * type.
     */
    private final Map<String, String> homeInformation = new TreeMap<String, String>();

    public void addSkippedHomeToList(Map<String, String> skippedHomes) {
        homeInformation.putAll(skippedHomes);
    }

    public Map<String, String> getHomeInformation() {
        return homeInformation;
    }

    public void storeInformation() {
        File file = getFile();
        file.getParentFile().mkdirs();
        Properties props = new Properties();
        props.putAll(homeInformation);
        // Rewrites the whole file from the current map, so homes only in an older file are lost
        // unless retrieveInformation ran first.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "database homes skipped as admin or policy managed");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to store the skipped homes in " + file, e);
        }
    }

    public void retrieveInformation() {
        File file = getFile();
        // No file means nothing was stored, and the map stays unchanged.
        if (!file.isFile()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // After a failed read, whatever entries were loaded before the failure are still
            // merged below.
            logger.log(Level.WARNING, "Unable to read the skipped homes from " + file, e);
        }
        // Merges into the entries held, and the stored value wins for a home present in both.
        for (String home : props.stringPropertyNames()) {
            homeInformation.put(home, props.getProperty(home));
        }
    }

    private File getFile() {
        // Plain concatenation, so the separators must come from the config dir and the constant.
        return new File(SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + FILE_NAME);
    }
}
