package oracle.glcm.opatch.content.lib;

import java.util.Collections;
import java.util.Set;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.sdk.CasPublic;
import oracle.glcm.opatch.content.sdk.CasSDK;
import oracle.glcm.opatch.content.sdk.OracleHomeProduct;
import oracle.opatch.OPatchCASOracleHome;

/**
 * Holds the file services of the content store of the home OPatch works on, from Initialize to
 * Cleanup.
 */
public class CASServices {
    private static ICASFileServices fileServices;

    private CASServices() {
    }

    /**
     * Same as passing a null product.
     */
    public static void Initialize(OPatchCASOracleHome home) throws Exception {
        Initialize(home, null);
    }

    /**
     * Opens the file services of the home; product is null for a home that is no database home.
     */
    public static synchronized void Initialize(OPatchCASOracleHome home, OracleHomeProduct product) throws Exception {
        // Overwrites whatever services were held before.
        fileServices = CasPublic.getProvider().newFileServices(home, product);
    }

    public static synchronized ICASFileServices getFileServices() {
        // Between Cleanup and the next Initialize, callers get IllegalStateException rather than
        // null.
        if (fileServices == null) {
            throw new IllegalStateException("The content store services are not initialized.");
        }
        return fileServices;
    }

    public static synchronized void Cleanup() throws Exception {
        // Only CasSDK implementations are asked to release what they hold; others are just
        // dropped.
        if (fileServices instanceof CasSDK) {
            ((CasSDK) fileServices).cleanup();
        }
        // Not reached when cleanup throws; the services then stay set.
        fileServices = null;
    }

    /**
     * The warnings the file services gathered; none when they are not open.
     */
    public static synchronized Set<String> getCASWarnings() {
        if (fileServices instanceof CasSDK) {
            return ((CasSDK) fileServices).getWarnings();
        }
        return Collections.emptySet();
    }
}
