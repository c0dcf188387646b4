package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A database home of a primary shard (Data Guard primary); shown as "primary database".
 */
public class PrimaryProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * "primary" is a literal and not a ShardDBProductTypes value; the marker bin/oracle is shared
     * with standby.
     */
    public PrimaryProductType() {
        super("primary", SupportType.home, Collections.singleton("bin/oracle"));
    }
}
