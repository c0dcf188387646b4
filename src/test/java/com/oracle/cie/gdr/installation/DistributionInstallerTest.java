/*
 * Installs the sample distribution from stubs/distributions/sample into a temporary home. It
 * checks the files laid down, the registry written, the reference counts after a repeated install,
 * the refusal of an unknown feature set, and the effect of a component filter. install is public
 * so DeInstallerTest can set up a home the same way. It runs startInstall and then completeInstall
 * on one installer.
 */
package com.oracle.cie.gdr.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installing the sample distribution (stubs/distributions/sample) into a new home. */
public class DistributionInstallerTest
{
    static final File SHIP_HOME = new File("stubs/distributions/sample");

    @TempDir
    Path home;

    /**
     * Targets sample_dist 1.0.0.0.0 with null for the two middle arguments; installerInfo is null
     * from install and holds a component filter in the filter test.
     */
    static DistributionInstallationSession session(Path home, InstallerInfo installerInfo) throws Exception
    {
        return new DistributionInstallationSession(SHIP_HOME, home.toFile(),
            InstallerConfig.createReference("sample_dist", "1.0.0.0.0"), null, null, installerInfo);
    }

    public static void install(Path home) throws Exception
    {
        Installer installer = new DistributionInstaller(session(home, null), new HashMap<String, String>());
        installer.startInstall();
        // Both steps run in order; the filter test inspects the selected components between them.
        installer.completeInstall();
    }

    @Test
    void theFilesOfTheSelectedFeatureSetsGoUnderTheirDirectoryAndTheHomeRecordsThem() throws Exception
    {
        install(home);
        assertTrue(Files.isRegularFile(home.resolve("sample/bin/hello.sh")));
        assertTrue(Files.isRegularFile(home.resolve("sample/README.txt")));
        String registry = Files.readString(home.resolve("inventory/registry.xml"));
        assertTrue(registry.contains("<distribution name=\"sample_dist\" version=\"1.0.0.0.0\" status=\"installed\""));
        // No registry.pre is left once the install completes.
        assertFalse(Files.exists(home.resolve("inventory/registry.pre")));
    }

    @Test
    void installingAgainWhatTheHomeHoldsCountsNoNewUse() throws Exception
    {
        install(home);
        // The second install into the same home must leave each count at 1, as the first install
        // left it.
        install(home);
        assertEquals(1, ReferenceCounter.getReferenceCounter(home, ReferenceCounter.RefType.featuresets, "sample_fs", "1.0.0.0.0").getRefCount());
        assertEquals(1, ReferenceCounter.getReferenceCounter(home, ReferenceCounter.RefType.components, "oracle.sample.hello", "1.0.0.0.0").getRefCount());
    }

    @Test
    void aFeatureSetTheDistributionLacksIsRefused() throws Exception
    {
        DistributionInstallationSession session = session(home, null);
        // The refusal comes at selection time, before any installer is built, and the message
        // names the unknown feature set.
        GdrException e = assertThrows(GdrException.class, () -> session.setSelectedFeatures(
            Collections.<Reference>singleton(InstallerConfig.createReference("other_fs", "1.0.0.0.0"))));
        assertTrue(e.getMessage().contains("other_fs"), e.getMessage());
    }

    @Test
    void theComponentFilterOfTheInstallerInfoLeavesOutOtherComponents() throws Exception
    {
        InstallerInfo filter = new InstallerInfo();
        // The filter names only oracle.sample.other, so oracle.sample.hello is not selected.
        filter.getComponentFilter().add(new ComponentReference("oracle.sample.other", "1.0.0.0.0"));
        Installer installer = new DistributionInstaller(session(home, filter), new HashMap<String, String>());
        installer.startInstall();
        assertEquals(0, installer.getSelectedComponents().size());
        installer.completeInstall();
        // With no component selected, no sample folder is created.
        assertFalse(Files.exists(home.resolve("sample")));
    }
}
