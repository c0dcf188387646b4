package oracle.opatch;

/**
 * Encryption of values the user gives OPatch for later use. The cipher of the product is not
 * part of this code base, so the operation fails.
 */
public class OPatchEncrypt
{
    public static final int ENCRYPT = 1;

    public static String performOperation(int operation, String input, String oracleHomePath)
    {
        throw new UnsupportedOperationException("Encryption of values is not available in this OPatch.");
    }
}
