package com.oracle.glcm.patch.auto.db.product.driver.sidb;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;

/**
 * The product driver of a single-instance database session (-sidb): either the system instance a
 * topology run wrote is taken as the session's (createSIDBSystemInstance), or the instance of one
 * database is built again for the home the session names, reading that home.
 */
public class SIDBProductDriver extends ProductDriver {
    private static final Logger logger = Logger.getLogger(SIDBProductDriver.class.getName());
    private SIDatabase sidb;
    private String oracleHome;

    /**
     * Leaves sidb and oracleHome null; buildSystemInstance then passes a null SID and port.
     */
    public SIDBProductDriver() {
    }

    public SIDBProductDriver(SIDatabase sidb, String oracleHome) {
        this.sidb = sidb;
        this.oracleHome = oracleHome;
    }

    /** The database's system instance, read from its home (SID and port of the database given). */
    @Override
    public SystemInstance buildSystemInstance() {
        // A null database gives null SID and port to OUISIDBProductDriver.
        String sid = sidb == null ? null : sidb.getSID();
        String port = sidb == null ? null : sidb.getPort();
        logger.info("Building the system instance of database " + sid + " in " + oracleHome);
        ti = new OUISIDBProductDriver(oracleHome, sid, port).buildSystemInstance();
        return ti;
    }

    /**
     * Reads the system instance file and makes it, with its configuration graph rooted at this
     * host, the patch planner's.
     */
    public void createSIDBSystemInstance(File systemInstanceFile) throws FileNotFoundException {
        // A missing file throws FileNotFoundException to the caller before the planner is changed.
        ti = new SystemInstance().readFile(systemInstanceFile);
        List<Host> hosts = ti.getTargetsOfType(Host.class);
        // The first Host is taken as this host; an instance with no hosts roots the graph at a
        // null host.
        Host localHost = hosts.isEmpty() ? null : hosts.get(0);
        // The planner gets the instance and a graph built from that same instance, so the two
        // agree.
        PatchPlanner.getInstance().setSystemInstance(ti);
        PatchPlanner.getInstance().setConfigGraph(new ConfigGraph(ti, localHost));
    }
}
