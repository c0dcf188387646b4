package oracle.opatch;

import java.util.HashMap;

/**
 * Keeps one copy of each equal string, so the many equal paths and names read from patch actions
 * share storage.
 */
public class StringPool
{
    private final HashMap<String, String> pool = new HashMap<String, String>();

    /** The pooled string equal to value; value itself the first time it is seen. */
    public synchronized String getValue(String value)
    {
        // null is returned as is and never stored.
        if (value == null)
            return null;
        String pooled = pool.get(value);
        if (pooled == null)
        {
            // The first string seen becomes the shared copy. Entries are never removed, so the
            // pool only grows.
            pool.put(value, value);
            pooled = value;
        }
        return pooled;
    }
}
