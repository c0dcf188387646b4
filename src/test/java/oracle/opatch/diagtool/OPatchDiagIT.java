/*
 * Applies sample patch 36000001 to a copied home with bin/opatch, then runs bin/opatchdiag. The
 * first scanOH names the patch with no bracketed entry. After the patched library is overwritten,
 * scanOH lists a checksum change for 36000001. copy with -list restores the patch's file. An
 * unknown option exits with 1.
 */
package oracle.opatch.diagtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * bin/opatchdiag on a copy of the sample home patched with 36000001: scanOH finds the patched
 * file changed by hand, copy puts the patch's file back.
 */
class OPatchDiagIT
{
    @TempDir
    Path tmp;

    record Run(int code, String out) {}

    /**
     * Merges stderr and reads all output before waitFor, so the child cannot block on a full pipe;
     * returns the exit code with the text.
     */
    static Run run(String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void scansChangedFileAndCopiesItBack() throws Exception
    {
        // Directories come before their contents in Files.walk, and an existing target makes
        // Files.copy fail, so tmp must start empty.
        for (String dir : List.of("homes", "patches"))
        {
            Path from = Paths.get("stubs", dir);
            try (Stream<Path> files = Files.walk(from))
            {
                for (Path p : (Iterable<Path>) files::iterator)
                {
                    Path to = tmp.resolve(dir).resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to);
                }
            }
        }
        String home = tmp.resolve("homes/dbhome_1").toString();
        Path patched = tmp.resolve("homes/dbhome_1/lib/libsample2.so");
        Path fromPatch = tmp.resolve("patches/36000001/files/lib/libsample2.so");
        assertEquals(0, run("bin/opatch", "apply", tmp.resolve("patches/36000001").toString(), "-oh", home, "-silent").code());
        Run r = run("bin/opatchdiag", "scanOH", "-oh", home);
        assertTrue(r.out().contains("Patch 36000001:") && !r.out().contains("[ "), r.out());

        Files.writeString(patched, "changed by hand\n");
        r = run("bin/opatchdiag", "scanOH", "-oh", home);
        assertTrue(r.out().contains("Files whose checksum has changed since install time:"), r.out());
        assertTrue(r.out().contains("The list of patches that has checksum difference:\n36000001"), r.out());

        // The -list path is the file inside the patch; the check below expects it restored at
        // lib/libsample2.so in the home.
        r = run("bin/opatchdiag", "copy", "-oh", home, "-list", fromPatch.toString());
        assertEquals(0, r.code(), r.out());
        assertEquals(Files.readString(fromPatch), Files.readString(patched));

        // scan is not an accepted option; exit code 1 and the message show it is refused, not
        // taken as scanOH.
        r = run("bin/opatchdiag", "scan", "-oh", home);
        assertEquals(1, r.code());
        assertTrue(r.out().contains("unknown option scan"), r.out());
    }
}
