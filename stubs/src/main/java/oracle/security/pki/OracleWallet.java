// Stands in for the wallet library (oracle.security.pki), which reads and writes wallets and is not
// available here. A wallet is a plain text file (the location itself, or wallet.txt in the location
// folder) with one secret a line: "<map> <key> <username> <password>"; without it no wallet can be
// opened.
package oracle.security.pki;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.security.pki.exception.OracleSecretNotFoundException;

public class OracleWallet
{
    private String _location;
    private Map<String, String[]> _secrets;

    /**
     * The password is ignored and a plain text file is read, unlike the wallet library, which
     * reads the encrypted wallet and needs its password unless the wallet opens automatically.
     */
    public void open(String location, char[] password) throws IOException
    {
        _location = location;
        File file = new File(location);
        if (file.isDirectory())
        {
            file = new File(file, "wallet.txt");
        }
        if (!file.isFile())
        {
            throw new IOException("Wallets cannot be read: the wallet library is not available (" + location + ")");
        }
        Map<String, String[]> secrets = new LinkedHashMap<String, String[]>();
        for (String line : Files.readAllLines(file.toPath()))
        {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4)
            {
                secrets.put(fields[0] + "@#3#@" + fields[1], new String[] {fields[2], fields[3]});
            }
        }
        _secrets = secrets;
    }

    public String getLocation()
    {
        return _location;
    }

    public OracleSecretStore getSecretStore() throws IOException
    {
        if (_secrets == null)
        {
            throw new IOException("No wallet is open.");
        }
        return new OracleSecretStore()
        {
            private String[] get(String mapName, String key) throws OracleSecretNotFoundException
            {
                String[] secret = _secrets.get(mapName + "@#3#@" + key);
                if (secret == null)
                {
                    throw new OracleSecretNotFoundException("No secret " + mapName + ":" + key + " in " + _location);
                }
                return secret;
            }

            public String getUsernameCredential(String mapName, String key) throws OracleSecretNotFoundException
            {
                return get(mapName, key)[0];
            }

            public char[] getPasswordCredential(String mapName, String key) throws OracleSecretNotFoundException
            {
                return get(mapName, key)[1].toCharArray();
            }

            public Enumeration internalAliases()
            {
                return Collections.enumeration(_secrets.keySet());
            }
        };
    }
}
