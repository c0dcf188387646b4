/*
 * Runs the bin/regeneratelibraries script as a child process against a fresh copy of the libhome
 * stub. It checks the exit code, the merged output, and the libraries under product/modules.
 * copySample runs before each test, so every test starts from an unchanged copy. Both the stub
 * path and the script path are relative, so they resolve against the working directory.
 */
package com.oracle.cie.gdr.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Library query and regeneration, run with bin/regeneratelibraries on a copy of stubs/homes/libhome. */
class LibraryGeneratorIT
{
    @TempDir
    Path tmp;
    /**
     * Set by copySample before each test to the copy's root inside tmp.
     */
    Path home;

    /** Exit code and all output of one run. */
    record Run(int code, String out) {}

    @BeforeEach
    void copySample() throws IOException
    {
        Path from = Paths.get("stubs/homes/libhome");
        home = tmp.resolve("libhome");
        try (Stream<Path> files = Files.walk(from))
        {
            // Files.walk visits each folder before its contents, so createDirectories runs before
            // any file is copied into that folder.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                // The path relative to the stub root is resolved under the copy's root.
                Path to = home.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
    }

    static Run regenerate(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/regeneratelibraries"));
        cmd.addAll(Arrays.asList(args));
        // Standard error is redirected into the same stream, so out holds both kinds of output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child is not left blocked on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void queryListsTheLibrariesBuiltFromTheModifiedFileAndWritesNothing() throws Exception
    {
        Run r = regenerate("-oracleHome", home.toString(), "-modifiedFiles", "product/lib/core.jar", "-query");

        // Each assertion passes the output as its message, so a failure shows what the script
        // printed.
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Libraries that need regeneration:"), r.out());
        assertTrue(r.out().contains(home.resolve("product/modules/sample-core_1.0.jar").toString()), r.out());
        assertTrue(r.out().contains(home.resolve("product/modules/features/sample-all_1.0.jar").toString()), r.out());
        assertTrue(r.out().contains(home.resolve("product/modules/features/sample-all_1.0.pom").toString()), r.out());
        // In query mode only libraries fed by core.jar are named, so sample-app is absent and
        // product/modules is never created.
        assertFalse(r.out().contains("sample-app_1.0"), r.out());
        assertFalse(Files.exists(home.resolve("product/modules")));
    }

    @Test
    void regenerationRebuildsTheLibrariesOfTheModifiedFile() throws Exception
    {
        Run r = regenerate("-oracleHome", home.toString(), "-modifiedFiles", "product/lib/core.jar");

        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Completed library regeneration"), r.out());
        try (JarFile core = new JarFile(home.resolve("product/modules/sample-core_1.0.jar").toFile());
             JarFile all = new JarFile(home.resolve("product/modules/features/sample-all_1.0.jar").toFile()))
        {
            assertNotNull(core.getEntry("com/example/core/Core.txt"));
            // The core library holds only core's entries, while the feature library sample-all
            // takes entries from both core and app.
            assertNull(core.getEntry("com/example/app/App.txt"));
            assertNotNull(all.getEntry("com/example/core/Core.txt"));
            assertNotNull(all.getEntry("com/example/app/App.txt"));
        }
        // No app library is built, since only core.jar was given as modified.
        assertFalse(Files.exists(home.resolve("product/modules/sample-app_1.0.jar")));
        String pom = Files.readString(home.resolve("product/modules/features/sample-all_1.0.pom"));
        // The pom of sample-all names both itself and sample-app.
        assertTrue(pom.contains("<artifactId>sample-all</artifactId>") && pom.contains("<artifactId>sample-app</artifactId>"), pom);
    }
}
