package oracle.sysman.oii.oiil;

import java.util.Vector;

/**
 * Helpers for the actions of libraries.
 */
public class OiilLibraryHelper
{
    /**
     * The value of the input of that name; null when there is none.
     */
    public static Object retItem(Vector inputs, String name)
    {
        // Returns the value as stored, so callers cast it to the type they expect.
        return OiilActionInputElement.getNamedParam(inputs, name);
    }
}
