package com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard;

/**
 * The product types of a sharded database: the cluster and single-host homes that run shards, and
 * the shard databases themselves (replicated by Data Guard or by GoldenGate).
 */
public enum ShardDBProductTypes {
    /**
     * These values are the type names the shard ProductType classes pass on; primary and standby
     * use literals instead.
     */
    PRODUCT_TYPE_CRS_SDB("crs_sdb"),
    PRODUCT_TYPE_SIHA_SDB("siha_sdb"),
    PRODUCT_TYPE_DATABASE("database"),
    PRODUCT_TYPE_OGG_DATABASE("ogg_database");

    private final String value;

    ShardDBProductTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
