/*
 * Lists the domain locations recorded for Oracle homes. When an Oracle home is given, only that
 * home is read. Otherwise each entry directly inside the middleware home is treated as an Oracle
 * home and read in turn. FmwHelper supplies the locations and derives each domain's name from its
 * location.
 */
package oracle.opatch.opatchfafmw;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Prints the domains configured from the Oracle home, or from every Oracle home under the
 * middleware home, one line each: Domain Name = "name" Path = "path".
 */
public class lsdomains {
    public static void lsdomains(String oracleHomePath, String mwHome) {
        OLogger.debug(new StringBuffer("lsdomains::lsdomains()"));
        // A given Oracle home takes precedence, so mwHome is not checked at all, even if it is
        // empty.
        if (oracleHomePath != null) {
            printDomains(oracleHomePath);
            return;
        }
        // A blank value such as "  " is rejected the same as null.
        if (mwHome == null || mwHome.trim().length() == 0) {
            throw new RuntimeException("Fusion Middleware Home is not set. Please check and set MW_HOME environment variable or give the home by 'mw_home' option");
        }
        Path base = WrapperFactory.getNioServiceWrapper().getPath(mwHome);
        try (DirectoryStream<Path> homes = Files.newDirectoryStream(base)) {
            // Every entry of the directory is passed on, files included, in the order the
            // directory stream yields them.
            for (Path home : homes) {
                printDomains(home.toString());
            }
        } catch (java.io.IOException e) {
            // The checked IOException is rethrown unchecked with its cause kept, so the method
            // needs no throws clause.
            throw new RuntimeException("Cannot read the Oracle homes in " + mwHome + ": " + e.getMessage(), e);
        }
    }

    private static void printDomains(String oracleHome) {
        for (String location : FmwHelper.readDomainLocations(oracleHome)) {
            OLogger.println(" Domain Name = \"" + FmwHelper.domainName(location) + "\" Path = \"" + location + "\"");
        }
    }
}
