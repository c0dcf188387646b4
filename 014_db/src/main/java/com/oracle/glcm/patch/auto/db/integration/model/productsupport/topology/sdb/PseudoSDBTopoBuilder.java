package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyImpl;

import dbmodel.SystemInstance;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The topology of a sharded database as the system instance given with -topology describes it,
 * built before the real topology of the session is loaded: each host with the homes on it. Its
 * hosts are where the session files go and what the sharding validators compare the real topology
 * with.
 */
public class PseudoSDBTopoBuilder {

  /**
   * Returns an empty topology with no hosts when -topology is unset or blank. Only homes of the
   * file are added, never real ones.
   */
  public Topology createPseudoTopology(OPatchAutoOptions options, CredentialManager credentialManager)
      throws OPatchAutoException {
    TopologyImpl topology = new TopologyImpl();
    String topologyPath = options.getOption("topology").getValue();
    if (StringUtil.isNullOrEmpty(topologyPath, true)) {
      return topology;
    }
    SystemInstance systemInstance;
    try {
      systemInstance = new SystemInstance().readFile(new File(topologyPath));
    } catch (FileNotFoundException e) {
      // Only a missing file is mapped to 68032; other failures from readFile pass through
      // unchanged.
      throw new OPatchAutoException("68032", new Object[] { topologyPath });
    }
    // This holds one HostImpl per host name, kept in first-seen order. A home listed on several
    // hosts is added to each of them.
    Map<String, HostImpl> hosts = new LinkedHashMap<String, HostImpl>();
    for (OracleHome oh : systemInstance.getTargetsOfType(OracleHome.class)) {
      for (Host modelHost : oh.getHosts()) {
        HostImpl host = hosts.get(modelHost.getHostName());
        if (host == null) {
          host = new HostImpl();
          host.setHost(modelHost.getHostName());
          // The credential is looked up once per host name, when that host is first seen.
          host.setCredential(credentialManager.getCredential(modelHost.getHostName()));
          hosts.put(modelHost.getHostName(), host);
        }
        // A fresh home object is created for each host, so a home shared by hosts is not one
        // object.
        DBHomeImpl home = new DBHomeImpl();
        home.setLocation(oh.getPath());
        home.setOwner(oh.getOwner());
        host.addHome(home);
      }
    }
    for (HostImpl host : hosts.values()) {
      topology.addHost(host);
    }
    return topology;
  }
}
