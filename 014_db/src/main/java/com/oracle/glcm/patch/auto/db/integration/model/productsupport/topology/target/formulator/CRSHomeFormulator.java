/*
 * Types each Grid Infrastructure home of a cluster that runs shards as the sharded-database
 * cluster product type, whatever the home holds.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator;

import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.GISDBProductType;
import com.oracle.glcm.patch.auto.product.ProductType;

/**
 * The Grid Infrastructure home of a cluster that runs shards.
 */
public class CRSHomeFormulator extends HomeFormulator {

    @Override
    protected ProductType getProductType(DBHomeImpl home) {
        // Returns a new instance on each call and never reads the home.
        return new GISDBProductType();
    }
}
