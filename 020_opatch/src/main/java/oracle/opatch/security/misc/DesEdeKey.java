package oracle.opatch.security.misc;

import java.security.Key;

public class DesEdeKey implements Key
{
    private byte[] key;

    protected static final int SHORT_KEY_LENGTH = 16;
    protected static final int LONG_KEY_LENGTH = 24;

    public DesEdeKey(byte[] key)
    {
        // An input of 24 bytes or more keeps its first 24. Anything shorter becomes a 16-byte key.
        if (key.length >= LONG_KEY_LENGTH)
        {
            setKey(key, LONG_KEY_LENGTH);
        }
        else
        {
            setKey(key, SHORT_KEY_LENGTH);
        }
    }

    public DesEdeKey(byte[] key, int length)
    {
        setKey(key, length);
    }

    public void setKey(byte[] keyBytes, int length)
    {
        if (length >= LONG_KEY_LENGTH)
        {
            key = new byte[LONG_KEY_LENGTH];
        }
        else
        {
            key = new byte[SHORT_KEY_LENGTH];
        }
        // Short input leaves the tail zero-filled: 10 input bytes give a 16-byte key with 6
        // trailing zeros. Passing 20 bytes with length 20 keeps only the first 16.
        if (keyBytes.length <= key.length)
        {
            System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
        }
        else
        {
            System.arraycopy(keyBytes, 0, key, 0, key.length);
        }
    }

    public String getAlgorithm()
    {
        return new String("DESede");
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
        System.arraycopy(key, 0, ret, 0, key.length);
        return ret;
    }
}
