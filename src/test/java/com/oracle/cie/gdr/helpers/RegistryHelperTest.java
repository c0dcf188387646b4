/*
 * Checks RegistryHelper on registries built in memory: how sessions get their ids and actions, and
 * how feature entries are found by current or original version. It also checks which component
 * entries belong to a patch, and that a save followed by a read through one FileChannel returns
 * the same registry. distribution parses an empty distribution-def, and component attaches a
 * component entry with a given status and session to a feature.
 */
package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.selection.Status;

import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lookups and sessions of a home's registry. */
class RegistryHelperTest
{
    final RegistryHelper helper = RegistryHelper.getInstance();

    @Test
    void sessionsAreNumberedAfterTheLastOneOfTheRegistry()
    {
        Registry registry = new Registry("g");
        // A new registry has no sessions, so the first gets id 1, and each call adds one session.
        assertEquals(1, helper.getRegistrySession(registry, Mode.INSTALL).getId());
        SessionInfo second = helper.getRegistrySession(registry, Mode.DEINSTALL);
        assertEquals(2, second.getId());
        assertEquals(SessionAction.deinstall, second.getAction());
        // The registry's session count follows the sessions created, here 2.
        assertEquals(2, registry.getSessions());
    }

    @Test
    void anUpgradedEntryIsFoundByItsOriginalVersionOnlyWhenAsked()
    {
        FeatureInfo upgraded = new FeatureInfo(null, "fs", "1.0");
        upgraded.setOriginalVersion("1.0");
        upgraded.setVersion("2.0");
        List<FeatureInfo> infos = List.of(upgraded);
        // With version 2.0 and original 1.0, the entry is found under 1.0 only when the true flag
        // asks for the original version; 2.0 finds it without the flag.
        assertNull(helper.getFeatureInfo(infos, "fs", "1.0"));
        assertSame(upgraded, helper.getFeatureInfo(infos, "fs", "1.0", true));
        assertSame(upgraded, helper.getFeatureInfo(infos, "fs", "2.0"));
    }

    @Test
    void componentsOfAPatchAreThoseWithASessionOfItInstalledUnlessAllAreAsked() throws Exception
    {
        Registry registry = new Registry("g");
        registry.addDistribution(distribution(), helper.getRegistrySession(registry, Mode.INSTALL), true);
        FeatureInfo feature = registry.getDistributions().get(0).addFeature(new com.oracle.cie.gdr.dao.ftr.FeatureSet("fs", "1.0"));
        feature.setStatus(Status.installed);
        // getRegistrySession also takes a SessionAction; this patch session gets two patch ids.
        SessionInfo patch = helper.getRegistrySession(registry, SessionAction.patch);
        patch.addPatchId("p1");
        patch.addPatchId("p2");
        // a is installed with this patch session, b is not installed with it, and c is installed
        // but with a second patch session that holds no patch ids.
        ComponentInfo kept = component(feature, "a", Status.installed, patch);
        component(feature, "b", Status.notinstalled, patch);
        component(feature, "c", Status.installed, helper.getRegistrySession(registry, SessionAction.patch));
        // Only a matches: b is not installed and c's session lacks p2. With true, the status is
        // not checked, so a and b are both returned.
        assertEquals(List.of(kept), helper.getComponentInfosForPatch(registry, "p2"));
        assertEquals(2, helper.getComponentInfosForPatch(registry, "p2", true).size());
        // The originating id is the first one added to the session.
        assertEquals("p1", patch.getOriginatingPatchId());
    }

    @Test
    void aRegistryWrittenToAChannelReadsBackTheSame(@TempDir Path dir) throws Exception
    {
        Registry registry = new Registry("g");
        registry.addDistribution(distribution(), helper.getRegistrySession(registry, Mode.INSTALL), true);
        Path file = dir.resolve("registry.xml");
        // Opened for both reading and writing, so the same channel serves save and getRegistry.
        try (FileChannel fc = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE))
        {
            helper.save(registry, fc);
            Registry read = helper.getRegistry(fc);
            assertEquals("g", read.getGuid());
            assertEquals(1, read.getSessions());
            // The distribution read back keeps its installed status and its install session.
            assertEquals(Status.installed, read.getDistributions().get(0).getStatus());
            assertEquals(SessionAction.install, read.getDistributions().get(0).getSessions().get(0).getAction());
        }
    }

    private static com.oracle.cie.gdr.dao.dbd.Distribution distribution() throws Exception
    {
        // Parses a distribution-def that has only a name and a version.
        return DistributionHelper.getInstance().getRootWrapper("<distribution-def name='d' version='1.0'/>");
    }

    private static ComponentInfo component(FeatureInfo feature, String name, Status status, SessionInfo session)
    {
        ComponentInfo info = new ComponentInfo(null, name, "1.0", null);
        info.setStatus(status);
        // The session is recorded on the entry before the entry joins the feature.
        info.addSession(session);
        feature.addComponent(info);
        return info;
    }
}
