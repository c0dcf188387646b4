package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A database home of a shard of a sharded database replicated by GoldenGate.
 */
public class OGGDatabaseProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * The marker is bin/oracle, the same one the plain, primary and standby database types use.
     */
    public OGGDatabaseProductType() {
        super(ShardDBProductTypes.PRODUCT_TYPE_OGG_DATABASE.getValue(), SupportType.home, Collections.singleton("bin/oracle"));
    }
}
