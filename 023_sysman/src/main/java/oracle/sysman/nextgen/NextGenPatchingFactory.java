package oracle.sysman.nextgen;

import java.io.File;
import java.util.ServiceLoader;

/**
 * Hands out the NextGen patching of a home. The implementation comes with the home's installer
 * libraries (which OuiLoader puts on the class path) and is found through ServiceLoader.
 */
public class NextGenPatchingFactory
{
    public interface Provider
    {
        NextGenPatching getNextGenPatching(File oracleHome) throws Exception;
    }

    public static NextGenPatching getNextGenPatching(File oracleHome) throws Exception
    {
        // Providers are asked in the order ServiceLoader finds them; one that returns null
        // declines the home and the next is asked.
        for (Provider provider : ServiceLoader.load(Provider.class))
        {
            // An exception from a provider ends the search and reaches the caller.
            NextGenPatching patching = provider.getNextGenPatching(oracleHome);
            if (patching != null)
            {
                return patching;
            }
        }
        // Reached also when no provider is on the class path at all.
        throw new IllegalStateException("NextGen patching is not available for the home " + oracleHome);
    }
}
