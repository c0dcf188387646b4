// Stands in for the exception of the wallet library for a secret that is not in the store.
package oracle.security.pki.exception;

public class OracleSecretNotFoundException extends Exception
{
    public OracleSecretNotFoundException(String message)
    {
        super(message);
    }
}
