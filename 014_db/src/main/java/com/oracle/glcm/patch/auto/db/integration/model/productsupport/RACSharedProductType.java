package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * A RAC database home shared by the nodes of the cluster (one copy on a cluster file system).
 * It claims no home by marker file: CRSTopologyBuilder types the homes from the system instance.
 */
public class RACSharedProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Homes get this type only from CRSTopologyBuilder, since the marker set is empty; the name
     * comes from DBProductTypes.PRODUCT_TYPE_RAC_SHARED.
     */
    public RACSharedProductType() {
        super(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue(), SupportType.home, Collections.<String>emptySet(), true);
    }
}
