package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * The Grid Infrastructure home of a single host (Oracle Restart) that runs shards of a sharded database.
 */
public class SIHASDBProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * The marker is bin/crsctl.bin, the same one GISDBProductType uses; the name is "siha_sdb".
     */
    public SIHASDBProductType() {
        super(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue(), SupportType.home, Collections.singleton("bin/crsctl.bin"));
    }
}
