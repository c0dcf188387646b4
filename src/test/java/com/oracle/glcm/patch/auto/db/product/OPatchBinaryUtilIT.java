package com.oracle.glcm.patch.auto.db.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OPatchBinaryUtil run as the README gives it (java -cp jar:classpath main) on a copy of the sample home.
 */
class OPatchBinaryUtilIT
{
    @TempDir
    Path tmp;

    record Run(int code, String out) {}

    static Run main(String mainClass, String... args) throws Exception
    {
        String cp = "target/patching-tools.jar:" + Files.readString(Paths.get("target/classpath.txt")).trim();
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", cp, mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void lspatchesPrintsThePatchesOfTheHomeAndFailsOnNoHome() throws Exception
    {
        copyHomes();
        Run r = main(OPatchBinaryUtil.class.getName(), "-oh", tmp.resolve("dbhome_1").toString(), "-CRS_ACTION", "lspatches");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("PatchList: 35000001,35000002"), r.out());

        Path noHome = Files.createDirectories(tmp.resolve("nohome"));
        r = main(OPatchBinaryUtil.class.getName(), "-oh", noHome.toString(), "-CRS_ACTION", "lspatches");
        assertEquals(1, r.code(), r.out());
        assertTrue(r.out().contains("Unable to read the patches of the home " + noHome), r.out());

        r = main(OPatchBinaryUtil.class.getName(), "-oh", tmp.resolve("dbhome_1").toString(), "-CRS_ACTION");
        assertNotEquals(0, r.code(), r.out());
        assertFalse(r.out().contains("PatchList"), r.out());
    }

    void copyHomes() throws Exception
    {
        Path from = Paths.get("stubs/homes");
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path t = tmp.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }
}
