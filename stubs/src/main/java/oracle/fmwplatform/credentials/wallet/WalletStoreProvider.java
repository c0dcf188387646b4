// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: credentials kept in a wallet, read through the wallet library (oracle.security.pki).
package oracle.fmwplatform.credentials.wallet;

import java.util.Enumeration;

import oracle.fmwplatform.credentials.credential.Credentials;
import oracle.fmwplatform.credentials.exception.FMWCredentialsException;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;

public class WalletStoreProvider
{
    private final String _location;
    private final char[] _password;

    public WalletStoreProvider(String location, char[] password)
    {
        _location = location;
        _password = password;
    }

    /** Every secret of the wallet, under its key without the map name. */
    public Credentials load() throws FMWCredentialsException
    {
        Credentials credentials = new Credentials();
        try
        {
            OracleWallet wallet = new OracleWallet();
            wallet.open(_location, _password);
            OracleSecretStore store = wallet.getSecretStore();
            Enumeration aliases = store.internalAliases();
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement().toString();
                int i = alias.indexOf("@#3#@");
                String map = alias.substring(0, i);
                String key = alias.substring(i + 5);
                credentials.setCredential(key, store.getUsernameCredential(map, key), store.getPasswordCredential(map, key));
            }
        }
        catch (Exception e)
        {
            throw new FMWCredentialsException("Failed to load the credentials of wallet " + _location, e);
        }
        return credentials;
    }
}
