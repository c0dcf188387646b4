// Stands in for the secret store of a wallet, which is not available; OracleWallet never
// hands one out.
package oracle.security.pki;

import java.util.Enumeration;

import oracle.security.pki.exception.OracleSecretNotFoundException;

public abstract class OracleSecretStore
{
    public abstract String getUsernameCredential(String mapName, String key) throws OracleSecretNotFoundException;

    public abstract char[] getPasswordCredential(String mapName, String key) throws OracleSecretNotFoundException;

    public abstract Enumeration internalAliases() throws OracleSecretNotFoundException;
}
