package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.UUID;

/**
 * Base of the product drivers: a driver discovers the products installed and configured on the
 * system and describes them as a system instance (ti); what it found on the local node is kept
 * in localInfo.
 */
public abstract class ProductDriver {
    protected SystemInstance ti;
    protected LocalInfo localInfo;

    /**
     * Discovers the system and returns the system instance describing it.
     */
    public abstract SystemInstance buildSystemInstance();

    /**
     * Builds the system instance and keeps it as this driver's instance.
     */
    public SystemInstance constructSystemInstance() {
        // Each call discovers the system again and replaces the kept instance.
        ti = buildSystemInstance();
        return ti;
    }

    public LocalInfo getLocalInfo() {
        return localInfo;
    }

    /**
     * Gives a newly made target the values every target of the model carries: a unique id, its
     * name as display name and its class as type.
     */
    protected void defaultValues(AbstractBaseTarget target) {
        // The display name is taken from the name now, so the target's name must be set before
        // this call.
        target.setId("ID_" + UUID.randomUUID().toString());
        target.setDisplayName(target.getName());
        target.setType(target.getClass().getName());
    }

    /**
     * A copy of a home found in the local inventory, for one host of a home that is not shared:
     * the same home data under a new id, without hosts.
     */
    protected OracleHome copyHome(OracleHome oh) {
        OracleHome copy = new OracleHome();
        copy.setName(oh.getName());
        copy.setVersion(oh.getVersion());
        copy.setOwner(oh.getOwner());
        copy.setHostName(oh.getHostName());
        copy.setDescription(oh.getDescription());
        copy.setPath(oh.getPath());
        copy.setHomeType(oh.getHomeType());
        copy.setHomeName(oh.getHomeName());
        copy.setUniqueId(oh.getUniqueId());
        copy.setARUId(oh.getARUId());
        copy.setCentralInvPtr(oh.getCentralInvPtr());
        copy.setInventoryLocation(oh.getInventoryLocation());
        copy.setOracleBaseLocation(oh.getOracleBaseLocation());
        copy.setTopLevelOUI(oh.getTopLevelOUI());
        // A copy stands for one host, so it is never marked shared.
        copy.setIsShared(false);
        // Gives the copy a new id. It also overwrites display name and type, so those two are set
        // back from the original right after.
        defaultValues(copy);
        copy.setDisplayName(oh.getDisplayName());
        copy.setType(oh.getType());
        return copy;
    }
}
