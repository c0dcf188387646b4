package oracle.sysman.oii.oiis;

import java.net.MalformedURLException;

import oracle.sysman.oii.oiix.OiixJarClassLoader;

/**
 * Loads the classes of a component's install jar.
 */
public class OiisCompJarLoader extends OiixJarClassLoader
{
    /**
     * jarLoc is handed to the jar class loader, which throws MalformedURLException when it cannot
     * be made into a URL.
     */
    public OiisCompJarLoader(String jarLoc) throws MalformedURLException
    {
        super(jarLoc);
    }
}
