/*
 * Records which patches analysis found on which target types, in a properties file named after the
 * session, then turns those records into single-patch packages in the planner's bag. initialize
 * must set the session id before either step, because the file name depends on it. Each method
 * re-reads the file, so records written by earlier calls are merged rather than lost.
 */
package com.oracle.glcm.patch.auto.db.framework.idprocessor;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.patchmodel.OPatchSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * For a rollback by patch id, where no patch location is given: the patches the analysis found
 * on each target (id, location, target type) are recorded in a file of the session, and the
 * planner's patch bag is made from them.
 */
public class PatchIDProcessor {
    private static final Logger logger = Logger.getLogger(PatchIDProcessor.class.getName());
    private static PatchIDProcessor instance;

    private String sessionID;

    public static synchronized PatchIDProcessor getInstance() {
        if (instance == null) {
            instance = new PatchIDProcessor();
        }
        return instance;
    }

    public synchronized void initialize(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getAnalyzedPatchInfoFile() {
        String home;
        try {
            home = OPatchAutoHelper.getOPatchAutoHome();
        } catch (OPatchAutoException e) {
            // When the opatchauto home cannot be found, the working directory stands in as the
            // base.
            home = System.getProperty("user.dir");
        }
        return home + File.separator + "cfgtoollogs" + File.separator + "opatchautodb" + File.separator
               + "analyzedpatchinfo_" + sessionID + ".properties";
    }

    /** Records the patches the analysis found on the target (patch id -> location, target type). */
    public synchronized void updateAnalyzedPatchDetails(PatchTarget target, List<OPatchPatchInfo> patchInfoList) {
        // The records of earlier calls, including those for other targets, are read back and kept;
        // the file is then rewritten whole.
        Properties props = load();
        for (OPatchPatchInfo info : patchInfoList) {
            String key = info.getPatchID();
            String types = props.getProperty(key + ".types", "");
            // Wrapping both sides in commas matches whole entries only. With types "CRS,DB",
            // target "DB" finds ",DB," and is not added again, but "RAC" is appended, giving
            // "CRS,DB,RAC".
            if (!(("," + types + ",").contains("," + target.getType() + ","))) {
                types = types.isEmpty() ? target.getType() : types + "," + target.getType();
            }
            props.setProperty(key + ".types", types);
            // A null location keeps any location an earlier call recorded.
            if (info.getPatchLocation() != null) {
                props.setProperty(key + ".location", info.getPatchLocation());
            }
        }
        File f = new File(getAnalyzedPatchInfoFile());
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "patches analyzed in session " + sessionID);
        } catch (IOException e) {
            // A write failure is only logged, so the analysis goes on without the record.
            logger.info("Cannot write " + f + ": " + e.getMessage());
        }
    }

    /** Puts the recorded patches into the planner's patch bag, one single patch each. */
    public synchronized void updatePatchPackage() {
        Properties props = load();
        Map<String, OPatchSingleton> patches = new LinkedHashMap<String, OPatchSingleton>();
        for (String name : props.stringPropertyNames()) {
            // Both "12345.types" and "12345.location" give id "12345"; the second key is skipped
            // below. Using the last dot keeps ids that contain dots whole.
            String id = name.substring(0, name.lastIndexOf('.'));
            if (patches.containsKey(id)) {
                continue;
            }
            OPatchSingleton patch = new OPatchSingleton();
            patch.setPatchID(id);
            // This is null when no location was ever recorded for the patch.
            patch.setPatchLocation(props.getProperty(id + ".location"));
            List<String> targets = new ArrayList<String>();
            // Empty pieces are dropped, so a patch without types gets an empty target list.
            for (String t : props.getProperty(id + ".types", "").split(",")) {
                if (!t.isEmpty()) {
                    targets.add(t);
                }
            }
            patch.setApplicableTargets(targets);
            patches.put(id, patch);
        }
        PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
        // The bag receives the patches in the iteration order of stringPropertyNames, which is not
        // specified.
        for (OPatchSingleton patch : patches.values()) {
            bag.addPatchPackage(patch);
        }
    }

    private Properties load() {
        Properties props = new Properties();
        File f = new File(getAnalyzedPatchInfoFile());
        // A missing file gives empty properties, and a read failure is only logged.
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (IOException e) {
                logger.info("Cannot read " + f + ": " + e.getMessage());
            }
        }
        return props;
    }
}
