package oracle.opatch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of values the user gives OPatch for later use. The value is encrypted with AES
 * under a key derived (PBKDF2) from the Oracle home's path and a random salt, so it belongs to
 * that home; the result is Base64 of salt, IV and cipher text.
 */
public class OPatchEncrypt
{
    public static final int ENCRYPT = 1;

    public static String performOperation(int operation, String input, String oracleHomePath)
    {
        // Checked before the try, so it is not wrapped in the RuntimeException below.
        if (operation != ENCRYPT)
            throw new IllegalArgumentException("Unknown operation " + operation);
        try
        {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[8];
            random.nextBytes(salt);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            // The canonical path makes different spellings of the same home derive the same key. A
            // failure to resolve it is wrapped below.
            char[] home = new File(oracleHomePath).getCanonicalPath().toCharArray();
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(home, salt, 65536, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
            // Layout is bytes 0-7 salt, 8-23 IV, then cipher text padded to a multiple of 16. For
            // example "abc" gives 8+16+16 = 40 bytes, or 56 Base64 characters. The fresh salt and
            // IV make each result differ for the same input.
            byte[] out = new byte[salt.length + iv.length + data.length];
            System.arraycopy(salt, 0, out, 0, salt.length);
            System.arraycopy(iv, 0, out, salt.length, iv.length);
            System.arraycopy(data, 0, out, salt.length + iv.length, data.length);
            return Base64.getEncoder().encodeToString(out);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot encrypt the value: " + e.getMessage(), e);
        }
    }
}
