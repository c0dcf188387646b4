// Stands in for the JMX client of the middleware admin server (its "iiop" protocol provider of
// package weblogic.management.remote, in the home's wlserver/server/lib/wljmxclient.jar), another
// product that is not available here. It reaches service:jmx:iiop://<host>:<port>/jndi/<name> as the
// JDK's RMI connector at service:jmx:rmi:///jndi/rmi://<host>:<port>/<name>, where the rollout service
// stand-in (stubs/wls/RolloutService.java) listens, and hands it the user name and password.
package weblogic.management.remote.iiop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider
{
    @Override
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
    {
        String path = url.getURLPath();
        if (!path.startsWith("/jndi/"))
        {
            throw new IOException("Unsupported JMX service URL " + url);
        }
        JMXServiceURL rmiUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort()
                                                 + "/" + path.substring("/jndi/".length()));
        Map<String, Object> env = new HashMap<String, Object>();
        Object principal = environment.get(Context.SECURITY_PRINCIPAL);
        Object credentials = environment.get(Context.SECURITY_CREDENTIALS);
        if (principal != null)
        {
            env.put(JMXConnector.CREDENTIALS, new String[] {principal.toString(), String.valueOf(credentials)});
        }
        return JMXConnectorFactory.newJMXConnector(rmiUrl, env);
    }
}
