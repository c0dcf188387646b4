package oracle.dbsysmodel.driver.sdk.productdriver.constants;

import java.io.File;

/**
 * Paths inside a home that the product drivers and the commands built from their results use.
 */
public interface ProductDriverConstants {
    /** The home's perl, relative to the home; a command follows after the blank. */
    String PERL_PATH = "perl" + File.separator + "bin" + File.separator + "perl ";

    /** The folder of the database opatchauto scripts, appended right after the home path. */
    String OPATCHAUTO_BIN = File.separator + "OPatch" + File.separator + "auto" + File.separator
        + "database" + File.separator + "bin" + File.separator;

    /** opatchauto's database log folder, relative to a home. */
    String CFGTOOLLOGS_OPATCHAUTODB = File.separator + "cfgtoollogs" + File.separator + "opatchautodb"
        + File.separator;

    /**
     * The file marking that a CRS patching session was initiated on a node, relative to the CRS
     * home; the node's short host name is appended.
     */
    String OPATCH_AUTO_CRS_SESSION_INIT = CFGTOOLLOGS_OPATCHAUTODB + "crs_session_init_";
}
