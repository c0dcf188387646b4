/*
 * Declares a topology: the file it came from and its hosts, plus access to its homes and
 * instances.
 */
package com.oracle.glcm.patch.auto.topology;

import java.io.File;
import java.io.Serializable;
import java.util.Set;

/** A Topology representation for OPatchAuto.
 */

public interface Topology extends Serializable {
  public File getTopologyFile();

  public void setTopologyFile(final File topologyFile);

  public Set<Host> getHosts();

  public void setHosts(Set<Host> hosts);

  public Set<Home> getHomes();

  public Set<Instance> getInstances();

}
