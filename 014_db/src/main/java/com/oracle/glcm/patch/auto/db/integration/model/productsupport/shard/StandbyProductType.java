package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A database home of a standby shard (Data Guard standby); shown as "standby database".
 */
public class StandbyProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * "standby" is a literal and not a ShardDBProductTypes value; the marker bin/oracle is shared
     * with primary.
     */
    public StandbyProductType() {
        super("standby", SupportType.home, Collections.singleton("bin/oracle"));
    }
}
