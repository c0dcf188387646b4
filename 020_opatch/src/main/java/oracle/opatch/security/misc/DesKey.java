package oracle.opatch.security.misc;

import java.security.Key;

/**
 * Holds exactly KEY_SIZE (8) bytes; any input beyond the first 8 bytes is ignored.
 */
public class DesKey implements Key
{
    private static final int KEY_BITS = 40;
    protected static final int KEY_SIZE = 8;

    private byte[] key = new byte[KEY_SIZE];

    /**
     * Creates a DES key.
     *
     * @param key the encoding key.
     * @param offset the offset in <i>key</i> where the key begins.
     * @param length the length of the key.
     */
    public DesKey(byte[] key, int offset, int length)
    {
        // Only 8 bytes from offset are copied, whatever length says. A length under 8 throws, and
        // an offset less than 8 bytes from the array end fails inside arraycopy.
        if (length < KEY_SIZE) {
            throw new InternalError("DES requires key longer than " + KEY_SIZE + " bytes");
        }
        System.arraycopy(key, offset, this.key, 0, KEY_SIZE);
    }

    /**
     * Creates a DES key from the start of <i>key</i>.
     *
     * @param key the encoding key.
     * @param offset not used; the key is always read from index 0.
     */
    public DesKey(byte[] key, int offset)
    {
        if (key.length < KEY_SIZE) {
            throw new InternalError("DESKey must be longer than " + KEY_SIZE + " bytes");
        }
        System.arraycopy(key, 0, this.key, 0, KEY_SIZE);
    }

    /**
     * Creates a DES key.
     * The length of the key is the length of the key array.
     *
     * @param key the encoding key.
     */
    public DesKey(byte[] key)
    {
        this(key, 0, key.length);
    }

    public String getAlgorithm()
    {
        return new String("DES");
    }

    public String getFormat()
    {
        return new String("RAW");
    }

    public byte[] getEncoded()
    {
        if (key == null)
            return null;

        byte[] ret = new byte[key.length];
        // Returns a copy, so a caller cannot change the stored key through the result.
        System.arraycopy(key, 0, ret, 0, key.length);
        return ret;
    }
}
