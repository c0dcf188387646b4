/*
 * Runs two checks through OipcpPrereqChecker and OipcpPrereqWriter. The checks are listed for the
 * install entry point in a properties file written to tmp. TooFew names the public static method
 * tooFew below as its rule, and that rule returns a failure. Missing names a rule class that does
 * not exist, so it cannot run. The summary must count TooFew as failed and put Missing among the
 * checks to verify. The writer is registered as a listener before the run, and the results file it
 * writes must give their statuses as Failed and Not executed.
 */
package oracle.sysman.oip.oipc.oipcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrIRulesEngine;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;
import oracle.sysman.oip.oipc.oipcr.OipcrResultDetails;
import oracle.sysman.oip.oipc.oipcu.OipcuPrereqProps;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A failed check counts as failed, a check whose rule cannot run as one to verify; the writer puts
 * both in the results folder.
 */
public class OipcpPrereqCheckerTest
{
    @TempDir
    Path tmp;

    /** A rule that always fails: 1 found, 2 expected. */
    public static OipcrIResult tooFew(OipcrIRulesEngine engine, String refFile)
    {
        // The result has one detail with actual value "1" and expected value "2". The checker
        // turns it into the error text "Failed: 1 (expected 2)".
        return new OipcrResult(List.of(new OipcrResultDetails("1", "2", OipcrResult.FAILED_RESULT)));
    }

    @Test
    void sortsTheChecksAndWritesTheResults() throws Exception
    {
        Path config = tmp.resolve("prerequisite.properties");
        // A rule is named as a class name, a dot and a method name. getClass().getName() +
        // ".tooFew" therefore points at the method above.
        Files.writeString(config, "entrypoint.install=TooFew, Missing\n"
            + "check.TooFew.rule=" + getClass().getName() + ".tooFew\n"
            + "check.Missing.rule=no.such.Rule.check\n");
        // Arguments in order: the properties file, the folder the checks run in (tmp), and the
        // folder the results are written to.
        OipcuPrereqProps props = new OipcuPrereqProps(config.toString(), tmp.toString(), tmp.resolve("results").toString());
        OipcpPrereqChecker checker = OipcpPrereqCheckerFactory.getPrereqChecker(props);
        checker.initialize();
        // The writer must be registered before executePrereqs, so that it receives the results it
        // writes out.
        checker.addPrereqListener(new OipcpPrereqWriter(props));
        checker.executePrereqs("install");

        OipcpIPrereqResultsSummary summary = checker.getResultsSummary();
        assertEquals(1, summary.getFailedCount());
        assertEquals("TooFew", summary.getFailedChecks().get(0).getTitle());
        assertEquals("Failed: 1 (expected 2)", summary.getFailedChecks().get(0).getErrorText());
        assertEquals("Missing", summary.getChecksToVerify().get(0).getTitle());

        Properties results = new Properties();
        try (InputStream in = new FileInputStream(tmp.resolve("results/" + OipcpPrereqWriter.RESULTS_FILE).toFile()))
        {
            results.load(in);
        }
        assertEquals("Failed", results.getProperty("check.TooFew.status"));
        assertEquals("Not executed", results.getProperty("check.Missing.status"));
    }
}
