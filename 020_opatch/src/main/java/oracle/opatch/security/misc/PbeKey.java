/*
 * Holds a password as raw bytes under the algorithm name PBE, and getEncoded returns a copy of
 * them.
 */
package oracle.opatch.security.misc;

import java.security.Key;

public class PbeKey implements Key
{
    private byte[] key;

    public PbeKey(char[] pwd)
    {
        key = new byte[pwd.length];
        for (int i = 0; i < pwd.length; i++) {
            // Keeps only the low 8 bits of each char: '€' (0x20AC) becomes 0xAC.
            key[i] = (byte)pwd[i];
        }
    }

    public PbeKey(byte[] pwd)
    {
        // Stores the caller's array itself, not a copy.
        key = pwd;
    }

    public String getAlgorithm()
    {
        return new String("PBE");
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
