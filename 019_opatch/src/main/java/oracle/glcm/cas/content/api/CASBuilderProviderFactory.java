package oracle.glcm.cas.content.api;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the content store implementation. It comes from the content store jar that OPatch puts on
 * its class path (OPatch/jlib/content-store-external-*.jar), which names its CASBuilderProvider
 * in META-INF/services; without that jar there is none.
 */
public class CASBuilderProviderFactory {
    private static CASBuilderProvider provider;

    private CASBuilderProviderFactory() {
    }

    /**
     * Synchronized so that concurrent first calls load a single provider. After a successful load,
     * the cached provider is returned even if the context class loader changes.
     */
    public static synchronized CASBuilderProvider getCASBuilderProvider() throws CASOperationException {
        if (provider == null) {
            // Uses the thread's context class loader, or this class's own loader when the thread
            // has none.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Iterator<CASBuilderProvider> it = ServiceLoader.load(CASBuilderProvider.class,
                cl != null ? cl : CASBuilderProviderFactory.class.getClassLoader()).iterator();
            // The cache stays null on failure, so the next call tries the lookup again.
            if (!it.hasNext()) {
                throw new CASOperationException("No content store implementation is available.");
            }
            // Only the first implementation listed is used.
            provider = it.next();
        }
        return provider;
    }
}
