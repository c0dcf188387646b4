/*
 * Unit tests of the SOA composite prereq and deploy steps and the BI Publisher undeploy, run
 * against a plain folder that plays the SOA server. context wires a CompositeDeploymentService
 * over that folder into a domain and an FMWContext; the steps then run against it. The steps
 * record what they did in the context builder: a failed prereq step and a list of execution steps,
 * which failed and steps read back. The folder's files show the server state: Name!revision.jar
 * marks a deployed revision, Name.default holds the default revision, and the folder's absence
 * means the server is down.
 */
package oracle.opatch.opatchfafmw;

import static oracle.opatch.opatchsdk.OPatchFAStep.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import oracle.integration.platform.blocks.deploy.CompositeDeploymentService;
import oracle.integration.platform.blocks.deploy.patch.PatchStatus;
import oracle.opatch.opatchsdk.OPatchFAStep;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SOA server and composite prereq checks and the base composite deployment, on a server folder; the BIP undeploy. */
class SOACompositeOperationsTest {

    @TempDir Path dir;

    /**
     * A null server leaves the domain without a composite manager; a null temp leaves the
     * temporary location unset.
     */
    private static FMWContext context(Path server, Object temp, SOAComposite sc) {
        SOACompositeManager scm = server == null ? null
                : new SOACompositeManager(new CompositeDeploymentService(server.toFile()));
        return new FMWContext(new Domain("d", scm), null, null, "1",
                temp == null ? null : temp.toString(), null, null, sc, false);
    }

    private static SOAComposite foo(String revision, Path jar) {
        return new SOAComposite("Foo", revision, jar.toString());
    }

    /** The failed prereq step recorded, null if none. */
    private static OPatchFAStep failed(FMWContext c) {
        // Any recorded failed step must also report not successful, so every call checks that as
        // well.
        OPatchStepAdapter s = c.getContextBuilder().getFailedPrereqStep();
        assertTrue(s == null || !s.isSuccess());
        return s == null ? null : s.getStep();
    }

    /**
     * Maps the recorded execution steps to their step constants, in the order they were recorded.
     */
    private static List<OPatchFAStep> steps(FMWContext c) {
        return c.getContextBuilder().getExecutionSteps().stream().map(OPatchStepAdapter::getStep).collect(Collectors.toList());
    }

    @Test
    void prereqChecksOfServerAndRevisionedComposite() throws Exception {
        Path server = Files.createDirectories(dir.resolve("soa-infra"));
        // Three states: the folder exists, it is missing, and no manager at all.
        FMWContext up = context(server, null, null), down = context(dir.resolve("down"), null, null), none = context(null, null, null);
        new CheckSOAServer().run(up);
        new CheckSOAServer().run(down);
        assertNull(failed(up));
        assertEquals(CHECK_SOA_SERVER_STATUS_READY, failed(down));
        // With no manager the check throws rather than returning, yet a failed step is still
        // recorded.
        assertThrows(RuntimeException.class, () -> new CheckSOAServer().run(none));
        assertNotNull(failed(none));

        // Marks Foo revision 1.0 as deployed and as the default, so a 2.0 jar counts as a new
        // revision of a configured composite.
        Files.write(server.resolve("Foo!1.0.jar"), "base".getBytes());
        Files.writeString(server.resolve("Foo.default"), "1.0");
        Path jar = Files.write(dir.resolve("sca_Foo_rev2.0.jar"), "new".getBytes());
        Path temp = Files.createDirectories(dir.resolve("tmp"));
        FMWContext ok = context(server, temp, foo("2.0", jar));
        new CheckSOACompositeDeploy().run(ok);
        assertNull(failed(ok));
        // A passing check records one SOA_SINGLE_DEPLOY step: a dry run that validates the jar
        // without deploying it.
        assertEquals(List.of(SOA_SINGLE_DEPLOY), steps(ok));
        OPatchSOAStep dryRun = (OPatchSOAStep) ok.getContextBuilder().getExecutionSteps().get(0);
        assertTrue(dryRun.isSuccess());
        // The jar is copied into temp under its own file name, and the dry run names that copy as
        // its sar file.
        assertEquals(temp.resolve(jar.getFileName()).toString(), dryRun.getSarFile());
        assertEquals("new", Files.readString(temp.resolve(jar.getFileName())));
        assertEquals(PatchStatus.PATCH_STATE.validateSuccess, ok.getContextBuilder().getSOAOpResult().getState());

        // Revision 1.0 is already deployed, so checking it fails with CHECK_COMPOSITE_DEPLOYED.
        FMWContext same = context(server, temp, foo("1.0", jar));
        assertThrows(RuntimeException.class, () -> new CheckSOACompositeDeploy().run(same));
        assertEquals(CHECK_COMPOSITE_DEPLOYED, failed(same));
        // Bar has no deployed base revision, so the check fails as not configured.
        FMWContext noBase = context(server, temp, new SOAComposite("Bar", "2.0", jar.toString()));
        assertThrows(RuntimeException.class, () -> new CheckSOACompositeDeploy().run(noBase));
        assertEquals(CHECK_SOA_BASE_COMPOSITE_CONFIGURED, failed(noBase));
        Path gone = dir.resolve("sca_Foo_rev3.0.jar");
        // With no temp location and a jar that does not exist, the failure is recorded under the
        // temp location step and the message names the jar path.
        FMWContext noJar = context(server, null, foo("3.0", gone));
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CheckSOACompositeDeploy().run(noJar));
        assertTrue(e.getMessage().contains(gone.toString()), e.getMessage());
        assertEquals(CHECK_SOA_TEMP_LOCATION, failed(noJar));
        // An ordinary file given as temp cannot hold the copy, so the check throws before
        // recording any execution step.
        Path blocked = Files.write(dir.resolve("blocked"), new byte[0]);
        FMWContext badTemp = context(server, blocked, foo("2.0", jar));
        assertThrows(RuntimeException.class, () -> new CheckSOACompositeDeploy().run(badTemp));
        assertEquals(List.of(), steps(badTemp));

        // Default revision not among the deployed ones: not configured, composite dropped, nothing deployed.
        Files.writeString(server.resolve("Foo.default"), "0.9");
        FMWContext notConfigured = context(server, temp, foo("2.0", jar));
        // Unlike the cases above, this check does not throw: it clears the context's composite and
        // records the failure.
        new CheckSOACompositeDeploy().run(notConfigured);
        assertNull(notConfigured.getSOAComposite());
        assertEquals(CHECK_SOA_BASE_COMPOSITE_CONFIGURED, failed(notConfigured));
        // With no composite left, the deploy step records nothing.
        new DeployBaseSOAComposite().run(notConfigured);
        assertEquals(List.of(), steps(notConfigured));
    }

    @Test
    void baseCompositeIsCheckedThenDeployed() throws Exception {
        Path server = Files.createDirectories(dir.resolve("soa-infra"));
        Path jar = Files.write(dir.resolve("sca_Foo_rev1.0.jar"), "base".getBytes());
        Path temp = Files.createDirectories(dir.resolve("tmp"));
        FMWContext c = context(server, temp, foo("1.0", jar));
        // On an empty server this base check passes, while the revisioned check above requires a
        // deployed base.
        new CheckBaseSOACompositeDeploy().run(c);
        assertNull(failed(c));
        new DeployBaseSOAComposite().run(c);
        // The deploy runs as four steps in this order: events off, a request and response check of
        // the server, the deploy, events back on.
        assertEquals(List.of(SOA_DISABLE_EDN_EVENTS, CHECK_SOA_SERVER_REQUEST_RESPONSE, SOA_DEPLOY_COMPOSITE,
                SOA_ENABLE_EDN_EVENTS), steps(c));
        assertTrue(c.getContextBuilder().getExecutionSteps().stream().allMatch(OPatchStepAdapter::isSuccess));
        String sar = ((OPatchSOAStep) c.getContextBuilder().getExecutionSteps().get(2)).getSarFile();
        // The deploy reads a copy of the jar placed under a compositeScratchArea folder in temp.
        assertTrue(sar.startsWith(temp.resolve("compositeScratchArea").toString()) && sar.endsWith("sca_Foo_rev1.0.jar"), sar);
        assertEquals("base", Files.readString(server.resolve("Foo!1.0.jar")));
        assertEquals("1.0", Files.readString(server.resolve("Foo.default")));
        // No edn.disabled file remains, so events were turned back on after the deploy.
        assertFalse(Files.exists(server.resolve("edn.disabled")));

        // Once 1.0 is deployed, deploying it again fails, and so does checking 2.0 as a base.
        FMWContext again = context(server, temp, foo("1.0", jar)), other = context(server, temp, foo("2.0", jar));
        assertThrows(RuntimeException.class, () -> new CheckBaseSOACompositeDeploy().run(again));
        assertEquals(CHECK_COMPOSITE_DEPLOYED, failed(again));
        assertThrows(RuntimeException.class, () -> new CheckBaseSOACompositeDeploy().run(other));
        assertEquals(CHECK_SOA_BASE_COMPOSITE_NOT_CONFIGURED, failed(other));

        // A missing jar fails before deploying, and EDN is still turned back on.
        FMWContext noJar = context(server, temp, new SOAComposite("Bar", "1.0", dir.resolve("sca_Bar_rev1.0.jar").toString()));
        assertThrows(RuntimeException.class, () -> new DeployBaseSOAComposite().run(noJar));
        // Only the path check and the events-on step are recorded: the deploy never starts, and
        // events are still turned back on.
        assertEquals(List.of(CHECK_PATH_EXISTS, SOA_ENABLE_EDN_EVENTS), steps(noJar));
        assertFalse(Files.exists(server.resolve("edn.disabled")));
    }

    @Test
    void failedBipUndeployStopsTheSession() throws Exception {
        // A folder with content where the BI Publisher file should be cannot be removed.
        Path home = Files.createDirectories(dir.resolve("oh"));
        // A folder that has a file in it stands where the BIP file should be, so removing it fails
        // and the undeploy throws.
        Files.write(Files.createDirectories(home.resolve("bip/report.xdo")).resolve("part"), new byte[0]);
        FMWContext c = new FMWContext(null, home.toString(), dir.toString(), "1", null, null,
                List.of(new BIP("bip/report.xdo", home.toString())), null, false);
        assertThrows(RuntimeException.class, () -> new UndeployBIP().run(c));
    }
}
