// Stand-in for the admin server of a middleware domain with its rollout service (the
// RolloutServiceRuntime MBean of the domain runtime MBean server), a host that can't run here. A
// small JMX server on this host only (RMI registry at localhost:<port>, name
// weblogic.management.mbeanservers.domainruntime), reached by opatchauto through the JMX client
// stand-in weblogic.management.remote.iiop.ClientProvider. It answers from the domain's
// config/config.xml (the nodes of the domain: one per server, at its listen address or localhost,
// with the given Oracle home) and appends each call to the domain's call record calls.log.
//
//   java stubs/wls/RolloutService.java <port> <domain folder> <oracle home>
//
// It prints "ready" once it listens and runs until it is stopped.
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RolloutService
{
    public interface RolloutServiceRuntimeMBean
    {
        ObjectName initializeRolloutOracleHome(String target, String rolloutOracleHome, String backupOracleHome,
                                               String rollback, String options) throws Exception;

        ObjectName getWorkflowTask(String workflowId) throws Exception;

        ObjectName executeWorkflow(ObjectName workflow) throws Exception;

        ObjectName revertWorkflow(ObjectName workflow) throws Exception;

        ObjectName deleteWorkflow(String workflowId) throws Exception;
    }

    public interface WorkflowTaskMBean
    {
        String getWorkflowId();

        CompositeData[] getTargetedNodes();

        CompositeData[] getUpdatedNodes();

        String getStatus();

        CompositeData getError();

        boolean isRunning();

        boolean canResume();
    }

    static MBeanServer mbs;
    static File domain;
    static String oracleHome;
    static String user;
    static final Map<String, Workflow> workflows = new LinkedHashMap<>();
    static int next = 1;

    static synchronized void record(String line) throws IOException
    {
        try (FileWriter w = new FileWriter(new File(domain, "calls.log"), true))
        {
            w.write("rollout " + line + "\n");
        }
    }

    static CompositeData node(String name, String address, String home) throws Exception
    {
        CompositeType type = new CompositeType("Node", "A node of the domain", new String[] {"NodeName", "ListenAddress", "OracleHomePath"},
            new String[] {"NodeName", "ListenAddress", "OracleHomePath"}, new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});
        return new CompositeDataSupport(type, new String[] {"NodeName", "ListenAddress", "OracleHomePath"}, new Object[] {name, address, home});
    }

    /** The servers of the domain the target names (the domain, or servers separated by commas), one node each. */
    static CompositeData[] nodes(String target) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(domain, "config/config.xml")).getDocumentElement();
        String domainName = root.getElementsByTagName("name").item(0).getTextContent().trim();
        List<String> targets = List.of(target.split("\\s*,\\s*"));
        List<CompositeData> nodes = new ArrayList<>();
        NodeList servers = root.getElementsByTagName("server");
        for (int i = 0; i < servers.getLength(); i++)
        {
            Element server = (Element) servers.item(i);
            String name = server.getElementsByTagName("name").item(0).getTextContent().trim();
            NodeList address = server.getElementsByTagName("listen-address");
            String listen = address.getLength() > 0 && !address.item(0).getTextContent().isBlank() ? address.item(0).getTextContent().trim() : "localhost";
            // Only the domain name and server names match a target; a cluster name, which the real
            // rollout service accepts, matches nothing here, and given alone it ends in the
            // exception below.
            if (targets.contains(domainName) || targets.contains(name))
            {
                nodes.add(node(name, listen, oracleHome));
            }
        }
        if (nodes.isEmpty())
        {
            throw new IllegalArgumentException("The target " + target + " names nothing of domain " + domainName);
        }
        return nodes.toArray(new CompositeData[0]);
    }

    public static class Workflow implements WorkflowTaskMBean
    {
        final String id;
        final ObjectName name;
        final CompositeData[] targeted;
        final boolean dryRun;
        CompositeData[] updated = new CompositeData[0];
        String status = "STARTED";

        Workflow(String id, CompositeData[] targeted, boolean dryRun) throws Exception
        {
            this.id = id;
            this.name = new ObjectName("com.bea:Name=" + id + ",Type=WorkflowTaskRuntime");
            this.targeted = targeted;
            this.dryRun = dryRun;
        }

        public String getWorkflowId()
        {
            return id;
        }

        public CompositeData[] getTargetedNodes()
        {
            return targeted;
        }

        public CompositeData[] getUpdatedNodes()
        {
            return updated;
        }

        public String getStatus()
        {
            return status;
        }

        public CompositeData getError()
        {
            return null;
        }

        /**
         * Always false here, since executeWorkflow finishes at once; a real workflow reports true
         * while it runs.
         */
        public boolean isRunning()
        {
            return false;
        }

        public boolean canResume()
        {
            return false;
        }
    }

    public static class RolloutServiceRuntime implements RolloutServiceRuntimeMBean
    {
        public ObjectName initializeRolloutOracleHome(String target, String rolloutOracleHome, String backupOracleHome,
                                                      String rollback, String options) throws Exception
        {
            record("initializeRolloutOracleHome " + target + " " + rolloutOracleHome + " " + backupOracleHome + " " + rollback + " " + options + " (" + user + ")");
            Workflow w = new Workflow("wf" + next++, nodes(target), options.contains("isdryrun=true"));
            workflows.put(w.id, w);
            mbs.registerMBean(new StandardMBean(w, WorkflowTaskMBean.class), w.name);
            return w.name;
        }

        public ObjectName getWorkflowTask(String workflowId) throws Exception
        {
            record("getWorkflowTask " + workflowId);
            return workflow(workflowId).name;
        }

        /**
         * The workflow ends at once with SUCCESS and every targeted node updated, and the dry-run
         * flag only shows in calls.log; on the real admin server the workflow runs in the
         * background, shutting down, updating and restarting the servers, so its status passes
         * through running states first.
         */
        public ObjectName executeWorkflow(ObjectName workflow) throws Exception
        {
            Workflow w = workflow(workflow.getKeyProperty("Name"));
            record("executeWorkflow " + w.id + (w.dryRun ? " (dry run)" : ""));
            w.updated = w.targeted;
            w.status = "SUCCESS";
            return w.name;
        }

        public ObjectName revertWorkflow(ObjectName workflow) throws Exception
        {
            Workflow w = workflow(workflow.getKeyProperty("Name"));
            record("revertWorkflow " + w.id);
            w.updated = new CompositeData[0];
            w.status = "REVERTED";
            return w.name;
        }

        public ObjectName deleteWorkflow(String workflowId) throws Exception
        {
            record("deleteWorkflow " + workflowId);
            Workflow w = workflow(workflowId);
            workflows.remove(workflowId);
            mbs.unregisterMBean(w.name);
            return null;
        }

        private Workflow workflow(String id)
        {
            Workflow w = workflows.get(id);
            if (w == null)
            {
                throw new IllegalArgumentException("No workflow " + id);
            }
            return w;
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        domain = new File(args[1]).getAbsoluteFile();
        oracleHome = new File(args[2]).getAbsolutePath();
        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory local = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, local);
        mbs = ManagementFactory.getPlatformMBeanServer();
        mbs.registerMBean(new StandardMBean(new RolloutServiceRuntime(), RolloutServiceRuntimeMBean.class),
                          new ObjectName("com.bea:Name=RolloutService,Type=RolloutServiceRuntime"));
        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, local);
        // Any user name with any password is let in and the password is never checked, unlike the
        // real admin server, which checks both against its security realm; only the last user name
        // is kept, for the record.
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2)
            {
                throw new SecurityException("A user name and password are required.");
            }
            user = ((String[]) credentials)[0];
            return new Subject(true, java.util.Set.of(new JMXPrincipal(user)), java.util.Set.of(), java.util.Set.of());
        });
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/weblogic.management.mbeanservers.domainruntime"), env, mbs);
        server.start();
        System.out.println("ready");
    }
}
