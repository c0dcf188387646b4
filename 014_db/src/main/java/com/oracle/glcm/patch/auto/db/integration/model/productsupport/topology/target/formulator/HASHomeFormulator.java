package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.target.formulator;

import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.SIHASDBProductType;
import com.oracle.glcm.patch.auto.product.ProductType;

/**
 * The Grid Infrastructure home of a single host (Oracle Restart) that runs shards.
 */
public class HASHomeFormulator extends HomeFormulator {

    /**
     * Every Restart home gets the same product type; the home's own fields play no part in
     * choosing it.
     */
    @Override
    protected ProductType getProductType(DBHomeImpl home) {
        return new SIHASDBProductType();
    }
}
