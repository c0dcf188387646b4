// Stands in for the secret store of a wallet (the wallet library is not available); OracleWallet
// hands one out over the secrets of its wallet file.
package oracle.security.pki;

import java.util.Enumeration;

import oracle.security.pki.exception.OracleSecretNotFoundException;

public abstract class OracleSecretStore
{
    public abstract String getUsernameCredential(String mapName, String key) throws OracleSecretNotFoundException;

    public abstract char[] getPasswordCredential(String mapName, String key) throws OracleSecretNotFoundException;

    public abstract Enumeration internalAliases() throws OracleSecretNotFoundException;
}
