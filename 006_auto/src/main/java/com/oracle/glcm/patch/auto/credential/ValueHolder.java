/*
 * Keeps a char value only as AES ciphertext, under a key derived by PBKDF2 from a random
 * 32-character passphrase and a random 8-byte salt made for each instance. The constructor
 * encrypts once and records the IV that the cipher chose. Each getValue call derives the same key
 * again and decrypts with that IV, returning the value as a new array. No field is transient, so a
 * serialized copy carries the passphrase, salt, IV and ciphertext together.
 */
package com.oracle.glcm.patch.auto.credential;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ValueHolder implements Serializable {
    /**
     * Field initializers run in declaration order, so this must stay above the salt and passphrase
     * fields that call it.
     */
    private final Random RANDOM = new SecureRandom();
    private byte[] _s = getS();
    private char[] _p = getP();
    private byte[] _e;
    /**
     * Set as a side effect of e; d cannot decrypt without it.
     */
    private byte[] _iv;

    public ValueHolder(char[] value) throws OPatchAutoException
    {
        // The salt and passphrase are already filled here, since field initializers run before the
        // constructor body.
        this._e = e(value, _p, _s);
    }

    public char[] getValue() throws OPatchAutoException
    {
        return d(_e, _p, _s);
    }

    private byte[] getS()
    {
        byte[] s = new byte[8];
        RANDOM.nextBytes(s);
        return s;
    }

    private char[] getP()
    {
        int length = 32;
        char[] p = new char[length];
        char[] chars = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();


        for(int i=0; i<p.length; i++) {
            // Each of the 32 characters is drawn from the 36 lowercase letters and digits.
            p[i] = chars[RANDOM.nextInt(chars.length)];
        }
        return p;
    }

    private byte[] e(char[] value, char[] p, byte[] s) throws OPatchAutoException
    {
        try{
            SecretKey secret = getSK(p, s);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            AlgorithmParameters params = cipher.getParameters();
            // Initialising without an IV makes the cipher pick a random one, which must be kept
            // for decryption.
            this._iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            return cipher.doFinal(OPatchAutoHelper.toBytes(value));
        }
        catch (Exception e)
        {
            throw new OPatchAutoException(e);
        }
    }

    private char[] d(byte[] processedValue, char[] p, byte[] s) throws OPatchAutoException
    {
        try{
            SecretKey secret = getSK(p, s);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A wrong key or IV, or altered ciphertext, usually fails the padding check and is
            // rethrown as OPatchAutoException.
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(_iv));
            return OPatchAutoHelper.toChars(cipher.doFinal(processedValue));
        }
        catch (Exception e)
        {
            throw new OPatchAutoException(e);
        }
    }

    private SecretKey getSK(char[] p, byte[] s) throws OPatchAutoException
    {
        try{
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 65536 iterations and a 128-bit length give an AES-128 key, and this derivation is
            // repeated on every encrypt and decrypt.
            KeySpec spec = new PBEKeySpec(p, s, 65536, 128);
            SecretKey tmp = factory.generateSecret(spec);
            return new SecretKeySpec(tmp.getEncoded(), "AES");
        }
        catch (Exception e)
        {
            throw new OPatchAutoException(e);
        }
    }
}
