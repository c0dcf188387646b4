/*
 * Builds the sqlplus shell commands that save, reopen or upgrade-open all pluggable databases of a
 * container database, and decides whether such a command is needed at all. The three public
 * getters differ only in the SQL text and the service status they pass to getCommand. getCommand
 * wraps the shell line into an ActionType through CommandDetailsGenerator, then asks the planner's
 * command factory for a Command in the apply or rollback phase fixed at construction.
 * isPDBCommandNeedToBeExecuted is a separate check on the release and on the system model's
 * databases that run from a given home.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * The pluggable database (PDB) state steps of a container database: save the open state of the
 * PDBs before the shutdown, open them again after the startup, or open them in upgrade mode for a
 * SQL patch that needs it. Each runs sqlplus of the home on the instance the step acts on.
 */
public class PDBActions {

    private static final Logger _log = Logger.getLogger(PDBActions.class.getName());

    /**
     * Each statement acts on every PDB of the container; getCommand pipes it into sqlplus through
     * printf with a trailing newline.
     */
    private static final String SAVE_STATE = "alter pluggable database all save state;";
    private static final String OPEN = "alter pluggable database all open;";
    private static final String OPEN_UPGRADE = "alter pluggable database all open upgrade;";

    /** The first release with pluggable databases. */
    private static final String PDB_VERSION = "12.1";

    /**
     * Fixes the phase of every command this instance makes: ROLLBACK when true, APPLY otherwise.
     */
    private final boolean rollback;

    public PDBActions(boolean rollback) {
        this.rollback = rollback;
    }

    /** The action and its command, as the step makers take them. */
    public static class PDBCOmmandModel {
        private final ActionType actionType;
        private final Command pdbCommand;

        public PDBCOmmandModel(ActionType actionType, Command pdbCommand) {
            this.actionType = actionType;
            this.pdbCommand = pdbCommand;
        }

        public ActionType getActionType() {
            return actionType;
        }

        public Command getPdbCommand() {
            return pdbCommand;
        }
    }

    /**
     * configGraph and patchTarget are not read; only actsOn and the fixed SQL and status shape the
     * command.
     */
    public PDBCOmmandModel getSavePDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget, String actsOn) {
        return getCommand(actsOn, SAVE_STATE, ServiceStatus.UP);
    }

    public PDBCOmmandModel getStartPDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget, String actsOn) {
        return getCommand(actsOn, OPEN, ServiceStatus.UP);
    }

    /**
     * Upgrade mode differs from the open command only in its SQL and in asking for LIMITED service
     * status instead of UP.
     */
    public PDBCOmmandModel getUpgradePDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget, String actsOn) {
        return getCommand(actsOn, OPEN_UPGRADE, ServiceStatus.LIMITED);
    }

    private PDBCOmmandModel getCommand(String actsOn, String sql, ServiceStatus status) {
        // The single map entry is the command line, and its value is the sqlplus argument list, -S
        // and / as sysdba, which connects silently with operating system authentication.
        Map<String, List<String>> commandDetails = new LinkedHashMap<String, List<String>>();
        List<String> params = new ArrayList<String>();
        params.add("-S");
        params.add("/ as sysdba");
        // The %...% tokens stay verbatim in the command text. For actsOn "RACDatabase" the SID
        // token reads %RACDatabase.instanceName%, and for "SIDatabase" it reads %SIDatabase.SID%.
        commandDetails.put("printf '" + sql + "\\n' | ORACLE_HOME=%OracleHome.path% ORACLE_SID=%" + actsOn
            + "." + sidProperty(actsOn) + "% %OracleHome.path%/bin/sqlplus", params);

        HashMap<ActionTypeParams, Object> argList = new HashMap<ActionTypeParams, Object>();
        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        argList.put(ActionTypeParams.ACTS_ON, actsOn);
        argList.put(ActionTypeParams.SERVICE_STATUS, status);
        argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);
        // The same ActionType is returned next to the Command, so callers get both from one call.
        ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);
        // The Command is taken from the planner's shared factory with Strategy.MANUAL and a phase
        // derived from the rollback flag and the requested status.
        Command command = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL,
            CommandDetailsGenerator.generatePatchingPhase(rollback ? PhaseType.ROLLBACK : PhaseType.APPLY, status));
        return new PDBCOmmandModel(actionType, command);
    }

    /**
     * Only the exact string "SIDatabase" selects the SID property; any other value, including
     * null, gives instanceName.
     */
    private static String sidProperty(String actsOn) {
        return "SIDatabase".equals(actsOn) ? "SID" : "instanceName";
    }

    /**
     * A PDB state command is needed only for a database of release 12.1 or later that has
     * pluggable databases in the system model, run from the given home.
     */
    public boolean isPDBCommandNeedToBeExecuted(PatchSession patchSession, PatchTarget patchTarget, String home,
        String user, String command, String actsOn, String version) throws OPatchAutoException {
        // A null version returns false without reading the model, as does any version that
        // DBPatchingUtil does not rate equal to or later than PDB_VERSION.
        if (version == null || !DBPatchingUtil.isVersionEqalOrlater(version, PDB_VERSION)) {
            _log.info("No PDB state command for version " + version + ": " + command);
            return false;
        }
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        // File.equals compares abstract paths, so a redundant trailing separator still matches,
        // but a link to the same directory does not.
        File homeFile = new File(home);
        boolean hasPDB = false;
        // Single-instance and RAC databases are scanned the same way. One database from this home
        // with a non-empty PDB list sets the flag, and the loops run to their end without
        // breaking.
        for (SIDatabase db : graph.getTargets(SIDatabase.class)) {
            if (db.getRuns_from() != null && homeFile.equals(new File(db.getRuns_from().getPath()))
                && db.getPDB() != null && !db.getPDB().isEmpty()) {
                hasPDB = true;
            }
        }
        for (RACDatabase db : graph.getTargets(RACDatabase.class)) {
            if (db.getRuns_from() != null && homeFile.equals(new File(db.getRuns_from().getPath()))
                && db.getPDB() != null && !db.getPDB().isEmpty()) {
                hasPDB = true;
            }
        }
        // user and command only feed this log line and play no part in the decision.
        _log.info("PDB state command " + (hasPDB ? "needed" : "not needed") + " for " + home + " (" + user + "): " + command);
        return hasPDB;
    }
}
