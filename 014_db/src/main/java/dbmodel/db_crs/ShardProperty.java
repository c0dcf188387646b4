package dbmodel.db_crs;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The sharding properties of a database that is a shard: where it lies in the sharded database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ShardProperty implements Serializable {
    /**
     * Fixed so that Java-serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Names as text, not references to ShardSpace or ShardGroup entities; nothing ties them
     * together on read.
     */
    private String shardSpaceName;
    private String shardGroupName;
    // "true" or "false" as the shard director reported it
    private String isDatabaseUp;
    /**
     * Kept as text; nothing here parses or compares versions.
     */
    private String shardVersion;

    public String getShardSpaceName() {
        return shardSpaceName;
    }

    public void setShardSpaceName(String shardSpaceName) {
        this.shardSpaceName = shardSpaceName;
    }

    public String getShardGroupName() {
        return shardGroupName;
    }

    public void setShardGroupName(String shardGroupName) {
        this.shardGroupName = shardGroupName;
    }

    public String getIsDatabaseUp() {
        return isDatabaseUp;
    }

    public void setIsDatabaseUp(String isDatabaseUp) {
        this.isDatabaseUp = isDatabaseUp;
    }

    public String getShardVersion() {
        return shardVersion;
    }

    public void setShardVersion(String shardVersion) {
        this.shardVersion = shardVersion;
    }
}
