package oracle.glcm.opatch.content.sdk;

import java.util.Set;

/**
 * What every service of the content store implementation offers: release what it holds and
 * report the warnings it gathered.
 */
public interface CasSDK {
    /**
     * CASServices calls these only on services implementing this interface.
     */
    void cleanup() throws Exception;

    Set<String> getWarnings();
}
