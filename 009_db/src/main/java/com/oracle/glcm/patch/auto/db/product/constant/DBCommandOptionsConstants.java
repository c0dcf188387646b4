/*
 * Collects the command-line option names as string constants, each with a leading hyphen. The
 * final class holds only static fields, so code that parses arguments compares against these exact
 * values. Blank lines group general patching switches, database targeting options, and the
 * in-place or out-of-place mode options.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

/**
 * This sets the names of the supported cmd line options.
 */
public final class DBCommandOptionsConstants {

    public static final String NON_ROLLING = "-nonrolling";
    public static final String GENERATE_STEPS = "-generatesteps";
    public static final String SKIP_DATAPATCH = "-skip_datapatch";
    public static final String SKIP_ENABLEALL = "-skip_twostage_enable";
    public static final String SKIP_RRPATCH = "-skip_rrpatch";
    public static final String POST_RRP_ENABLE = "-post_twostage_enable";
    public static final String DELETE_INACTIVE = "-deleteInactivePacthes";
    public static final String RELINK_EXTREME_PERF = "-extreme_perf";
    public static final String CUSTOM_CONFIG_DIR = "-customConfigDir";
    public static final String SYSTEM_SNAPSHOT_FILE = "-systemsnapshotfilepath";
    public static final String NO_RESTART = "-norestart";

    public static final String DATABASE = "-database";
    public static final String REMOTE = "-shardremote";
    public static final String SIDB_ONLY = "-sidbonly";
    public static final String FAMILY = "-family";

    public static final String IN_PLACE = "-inplace";
    public static final String OUT_OF_PLACE = "-outofplace";
    /**
     * These two use inner hyphens, unlike the underscore or mixed-case names above. Arguments must
     * match each value character for character.
     */
    public static final String PREPARE_CLONE = "-prepare-clone";
    public static final String SWITCH_CLONE = "-switch-clone";
    public static final String SILENT = "-silent";
    public static final String SIDB = "-sidb";

}
