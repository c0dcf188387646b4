/*
 * Holds command-line option flags as literal strings, each already carrying its leading hyphen, so
 * callers can compare them with arguments or append them to a command line without adding the
 * dash.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

/**
 * The class is final and all its members are static constants, so nothing needs an instance of it.
 */
public final class DBCommandOptionsConstants {

    // Opatch Auto DB commands Options
    public static final String NON_ROLLING = "-nonrolling";
    public static final String GENERATE_STEPS = "-generatesteps";
    public static final String CUSTOM_CONFIG_DIR = "-customConfigDir";
    public static final String SYSTEM_SNAPSHOT_FILE = "-systemsnapshotfilepath";
    public static final String NO_RESTART = "-norestart";
    public static final String DATABASE = "-database";
    public static final String REMOTE = "-shardremote";
    public static final String SIDB_ONLY = "-sidbonly";
    public static final String OCMRF = "-ocmrf";
    public static final String FAMILY = "-family";

    public static final String IN_PLACE = "-inplace";
    public static final String OUT_OF_PLACE = "-outofplace";
    /**
     * Unlike the other flags, these two keep an inner hyphen, so matching must use the exact
     * literal.
     */
    public static final String PREPARE_CLONE = "-prepare-clone";
    public static final String SWITCH_CLONE = "-switch-clone";
    public static final String SILENT = "-silent";
    public static final String SIDB = "-sidb";

}
