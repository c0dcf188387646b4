package com.oracle.glcm.patch.auto.db.framework.patchinfostore;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * What a patching session recorded about itself, kept in a file so that every process of the
 * session (root and non-root, each node) sees it: the patch location, and per patch target
 * (host, home, type) whether it was skipped and properties found out about it (such as a shared
 * home).
 */
public class PatchingSessionInfoStore {
    private static final Logger logger = Logger.getLogger(PatchingSessionInfoStore.class.getName());
    private static final String PATCH_LOCATION = "patch.location";
    /**
     * Made on first use by getInstance, which is synchronized.
     */
    private static PatchingSessionInfoStore instance;

    /** Properties recorded for a patch target. */
    public enum PatchTargetProperty { SHARED }

    private String sessionID;
    /**
     * load() overlays the file on this copy and never removes keys; only initialize clears it.
     */
    private final Properties props = new Properties();

    public static synchronized PatchingSessionInfoStore getInstance() {
        if (instance == null) {
            instance = new PatchingSessionInfoStore();
        }
        return instance;
    }

    /**
     * Opens the store of the session: what an earlier process of the session recorded is read,
     * and the patch location is recorded when one is given.
     */
    public synchronized void initialize(String sessionID, String patchLocation) {
        this.sessionID = sessionID;
        // Clearing first drops what an earlier session of this process held, before this session's
        // file is read.
        props.clear();
        load();
        // A null or empty location keeps whatever location the file already holds.
        if (patchLocation != null && patchLocation.length() > 0) {
            props.setProperty(PATCH_LOCATION, patchLocation);
            save();
        }
    }

    /** The session's store file under opatchauto's cfgtoollogs. */
    private String getPatchInfoFile() {
        // Falls back to the working directory when the opatchauto home is unknown. Session s1
        // gives .../opatchautodb/patchinfo_s1.properties.
        String home;
        try {
            home = OPatchAutoHelper.getOPatchAutoHome();
        } catch (OPatchAutoException e) {
            home = System.getProperty("user.dir");
        }
        return home + File.separator + "cfgtoollogs" + File.separator + "opatchautodb" + File.separator
               + "patchinfo_" + sessionID + ".properties";
    }

    public synchronized String getPatchLocation() {
        return props.getProperty(PATCH_LOCATION);
    }

    /**
     * Host h1, home /u01/db, type db and "skipped" give "target.h1|/u01/db|db.skipped".
     */
    private static String key(PatchTarget target, String what) {
        return "target." + target.getHost().getHost() + "|" + target.getHome().getLocation() + "|" + target.getType()
               + "." + what;
    }

    public synchronized void updatePatchTargetStatus(PatchTarget target, Boolean skipped) {
        // Re-reads the file before saving, so keys that other processes of the session wrote since
        // the last read are written back rather than lost.
        load();
        // A null skipped is stored as false.
        props.setProperty(key(target, "skipped"), String.valueOf(Boolean.TRUE.equals(skipped)));
        save();
    }

    /** True when the session recorded the target as skipped. */
    public synchronized boolean skipPatchTarget(PatchTarget target) {
        load();
        // A target with nothing recorded reads as not skipped.
        return Boolean.parseBoolean(props.getProperty(key(target, "skipped")));
    }

    public synchronized void updatePatchTargetProperty(PatchTarget target, PatchTargetProperty property, String value) {
        load();
        props.setProperty(key(target, property.name()), value);
        save();
    }

    /** The value recorded for the target's property, or null. */
    public synchronized String getUpdatedProperty(PatchTarget target, PatchTargetProperty property) {
        load();
        return props.getProperty(key(target, property.name()));
    }

    private void load() {
        // Before initialize no file is read or written; values set then live only in this
        // process's memory.
        if (sessionID == null) {
            return;
        }
        File f = new File(getPatchInfoFile());
        if (!f.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException e) {
            logger.info("Cannot read " + f + ": " + e.getMessage());
        }
    }

    private void save() {
        if (sessionID == null) {
            return;
        }
        File f = new File(getPatchInfoFile());
        // A failed write is only logged; the value then stays only in this process's memory.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "opatchauto session " + sessionID);
        } catch (IOException e) {
            logger.info("Cannot write " + f + ": " + e.getMessage());
        }
    }
}
