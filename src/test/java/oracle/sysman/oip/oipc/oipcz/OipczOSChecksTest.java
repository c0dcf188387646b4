/*
 * Checks the certified OS rule against the sample reference host. A release that is certified as
 * it stands passes with status 0. A later minor release of a certified major one passes and
 * matches that major release. A release earlier than every certified one, or from a vendor with
 * none certified, fails with status 1. The test also checks the single detail line and the
 * certified release that getCompatibleOSVersionFromRefhost picks.
 */
package oracle.sysman.oip.oipc.oipcz;

import static oracle.sysman.oip.oipc.oipcz.RuleHosts.REFHOST;
import static oracle.sysman.oip.oipc.oipcz.RuleHosts.engine;
import static oracle.sysman.oip.oipc.oipcz.RuleHosts.host;
import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.sysman.oip.oipc.oipch.OipchRefHost;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The certified OS rule: a certified release passes; a later release of a certified vendor passes
 * on the highest certified one; an earlier release or another vendor fails.
 */
class OipczOSChecksTest
{
    /**
     * oracle-9.4 matches oracle-9, and redhat-7 is below redhat-8 and redhat-9. Ubuntu has no
     * certified release at all, so it has no match; an empty CSV field gives a null match.
     */
    @ParameterizedTest
    @CsvSource({ "debian-12, 0, debian-12", "oracle-9.4, 0, oracle-9", "redhat-7, 1, ", "ubuntu-22.04, 1, " })
    void matchesTheHostReleaseAgainstTheCertifiedOnes(String release, int status, String match) throws Exception
    {
        var host = host(release, 0);
        OipcrIResult r = OipczOSChecks.checkCertifiedOSVersions(engine(host), REFHOST);
        assertEquals(status, r.getStatus());
        // There is exactly one detail. It pairs the host release with the list of certified ones
        // and carries the same status as the result.
        assertEquals("{" + release + " (one of oracle-8, oracle-9, redhat-8, redhat-9, debian-12)=" + status + "}",
                     RuleHosts.details(r.getDetails()).toString());
        // The reference host is loaded through the same engine as the rule uses, so both read the
        // same file.
        var refhost = (OipchRefHost) engine(host).getRefKnowledgeSource("refhost", REFHOST);
        var compatible = OipczOSChecks.getCompatibleOSVersionFromRefhost(host.getOS(), refhost);
        assertEquals(match, compatible == null ? null : compatible.getVersion());
    }
}
