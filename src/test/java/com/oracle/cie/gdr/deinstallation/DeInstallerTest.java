/*
 * Installs the sample distribution into a temporary home with DistributionInstallerTest.install.
 * It then runs a DistributionDeInstaller over a session for that home and checks which files
 * remain on disk and which statuses registry.xml records. The second test first raises the
 * component's reference count by one, so the deinstall has to leave that component's files in
 * place.
 */
package com.oracle.cie.gdr.deinstallation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.installation.DistributionInstallerTest;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.installation.ReferenceCounter.RefType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Removing the installed sample distribution from a home. */
class DeInstallerTest
{
    @TempDir
    Path home;

    /**
     * Rereads the file on each call, so the test sees the registry as the deinstaller left it.
     */
    private String registry() throws Exception
    {
        return Files.readString(home.resolve("inventory/registry.xml"));
    }

    @Test
    void theFilesGoAndFoldersStayOnlyWhileTheyHoldOtherFiles() throws Exception
    {
        DistributionInstallerTest.install(home);
        // This file was not laid down by the install, so sample/bin still holds something after
        // the deinstall.
        Files.writeString(home.resolve("sample/bin/mine.txt"), "kept");
        new DistributionDeInstaller(new DeInstallationSession(home)).deInstall();
        assertFalse(Files.exists(home.resolve("sample/README.txt")));
        assertFalse(Files.exists(home.resolve("sample/bin/hello.sh")));
        assertTrue(Files.exists(home.resolve("sample/bin/mine.txt")));
        assertTrue(registry().contains("<distribution name=\"sample_dist\" version=\"1.0.0.0.0\" status=\"notinstalled\""));
    }

    @Test
    void aComponentAnotherInstalledItemUsesKeepsItsFiles() throws Exception
    {
        DistributionInstallerTest.install(home);
        ReferenceCounter counter = ReferenceCounter.getReferenceCounter(home, RefType.components, "oracle.sample.hello", "1.0.0.0.0");
        // Adds one use beyond the install's own; the counter is released before the deinstaller
        // runs.
        counter.increment();
        ReferenceCounter.releaseReferenceCounter(counter);
        new DistributionDeInstaller(new DeInstallationSession(home)).deInstall();
        assertTrue(Files.exists(home.resolve("sample/README.txt")));
        // The feature set becomes not installed, while the component, still counted, stays
        // installed with its files.
        assertTrue(registry().contains("<feature name=\"sample_fs\" version=\"1.0.0.0.0\" status=\"notinstalled\""));
        assertTrue(registry().contains("<component name=\"oracle.sample.hello\" version=\"1.0.0.0.0\" status=\"installed\""));
    }
}
