package oracle.sysman.nextgen.factory;

import java.io.IOException;

import oracle.sysman.oii.oiis.OiisActionLibLoader;
import oracle.sysman.oii.oiis.OiisLibraryLoader;

/**
 * Makes the loader of an installer library by its type: 0 for a library of actions, others plain.
 */
public class LibLoaderFactory {
  public static OiisLibraryLoader getLibLoader(int libType, String location) throws IOException {
    // Only 0 gives a library of actions; any other value, negative ones included, gives a plain
    // loader.
    if (libType == 0) {
      return new OiisActionLibLoader(location);
    }
    return new OiisLibraryLoader(location);
  }
}
