package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

/**
 * The action types of the database product: the type of an automation action names the command
 * that carries it out (the command builders compare the action's type with these names).
 */
public enum DBCommandActionType {
    // lifecycle actions of a home or a database (srvctl)
    start,
    /**
     * The names are matched exactly and case-sensitively through toString, so start and StartDB
     * are distinct types, and renaming a constant changes which actions it matches.
     */
    stop,
    startOnAllHost,
    stopOnAllHost,
    StartDB,
    StopDB,
    StartDBInst,
    StopDBInst,
    moveDB,
    relocateout,
    relocateback,
    racOneDBshell,
    // single-instance databases without the stack (sqlplus)
    StartSIDBOnly,
    StopSIDBOnly,
    // the stack of a Restart or cluster home
    StopHAS,
    rootcrs,
    rootcrsswitchback,
    switchgi,
    unlockoh,
    // services and consoles
    RelocateDatabaseServices,
    StopRelocatedDatabaseServices,
    StartDbConsole,
    StopDbConsole,
    StartRedoApply,
    // the SQL part of a patch (datapatch)
    SqlPatchApply,
    SqlPatchRollback,
    SqlPatchSwitchback,
    SqlPatchStartupUpgradeMode,
    SqlPatchEnableCluster,
    SqlPatchDisableCluster,
    SPFilePreReqForUpgradeMode,
    // binaries and homes
    RelinkBinary,
    RelinkBinaryRacOn,
    CopyDBHome,
    RSyncDBHome,
    PatchRACDBHome,
    PrePostScript
}
