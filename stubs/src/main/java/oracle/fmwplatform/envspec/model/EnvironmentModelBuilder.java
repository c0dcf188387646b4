// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: builds environment models from a topology file (the JSON that Topology writes) or
// by discovering a domain offline from its config/config.xml (servers, machines and their node
// managers). A server with no listen address listens on the host the domain is on (this host).
// Online discovery needs the running admin server, which can't be had: it fails.
package oracle.fmwplatform.envspec.model;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.fmwplatform.credentials.credential.CredentialBuilder;
import oracle.fmwplatform.credentials.credential.UsernamePasswordCredential;
import oracle.fmwplatform.credentials.exception.FMWCredentialsException;
import oracle.fmwplatform.credentials.wallet.WalletStoreProvider;
import oracle.fmwplatform.envspec.environment.OnlineEnvironment;
import oracle.fmwplatform.envspec.environment.topology.DiscoveryOptions;
import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.model.targets.ModelTarget;
import oracle.fmwplatform.envspec.model.topology.Domain;
import oracle.fmwplatform.envspec.model.topology.Host;
import oracle.fmwplatform.envspec.model.topology.MappedDomain;
import oracle.fmwplatform.envspec.model.topology.MappedOracleHome;
import oracle.fmwplatform.envspec.model.topology.NodeManager;
import oracle.fmwplatform.envspec.model.topology.OracleHome;
import oracle.fmwplatform.envspec.model.topology.ServerBinding;
import oracle.fmwplatform.envspec.model.topology.Topology;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EnvironmentModelBuilder
{
    public EnvironmentModel buildFromTopologyFile(File topologyFile, File walletLocation, char[] walletPassword)
        throws FMWEnvSpecException, FMWCredentialsException
    {
        EnvironmentModel model;
        try
        {
            model = new EnvironmentModel(Topology.read(topologyFile));
        }
        catch (Exception e)
        {
            throw new FMWEnvSpecException("Failed to read topology file " + topologyFile, e);
        }
        if (walletLocation != null)
        {
            model.setCredentials(new CredentialBuilder(new WalletStoreProvider(walletLocation.getAbsolutePath(), walletPassword)).loadCredentials());
        }
        return model;
    }

    public EnvironmentModel buildFromOfflineDomainBootstrapParams(String domainId, String oracleHomePath, String domainPath)
    {
        EnvironmentModel model = bootstrap(domainId, oracleHomePath);
        model._domainPath = domainPath;
        return model;
    }

    public EnvironmentModel buildFromOnlineDomainBootstrapParams(String domainId, String oracleHomePath, String adminUrl,
                                                                 UsernamePasswordCredential adminCredential)
    {
        EnvironmentModel model = bootstrap(domainId, oracleHomePath);
        model._adminUrl = adminUrl;
        model._adminCredential = adminCredential;
        return model;
    }

    private EnvironmentModel bootstrap(String domainId, String oracleHomePath)
    {
        EnvironmentModel model = new EnvironmentModel(new Topology());
        model._oracleHomePath = oracleHomePath;
        return model;
    }

    public EnvironmentModel populateFromEnvironment(EnvironmentModel model, EnvironmentModelTarget target, Class envClass)
        throws FMWEnvSpecException
    {
        discover(model, target.getScope(), envClass);
        return model;
    }

    public EnvironmentModel populateFromEnvironment(EnvironmentModel model, DiscoveryOptions options, List<ModelTarget> targets)
        throws FMWEnvSpecException
    {
        for (ModelTarget target : targets)
        {
            discover(model, target.getTargetName(), options.getEnvironmentClass());
        }
        return model;
    }

    private void discover(EnvironmentModel model, String domainId, Class envClass) throws FMWEnvSpecException
    {
        if (envClass == OnlineEnvironment.class)
        {
            throw new FMWEnvSpecException("Online discovery of domain " + domainId + " needs its admin server at "
                                          + model._adminUrl + ", which cannot be reached.");
        }
        File configXml = new File(model._domainPath, "config/config.xml");
        Element root;
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configXml);
            root = doc.getDocumentElement();
        }
        catch (Exception e)
        {
            throw new FMWEnvSpecException("Failed to read the domain configuration " + configXml, e);
        }
        String localHost;
        try
        {
            localHost = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            localHost = "localhost";
        }

        Topology topology = model.getTopology();
        OracleHome oracleHome = new OracleHome(new File(model._oracleHomePath).getName(), model._oracleHomePath);
        topology.getOracleHomes().add(oracleHome);
        Domain domain = new Domain(domainId, model._domainPath, text(root, "admin-server-name"));
        topology.getDomains().add(domain);

        // machines: name -> node manager
        Map<String, NodeManager> nodeManagers = new LinkedHashMap<String, NodeManager>();
        for (Element machine : children(root, "machine"))
        {
            Element nm = child(machine, "node-manager");
            if (nm != null)
            {
                String address = text(nm, "listen-address");
                nodeManagers.put(text(machine, "name"), new NodeManager(text(machine, "name"),
                    address == null ? localHost : address, port(text(nm, "listen-port"), 5556)));
            }
        }

        // hosts by address, each with this home and the domain's servers there
        Map<String, MappedDomain> byAddress = new LinkedHashMap<String, MappedDomain>();
        for (Element server : children(root, "server"))
        {
            String name = text(server, "name");
            String address = text(server, "listen-address");
            NodeManager nodeManager = nodeManagers.get(text(server, "machine"));
            if (address == null)
            {
                address = nodeManager != null ? nodeManager.getListenAddress() : localHost;
            }
            domain.getServerBindings().add(new ServerBinding(name, address, port(text(server, "listen-port"), 7001)));
            MappedDomain mapped = byAddress.get(address);
            if (mapped == null)
            {
                // the node manager of the host is the first one listening on its address
                NodeManager hostNodeManager = null;
                for (NodeManager nm : nodeManagers.values())
                {
                    if (hostNodeManager == null && nm.getListenAddress().equals(address))
                    {
                        hostNodeManager = nm;
                    }
                }
                mapped = new MappedDomain(domain, hostNodeManager);
                byAddress.put(address, mapped);
                Host host = new Host(address, address);
                MappedOracleHome mappedHome = new MappedOracleHome(oracleHome);
                mappedHome.getMappedDomains().add(mapped);
                host.getMappedOracleHomes().add(mappedHome);
                topology.getHosts().add(host);
            }
            mapped.getServerRefs().add(name);
        }
    }

    private static int port(String value, int defaultPort)
    {
        return value == null ? defaultPort : Integer.parseInt(value);
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(localName(n)))
            {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name)
    {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        String s = e == null ? null : e.getTextContent().trim();
        return s == null || s.isEmpty() ? null : s;
    }

    private static String localName(Node n)
    {
        String s = n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }
}
