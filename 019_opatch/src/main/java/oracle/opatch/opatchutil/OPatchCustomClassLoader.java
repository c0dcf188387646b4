/*
 * A plain URLClassLoader subclass that loads from the given URLs and delegates to the supplied
 * parent loader.
 */
package oracle.opatch.opatchutil;

import java.net.URL;
import java.net.URLClassLoader;

public class OPatchCustomClassLoader extends URLClassLoader {
    public OPatchCustomClassLoader(URL[] urls, ClassLoader classLoader) {
        super(urls, classLoader);
    }
}
