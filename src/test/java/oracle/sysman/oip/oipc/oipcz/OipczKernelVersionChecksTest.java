package oracle.sysman.oip.oipc.oipcz;

import static oracle.sysman.oip.oipc.oipcz.RuleHosts.REFHOST;
import static oracle.sysman.oip.oipc.oipcz.RuleHosts.engine;
import static oracle.sysman.oip.oipc.oipcz.RuleHosts.host;
import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.sysman.oip.oipc.oipch.OipchLinuxVersion;
import oracle.sysman.oip.oipc.oipch.OipchVerKernelProperty;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The kernel version rule compares the host kernel with the KERNEL_VERSION of its certified
 * release: the same or a later base passes (the release part counts only when both have one); a
 * host with no certified release is not checked.
 */
class OipczKernelVersionChecksTest
{
    @ParameterizedTest
    @CsvSource({ "debian-12, 6.1.0-18-amd64, 0", "debian-12, 5.10.0-28-amd64, 1", "oracle-9.4, 5.15.0-200.131.27.el9uek, 0",
        "redhat-8, 4.18.0-513.5.1.el8_9, 0", "redhat-8, 4.9.337, 1", "ubuntu-22.04, 6.5.0-14-generic, 2" })
    void comparesTheKernelWithTheCertifiedOne(String release, String kernel, int status) throws Exception
    {
        // Memory is 0 because this rule does not use it. Status 0 passes, 1 fails, and 2 means the
        // host's release is not certified, so it is not checked.
        var host = host(release, 0, new OipchVerKernelProperty("VERSION", new OipchLinuxVersion(kernel)));
        OipcrIResult r = OipczKernelVersionChecks.checkKernelVersion(engine(host), REFHOST);
        assertEquals(status, r.getStatus());
    }
}
