/*
 * Runs the helper mains in a separate java process on temp copies of the sample trees under
 * stubs/, and checks each run's exit code together with its merged output or the config XML it
 * writes. OPatchBinaryUtil is tested on listing the patches of a home. TopologyCreator is tested
 * on describing a single-instance home and a cluster, and on replacing a symlink at its output
 * path. For an empty home directory, a missing -sid and an invalid -oh, the tests also check the
 * failing exit codes and messages.
 */
package com.oracle.glcm.patch.auto.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The helper mains of the database support, run as the README gives them (java -cp jar:classpath main)
 * on copies of the samples in stubs/.
 */
class DBHelperMainsIT
{
    static final String TOPOLOGY_CREATOR =
        "com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyCreator";

    @TempDir
    Path tmp;

    /**
     * The exit code and the merged stdout and stderr.
     */
    record Run(int code, String out) {}

    /**
     * The args are laid out as JVM options, then the main class, then its arguments. For example,
     * ("-DOPatch.ORACLE_HOME=/t/dbhome_1", TOPOLOGY_CREATOR, "apply") runs java -cp <cp>
     * -DOPatch.ORACLE_HOME=/t/dbhome_1 TopologyCreator apply.
     */
    static Run main(Map<String, String> env, String... args) throws Exception
    {
        String cp = "target/patching-tools.jar:" + Files.readString(Paths.get("target/classpath.txt")).trim();
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", cp));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // ORACLE_HOME and ORACLE_SID are dropped from the inherited environment, so only the given
        // env and arguments set them.
        pb.environment().remove("ORACLE_HOME");
        pb.environment().remove("ORACLE_SID");
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    static void copy(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            // Files.walk gives each directory before its contents, so a folder exists before its
            // files are copied; the stream is closed by the try.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                // The root itself maps to "" and so to the target folder, which createDirectories
                // accepts when it already exists.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    @Test
    void opatchBinaryUtilPrintsThePatchesOfTheHome() throws Exception
    {
        copy(Paths.get("stubs/homes"), tmp);
        String main = "com.oracle.glcm.patch.auto.db.product.OPatchBinaryUtil";
        // The sample dbhome_1 holds patches 35000001 and 35000002.
        Run r = main(Map.of(), main, "-oh", tmp.resolve("dbhome_1").toString(), "-CRS_ACTION", "lspatches");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("PatchList: 35000001,35000002"), r.out());

        Path noHome = Files.createDirectories(tmp.resolve("nohome"));
        // An empty directory is not a home, so the run exits 1 and names the directory.
        r = main(Map.of(), main, "-oh", noHome.toString(), "-CRS_ACTION", "lspatches");
        assertEquals(1, r.code(), r.out());
        assertTrue(r.out().contains("Unable to read the patches of the home " + noHome), r.out());

        // -CRS_ACTION with no value must fail and print no patch list.
        r = main(Map.of(), main, "-oh", tmp.resolve("dbhome_1").toString(), "-CRS_ACTION");
        assertNotEquals(0, r.code(), r.out());
        assertFalse(r.out().contains("PatchList"), r.out());
    }

    @Test
    void topologyCreatorWritesTheSystemInstanceOfTheSingleInstanceHome() throws Exception
    {
        copy(Paths.get("stubs/homes"), tmp);
        String home = tmp.resolve("dbhome_1").toString();
        Path logs = tmp.resolve("logs");
        Run r = main(Map.of(), "-DOPatch.ORACLE_HOME=" + home, TOPOLOGY_CREATOR, "apply", "-sidb", "-oh", home,
            "-sid", "orcl", "-customLogDir", logs.toString(), "-customConfigDir", tmp.resolve("cfg").toString());
        assertEquals(0, r.code(), r.out());
        // The system instance is written under the log folder at
        // opatchautodb/opatch_gi_apply_config.xml.
        String xml = Files.readString(logs.resolve("opatchautodb/opatch_gi_apply_config.xml"));
        assertTrue(xml.contains("<path>" + home + "</path>") && xml.contains("<homeType>sidb</homeType>"), xml);
        assertTrue(xml.contains("<databaseName>orcl</databaseName>"), xml);

        Path noHome = Files.createDirectories(tmp.resolve("nohome"));
        r = main(Map.of(), "-DOPatch.ORACLE_HOME=" + home, TOPOLOGY_CREATOR, "apply", "-sidb", "-oh", noHome.toString(),
            "-sid", "orcl", "-customLogDir", logs.toString(), "-customConfigDir", tmp.resolve("cfg").toString());
        // An empty directory given as -oh ends with exit code 245 and OPATCHAUTO-72050.
        assertEquals(245, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72050"), r.out());

        r = main(Map.of(), "-DOPatch.ORACLE_HOME=" + home, TOPOLOGY_CREATOR, "apply", "-sidb", "-oh", home,
            "-customLogDir", logs.toString(), "-customConfigDir", tmp.resolve("cfg").toString());
        // Without -sid the same exit code 245 comes with the ORACLE_SID message.
        assertEquals(245, r.code(), r.out());
        assertTrue(r.out().contains("Please set ORACLE_SID property to proceed"), r.out());
    }

    @Test
    void topologyCreatorReplacesALinkAtItsFileNameInsteadOfWritingThroughIt() throws Exception
    {
        copy(Paths.get("stubs/homes"), tmp);
        String home = tmp.resolve("dbhome_1").toString();
        Path logs = tmp.resolve("logs");
        Path other = Files.writeString(tmp.resolve("other.txt"), "keep");
        Path config = Files.createDirectories(logs.resolve("opatchautodb")).resolve("opatch_gi_apply_config.xml");
        // The config path is made a symlink to other.txt, which holds "keep".
        Files.createSymbolicLink(config, other);
        Run r = main(Map.of(), "-DOPatch.ORACLE_HOME=" + home, TOPOLOGY_CREATOR, "apply", "-sidb", "-oh", home,
            "-sid", "orcl", "-customLogDir", logs.toString(), "-customConfigDir", tmp.resolve("cfg").toString());
        assertEquals(0, r.code(), r.out());
        // The link target keeps its text, and the link is replaced by a regular file that holds
        // the config.
        assertEquals("keep", Files.readString(other));
        assertFalse(Files.isSymbolicLink(config));
        assertTrue(Files.readString(config).contains("<databaseName>orcl</databaseName>"));
    }

    @Test
    void topologyCreatorWritesTheSystemInstanceOfTheCluster() throws Exception
    {
        copy(Paths.get("stubs/cluster"), tmp);
        Path logs = tmp.resolve("logs");
        // The cluster sample is found from the grid home given as OPatch.ORACLE_HOME, with
        // ORACLE_BASE pointing into the copy; no -oh is passed.
        Run r = main(Map.of("ORACLE_BASE", tmp.resolve("base").toString()),
            "-DOPatch.ORACLE_HOME=" + tmp.resolve("grid"), TOPOLOGY_CREATOR, "apply",
            "-customLogDir", logs.toString(), "-customConfigDir", tmp.resolve("cfg").toString());
        assertEquals(0, r.code(), r.out());
        String xml = Files.readString(logs.resolve("opatchautodb/opatch_gi_apply_config.xml"));
        assertTrue(xml.contains("<clusterName>samplecluster</clusterName>"), xml);
        assertTrue(xml.contains("<path>" + tmp.resolve("grid") + "</path>") && xml.contains("<homeType>crs</homeType>"), xml);
        assertTrue(xml.contains("<databaseName>orcl</databaseName>") && xml.contains("<homeType>rac</homeType>"), xml);

        Path noHome = Files.createDirectories(tmp.resolve("nohome"));
        r = main(Map.of("ORACLE_BASE", tmp.resolve("base").toString()),
            "-DOPatch.ORACLE_HOME=" + tmp.resolve("grid"), TOPOLOGY_CREATOR, "apply", "-oh", noHome.toString(),
            "-customLogDir", logs.toString(), "-customConfigDir", tmp.resolve("cfg").toString());
        // An empty directory given as -oh is rejected as an argument value with exit code 243.
        assertEquals(243, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68031: The value " + noHome + " is not valid for the argument -oh."), r.out());
    }
}
