package oracle.opatch.opatchfafmw;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.OPatchEnv;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds which domains are configured from which Oracle homes. Each Oracle home lists the domains
 * made from it in its domain-registry.xml, as &lt;domain location="domain path"/&gt; elements;
 * the name of a domain is the last part of its path.
 */
public class FmwHelper {
    /**
     * Looked up directly inside each Oracle home directory.
     */
    static final String DOMAIN_REGISTRY = "domain-registry.xml";

    private FmwHelper() {
    }

    /**
     * With an Oracle home given, returns its domains as "name;path" strings. Otherwise returns the
     * paths of the Oracle homes (the homes under the middleware home, or the given Oracle home's
     * siblings when there is none) that list the domain given by name or path. Returns null when
     * nothing is found.
     */
    public static HashSet getDomainOracleHomeMap(String domain, String domainPath, String oracleHome, String mwHome) {
        HashSet<String> result = new HashSet<String>();
        // When an Oracle home is given, domain, domainPath and mwHome are ignored.
        if (oracleHome != null) {
            for (String location : readDomainLocations(oracleHome)) {
                // For example, "/u01/dom/base" gives "base;/u01/dom/base".
                result.add(domainName(location) + ";" + location);
            }
            // An empty result is returned as null, not as an empty set.
            return result.isEmpty() ? null : result;
        }
        Path base = null;
        // A blank middleware home counts as absent.
        if (mwHome != null && mwHome.trim().length() > 0) {
            base = WrapperFactory.getNioServiceWrapper().getPath(mwHome);
        } else if (OPatchEnv.getOracleHome() != null && OPatchEnv.getOracleHome().length() > 0) {
            // Takes the parent of the absolute Oracle home, so the home itself and its siblings
            // are scanned.
            base = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOracleHome()).toAbsolutePath().getParent();
        }
        if (base == null || !Files.isDirectory(base)) {
            return null;
        }
        try (DirectoryStream<Path> homes = Files.newDirectoryStream(base)) {
            // Every entry is scanned. A plain file has no registry, so it yields no locations.
            for (Path home : homes) {
                for (String location : readDomainLocations(home.toString())) {
                    // A match on either a non-blank name or a non-blank path counts; a blank
                    // domain never matches by name.
                    if ((domain != null && domain.trim().length() > 0 && domain.equals(domainName(location)))
                        || (domainPath != null && domainPath.trim().length() > 0
                            && lshomes.canonicalPathsMatch(domainPath, location))) {
                        // Normalized to an absolute path, so a home listing several matching
                        // domains is added once.
                        result.add(home.toAbsolutePath().normalize().toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as one bad registry, stops the whole scan.
            throw new RuntimeException("Cannot read the Oracle homes in " + base + ": " + e.getMessage(), e);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Returns the domain locations listed in the registry of the Oracle home, none if it has no
     * registry.
     */
    static List<String> readDomainLocations(String oracleHome) {
        List<String> locations = new ArrayList<String>();
        Path registry = WrapperFactory.getNioServiceWrapper().getPath(oracleHome, DOMAIN_REGISTRY);
        if (!Files.isRegularFile(registry)) {
            return locations;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A registry with a DOCTYPE declaration is refused and fails to parse, so no external
            // entities or DTDs are read.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList domains = dbf.newDocumentBuilder().parse(Files.newInputStream(registry))
                                  .getElementsByTagName("domain");
            for (int i = 0; i < domains.getLength(); i++) {
                String location = ((Element) domains.item(i)).getAttribute("location");
                // getAttribute returns "" when the attribute is absent, so such entries are
                // skipped.
                if (location.length() > 0) {
                    // a relative location is taken from the Oracle home
                    locations.add(registry.getParent().resolve(location).normalize().toString());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + registry + ": " + e.getMessage(), e);
        }
        return locations;
    }

    static String domainName(String location) {
        Path p = WrapperFactory.getNioServiceWrapper().getPath(location).getFileName();
        // getFileName is null for a root path; the whole location is then used as the name.
        return p == null ? location : p.toString();
    }
}
