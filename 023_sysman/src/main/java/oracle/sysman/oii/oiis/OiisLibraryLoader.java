package oracle.sysman.oii.oiis;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of an installer library (a jar) recorded in an inventory.
 */
public class OiisLibraryLoader
{
    private URLClassLoader loader;

    public OiisLibraryLoader(String location) throws IOException
    {
        File jar = new File(location);
        // A missing jar fails here rather than at the first class lookup.
        if (!jar.isFile())
        {
            throw new IOException("The library " + location + " does not exist.");
        }
        // The parent is this class's loader, so the library's classes can see the installer's own
        // classes.
        loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
    }


    /**
     * The loader of the library's classes and resources.
     */
    protected ClassLoader getClassLoader()
    {
        return loader;
    }

    /**
     * Closes the library; its classes can no longer be loaded.
     */
    public void unload()
    {
        try
        {
            // Classes already loaded stay usable; only new lookups through this loader end.
            loader.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
