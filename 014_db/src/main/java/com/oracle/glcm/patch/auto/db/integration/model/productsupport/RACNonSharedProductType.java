package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A RAC database home with a copy on each node of the cluster.
 * It claims no home by marker file: CRSTopologyBuilder types the homes from the system instance.
 */
public class RACNonSharedProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Homes get this type only from CRSTopologyBuilder, since the marker set is empty; the name
     * comes from DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.
     */
    public RACNonSharedProductType() {
        super(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue(), SupportType.home, Collections.<String>emptySet(), true);
    }
}
