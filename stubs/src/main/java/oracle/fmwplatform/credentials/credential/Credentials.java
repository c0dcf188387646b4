// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the credentials of an environment model, by key.
package oracle.fmwplatform.credentials.credential;

import java.util.LinkedHashMap;
import java.util.Map;

public class Credentials
{
    private final Map<String, UsernamePasswordCredential> _credentials = new LinkedHashMap<String, UsernamePasswordCredential>();

    public void setCredential(String key, String username, char[] password)
    {
        _credentials.put(key, new UsernamePasswordCredential(key, username, password));
    }
}
