// Stands in for the wallet library (oracle.security.pki), which reads and writes wallets and is not
// available here: no wallet can be opened.
package oracle.security.pki;

import java.io.IOException;

public class OracleWallet
{
    private String _location;

    public void open(String location, char[] password) throws IOException
    {
        _location = location;
        throw new IOException("Wallets cannot be read: the wallet library is not available (" + location + ")");
    }

    public String getLocation()
    {
        return _location;
    }

    public OracleSecretStore getSecretStore() throws IOException
    {
        throw new IOException("No wallet is open.");
    }
}
