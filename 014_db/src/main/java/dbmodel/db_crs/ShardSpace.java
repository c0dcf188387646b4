/*
 * Groups the shard groups and Data Guard configurations of one shard space, both held by id.
 */
package dbmodel.db_crs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

import dbmodel.common.AbstractBaseTarget;

/**
 * A shard space of a sharded database: its shard groups and Data Guard configurations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ShardSpace extends AbstractBaseTarget {
    /**
     * Both lists are written as the ids of ShardGroup and DataGuard entities of the model and stay
     * null until set.
     */
    @XmlIDREF
    private List<ShardGroup> shardGroups;
    @XmlIDREF
    private List<DataGuard> dataGuards;

    public List<ShardGroup> getShardGroups() {
        return shardGroups;
    }

    public void setShardGroups(List<ShardGroup> shardGroups) {
        this.shardGroups = shardGroups;
    }

    public List<DataGuard> getDataGuards() {
        return dataGuards;
    }

    public void setDataGuards(List<DataGuard> dataGuards) {
        this.dataGuards = dataGuards;
    }
}
