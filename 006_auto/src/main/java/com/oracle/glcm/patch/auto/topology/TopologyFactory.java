/*
 * Builds topologies of hosts, homes and instances from command options, host strings and
 * credentials. It also merges several topologies into one and turns a topology into patch targets.
 * getBasicTopology reads the options and passes them to buildBasicTopology. That method resolves
 * one credential per host name, creates the hosts, hangs one home (and optionally one instance)
 * off each host, then wraps them with getTopology. mergeTopologies builds its result from copies
 * of the input hosts, homes and instances and rewires them to each other.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;
import com.oracle.glcm.patch.auto.utils.HostPortUrlHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopologyFactory {

  /**
   * Only the sshuserequivalence switch makes the access key option count; otherwise the key and
   * connection type stay null and no connection type is set on the hosts.
   */
  public static Topology getBasicTopology(OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException {
    String tempHomeLoc = options.getOption("home").getValue();
    String tempInstLoc = options.getOption("instance").getValue();
    String tempInvPtrLoc = options.getOption("inventory.pointer.location").getValue();
    String tempHost = options.getOption("host").getValue();
    String tempConnectionType = null;
    String tempAkLoc = null;

    if (options.getOption("sshuserequivalence").isSwitchEnabled()) {
      tempAkLoc = options.getOption("sshaccesskey").getValue();
      tempConnectionType = "sshuserequivalence";
    }

    return buildBasicTopology(tempHost, credentialManager, tempHomeLoc, tempInvPtrLoc, tempInstLoc, tempConnectionType, tempAkLoc);
  }

  public static Host getHost(final String host, final String username, final char[] password) throws OPatchAutoException {
    final Credential credential = new Credential(username, password);
    return getHost(host, credential);
  }

  /**
   * An empty or null host string gives a HostImpl with no name, port or credential set. Otherwise
   * the string is split into name and optional port, and a port that is not a decimal integer
   * makes Integer.parseInt throw NumberFormatException.
   */
  public static Host getHost(final String host, final Credential credential) {
    HostImpl hostClass = new HostImpl();
    if (!StringUtil.isNullOrEmpty(host, true)) {
      HostPortUrlHolder hostPort = OPatchAutoHelper.parseHostAndPort(host);
      hostClass.setHost(hostPort.getHost());
      if (hostPort.hasPort()) {
        hostClass.setPort(Integer.parseInt(hostPort.getPort()));
      }
      hostClass.setCredential(credential);
    }

    return hostClass;
  }

  public static Home getHome(final String location, final String inventoryLocation, final Host host) {
    HomeImpl home = new HomeImpl();
    home.setLocation(location);
    home.setInvPtrLoc(inventoryLocation);
    home.setHost(host);
    return home;
  }

  public static Instance getInstance(final String location, final Home home) {
    InstanceImpl instance = new InstanceImpl();
    instance.setLocation(location);
    instance.setHome(home);
    return instance;
  }

  /**
   * Adds each given host in order; no arguments or null give an empty topology.
   */
  public static Topology getTopology(final Host... hosts) {
    TopologyImpl topology = new TopologyImpl();
    if (hosts != null) {
      for (final Host host : hosts) {
        topology.addHost(host);
      }
    }
    return topology;
  }

  /**
   * Wraps the username and password in a new Credential, then builds a one-host topology.
   */
  public static Topology buildBasicTopology(final String hostName, final String username, final char[] password, final String homeLocation, final String invPtrLoc, final String instanceLocation)
    throws OPatchAutoException {
    HostImpl host = (HostImpl)getHost(hostName, username, password);
    return buildBasicTopology(host, homeLocation, invPtrLoc, instanceLocation);
  }

  public static Topology buildBasicTopology(final String hostName,
                                            final CredentialManager credManager,
                                            final String homeLocation,
                                            final String invPtrLoc,
                                            final String instanceLocation, String connectionType, String accessKeyLocation)
    throws OPatchAutoException {
    // A comma-separated value such as "a, b" gives one host per name, each trimmed before parsing.
    // The credential is looked up with the trimmed name as well. The given hostName must not be
    // null.
    if (hostName.contains(",")) {
      final Set<Host> hosts = new LinkedHashSet<Host>();
      String[] hostsArray = hostName.split(",");
      for (String h : hostsArray) {
        Credential cred = getCredential(credManager, accessKeyLocation, h.trim());
        final HostImpl host = (HostImpl)getHost(h.trim(), cred);
        if (!StringUtil.isNullOrEmpty(connectionType, true)) {
          host.setRemoteConnectionType(connectionType);
        }
        hosts.add(host);
      }
      return buildBasicTopology(hosts, homeLocation, invPtrLoc, instanceLocation);
    } else {
      Credential cred = getCredential(credManager, accessKeyLocation, hostName);
      final HostImpl host = (HostImpl)getHost(hostName, cred);
      if (!StringUtil.isNullOrEmpty(connectionType, true)) {
        host.setRemoteConnectionType(connectionType);
      }
      return buildBasicTopology(host, homeLocation, invPtrLoc, instanceLocation);
    }
  }

  /**
   * Looks the credential up by host name. With an access key location given, an unknown host gets
   * a credential registered for that key and then fetched, and a known one has its key location
   * replaced. Without a key location, the lookup result, possibly null, is returned as is.
   */
  private static Credential getCredential(final CredentialManager credManager, String accessKeyLocation,
                                          String h) throws OPatchAutoException {
    Credential cred = credManager.getCredential(h);
    if (!StringUtil.isNullOrEmpty(accessKeyLocation, true)) {
      if (cred == null) {
        credManager.addCredential(h, accessKeyLocation);
        cred = credManager.getCredential(h);
      } else {
        cred.setAccessKeyLocation(accessKeyLocation);
      }
    }
    return cred;
  }

  /**
   * Delegates with a one-element immutable set.
   */
  public static Topology buildBasicTopology(final Host host, final String homeLocation, final String invPtrLoc, final String instanceLocation) {
    return buildBasicTopology(Collections.singleton(host), homeLocation, invPtrLoc, instanceLocation);
  }

  /**
   * Every host gets its own new home with the same location and inventory pointer, e.g. hosts a
   * and b with home /u01/db yield two homes at /u01/db, one on each host. The hosts keep their
   * iteration order in the topology.
   */
  public static Topology buildBasicTopology(final Set<Host> hosts, final String homeLocation, final String invPtrLoc, final String instanceLocation) {
    for (final Host host : hosts) {
      HomeImpl home = (HomeImpl)getHome(homeLocation, invPtrLoc, host);
      host.addHome(home);
      // An instance is created only for a non-empty location, so a blank instance option gives
      // homes without instances.
      if (!StringUtil.isNullOrEmpty(instanceLocation, true)) {
        Instance instance = getInstance(instanceLocation, home);
        home.addInstance(instance);
      }
    }
    return getTopology(hosts.toArray(new Host[hosts.size()]));
  }

  // Builds a new topology from shallow copies of the hosts, homes and instances; duplicates get their product types combined
  public static Topology mergeTopologies(Collection<Topology> topologies) {
    // Starts empty; with null input it is returned with no hosts.
    final Topology mergedTopology = getTopology();
    if (topologies != null) {
      final List<Home> homeCopies = new ArrayList<Home>();
      final List<Instance> instancesCopies = new ArrayList<Instance>();
      final Map<Host, Set<Home>> hostsToHomes = new LinkedHashMap<Host, Set<Home>>();
      final Map<Home, Set<Instance>> homesToInstances = new LinkedHashMap<Home, Set<Instance>>();

      for (final Topology topology : topologies) {
        Set<Host> topologyHosts = topology.getHosts();
        if (topologyHosts != null) {
          for (Host topologyHost : topologyHosts) {
            // Looks up by the original host, while the stored key is its copy. A repeat host from
            // a later topology reuses the entry only when the copy compares equal to the original.
            Set<Home> homes = hostsToHomes.get(topologyHost);
            if (homes == null) {
              final Host hostCopy = topologyHost.getShallowCopy();
              homes = new LinkedHashSet<Home>();
              hostsToHomes.put(hostCopy, homes);
            }

            Set<Home> hostHomes = topologyHost.getHomes();
            if (hostHomes != null) {
              for (Home hostHome : hostHomes) {
                // Same lookup scheme for homes: a home seen before, equal by host and location,
                // merges its product types into the existing copy found in homeCopies.
                Set<Instance> instances = homesToInstances.get(hostHome);
                if (instances == null) {
                  final Home homeCopy = hostHome.getShallowCopy();
                  homeCopies.add(homeCopy);
                  homes.add(homeCopy);

                  instances = new LinkedHashSet<Instance>();
                  homesToInstances.put(homeCopy, instances);
                } else {
                  final Home homeCopy = homeCopies.get(homeCopies.indexOf(hostHome));
                  homeCopy.addProductTypes(hostHome.getProductTypes());
                }

                Set<Instance> homeInstances = hostHome.getInstances();
                if (homeInstances != null) {
                  for (final Instance homeInstance : homeInstances) {
                    // Instances are matched by list search rather than by a map, with equality on
                    // home and location.
                    int index = instancesCopies.indexOf(homeInstance);
                    if (index < 0) {
                      final Instance instanceCopy = homeInstance.getShallowCopy();
                      // The copy points at the original home for now, so later equality checks
                      // against input instances, whose homes are originals, can match it. The loop
                      // below replaces it with the home copy.
                      instanceCopy.setHome(hostHome);
                      instancesCopies.add(instanceCopy);
                      instances.add(instanceCopy);
                    } else {
                      final Instance instanceCopy = instancesCopies.get(index);
                      instanceCopy.addProductTypes(homeInstance.getProductTypes());
                    }
                  }
                }
              }
            }
          }
        }
      }

      // package up the copied data into the mergedTopology
      for (Map.Entry<Host, Set<Home>> hostsToHomesEntry : hostsToHomes.entrySet()) {
        // Only now are the copies linked: each home copy gets its host copy, replacing the
        // separate host copy made by the home's getShallowCopy, and each host copy gets its home
        // set.
        for (Home home : hostsToHomesEntry.getValue()) {
          home.setHost(hostsToHomesEntry.getKey());
        }
        hostsToHomesEntry.getKey().setHomes(hostsToHomesEntry.getValue());
      }

      // Likewise, each instance copy is pointed at its home copy, and the home copy's instance
      // list is replaced with them.
      for (Map.Entry<Home, Set<Instance>> homesToInstancesEntry : homesToInstances.entrySet()) {
        for (Instance instance : homesToInstancesEntry.getValue()) {
          instance.setHome(homesToInstancesEntry.getKey());
        }
        homesToInstancesEntry.getKey().setInstances(homesToInstancesEntry.getValue());
      }

      // The host copies, in first-seen order, become the merged topology's hosts.
      mergedTopology.setHosts(hostsToHomes.keySet());
    }
    return mergedTopology;
  }

  /**
   * Gives one target per product type of each home, plus one per product type of each instance
   * tagged with that home and instance. For example, a home with two types and one instance with
   * one type yields three targets, or fewer if the set finds any equal.
   */
  public static Set<PatchTarget> getPatchTargets(Topology topology) throws OPatchAutoException {
    final Set<PatchTarget> patchTargets = new LinkedHashSet<PatchTarget>();
    if (topology != null) {
      final Set<Home> homes = topology.getHomes();
      if (homes != null && !homes.isEmpty()) {
        for (final Home home : homes) {
          Set<ProductType> homeProductTypes = home.getProductTypes();
          if (homeProductTypes != null) {
            for (final ProductType productType : homeProductTypes) {
              patchTargets.add(new PatchTargetImpl(productType, home));
            }
          }
          Set<Instance> instances = home.getInstances();
          if (instances != null && !instances.isEmpty()) {
            for (final Instance instance : instances) {
              Set<ProductType> instanceProductTypes = instance.getProductTypes();
              if (instanceProductTypes != null) {
                for (final ProductType productType : instanceProductTypes) {
                  patchTargets.add(new PatchTargetImpl(productType, home, instance));
                }
              }
            }
          }
        }
      }
    }
    return patchTargets;
  }
}
