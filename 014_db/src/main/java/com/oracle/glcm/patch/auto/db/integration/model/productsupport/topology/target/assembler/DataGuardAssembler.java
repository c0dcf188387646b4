package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.assembler;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.List;
import java.util.logging.Logger;

/**
 * Picks the targets of a Data Guard configuration (-dg, or the primary database that a shard space
 * resolves to): its primary database, the standby databases of the same database name, and the
 * Grid Infrastructure that runs them. The configuration is named by its own name or by the name
 * of its primary, compared case-insensitively; the configurations are those of the topology file,
 * else those of the system instance.
 */
public class DataGuardAssembler extends TargetAssembler {
    private static final Logger _log = Logger.getLogger(DataGuardAssembler.class.getName());
    private final List<DataGuard> dataGuards;
    private final String parentid;

    /**
     * dataGuards may be null or empty, in which case the system instance's configurations are
     * used. parentid only appears in log text.
     */
    public DataGuardAssembler(List<DataGuard> dataGuards, String parentid) {
        this.dataGuards = dataGuards;
        this.parentid = parentid;
    }

    @Override
    protected boolean isDatabaseRequired(AbstractBaseTarget database, SystemInstance systemInstance,
            String dataGuardOption) {
        List<DataGuard> candidates = dataGuards;
        if (candidates == null || candidates.isEmpty()) {
            candidates = systemInstance.getTargetsOfType(DataGuard.class);
        }
        for (DataGuard dataGuard : candidates) {
            AbstractBaseTarget primary = dataGuard.getPrimary();
            // Configurations without a primary never match. The option may be the configuration
            // name or the primary name, ignoring case; isShardRequired never passes null.
            if (primary == null || !(dataGuardOption.equalsIgnoreCase(dataGuard.getName())
                    || dataGuardOption.equalsIgnoreCase(primary.getName()))) {
                continue;
            }
            // Matches when it is the same object, or when the name (case-sensitive here, unlike
            // the option) and the host both match.
            if (primary == database || (database.getName() != null && database.getName().equals(primary.getName())
                    && String.valueOf(database.getHostName()).equals(primary.getHostName()))) {
                return true;
            }
            // A standby matches by database name, ignoring case. A primary with no database name
            // never matches, since equalsIgnoreCase(null) is false.
            if (isStandby(database) && getDatabaseName(database) != null
                    && getDatabaseName(database).equalsIgnoreCase(getDatabaseName(primary))) {
                _log.finer("Standby " + database.getName() + " of Data Guard " + dataGuard.getName()
                        + (parentid == null ? "" : " (parent session " + parentid + ")"));
                return true;
            }
        }
        // The first matching configuration decides the result; false when none matches.
        return false;
    }

    /**
     * Only single-instance and RAC databases can be standbys; any other target is never one.
     */
    private static boolean isStandby(AbstractBaseTarget database) {
        if (database instanceof SIDatabase) {
            return ((SIDatabase) database).getStandby();
        } else if (database instanceof RACDatabase) {
            return ((RACDatabase) database).getStandby();
        }
        return false;
    }

    private static String getDatabaseName(AbstractBaseTarget database) {
        if (database instanceof SIDatabase) {
            return ((SIDatabase) database).getDatabaseName();
        } else if (database instanceof RACDatabase) {
            return ((RACDatabase) database).getDatabaseName();
        }
        return null;
    }
}
