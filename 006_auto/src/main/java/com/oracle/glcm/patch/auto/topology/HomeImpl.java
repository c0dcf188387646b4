/*
 * Holds one installation home as a mutable record tied to a Host. Its product types and instances
 * are kept in insertion-ordered lists that drop nulls and duplicates, and only product types whose
 * support type allows homes are accepted. Getters hand back copies of these lists, so callers
 * change them only through the add and set methods. Two homes are equal when their host and
 * location are equal, which lets topology merging match the same home found in different
 * topologies.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomeImpl implements Home {
  private static final Logger _log = Logger.getLogger(HomeImpl.class.getName());

  private String _location;
  /**
   * Lists rather than sets keep insertion order; the add methods enforce uniqueness through
   * equals.
   */
  private List<ProductType> _productTypes;
  private Host _host;
  private List<Instance> _instances;
  /**
   * Explicit inventory pointer path; when empty, getInvPtrLoc falls back to a file inside the
   * home.
   */
  private String _invPtrLoc;
  /**
   * Other homes this one is shared with; a non-empty list is what makes isSharedHome true.
   */
  private List<Home> _sharedHomeList;
  private Map<String, String> _remoteExecEnvVars;
  private String _owner;
  private String _version;
  private boolean _gimr;

  public HomeImpl() {
    super();
    _productTypes = new ArrayList<ProductType>();
    _instances = new ArrayList<Instance>();
    _sharedHomeList = new ArrayList<Home>();
  }

  public String getLocation() {
    return _location;
  }

  public void setLocation(final String location) {
    _location = location;
  }

  /**
   * Returns a new ordered set, so changes to it do not reach this home.
   */
  public Set<ProductType> getProductTypes() {
    return new LinkedHashSet<ProductType>(_productTypes);
  }

  /**
   * Nulls and types already present are skipped silently; a type whose support type is not for
   * homes throws IllegalArgumentException with published message 68106.
   */
  public void addProductType(final ProductType productType) {
    if (productType != null) {
      if (!_productTypes.contains(productType)) {
        if (productType.getSupportType().isHome()) {
          _productTypes.add(productType);
        } else {
          throw new IllegalArgumentException(OPatchAutoHelper.getPublishedMessage("68106",
                                                                                  SupportType.home));
        }
      }
    }
  }

  public void addProductTypes(Set<ProductType> productTypes) {
    if (productTypes != null) {
      for (ProductType productType : productTypes) {
        addProductType(productType);
      }
    }
  }

  /**
   * Clears first, then adds one by one through addProductType, so a rejected type throws after the
   * earlier ones are already in place. A null set just clears.
   */
  public void setProductTypes(Set<ProductType> productTypes) {
    if (!_productTypes.isEmpty()) {
      _productTypes.clear();
    }
    if (productTypes != null) {
      addProductTypes(productTypes);
    }
  }

  public Host getHost() {
    return _host;
  }

  public void setHost(final Host host) {
    _host = host;
  }

  public Set<Instance> getInstances() {
    return new LinkedHashSet<Instance>(_instances);
  }

  /**
   * Same replace rule as product types: clear, then add each non-null, non-duplicate instance; a
   * null set just clears.
   */
  public void setInstances(final Set<Instance> instances) {
    if (!_instances.isEmpty()) {
      _instances.clear();
    }
    if (instances != null) {
      for (Instance instance : instances) {
        addInstance(instance);
      }
    }
  }

  public void addInstance(final Instance instance) {
    if (instance != null) {
      if (!_instances.contains(instance)) {
        _instances.add(instance);
      }
    }
  }

  public String getInvPtrLoc() {
    // Try to return the location of inventory pointer file for this home in _invPtrLoc itself
    // If this is null look for 'oraInst.loc' file present in home unless platform is Windows
    if (StringUtil.isNullOrEmpty(_invPtrLoc, true) && !ComdevHelper.isWindows()) {
      // The child's leading slash still resolves under the home directory, e.g. home /u01/db gives
      // /u01/db/oraInst.loc.
      final File invPtrLocFile = new File(getLocation(), "/oraInst.loc");
      if (invPtrLocFile.exists()) {
        return invPtrLocFile.getAbsolutePath();
      }
    }
    return _invPtrLoc;
  }

  public void setInvPtrLoc(final String invPtrLoc) {
    _invPtrLoc = invPtrLoc;
  }

  public List<Home> getSharedHomeList() {
    return new ArrayList<Home>(_sharedHomeList);
  }

  /**
   * Prefixes the host name and a colon when the host is remote, e.g. host node1 and location
   * /u01/db give node1:/u01/db. A failure to decide is logged and treated as local, giving the
   * bare location.
   */
  public String getDisplayLocation() {
    boolean isRemote = false;

    try {
      isRemote = getHost().isRemote();
    } catch (OPatchAutoException oe) {
      _log.log(Level.WARNING, "Failed to determine if host " + getHost() + " is remote.", oe);
    }

    return (isRemote ? getHost().getHost() + ":" : "") + getLocation();
  }

  /**
   * Returns the stored map itself, which is null until set.
   */
  public Map<String, String> getRemoteExecEnvVars() {
    return _remoteExecEnvVars;
  }

  public void setRemoteExecEnvVars(final Map<String, String> remoteExecEnvVars) {
    _remoteExecEnvVars = remoteExecEnvVars;
  }

  /**
   * The given list must not be null; its elements replace the earlier ones in the existing list.
   */
  public void setSharedHomeList(final List<Home> sharedHomeList) {
    if (!_sharedHomeList.isEmpty()) {
      _sharedHomeList.clear();
    }
    _sharedHomeList.addAll(sharedHomeList);
  }

  public boolean isSharedHome() {
    return (_sharedHomeList != null && !_sharedHomeList.isEmpty());
  }

  public String getOwner() {
    return _owner;
  }

  public void setOwner(final String owner) {
    _owner = owner;
  }

  public String getVersion() {
    return _version;
  }

  public void setVersion(final String version) {
    _version = version;
  }

  /** Whether the home is the one of the Grid Infrastructure management repository (GIMR). */
  public boolean isGIMRHome() {
    return _gimr;
  }

  public void setGIMR(final boolean gimr) {
    _gimr = gimr;
  }

  /**
   * Copies the scalar fields, the product type and shared home lists and the environment map, and
   * takes a shallow copy of the host, so a host must be set. The shared homes themselves are the
   * same objects, and instances are not carried over, so the copy starts with none.
   */
  public Home getShallowCopy() {
    final HomeImpl home = new HomeImpl();
    home._location = _location;
    home._invPtrLoc = _invPtrLoc;
    home._productTypes.addAll(_productTypes);
    home._sharedHomeList.addAll(_sharedHomeList);
    home._host = _host.getShallowCopy();
    home._remoteExecEnvVars = (_remoteExecEnvVars != null) ? new LinkedHashMap<String, String>(_remoteExecEnvVars) : null;
    home._owner = _owner;
    home._version = _version;
    home._gimr = _gimr;
    return home;
  }

  public String toString() {
    String s = getLocation() + " " + getProductTypes();
    if (_instances != null && !_instances.isEmpty()) {
      s += " Instances: " + _instances;
    }
    return s;
  }

  /**
   * Only host and location take part; product types, instances, owner and version do not, so a
   * copy compares equal to its source.
   */
  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof HomeImpl)) {
      return false;
    }

    final HomeImpl home = (HomeImpl)o;

    if (_host != null ? !_host.equals(home._host) : home._host != null) {
      return false;
    }
    if (_location != null ? !_location.equals(home._location) : home._location != null) {
      return false;
    }

    return true;
  }

  /**
   * Combines the same two fields as equals, keeping hash and equality consistent.
   */
  @Override public int hashCode() {
    int result = _location != null ? _location.hashCode() : 0;
    result = 31 * result + (_host != null ? _host.hashCode() : 0);
    return result;
  }
}
