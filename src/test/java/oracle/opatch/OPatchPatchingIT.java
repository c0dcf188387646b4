/*
 * Runs bin/opatch as a child process against copies of the sample home and patches, made fresh
 * before each test, then checks exit codes, output text, patched file contents, inventory files
 * and the backup storage. opatch appends -oh and -silent to every call, and lspatches additionally
 * requires success. The static copy is also used by CasRepositoryIT.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The patching jobs (apply, rollback, napply, nrollback, conflicts), run with bin/opatch on copies
 * of the sample home (stubs/homes) and the sample patches (stubs/patches).
 */
class OPatchPatchingIT
{
    /**
     * A new directory for each test, so no patch applied in one test is seen by another.
     */
    @TempDir
    Path tmp;
    Path home;
    Path patches;

    record Run(int code, String out) {}

    @BeforeEach
    void copySamples() throws IOException
    {
        copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("homes/dbhome_1");
        patches = tmp.resolve("patches");
    }

    /**
     * Files.walk yields each directory before its contents, so directories exist before files are
     * copied into them. An existing target file makes Files.copy throw.
     */
    static void copy(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    Run opatch(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/opatch"));
        cmd.addAll(Arrays.asList(args));
        // -oh and -silent follow the given arguments. With ORACLE_HOME removed from the
        // environment, only -oh selects the home.
        cmd.addAll(List.of("-oh", home.toString(), "-silent"));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        Process p = pb.start();
        // Output is read to end of stream before waitFor, so a full pipe buffer cannot block the
        // child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    String read(String homeFile) throws IOException
    {
        // Trimmed, so a trailing newline in a sample file does not affect the comparison.
        return Files.readString(home.resolve(homeFile)).trim();
    }

    String lspatches() throws Exception
    {
        // Requires exit 0. The returned listing holds entries such as 36000001;Sample fix for slow
        // sort, which the tests search for.
        Run r = opatch("lspatches");
        assertEquals(0, r.code(), r.out());
        return r.out();
    }

    @Test
    void applyCopiesTheFilesRecordsThePatchAndKeepsABackup() throws Exception
    {
        // The post script echoes its arguments, so the output shows what apply passed to it:
        // -apply 36000001.
        Path post = Files.createDirectories(patches.resolve("36000001/custom/scripts")).resolve("post");
        Files.writeString(post, "echo \"post script: $*\"\n");
        Run r = opatch("apply", patches.resolve("36000001").toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("post script: -apply 36000001"), r.out());
        assertTrue(r.out().contains("Patches 36000001 successfully applied."), r.out());
        assertEquals("sample library (patched by 36000001)", read("lib/libsample2.so"));
        assertTrue(Files.isDirectory(home.resolve("inventory/oneoffs/36000001")));
        assertTrue(Files.readString(home.resolve("inventory/ContentsXML/comps.xml")).contains("REF_ID=\"36000001\""));
        // The backup directory's name is only fixed up to 36000001_, so it is matched by prefix.
        // The stream is closed once the match is found.
        try (Stream<Path> s = Files.list(home.resolve(".patch_storage")))
        {
            assertTrue(s.anyMatch(p -> p.getFileName().toString().startsWith("36000001_")));
        }
        assertTrue(lspatches().contains("36000001;Sample fix for slow sort"));
    }

    @Test
    void thePostScriptOfAPatchUnderAPathWithASpaceRuns() throws Exception
    {
        // A copy of the patch under a directory name containing a space, which must still run its
        // post script with the same arguments.
        Path patch = tmp.resolve("my patches/36000001");
        copy(patches.resolve("36000001"), patch);
        Path post = Files.createDirectories(patch.resolve("custom/scripts")).resolve("post");
        Files.writeString(post, "echo \"post script: $*\"\n");
        Run r = opatch("apply", patch.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("post script: -apply 36000001"), r.out());
    }

    @Test
    void rollbackRestoresTheFilesAndRemovesThePatch() throws Exception
    {
        assertEquals(0, opatch("apply", patches.resolve("36000001").toString()).code());
        Run r = opatch("rollback", "-id", "36000001");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patches 36000001 successfully rolled back."), r.out());
        assertEquals("sample library", read("lib/libsample2.so"));
        assertFalse(Files.exists(home.resolve("inventory/oneoffs/36000001")));
        assertFalse(lspatches().contains("36000001"));
    }

    @Test
    void napplyAndNrollbackTwoPatches() throws Exception
    {
        Run r = opatch("napply", patches.toString(), "-id", "36000001,36000002");
        assertEquals(0, r.code(), r.out());
        assertEquals("sample library (patched by 36000001)", read("lib/libsample2.so"));
        assertEquals("sample library (patched by 36000002)", read("lib/libsample3.so"));
        String list = lspatches();
        assertTrue(list.contains("36000001;") && list.contains("36000002;"), list);

        r = opatch("nrollback", "-id", "36000001,36000002");
        assertEquals(0, r.code(), r.out());
        assertEquals("sample library", read("lib/libsample2.so"));
        assertEquals("sample library", read("lib/libsample3.so"));
        list = lspatches();
        assertFalse(list.contains("36000001") || list.contains("36000002"), list);
    }

    @Test
    void aPatchTouchingTheFileOfAnInstalledPatchIsRefused() throws Exception
    {
        // 36000002 and 36000003 both change lib/libsample3.so, so 36000003 is refused with 218,
        // the file keeps 36000002's content and 36000003 is not listed.
        assertEquals(0, opatch("apply", patches.resolve("36000002").toString()).code());
        Run r = opatch("apply", patches.resolve("36000003").toString());
        assertEquals(218, r.code(), r.out());
        assertTrue(r.out().contains("Patch 36000003 has file conflict with patch 36000002."), r.out());
        assertEquals("sample library (patched by 36000002)", read("lib/libsample3.so"));
        assertFalse(lspatches().contains("36000003"));
    }

    @Test
    void aSupersetOfAnInstalledPatchIsAppliedAndRollsItBack() throws Exception
    {
        assertEquals(0, opatch("apply", patches.resolve("36000002").toString()).code());
        Path superset = patches.resolve("36000012");
        copy(patches.resolve("36000002"), superset);
        Path inv = superset.resolve("etc/config/inventory.xml");
        // The copy becomes patch 36000012, with 26000002 renamed as well and one extra bug added.
        // Applying it must roll back 36000002.
        Files.writeString(inv, Files.readString(inv).replace("36000002", "36000012").replace("26000002", "26000012")
            .replace("</base_bugs>", "<bug number=\"31000099\" description=\"ONE MORE\"/></base_bugs>"));
        Run r = opatch("apply", superset.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patches [   36000002 ] will be rolled back."), r.out());
        // String.matches needs the whole line to match, so only lines consisting of OUI- followed
        // by digits fail this check.
        assertFalse(r.out().lines().anyMatch(l -> l.matches("OUI-\\d+")), r.out());
        String list = lspatches();
        assertTrue(list.contains("36000012;") && !list.contains("36000002;"), list);
    }

    @Test
    void aCompositeConstituentWithFileMappingIsRefused() throws Exception
    {
        Path patch = patches.resolve("36000001");
        Path inv = patch.resolve("etc/config/inventory.xml");
        // The inserted constituent element, together with a file-mapping.xml, must make apply
        // refuse the patch with 215 and leave it unlisted.
        Files.writeString(inv, Files.readString(inv).replace("<patch_type", "<constituent active=\"36000001\"/><patch_type"));
        Files.writeString(patch.resolve("etc/config/file-mapping.xml"), "<file_mapping><file path=\"lib/libsample2.so\"/></file_mapping>");
        Run r = opatch("apply", patch.toString());
        assertEquals(215, r.code(), r.out());
        assertTrue(r.out().contains("Invalid patch (36000001): composite with file-mapping metadata."), r.out());
        assertFalse(lspatches().contains("36000001"));
    }

    @Test
    void rollingBackAPatchThatIsNotInstalledIsRefused() throws Exception
    {
        // 39999999 is not installed, so rollback must end with 255 and OUI-67135.
        Run r = opatch("rollback", "-id", "39999999");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("OUI-67135"), r.out());
    }

    @Test
    void utilCleanupOfOnePatchStorage() throws Exception
    {
        assertEquals(0, opatch("apply", patches.resolve("36000001").toString()).code());
        Path storage;
        try (Stream<Path> s = Files.list(home.resolve(".patch_storage")))
        {
            // Finds the backup directory of 36000001 by its name prefix. orElseThrow fails the
            // test if apply made none.
            storage = s.filter(p -> p.getFileName().toString().startsWith("36000001_")).findFirst().orElseThrow();
        }
        // A scratch directory inside the storage must be gone after util cleanup -ps with the
        // storage name. A name with no storage, 36000001_none, gives 255.
        Files.createDirectories(storage.resolve("scratch"));
        Run r = opatch("util", "cleanup", "-ps", storage.getFileName().toString());
        assertEquals(0, r.code(), r.out());
        assertFalse(Files.exists(storage.resolve("scratch")), r.out());
        assertEquals(255, opatch("util", "cleanup", "-ps", "36000001_none").code());
    }
}
