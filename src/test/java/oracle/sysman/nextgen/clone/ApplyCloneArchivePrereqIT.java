/*
 * Packs dbhome_1 into a clone jar, then applies it twice with prerequisite checks. The first apply
 * uses the sample configuration and must still register OraHome2. The second uses a configuration
 * written here whose only check cannot pass. The failed check must give exit code 255 and leave
 * OraHome3 out of the inventory, which shows the checks run before the home is registered.
 */
package oracle.sysman.nextgen.clone;

import static oracle.sysman.nextgen.clone.NextGenCreateCloneArchiveIT.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * bin/applyclonearchive with -prereqConfigLoc and -entryPoint runs the prerequisite checks on this
 * host before it registers the home: the sample configuration (stubs/prereq) reports its checks and
 * the apply goes on; with -detailedExitCodes a failed check (here: an OS no host runs) stops it.
 */
class ApplyCloneArchivePrereqIT
{
    @TempDir
    Path tmp;

    @Test
    void runsTheChecksAndStopsOnAFailureWithDetailedExitCodes() throws Exception
    {
        NextGenCreateCloneArchiveIT.copyHomes(tmp);
        String jar = tmp.resolve("home.jar").toString();
        // The jar that both applies use; only the exit code of the packing is checked.
        assertEquals(0, run("bin/createclonearchive", "ORACLE_HOME=" + tmp.resolve("homes/dbhome_1"), "-archiveLoc", jar).code());
        String ptr = tmp.resolve("homes/oraInst.loc").toString();
        Path inventory = tmp.resolve("homes/oraInventory/ContentsXML/inventory.xml");

        // -entryPoint picks which checks of the configuration run; clone is the entry point both
        // configurations define.
        var r = run("bin/applyclonearchive", "ORACLE_HOME=" + tmp.resolve("homes/dbhome_2"), "ORACLE_HOME_NAME=OraHome2",
            "-archiveLoc", jar, "-invPtrLoc", ptr, "-prereqConfigLoc", Paths.get("stubs/prereq").toAbsolutePath().toString(),
            "-entryPoint", "clone");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Running the prerequisite checks of entry point clone for NextGenApplyCloneArchive."), r.out());
        // This run must exit 0 on any host, so a mismatch with these versions does not stop the
        // apply when -detailedExitCodes is absent.
        assertTrue(r.out().contains("(expected one of oracle-8, oracle-9, redhat-8, redhat-9, debian-12)"), r.out());
        assertTrue(r.out().contains("Check KernelVersion: ") && r.out().contains("Check KernelParameters: ")
                   && r.out().contains("Prerequisite checks: "), r.out());
        assertTrue(Files.readString(inventory).contains("NAME=\"OraHome2\""), r.out());

        Path strict = Files.createDirectories(tmp.resolve("strict"));
        // entrypoint.clone names the checks to run; check.<name>.rule gives the method that runs a
        // check and check.<name>.reference the file beside it that lists what is certified.
        Files.writeString(strict.resolve("prerequisite.properties"), "entrypoint.clone=CertifiedVersions\n"
            + "check.CertifiedVersions.rule=oracle.sysman.oip.oipc.oipcz.OipczOSChecks.checkCertifiedOSVersions\n"
            + "check.CertifiedVersions.reference=refhost.xml\n");
        // The only certified system is vendor nosuchvendor, version 1, which the failure message
        // shows as nosuchvendor-1.
        Files.writeString(strict.resolve("refhost.xml"), "<HOST><CERTIFIED_SYSTEMS><OPERATING_SYSTEM>"
            + "<VENDOR VALUE=\"nosuchvendor\"/><VERSION VALUE=\"1\"/></OPERATING_SYSTEM></CERTIFIED_SYSTEMS></HOST>");
        r = run("bin/applyclonearchive", "ORACLE_HOME=" + tmp.resolve("homes/dbhome_3"), "ORACLE_HOME_NAME=OraHome3",
            "-archiveLoc", jar, "-invPtrLoc", ptr, "-prereqConfigLoc", strict.toString(), "-entryPoint", "clone",
            "-detailedExitCodes");
        // With -detailedExitCodes the failed check ends the run with 255.
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Check CertifiedVersions: Failed") && r.out().contains("(expected one of nosuchvendor-1)")
                   && r.out().contains("The prerequisite checks failed."), r.out());
        // Nothing is registered when the checks fail.
        assertFalse(Files.readString(inventory).contains("OraHome3"), r.out());
    }
}
