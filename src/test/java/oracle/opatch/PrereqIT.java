/*
 * Runs opatch prereq through OPatchStartIT.opatch against copies of the sample homes and patches,
 * checking exit codes and printed messages. A patch with no overlap passes with exit 0. A patch
 * sharing files with installed patch 35000001 fails. Two patches given together fail against each
 * other. CheckComponents is also run on a patch whose component is at a patch set level.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchStartIT.Run;

/** "opatch prereq" checks with bin/opatch on copies of the sample home and patches. */
class PrereqIT
{
    @TempDir
    Path tmp;

    /** Copies stubs/homes and stubs/patches into dir. */
    static void copySamples(Path dir) throws IOException
    {
        // Files.walk yields each directory before its contents, so a folder exists before files
        // are copied into it. Files.copy without options fails on an existing target, so dir must
        // not already hold these samples.
        for (String s : new String[] {"homes", "patches"}) {
            Path from = Paths.get("stubs", s);
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // The path relative to the source root is appended under dir/s, e.g.
                    // stubs/homes/dbhome_1/lib becomes dir/homes/dbhome_1/lib.
                    Path to = dir.resolve(s).resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to);
                }
            }
        }
    }

    @Test
    void conflictChecksPassACleanPatchAndNameTheOverlaps() throws Exception
    {
        copySamples(tmp);
        String home = tmp.resolve("homes/dbhome_1").toString();
        Path patches = tmp.resolve("patches");

        Run r = OPatchStartIT.opatch(null, "prereq", "CheckConflictAgainstOHWithDetail",
            "-ph", patches.resolve("36000001").toString(), "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Prerequisite check \"CheckConflictAgainstOHWithDetail\" passed."), r.out());

        r = OPatchStartIT.opatch(null, "prereq", "CheckConflictAgainstOHWithDetail",
            "-ph", patches.resolve("37000001").toString(), "-oh", home);
        // Only a non-zero code is required here; the exact value is not pinned.
        assertNotEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch 37000001 has file conflict with patch 35000001"), r.out());

        r = OPatchStartIT.opatch(null, "prereq", "CheckConflictAmongPatchesWithDetail",
            "-ph", patches.resolve("36000002") + "," + patches.resolve("36000003"), "-oh", home);
        assertNotEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch 36000002 has file conflict with patch 36000003"), r.out());
    }

    @Test
    void checkComponentsTakesAComponentAtItsPatchSetLevel() throws Exception
    {
        copySamples(tmp);
        Run r = OPatchStartIT.opatch(null, "prereq", "CheckComponents", "-ph", tmp.resolve("patches/36100001").toString(),
            "-oh", tmp.resolve("homes/dbhome_1").toString());   // oracle.rdbms.rsf 19.0.0.0.0, patch set 19.0.0.1.0
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Prerequisite check \"CheckComponents\" on patch \"36100001\" passed."), r.out());
    }
}
