package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content repository of a home, one job after the other on one copy of the sample home:
 * opatch enablecas (the stand-in content store put in jlib, the home's repository built), the
 * obrepo commands on it, the stability checkpoint, detach and disablecas.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CasRepositoryIT
{
    Path tmp;
    Path home;

    record Run(int code, String out) {}

    @BeforeAll
    void copySample(@TempDir Path dir) throws Exception
    {
        tmp = dir;
        OPatchPatchingIT.copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        home = tmp.resolve("homes/dbhome_1");
    }

    @AfterAll
    void takeTheStoreOutOfJlib() throws Exception
    {
        try (DirectoryStream<Path> s = Files.newDirectoryStream(Paths.get("jlib"), "content-store-external-*"))
        {
            for (Path p : s) Files.delete(p);
        }
        catch (java.nio.file.NoSuchFileException e) { }
    }

    Run run(String script, Path oh, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/" + script));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(List.of("-oh", oh.toString()));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    Run obrepo(String... args) throws Exception
    {
        return run("obrepo", home, args);
    }

    void ok(Run r, String expected)
    {
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains(expected), r.out());
    }

    @Test
    @Order(1)
    void enablecasBuildsTheRepositoryOfTheHome() throws Exception
    {
        Run r = obrepo("iscasrepospresent");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Unrecognized Command or Option (iscasrepospresent)"), r.out());

        ok(run("opatch", home, "enablecas"), "CAS is enabled for this OPatch.");
        assertTrue(Files.isDirectory(home.resolve(".cas")));
        ok(obrepo("iscasrepospresent"), "Cas repos is validated.");
    }

    @Test
    @Order(2)
    void attach() throws Exception
    {
        ok(obrepo("attach"), "Attached CAS data store for oracle home \"" + home + "\".");
    }

    @Test
    @Order(3)
    void tagbranchCreateviewAndLsviews() throws Exception
    {
        ok(obrepo("tagbranch", "-tag_id", "t1"), "Created tag \"t1\".");
        for (String v : List.of("v1", "v2"))
        {
            String dir = tmp.resolve(v).toString();
            ok(obrepo("createview", "-view_id", v, "-view_dir", dir, "-tag_id", "t1"), "Created view \"" + v + "\" on \"" + dir + "\".");
        }
        assertEquals(Files.readString(home.resolve("lib/libsample2.so")), Files.readString(tmp.resolve("v1/lib/libsample2.so")));
        Run r = obrepo("lsviews");
        ok(r, "View id: v1\n  Location: " + tmp.resolve("v1") + "\n  Tag id: t1");
        assertTrue(r.out().contains("View id: v2"), r.out());
    }

    @Test
    @Order(4)
    void synchviewLaysTheTagOutAgain() throws Exception
    {
        Files.delete(tmp.resolve("v1/lib/libsample2.so"));
        ok(obrepo("synchview", "-view_id", "v1", "-tag_id", "t1"), "Synched view \"v1\".");
        assertTrue(Files.exists(tmp.resolve("v1/lib/libsample2.so")));
    }

    @Test
    @Order(5)
    void destroyviewAndAViewThatDoesNotExist() throws Exception
    {
        ok(obrepo("destroyview", "-view_id", "v2"), "Destroyed view \"v2\".");
        assertFalse(Files.exists(tmp.resolve("v2")));
        assertFalse(obrepo("lsviews").out().contains("v2"));
        ok(obrepo("synchview", "-view_id", "v9", "-tag_id", "t1"), "DecoupledCAS Synch branch v9 ERROR:View \"v9\" does not exist.");
    }

    @Test
    @Order(6)
    void cleanup() throws Exception
    {
        ok(obrepo("cleanup"), "cleanup all the patches.");
    }

    @Test
    @Order(7)
    void checkstabilityAfterAChangeAndRestorestability() throws Exception
    {
        ok(run("opatch", home, "checkstability"), "Stability check passed.");
        Path lib = home.resolve("lib/libsample1.so");
        String before = Files.readString(lib);
        Files.writeString(lib, "changed");
        Files.writeString(home.resolve("lib/added.so"), "added");
        ok(run("opatch", home, "checkstability"), "Stability check failed.");
        ok(run("opatch", home, "restorestability"), "Restoring Stability for Oracle Home");
        assertEquals(before, Files.readString(lib));
        assertFalse(Files.exists(home.resolve("lib/added.so")));
        ok(run("opatch", home, "checkstability"), "Stability check passed.");
    }

    @Test
    @Order(8)
    void detachAndDisablecas() throws Exception
    {
        Run r = run("opatch", home, "disablecas");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("please run 'obrepo detatch' first"), r.out());

        ok(obrepo("detach"), "Detached and wiped out CAS data store");
        assertFalse(Files.exists(home.resolve(".cas")));
        r = obrepo("iscasrepospresent");
        assertEquals(77, r.code(), r.out());
        assertTrue(r.out().contains("Cas repos does not exist."), r.out());

        ok(run("opatch", home, "disablecas"), "CAS is disabled for this OPatch.");
        r = obrepo("iscasrepospresent");
        assertEquals(255, r.code(), r.out());
    }
}
