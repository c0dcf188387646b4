package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

/**
 * Composes the system instance of a sharded database (-sdb) from the description of its shard
 * catalog given with -topology (a system-instance XML holding the sharded database, its shard
 * spaces, shard groups, Data Guard configurations, shards and their hosts and homes), writes it to
 * the session's config XML and hands it to the patch planner. Whether the catalog holds a sharded
 * database is checked by the build-topology validators.
 */
public class SDBSysInstComposer {
    private static final Logger _log = Logger.getLogger(SDBSysInstComposer.class.getName());
    private final OPatchAutoOptions options;
    private final File configFile;

    /**
     * configFile is where the composed system instance is written, and it is overwritten.
     */
    public SDBSysInstComposer(OPatchAutoOptions options, File configFile) {
        this.options = options;
        this.configFile = configFile;
    }

    /**
     * The planner receives the instance only after it has been written to configFile.
     */
    public void createShardedSystemInstance() throws OPatchAutoException {
        OPatchAutoOption topologyOption = options.getOption("topology");
        String catalogPath = topologyOption == null ? null : topologyOption.getValue();
        // Without -topology this fails with 72098 before any file is touched.
        if (StringUtil.isNullOrEmpty(catalogPath, true)) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72098)));
        }
        File catalogFile = new File(catalogPath);
        // A missing file is reported with its absolute path; a FileNotFoundException from readFile
        // reports the exception message instead.
        if (!catalogFile.exists()) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72097),
                    catalogFile.getAbsolutePath()));
        }
        try {
            SystemInstance systemInstance = new SystemInstance().readFile(catalogFile);
            systemInstance.writeFile(configFile);
            PatchPlanner.getInstance().setSystemInstance(systemInstance);
            _log.fine("Sharded system instance written to " + configFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72097),
                    e.getMessage()));
        }
    }
}
