// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: loads the credentials of a store.
package oracle.fmwplatform.credentials.credential;

import oracle.fmwplatform.credentials.exception.FMWCredentialsException;
import oracle.fmwplatform.credentials.wallet.WalletStoreProvider;

public class CredentialBuilder
{
    private final WalletStoreProvider _provider;

    public CredentialBuilder(WalletStoreProvider provider)
    {
        _provider = provider;
    }

    public Credentials loadCredentials() throws FMWCredentialsException
    {
        return _provider.load();
    }
}
