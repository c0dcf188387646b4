/*
 * Builds Linux hosts for the prerequisite rule tests and gives them to the rules through a small
 * engine. The host is returned for every knowledge source name, while reference files are read by
 * a real OipcrRulesEngine. details flattens the result details of a rule into a map that tests can
 * compare as a single string.
 */
package oracle.sysman.oip.oipc.oipcz;

import java.util.Map;

import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oip.oipc.oipch.OipchHost;
import oracle.sysman.oip.oipc.oipch.OipchKernelProperty;
import oracle.sysman.oip.oipc.oipch.OipchLinuxOS;
import oracle.sysman.oip.oipc.oipch.OipchLinuxOSVersion;
import oracle.sysman.oip.oipc.oipch.OipchMemory;
import oracle.sysman.oip.oipc.oipch.OipchSystem;
import oracle.sysman.oip.oipc.oipcr.OipcrIRulesEngine;
import oracle.sysman.oip.oipc.oipcr.OipcrResultDetails;
import oracle.sysman.oip.oipc.oipcr.OipcrRulesEngine;

/** Linux hosts made up for the rules, and an engine that gives them to the rules. */
class RuleHosts
{
    /** The sample reference host: oracle-8, oracle-9, redhat-8, redhat-9 and debian-12. */
    static final String REFHOST = "stubs/prereq/refhost.xml";

    /**
     * Builds a host on the current platform with the given OS release, the given kernel properties
     * (none if omitted) and physical memory given in KB. OipczOSChecks is reset each time a host
     * is built, so every test builds its host before it runs a rule.
     */
    static OipchHost host(String osVersion, long physicalMemoryKB, OipchKernelProperty... kernel)
    {
        OipchLinuxOS os = new OipchLinuxOS();
        os.setPlatformID(OiixPlatform.getCurrentPlatform());
        os.setOSVersion(new OipchLinuxOSVersion(osVersion));
        for (OipchKernelProperty p : kernel)
        {
            os.getKernel().addProperty(p);
        }
        OipchSystem system = new OipchSystem();
        OipchMemory mem = new OipchMemory();
        mem.setSize(physicalMemoryKB, OipchMemory.KB);
        system.setPhysicalMemory(mem);
        OipczOSChecks.reset();
        return new OipchHost(os, system);
    }

    /**
     * getKnowledgeSource ignores the name and always returns this host. getRefKnowledgeSource
     * passes the name and reference file to the real engine, so reference files are read as in
     * normal use.
     */
    static OipcrIRulesEngine engine(OipchHost host)
    {
        OipcrRulesEngine real = new OipcrRulesEngine();
        return new OipcrIRulesEngine()
        {
            public Object getKnowledgeSource(String name)
            {
                return host;
            }

            public Object getRefKnowledgeSource(String name, String refFile) throws
                oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException,
                oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException,
                oracle.sysman.oip.oipc.oipck.OipckNoReferenceSpecifiedException
            {
                return real.getRefKnowledgeSource(name, refFile);
            }
        };
    }

    /** "actual (expected)" per detail, e.g. "file-max=65536 (file-max=6815744)" -> its status. */
    static Map<String, Integer> details(java.util.List<?> details)
    {
        // A LinkedHashMap keeps the order of the details in toString. Details with the same text
        // share a key, and the later status replaces the earlier one.
        Map<String, Integer> map = new java.util.LinkedHashMap<>();
        for (Object o : details)
        {
            // Every element must be an OipcrResultDetails; any other element makes the cast throw
            // ClassCastException.
            OipcrResultDetails d = (OipcrResultDetails) o;
            map.put(d.getActualValue() + " (" + d.getExpectedValue() + ")", d.getResult().getStatus());
        }
        return map;
    }
}
