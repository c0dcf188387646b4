package dbmodel.db_crs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import dbmodel.common.AbstractBaseTarget;

/**
 * A shard group of a sharded database.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ShardGroup extends AbstractBaseTarget {
}
