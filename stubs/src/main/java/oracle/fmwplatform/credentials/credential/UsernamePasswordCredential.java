// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a user name and password stored under a key.
package oracle.fmwplatform.credentials.credential;

public class UsernamePasswordCredential
{
    private final String _key;
    private final String _username;
    private final char[] _password;

    public UsernamePasswordCredential(String key, String username, char[] password)
    {
        _key = key;
        _username = username;
        _password = password;
    }
}
