/*
 * Runs bin/obrepo on a temporary copy of the sample homes. The test enables the content store with
 * opatch, then detaches. It checks that lsviews reports a missing repository without creating the
 * home's .cas folder, and that attach does create it.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchStartIT.Run;

/** With the content store enabled, an obrepo view command on a home without .cas creates none. */
class ObrepoWithoutRepositoryIT
{
    @TempDir
    Path tmp;

    /**
     * Each test ends by deleting every content-store-external-* entry in the working jlib folder,
     * so a store enabled here does not carry into other tests.
     */
    @AfterEach
    void takeTheStoreOutOfJlib() throws Exception
    {
        try (DirectoryStream<Path> s = Files.newDirectoryStream(Paths.get("jlib"), "content-store-external-*"))
        {
            for (Path p : s) Files.delete(p);
        }
    }

    @Test
    void onlyAttachCreatesTheRepository() throws Exception
    {
        OPatchPatchingIT.copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        String home = tmp.resolve("homes/dbhome_1").toString();
        assertEquals(0, OPatchStartIT.opatch(null, "enablecas", "-oh", home).code());
        // After detaching, the home has no repository, so lsviews below meets the
        // missing-repository case.
        assertEquals(0, obrepo("detach", "-oh", home).code());

        Run r = obrepo("lsviews", "-oh", home);
        assertTrue(r.out().contains("DecoupledCAS List Branch ERROR:Cas repo does not exist"), r.out());
        assertFalse(Files.exists(Path.of(home, ".cas")), r.out());

        assertEquals(0, obrepo("attach", "-oh", home).code());
        assertTrue(Files.isDirectory(Path.of(home, ".cas")));
    }

    static Run obrepo(String... args) throws Exception
    {
        // Merges stderr into stdout and reads all output before waitFor, so the child cannot block
        // on a full pipe.
        ProcessBuilder pb = new ProcessBuilder("bin/obrepo").redirectErrorStream(true);
        pb.command().addAll(List.of(args));
        // Without ORACLE_HOME in the child's environment, only -oh chooses the home.
        pb.environment().remove("ORACLE_HOME");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }
}
