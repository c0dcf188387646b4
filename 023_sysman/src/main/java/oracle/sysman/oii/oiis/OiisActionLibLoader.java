package oracle.sysman.oii.oiis;

import java.io.IOException;

/**
 * Loads a library of installer actions.
 */
public class OiisActionLibLoader extends OiisLibraryLoader
{
    public OiisActionLibLoader(String location) throws IOException
    {
        super(location);
    }
}
