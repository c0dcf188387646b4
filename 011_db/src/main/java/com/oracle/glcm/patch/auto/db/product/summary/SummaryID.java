package com.oracle.glcm.patch.auto.db.product.summary;

/**
 * What a stored summary is about. The order is the order the summary prints them in.
 */
public enum SummaryID {
    /**
     * Sets of these ids sort by declaration order, so moving a constant moves its place in the
     * summary.
     */
    initialize,
    binary_patching,
    patching_analyze,
    generate_step,
    oop_summary,
    patching_warning,
    skipped_home_summary,
    skipped_admin_policy_home_summary,
    sdb_patching,
    sdb_analyze_patching,
    shard_patching
}
