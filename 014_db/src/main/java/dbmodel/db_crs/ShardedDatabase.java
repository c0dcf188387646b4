package dbmodel.db_crs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;

/**
 * A sharded database: its shard spaces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ShardedDatabase extends AbstractBaseTarget {
    /**
     * Written as ids; each ShardSpace refers on to its shard groups and Data Guard configurations
     * by id as well.
     */
    @XmlIDREF
    private List<ShardSpace> shardSpaces;
    /** How the shards replicate: "DG" (Data Guard) or "OGG" (GoldenGate). */
    private String replication;
    /** How the data is spread over the shards: "system", "composite" or "user-defined". */
    private String shardingType;

    public List<ShardSpace> getShardSpaces() {
        return shardSpaces;
    }

    public void setShardSpaces(List<ShardSpace> shardSpaces) {
        this.shardSpaces = shardSpaces;
    }

    /**
     * Returns the stored text as is; values outside those listed on the field are not rejected.
     */
    public String getReplication() {
        return replication;
    }

    public void setReplication(String replication) {
        this.replication = replication;
    }

    public String getShardingType() {
        return shardingType;
    }

    public void setShardingType(String shardingType) {
        this.shardingType = shardingType;
    }
}
