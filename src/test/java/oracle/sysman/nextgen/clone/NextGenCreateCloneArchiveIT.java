/*
 * Holds the helpers the other integration tests import: a recursive copy, a setup that copies the
 * sample homes and adds the files a home needs, and run, which starts a script and returns its
 * exit code with its output. The test packs the prepared dbhome_1 and opens the jar to check the
 * home's inventory, the clone metadata entries and the manifest's Main-Class.
 */
package oracle.sysman.nextgen.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bin/createclonearchive packs a copy of the sample home (stubs/homes/dbhome_1) into a clone jar. */
public class NextGenCreateCloneArchiveIT
{
    @TempDir
    Path tmp;

    /**
     * Exit code and the combined stdout and stderr of a script, decoded as UTF-8.
     */
    public record Run(int code, String out) {}

    /**
     * Files.walk yields each directory before its contents; Files.copy without options throws if a
     * target file already exists, so the destination must not hold these files yet.
     */
    public static void copy(Path from, Path to) throws Exception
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

    /**
     * A copy of the sample homes in dir/homes. The home gets what a home of the next-gen installer
     * carries: its parameters (oui/oraparam.ini) and registry (inventory/registry.xml, here with no
     * distribution).
     */
    public static void copyHomes(Path dir) throws Exception
    {
        copy(Paths.get("stubs/homes"), dir.resolve("homes"));
        Path home = dir.resolve("homes/dbhome_1");
        Files.createDirectories(home.resolve("oui"));
        // Only an empty EXT_CLASSPATH entry under the Oracle section.
        Files.writeString(home.resolve("oui/oraparam.ini"), "[Oracle]\nEXT_CLASSPATH=\n");
        Files.writeString(home.resolve("inventory/registry.xml"), "<registry guid=\"sample\" sessions=\"0\"/>\n");
    }

    public static Run run(String script, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(script));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read drain both streams; reading everything before
        // waitFor keeps a script with a lot of output from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void packsTheHomeIntoAJar() throws Exception
    {
        copyHomes(tmp);
        Path jar = tmp.resolve("archives/home.jar");
        // The archives directory is not created here, so the script has to make it.
        Run r = run("bin/createclonearchive", "ORACLE_HOME=" + tmp.resolve("homes/dbhome_1"), "-archiveLoc", jar.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("The clone archive " + jar + " was created successfully."), r.out());
        try (JarFile j = new JarFile(jar.toFile()))
        {
            // The home's files are packed under oracleHome/.
            assertTrue(j.getEntry("oracleHome/inventory/ContentsXML/comps.xml") != null);
            assertTrue(j.getEntry("cloning.properties") != null && j.getEntry("clone_permissions") != null);
            // The jar's Main-Class names CloneLauncher, so the archive can be started with java
            // -jar.
            assertEquals(CloneLauncher.class.getName(), j.getManifest().getMainAttributes().getValue("Main-Class"));
        }
    }
}
