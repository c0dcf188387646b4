/*
 * Declares the contract for an installation home on a host. It covers the home's location, the
 * product types and instances it holds, its inventory pointer file, owner and version, and the
 * other homes it is shared with. getShallowCopy returns a duplicate whose depth each
 * implementation decides.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Home extends Serializable {
  public String getLocation();

  public void setLocation(String location);

  public Set<ProductType> getProductTypes();

  public void setProductTypes(Set<ProductType> productTypes);

  public void addProductType(ProductType productType);

  public void addProductTypes(Set<ProductType> productTypes);

  public Host getHost();

  public void setHost(Host host);

  public Set<Instance> getInstances();

  public void setInstances(Set<Instance> instances);

  public void addInstance(Instance instance);

  public String getInvPtrLoc();

  public Home getShallowCopy();

  public boolean isSharedHome();

  public List<Home> getSharedHomeList();

  public String getDisplayLocation();

  public Map<String, String> getRemoteExecEnvVars();

  public void setOwner(String owner);

  public String getOwner();

  /** The version of the product installed in the home (selects the patches for it); null when not known. */
  public String getVersion();
}
