package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A database home of a cluster (RAC; it holds the database server, bin/oracle).
 * It claims no home by marker file: CRSTopologyBuilder types the homes from the system instance.
 */
public class RACProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Homes get this type only from CRSTopologyBuilder, since the marker set is empty; the name
     * comes from DBProductTypes.PRODUCT_TYPE_RAC.
     */
    public RACProductType() {
        super(DBProductTypes.PRODUCT_TYPE_RAC.getValue(), SupportType.home, Collections.<String>emptySet(), true);
    }
}
