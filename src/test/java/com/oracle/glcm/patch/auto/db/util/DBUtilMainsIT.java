/*
 * Runs the database helper main classes, and one perl script, as separate processes against fresh
 * copies of the sample homes and patches, then checks exit codes, output and the properties and
 * XML files the runs leave behind. Before each test, samples copies stubs/homes and stubs/patches
 * into that test's own temporary directory and links the two bootstrap scripts into the copied
 * home, so the tests share no files. main builds and starts each process, and load reads the
 * resulting properties files. patchwork and host rebuild the per-host directory name that the
 * helpers write into, so the tests can find those files.
 */
package com.oracle.glcm.patch.auto.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bootstrap and system-information helpers of the database support, run as the README gives
 * them (java -cp jar:classpath main) on copies of the samples, with the bootstrap script stand-ins
 * of stubs/bootstrap linked into the home's OPatch/auto/database/bin.
 */
class DBUtilMainsIT
{
    /**
     * Joined with a simple class name to give the fully qualified main class passed to main.
     * VERSION_READER is spelled out in full because it sits in the ...db.utils package, not
     * ...db.util.
     */
    static final String PKG = "com.oracle.glcm.patch.auto.db.util.";
    static final String VERSION_READER = "com.oracle.glcm.patch.auto.db.utils.PatchVersionReader";

    /**
     * JUnit creates a new test instance per method by default, so each test gets a new empty
     * directory here and the copies made in samples are removed with it.
     */
    @TempDir
    Path tmp;

    /**
     * The copied sample database home that every helper run points at, set again by samples before
     * each test.
     */
    Path home;
    /**
     * Absolute path string of the copied sample patch 36000003, placed as the patch location
     * inside the -ARGS command strings.
     */
    String patch;

    @BeforeEach
    void samples() throws Exception
    {
        // Copying first and then pointing home and patch at the copies means files the runs write
        // (dbtmp trees, the inventory.xml edited in theHelpersRefuseWrongInput) never touch the
        // checked-in stubs.
        copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("homes/dbhome_1");
        patch = tmp.resolve("patches/36000003").toString();
        linkScripts(home);
    }

    /**
     * Creates OPatch/auto/database/bin under the given home (createDirectories also succeeds if it
     * exists) and symlinks BootStrapping.pl and RemoteHostExecutor.pl there to the files in
     * stubs/bootstrap. Targets are made absolute because a relative link target would be resolved
     * against bin, not the working directory. createSymbolicLink throws if the link already
     * exists, so call this once per home.
     */
    static void linkScripts(Path home) throws Exception
    {
        Path bin = Files.createDirectories(home.resolve("OPatch/auto/database/bin"));
        for (String script : new String[] { "BootStrapping.pl", "RemoteHostExecutor.pl" })
        {
            Files.createSymbolicLink(bin.resolve(script), Paths.get("stubs/bootstrap", script).toAbsolutePath());
        }
    }

    /**
     * Exit code and merged standard output and error of one child process.
     */
    record Run(int code, String out) {}

    /** Runs a command, or a main class (java -cp jar:classpath) when the first argument is no absolute path. */
    static Run main(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>();
        // An absolute first argument, such as a perl binary, is run as given. Anything else gets
        // the current JVM's java binary and a classpath of the built jar plus
        // target/classpath.txt, trimmed so a trailing newline does not end the last entry.
        // Example: main("-DOPatch.ORACLE_HOME=/h", PKG + "BootstrapHandler", "-ARGS", "x") runs
        // java -cp target/patching-tools.jar:<deps> -DOPatch.ORACLE_HOME=/h ...BootstrapHandler
        // -ARGS x. A leading -D argument therefore becomes a system property, not a program
        // argument.
        if (!args[0].startsWith("/"))
        {
            String cp = "target/patching-tools.jar:" + Files.readString(Paths.get("target/classpath.txt")).trim();
            cmd.addAll(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
        }
        cmd.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so a single read captures both and the
        // child cannot stall on an unread error pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Removing the inherited ORACLE_HOME and fixing ORACLE_BASE keeps each run independent of
        // the environment the tests are started from.
        pb.environment().remove("ORACLE_HOME");
        pb.environment().put("ORACLE_BASE", "/tmp/base");
        Process p = pb.start();
        // All output is read to end of stream before waitFor, so a child that fills the pipe
        // buffer cannot deadlock the wait.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    /**
     * Files.walk yields each directory before its contents, so createDirectories always runs
     * before files are copied into that directory. Files.copy without options throws if a target
     * file already exists.
     */
    static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> files = Files.walk(from))
        {
            // The cast lets the for-each loop consume the stream, which the try block then closes
            // to release the open directory handles.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    /**
     * Files.newBufferedReader decodes as UTF-8, and the reader is closed once the properties are
     * loaded.
     */
    static Properties load(Path file) throws Exception
    {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file))
        {
            p.load(r);
        }
        return p;
    }

    Path patchwork(Path dir)
    {
        // The helpers' per-host work directory is the short host name, lowercased, after
        // bootstrap_. Example: host Node1.a.b under dir gives dir/bootstrap_node1/patchwork.
        return dir.resolve("bootstrap_" + host().split("\\.")[0].toLowerCase() + "/patchwork");
    }

    static String host()
    {
        try
        {
            // The checked lookup failure is rethrown unchecked so host() can be used inside string
            // expressions without a try.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void systemInfoGeneratorWritesThePatchingInfoAndBootstraps() throws Exception
    {
        // Everything after the class name is a program argument, and the whole opatchauto command
        // line after -ARGS is passed as one string.
        Run r = main("-DOPatch.ORACLE_HOME=" + home, PKG + "SystemInfoGenerator", "-DETECT_OH=" + home,
            "-isOper=1", "-operationType=apply", "-ARGS", "apply " + patch + " -oh " + home + " -sidb -sid orcl");
        assertEquals(0, r.code(), r.out());
        Properties info = load(home.resolve("OPatch/auto/dbtmp/patchinginfo.properties"));
        assertEquals("19.0.0.0.0", info.getProperty("GRID_HOME_VERSION"));
        assertEquals(home.toString(), info.getProperty("HOME_LIST"));
        Path work = patchwork(home.resolve("OPatch/auto/dbtmp"));
        assertEquals(patch, Files.readString(work.resolve("patchloc.txt")));
        assertEquals("gihome", load(work.resolve("bootstrap.properties")).getProperty("BOOTSTRAP_PATH"));
    }

    @Test
    void bootstrapHandlerBootstrapsIntoTheConfigDir() throws Exception
    {
        Path cfg = tmp.resolve("cfg");
        Path info = tmp.resolve("patchinginfo.properties");
        Run r = main("-DOPatch.ORACLE_HOME=" + home, "-DOPatch.PATCH_INFO_LOCATION=" + info,
            PKG + "BootstrapHandler", "-isActionSession=0", "-operationType=apply", "-ARGS",
            "apply " + patch + " -oh " + home + " -sidb -sid orcl -customConfigDir " + cfg);
        assertEquals(0, r.code(), r.out());
        // With -customConfigDir, the dbtmp tree is expected under cfg rather than the home.
        // PATCH_INFO_LOCATION sends the properties file to tmp, so the PATCHWORK_DIR it records
        // must be cfg/dbtmp/bootstrap_<host>/patchwork.
        Path work = patchwork(cfg.resolve("dbtmp"));
        Properties p = load(info);
        assertEquals("19.0.0.0.0", p.getProperty("GRID_HOME_VERSION"));
        assertEquals(work.toString(), p.getProperty("PATCHWORK_DIR"));
        Properties boot = load(work.resolve("bootstrap.properties"));
        assertEquals("gihome", boot.getProperty("BOOTSTRAP_PATH"));
        assertEquals(home.toString(), boot.getProperty("GRID_HOME_PATH"));
    }

    @Test
    void bootstrapHandlerBootstrapsARemoteSessionOnceOnAHost() throws Exception
    {
        // the action container the remote leg of opatchauto hands to the host, and its wallet
        PatchActionExecutorContainer container = new PatchActionExecutorContainer();
        container.setCommand(OPatchAutoCommand.apply);
        Path wallet = Files.createDirectories(tmp.resolve("wallet"));
        // The wallet has one line naming this host with the current user, so the action session
        // can be run against the local host.
        Files.writeString(wallet.resolve("wallet.txt"), "oracle " + host() + ":ssh " + System.getProperty("user.name") + " pw\n");
        container.addPatchActionParameter("wallet", wallet.toString());
        container.addPatchActionParameter("patch.location", patch);
        Path file = tmp.resolve("container.ser");
        // The container is serialized to a file that is handed to BootstrapHandler through
        // -container in the action command.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file)))
        {
            out.writeObject(container);
        }
        Path cfg = tmp.resolve("cfg");
        Path sessions = Files.createDirectories(cfg.resolve("sessioninfo"));
        // The last-session file name uses the same short lowercased host as patchwork, and
        // sessioninfo.txt holds the current session id S2.
        Path last = sessions.resolve("lastsessioninfo_" + host().split("\\.")[0].toLowerCase() + ".txt");
        Files.writeString(sessions.resolve("sessioninfo.txt"), "S2");
        Path boot = patchwork(cfg.resolve("dbtmp")).resolve("bootstrap.properties");
        // With S1 recorded as the last session (different from the current S2),
        // bootstrap.properties must be written. With S2 recorded, it must not be. Deleting it
        // before each run makes its existence reflect that run alone.
        for (String lastSession : new String[] { "S1", "S2" })
        {
            Files.writeString(last, lastSession);
            Files.deleteIfExists(boot);
            Run r = main("-DOPatch.ORACLE_HOME=" + home, "-DOPatch.PATCH_INFO_LOCATION=" + tmp.resolve("info"),
                "-DOPatchauto.HOSTNAME=" + host(), PKG + "BootstrapHandler", "-isActionSession=1", "-ARGS",
                "action -container " + file + " -customConfigDir " + cfg);
            assertEquals(0, r.code(), r.out());
            // a session this host has bootstrapped already is not bootstrapped again
            assertEquals(lastSession.equals("S1"), Files.exists(boot), lastSession + r.out());
        }
    }

    @Test
    void patchVersionReaderBootstrapsFromThePatchOnlyWhenItIsNewer() throws Exception
    {
        // a system patch: bundle.xml beside its sub-patch
        Path sys = Files.createDirectories(tmp.resolve("sys"));
        copy(Paths.get(patch), sys.resolve("36000003"));
        Files.writeString(sys.resolve("bundle.xml"), "<system_patch_bundle_xml unique_patch_id=\"30000001\">"
            + "<target_type type=\"cluster\" version=\"19.0.0.0.0\"/></system_patch_bundle_xml>");
        Path work = Files.createDirectories(tmp.resolve("work"));
        // Each pair is a grid version and the BOOTSTRAP_PATH expected for it: 19.0.0.0.7 gives
        // patch, 19.3.0.0.0 gives gihome. Both runs share work, so the second assertion also
        // relies on the run overwriting bootstrap.properties.
        String[][] cases = { { "19.0.0.0.7", "patch" }, { "19.3.0.0.0", "gihome" } };
        for (String[] c : cases)
        {
            Run r = main("-DOPatch.ORACLE_HOME=" + home, "-DOPatchauto.GRID_HOME=" + home,
                "-DOPatchauto.GRID_VERSION=" + c[0], "-DOPatchauto.PATCHWORK_PATH=" + work, VERSION_READER, sys.toString());
            assertEquals(0, r.code(), r.out());
            assertEquals(c[1], load(work.resolve("bootstrap.properties")).getProperty("BOOTSTRAP_PATH"), c[0]);
        }
    }

    @Test
    void remoteHostReaderWritesTheSystemInstanceOfTheHost() throws Exception
    {
        copy(Paths.get("stubs/cluster"), tmp.resolve("cluster"));
        // The cluster sample's grid home gets its own links to the bootstrap scripts, because the
        // perl script below is started from there.
        Path grid = tmp.resolve("cluster/grid");
        linkScripts(grid);
        Path wallet = Files.createDirectories(tmp.resolve("wallet"));
        Files.writeString(wallet.resolve("wallet.txt"), "oracle " + host() + ":ssh " + System.getProperty("user.name") + " pw\n");
        // as the database support runs it on a host: the home's perl with the script
        Run r = main(home.resolve("perl/bin/perl").toString(), grid.resolve("OPatch/auto/database/bin/RemoteHostExecutor.pl").toString(),
            "-oh=" + grid, "-walletloc=" + wallet, "-hostname=node2",
            "-JVM_HANDLER=com/oracle/glcm/patch/auto/db/util/RemoteHostReader");
        assertEquals(0, r.code(), r.out());
        // The config is expected under the grid home's opatchautocfg tree, named after the
        // -hostname value node2.
        String xml = Files.readString(grid.resolve("opatchautocfg/db/dbtmp/sdb/instance/opatch_remote_node2_config.xml"));
        assertTrue(xml.contains("<clusterName>samplecluster</clusterName>") && xml.contains("<homeType>rac</homeType>"), xml);
    }

    @Test
    void theHelpersRefuseWrongInput() throws Exception
    {
        // an option the command does not take
        Run r = main("-DOPatch.ORACLE_HOME=" + home, PKG + "SystemInfoGenerator", "-DETECT_OH=" + home,
            "-isOper=1", "-operationType=apply", "-ARGS", "apply " + patch + " -oh " + home + " -sidb -bogus");
        // Exit codes differ per helper: the same -bogus option ends SystemInfoGenerator with 53,
        // while BootstrapHandler below ends with 255 and prints OPATCHAUTO-72053.
        assertEquals(53, r.code(), r.out());
        // a single-instance-only (sharded setup) run whose bootstrap fails: no patch at the location
        r = main("-DOPatch.ORACLE_HOME=" + home, PKG + "SystemInfoGenerator", "-DETECT_OH=" + home,
            "-isOper=1", "-operationType=apply", "-ARGS", "apply " + tmp.resolve("nopatch") + " -oh " + home + " -sidb -sidbonly");
        assertEquals(232, r.code(), r.out());
        r = main("-DOPatch.ORACLE_HOME=" + home, "-DOPatch.PATCH_INFO_LOCATION=" + tmp.resolve("info"),
            PKG + "BootstrapHandler", "-isActionSession=0", "-operationType=apply", "-ARGS",
            "apply " + patch + " -oh " + home + " -sidb -bogus -customConfigDir " + tmp.resolve("cfg"));
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72053: These options are not valid for the command: [-bogus]"), r.out());
        // no patch at the location
        r = main("-DOPatch.ORACLE_HOME=" + home, "-DOPatch.PATCH_INFO_LOCATION=" + tmp.resolve("info"),
            PKG + "BootstrapHandler", "-isActionSession=0", "-operationType=apply", "-ARGS",
            "apply " + tmp.resolve("nopatch") + " -oh " + home + " -sidb -customConfigDir " + tmp.resolve("cfg"));
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72080"), r.out());
        // no patch given; a patch of another platform
        r = main("-DOPatch.ORACLE_HOME=" + home, VERSION_READER);
        // PatchVersionReader started with no patch argument at all.
        assertEquals(238, r.code(), r.out());
        Path inv = tmp.resolve("patches/36000003/etc/config/inventory.xml");
        // The edit is made in the temporary copy of the patch, so the checked-in sample keeps its
        // original id.
        Files.writeString(inv, Files.readString(inv).replace("id=\"226\"", "id=\"212\""));
        r = main("-DOPatch.ORACLE_HOME=" + home, "-DOPatchauto.PATCHWORK_PATH=" + tmp, VERSION_READER, patch);
        assertEquals(241, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72059"), r.out());
        // a wallet without the credentials of this host's user
        Path wallet = Files.createDirectories(tmp.resolve("wallet"));
        Files.writeString(wallet.resolve("wallet.txt"), "oracle otherhost:ssh nobody pw\n");
        // RemoteHostReader is run directly here, taking -oh, -walletloc and -hostname as separate
        // name and value arguments, unlike the -name=value form passed to the perl script.
        r = main("-DORACLE_HOME=" + home, "-DOPatchAuto.HOME=" + home, PKG + "RemoteHostReader", "-oh", home.toString(),
            "-walletloc", wallet.toString(), "-hostname", "node2");
        assertEquals(1, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72075"), r.out());
    }
}
