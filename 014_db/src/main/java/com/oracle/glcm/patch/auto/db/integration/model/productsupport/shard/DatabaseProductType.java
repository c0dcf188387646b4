package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A database home of a shard picked by shard group or shard space.
 */
public class DatabaseProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * The marker is bin/oracle, the same one the primary, standby and GoldenGate database types
     * use.
     */
    public DatabaseProductType() {
        super(ShardDBProductTypes.PRODUCT_TYPE_DATABASE.getValue(), SupportType.home, Collections.singleton("bin/oracle"));
    }
}
