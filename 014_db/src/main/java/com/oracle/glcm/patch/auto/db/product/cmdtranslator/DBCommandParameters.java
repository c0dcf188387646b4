package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

/**
 * Values the database commands are made of: options of the root scripts and of opatchauto, the
 * user root steps run as, and placeholders that stand in a command until the step runs (then the
 * action puts the real path in their place).
 */
public enum DBCommandParameters {
    /** Placeholder of the patch location in a command. */
    TEMP_PATCH_LOC("%TEMP_PATCH_LOC%"),
    /** Placeholder of the folder of the root script copy (crs/install) in a command. */
    ROOT_CRS_PL_PATH("%ROOT_CRS_PL_PATH%"),
    /** Placeholder of the folder of the xag scripts in a command. */
    XAG_PL_PATH("%XAG_PL_PATH%"),
    /** The user root steps run as. */
    GLOBAL_ROOT_USER("root"),
    /**
     * The options below carry their leading dash and are put into commands as written.
     */
    PREPATCH("-prepatch"),
    POSTPATCH("-postpatch"),
    PATCH("-patch"),
    UNLOCK("-unlock"),
    ROLLBACK("-rollback"),
    NORESTART("-norestart"),
    NONROLLING("-nonrolling"),
    DST_CRS_HOME("-dstcrshome"),
    DBHOME("-dbhome"),
    /** Tag of an action that is kept in the plan whatever the state of its targets. */
    DO_NOT_SKIP("DO_NOT_SKIP");

    /**
     * Each value is the exact text that goes into a command; the percent signs are part of a
     * placeholder's value.
     */
    private final String value;

    DBCommandParameters(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
