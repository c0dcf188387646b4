package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.Collections;

/**
 * The Grid Infrastructure home of a cluster (it holds the clusterware's bin/crsctl.bin).
 * It claims no home by marker file: CRSTopologyBuilder types the homes from the system instance.
 */
public class GIProductType extends ProductTypeImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Homes get this type only from CRSTopologyBuilder, since the marker set is empty; the name
     * comes from DBProductTypes.PRODUCT_TYPE_CRS.
     */
    public GIProductType() {
        super(DBProductTypes.PRODUCT_TYPE_CRS.getValue(), SupportType.home, Collections.<String>emptySet(), true);
    }
}
