package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * The product types of the database support, by the type name their targets carry: the home types
 * of the system model (crs, rac, siha, sidb) and the shared / non-shared kinds of a RAC home.
 */
public enum DBProductTypes {
    /**
     * The actions' getSupportedProductTypes return these strings, so changing one changes which
     * targets match.
     */
    PRODUCT_TYPE_CRS("crs"),
    PRODUCT_TYPE_RAC("rac"),
    PRODUCT_TYPE_RAC_SHARED("rac_shared"),
    PRODUCT_TYPE_RAC_NONSHARED("rac_nonshared"),
    PRODUCT_TYPE_SIHA("siha"),
    PRODUCT_TYPE_SIDB("sidb");

    private final String value;

    DBProductTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
