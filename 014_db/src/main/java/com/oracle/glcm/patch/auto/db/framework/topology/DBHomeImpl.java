package com.oracle.glcm.patch.auto.db.framework.topology;

import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

/**
 * A home of the patching topology that stands for a database target of a sharded configuration:
 * besides the home it names the target (database or cluster) and its type, its place in the
 * sharded configuration (shard group, shard space, data replication set, sharding type), whether
 * it is a primary, a Data Guard member or runs GoldenGate, and the credential used for it.
 */
public class DBHomeImpl extends HomeImpl {
    private String targetName;
    private String targetType;
    private String shardGroupName;
    private String shardSpaceName;
    private String drsetNumber;
    private String shardingType;
    private boolean ogg;
    private boolean primary;
    private boolean dg;
    private Credential credential;

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getShardGroupName() {
        return shardGroupName;
    }

    public void setShardGroupName(String shardGroupName) {
        this.shardGroupName = shardGroupName;
    }

    public String getShardSpaceName() {
        return shardSpaceName;
    }

    public void setShardSpaceName(String shardSpaceName) {
        this.shardSpaceName = shardSpaceName;
    }

    public String getDrsetNumber() {
        return drsetNumber;
    }

    public void setDrsetNumber(String drsetNumber) {
        this.drsetNumber = drsetNumber;
    }

    public String getShardingType() {
        return shardingType;
    }

    public void setShardingType(String shardingType) {
        this.shardingType = shardingType;
    }

    public boolean isOgg() {
        return ogg;
    }

    public void setOgg(boolean ogg) {
        this.ogg = ogg;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isDg() {
        return dg;
    }

    public void setDg(boolean dg) {
        this.dg = dg;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    /** The copy keeps what the sharded actions read of the home (a merged topology holds copies). */
    @Override
    public Home getShallowCopy() {
        DBHomeImpl home = new DBHomeImpl();
        home.setLocation(getLocation());
        home.setInvPtrLoc(getInvPtrLoc());
        home.addProductTypes(getProductTypes());
        home.setSharedHomeList(getSharedHomeList());
        // A home without a host throws NullPointerException here. The host is given its own
        // shallow copy, while the other values go to the setters as they are.
        home.setHost(getHost().getShallowCopy());
        home.setRemoteExecEnvVars(getRemoteExecEnvVars());
        home.setOwner(getOwner());
        home.setVersion(getVersion());
        home.setGIMR(isGIMRHome());
        // These fields are copied one by one. A field added to this class must also be added here,
        // or merged topologies lose it.
        home.targetName = targetName;
        home.targetType = targetType;
        home.shardGroupName = shardGroupName;
        home.shardSpaceName = shardSpaceName;
        home.drsetNumber = drsetNumber;
        home.shardingType = shardingType;
        home.ogg = ogg;
        home.primary = primary;
        home.dg = dg;
        // The copy refers to the same credential object.
        home.credential = credential;
        return home;
    }
}
