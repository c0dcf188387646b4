package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * The database families a run can be given with -family: a sharded database run passes
 * "-family sharding" to the runs it starts on the shard homes.
 */
public enum DBFamily {
    /**
     * The value is the word that follows -family on the command line.
     */
    SHARDING("sharding");

    private final String value;

    DBFamily(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
