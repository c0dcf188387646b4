/*
 * Creates one DecoupledCASClient lazily and returns that instance on every later call. Before the
 * first creation it sets the GLCM_HOME system property to the OPatch home's parent if the
 * environment variable is unset, silently ignoring any failure.
 */
package oracle.opatch.cas.client;

import java.nio.file.Paths;

import oracle.opatch.OPatchEnv;
import oracle.opatch.cas.client.impl.DecoupledCASClient;

public class CASClientFactory {
    private static CASClient casClient;

    public static CASClient getCASClient() {
        if (casClient != null)
            return casClient;
        
        String glcmHome = System.getenv("GLCM_HOME");
      
        if ( glcmHome == null) {
            try {
                glcmHome = Paths.get(OPatchEnv.getOPatchHome()).getParent().toString();
                System.setProperty("GLCM_HOME", glcmHome);
            } catch (Exception e) {
            }
        }

        casClient = new DecoupledCASClient();
        return casClient;
    }
}
