/*
 * Builds a one-host system instance by hand and installs its ConfigGraph and primary patch version
 * into the PatchPlanner singleton. It then turns generated action types into execution steps
 * through that singleton's command factory and compares the command lines that result. graph must
 * run before steps, because steps reads the factory from the same singleton that graph configures.
 * Only the home type passed to graph differs between the two tests, and it decides which commands
 * are produced or refused.
 */
package com.oracle.glcm.patch.auto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

import org.junit.jupiter.api.Test;

/**
 * The steps the plans of a single-instance home and a Restart home are translated into, through the
 * command factory, on a system instance made by hand (a home, its database orcl, the HAS on top).
 */
class DBCommandTranslationTest
{
    /**
     * Expected command lines are built from this path, so the assertions show where the home path
     * was substituted.
     */
    static final String OH = "/u01/db";

    /**
     * The home runs on node1, the database orcl runs from that home on the same host, and HAS is
     * set as the top. Each call replaces the graph and version held by the planner singleton, so
     * every test starts by calling this.
     */
    ConfigGraph graph(String homeType)
    {
        Host h = new Host();
        h.setHostName("node1");
        OracleHome oh = new OracleHome();
        oh.setPath(OH);
        oh.setHomeType(homeType);
        oh.setHosts(new ArrayList<>(List.of(h)));
        oh.setUniqueId("OraDB19Home1:1");
        SIDatabase db = new SIDatabase();
        db.setSID("orcl");
        db.setRuns_from(oh);
        db.setHost(h);
        HAS has = new HAS();
        has.setVersion("19.0.0.0.0");
        SystemInstance si = new SystemInstance();
        // The host, home, database and HAS all go into the instance; setTop then marks HAS among
        // them.
        si.getEntities().addAll(List.of(h, oh, db, has));
        si.setTop(has);
        ConfigGraph g = new ConfigGraph(si, h);
        // Shared state: the command factory used in steps reads from this singleton, not from the
        // returned graph.
        PatchPlanner.getInstance().setConfigGraph(g);
        PatchPlanner.getInstance().setPrimaryPatchVersion("19.0.0.0.0");
        return g;
    }

    /** The command lines of the steps of one action, each step's commands joined by " ; ". */
    static List<String> steps(ConfigGraph g, ActionTypes kind, String type, String actsOn, Map<String, List<String>> commands)
        throws Exception
    {
        Map<ActionTypeParams, Object> args = new HashMap<>();
        args.put(ActionTypeParams.TYPE, type);
        args.put(ActionTypeParams.ACTS_ON, actsOn);
        // Command details, stripe name and stripe target home are added only when a command map is
        // given; lifecycle actions and built-in commands such as SqlPatchApply pass null.
        if (commands != null)
        {
            args.put(ActionTypeParams.COMMAND_DETAILS, commands);
            args.put(ActionTypeParams.STRIPE_NAME, "oracle.siha");
            args.put(ActionTypeParams.STRIPE_TARGETHOME, "siha");
        }
        ActionType action = CommandDetailsGenerator.generateActionType(kind, args);
        // Every action is planned with the manual strategy in an apply phase with services down.
        Command cmd = PatchPlanner.getInstance().getCommandFactory().getCommand(action, Strategy.MANUAL,
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.DOWN));
        // Targets are the graph's entities of the class that actsOn names; for example,
        // "SIDatabase" yields the orcl database.
        List<ExecutionStep> steps = cmd.getExecutionSteps(g.getTargets(SystemModelUtils.getClassForType(actsOn)), g, g.getLocalHost());
        // Each step becomes one string of its command values joined by " ; ", so a step with
        // commands "a" and "b" reads "a ; b".
        return steps.stream().map(s -> s.getCommand().stream().map(ExecutionStep.Command::getValue).collect(Collectors.joining(" ; ")))
            .collect(Collectors.toList());
    }

    @Test
    void singleInstanceHomeStopsWithSrvctlAndRunsDatapatchOnItsDatabase() throws Exception
    {
        ConfigGraph g = graph("sidb");
        // Only the first step is checked, and contains is used because the text after "-s " is not
        // pinned by the test.
        String stop = steps(g, ActionTypes.LIFECYCLE_ACTION, "stop", "OracleHome", null).get(0);
        assertTrue(stop.contains(OH + "/bin/srvctl stop home -o " + OH + " -f -s "), stop);
        // Datapatch gets ORACLE_HOME and ORACLE_SID from the model, which here are /u01/db and
        // orcl.
        assertEquals(List.of("ORACLE_HOME=" + OH + " ORACLE_SID=orcl " + OH + "/OPatch/datapatch -verbose"),
            steps(g, ActionTypes.COMMAND_ACTION, "SqlPatchApply", "SIDatabase", null));
        // roothas.pl is for Restart (and grid) homes only
        Map<String, List<String>> roothas = Map.of("%OracleHome.path%/crs/install/roothas.pl", List.of("-prepatch"));
        // Any Exception subtype passes; neither the type nor the message is pinned.
        assertThrows(Exception.class, () -> steps(g, ActionTypes.COMMAND_ACTION, "rootcrs", "OracleHome", roothas));
    }

    @Test
    void restartHomeRunsRoothasThroughTheHomesPerl() throws Exception
    {
        ConfigGraph g = graph("siha");
        Map<String, List<String>> roothas = Map.of("%OracleHome.path%/crs/install/roothas.pl", List.of("-prepatch"));
        // The %OracleHome.path% placeholder is replaced by the home path, so the step ends in
        // "/u01/db/crs/install/roothas.pl -prepatch".
        String step = steps(g, ActionTypes.COMMAND_ACTION, "rootcrs", "OracleHome", roothas).get(0);
        // The script runs under the home's own perl, with perl/lib and crs/install of that home as
        // include directories.
        assertTrue(step.startsWith(OH + "/perl/bin/perl -I" + OH + "/perl/lib -I" + OH + "/crs/install"), step);
        assertTrue(step.endsWith(OH + "/crs/install/roothas.pl -prepatch"), step);
        // StopHAS needs no command details and yields exactly one single-command step.
        assertEquals(List.of(OH + "/bin/crsctl stop has -f"), steps(g, ActionTypes.COMMAND_ACTION, "StopHAS", "OracleHome", null));
    }
}
