/*
 * Defines the option flags as public string constants, each a single token starting with a hyphen,
 * kept in a final class that holds no state.
 */
package com.oracle.glcm.patch.auto.db.product.constant;

public final class DBCommandOptionsConstants {
  public static final String NON_ROLLING = "-nonrolling";
  public static final String GENERATE_STEPS = "-generatesteps";
  public static final String SKIP_ENABLEALL = "-skip_twostage_enable";
  public static final String RELINK_EXTREME_PERF = "-extreme_perf";
  /**
   * Unlike the other flags, this one is mixed case, so a case-sensitive comparison matches only
   * "-customConfigDir" exactly.
   */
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
  public static final String PREPARE_CLONE = "-prepare-clone";
  public static final String SWITCH_CLONE = "-switch-clone";
  public static final String SILENT = "-silent";
  /**
   * "-sidb" is a prefix of SIDB_ONLY's "-sidbonly", so a startsWith test on this value would also
   * accept that flag.
   */
  public static final String SIDB = "-sidb";
}
