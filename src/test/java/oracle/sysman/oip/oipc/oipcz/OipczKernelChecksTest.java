/*
 * Tests of OipczKernelChecks.checkParameters, which compares a host's kernel parameters with the
 * reference host rules and returns a status and one detail per checked parameter. goodKernel
 * builds a passing host at the rule limits; with swaps in one changed parameter; check builds an 8
 * GiB host on redhat-9, runs the rule and returns the details as a map. Each key reads as the host
 * value followed by the expected value in parentheses, and each map value is 0 for a parameter
 * that passed and 1 for one that failed.
 */
package oracle.sysman.oip.oipc.oipcz;

import static oracle.sysman.oip.oipc.oipcz.RuleHosts.REFHOST;
import static oracle.sysman.oip.oipc.oipcz.RuleHosts.engine;
import static oracle.sysman.oip.oipc.oipcz.RuleHosts.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.oip.oipc.oipch.OipchKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchNumKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchRangeKernelProperty;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The kernel parameter rule checks each PROPERTY of the certified release: ATLEAST bounds, the
 * port range inside ATLEAST..ATMOST, shmmax against half the physical memory (STEPS), and a
 * parameter the host lacks fails.
 */
class OipczKernelChecksTest
{
    /**
     * 8 * 1024 * 1024 KB is 8 GiB; half of it, 8388608 * 1024 / 2 bytes, is the 4294967296 that
     * shmmax is checked against.
     */
    private static final long MEM_8G_KB = 8L * 1024 * 1024;

    private static List<OipchKernelProperty> goodKernel()
    {
        List<OipchKernelProperty> k = new ArrayList<>();
        // Each value sits exactly on the threshold the details report; file-max 6815744, for
        // example, matches the expected value in its detail key.
        for (String[] p : new String[][] { { "semmsl", "250" }, { "semmns", "32000" }, { "semopm", "100" },
            { "semmni", "128" }, { "shmmax", "4294967296" }, { "shmmni", "4096" }, { "file-max", "6815744" },
            { "aio-max-nr", "1048576" } })
        {
            k.add(new OipchNumKernelProperty(p[0], Long.valueOf(p[1])));
        }
        // Port range 9000 to 65500, matching the expected range in its detail key.
        k.add(new OipchRangeKernelProperty("ip_local_port_range", 9000L, 65500L));
        return k;
    }

    private static Map<String, Integer> check(List<OipchKernelProperty> kernel, int expectedStatus) throws Exception
    {
        var host = host("redhat-9", MEM_8G_KB, kernel.toArray(new OipchKernelProperty[0]));
        OipcrIResult r = OipczKernelChecks.checkParameters(engine(host), REFHOST);
        // The details are the assertion message, so a failing status shows every parameter's
        // outcome.
        assertEquals(expectedStatus, r.getStatus(), r.getDetails().toString());
        return RuleHosts.details(r.getDetails());
    }

    private static List<OipchKernelProperty> with(OipchKernelProperty changed)
    {
        List<OipchKernelProperty> k = goodKernel();
        // Removing any entry with the same name first keeps one entry per name; the changed one
        // goes to the end of the list.
        k.removeIf(p -> p.getName().equals(changed.getName()));
        k.add(changed);
        return k;
    }

    @Test
    void aKernelAtTheLimitsPasses() throws Exception
    {
        Map<String, Integer> d = check(goodKernel(), OipcrIResult.PASSED);
        // Nine details: eight numeric parameters plus the port range.
        assertEquals(9, d.size());
        assertEquals(0, d.get("shmmax=4294967296 (shmmax=4294967296)"));
        assertEquals(0, d.get("ip_local_port_range=9000 - 65500 (ip_local_port_range=9000 - 65500)"));
    }

    @Test
    void aValueBelowItsLowerBoundFails() throws Exception
    {
        // One below the file-max threshold.
        Map<String, Integer> d = check(with(new OipchNumKernelProperty("file-max", 6815743L)), OipcrIResult.FAILED);
        assertEquals(1, d.get("file-max=6815743 (file-max=6815744)"));
        // Only the changed parameter fails; every other detail stays 0.
        assertEquals(1, d.values().stream().filter(s -> s == 1).count());
    }

    @Test
    void shmmaxMustBeHalfThePhysicalMemory() throws Exception
    {
        // One byte below half of the 8 GiB memory is enough to fail.
        Map<String, Integer> d = check(with(new OipchNumKernelProperty("shmmax", 4294967295L)), OipcrIResult.FAILED);
        assertEquals(1, d.get("shmmax=4294967295 (shmmax=4294967296)"));
    }

    @Test
    void aPortRangeReachingOutsideTheBoundsFails() throws Exception
    {
        // 65535 is above 65500, the top of the passing range, so it fails; 32768 to 60999 lies
        // inside 9000 to 65500 and passes.
        check(with(new OipchRangeKernelProperty("ip_local_port_range", 9000L, 65535L)), OipcrIResult.FAILED);
        check(with(new OipchRangeKernelProperty("ip_local_port_range", 32768L, 60999L)), OipcrIResult.PASSED);
    }

    @Test
    void aParameterTheHostLacksFails() throws Exception
    {
        List<OipchKernelProperty> k = goodKernel();
        k.removeIf(p -> p.getName().equals("semmni"));
        Map<String, Integer> d = check(k, OipcrIResult.FAILED);
        // A missing parameter gives a detail key that starts with "not found" in place of a host
        // value.
        assertTrue(d.containsKey("not found (semmni=128)"), d.toString());
    }

    @Test
    void aValueInsideAnExcludedRangeFails(@TempDir Path tmp) throws Exception
    {
        // A reference file with one rule: semmsl between 250 and 32000, excluding 1000 to 2000.
        Path refhost = Files.writeString(tmp.resolve("refhost.xml"), "<HOST><CERTIFIED_SYSTEMS><OPERATING_SYSTEM>"
            + "<VENDOR VALUE=\"redhat\"/><VERSION VALUE=\"9\"/><KERNEL_VERSION VALUE=\"5.14.0\"/><KERNEL>"
            + "<PROPERTY NAME=\"semmsl\" ATLEAST=\"250\" ATMOST=\"32000\"><EXCLUDE ATLEAST=\"1000\" ATMOST=\"2000\"/>"
            + "</PROPERTY></KERNEL></OPERATING_SYSTEM></CERTIFIED_SYSTEMS></HOST>");
        // 250 sits on the lower bound and passes; 1500 is inside the bounds but also inside the
        // excluded range, so it fails.
        for (long semmsl : new long[] { 250L, 1500L })
        {
            var host = host("redhat-9", MEM_8G_KB, new OipchNumKernelProperty("semmsl", semmsl));
            OipcrIResult r = OipczKernelChecks.checkParameters(engine(host), refhost.toString());
            assertEquals(semmsl == 250L ? OipcrIResult.PASSED : OipcrIResult.FAILED, r.getStatus(), r.getDetails().toString());
        }
    }
}
