package oracle.glcm.opatch.content.sdk;

import java.util.Iterator;
import java.util.ServiceLoader;

import oracle.glcm.opatch.content.api.ICASFileServices;
import oracle.glcm.opatch.content.api.IIOCMgmt;
import oracle.opatch.OPatchCASOracleHome;

/**
 * Opens the services of the content store implementation. The implementation comes from the
 * content store jar that OPatch puts on its class path, which names its Provider in
 * META-INF/services; without that jar no service can be opened.
 */
public class CasPublic {
    /**
     * What a content store implementation provides.
     */
    public interface Provider {
        ICASFileServices newFileServices(OPatchCASOracleHome home, OracleHomeProduct product) throws Exception;

        IIOCMgmt newIOCMgmt(OPatchCASOracleHome home) throws Exception;
    }

    private static Provider provider;

    private CasPublic() {
    }

    public static IIOCMgmt newIOCMgmt(OPatchCASOracleHome home) throws Exception {
        return getProvider().newIOCMgmt(home);
    }

    public static synchronized Provider getProvider() throws Exception {
        // The first provider found is kept for the process. A failed lookup keeps nothing, so a
        // later call tries again.
        if (provider == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Iterator<Provider> it = ServiceLoader.load(Provider.class,
                cl != null ? cl : CasPublic.class.getClassLoader()).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("No content store implementation is available.");
            }
            // With several implementations listed, the first in service loader order is used.
            provider = it.next();
        }
        return provider;
    }
}
