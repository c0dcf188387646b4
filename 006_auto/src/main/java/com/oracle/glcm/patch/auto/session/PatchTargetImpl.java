/*
 * Represents one thing to patch: a product type plus the home it lives in and, for instance-type
 * products, the instance. The constructor enforces the non-null rules. The product type's support
 * type decides whether the target counts as a home or an instance, and an optional home clone
 * stands in for the home while the using-clone flag is set. Host, remoteness, reporting and
 * display strings are derived from the home and instance, and the instance inventory is built
 * lazily.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.tracking.InstanceInventory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchTargetImpl implements MutablePatchTarget {
  private static final Logger _log = Logger.getLogger(PatchTargetImpl.class.getName()); 

  private ProductType _productType;
  
  private Home _home;
  
  private Home _homeClone;
  
  /**
   * Only getHome consults this flag; getHost, equals and hashCode always use the original home.
   */
  private boolean _usingHomeClone; 
  
  private Instance _instance;

  /**
   * Transient, so it is not serialized; after deserialization getInstanceInventory rebuilds it on
   * first use.
   */
  private transient InstanceInventory _instanceInventory;
  
  public PatchTargetImpl(ProductType productType, Home home) {
    this(productType, home, null);
  }
  
  public PatchTargetImpl(ProductType productType, Home home, Instance instance) {
    if (productType == null) {
      throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68101"));
    }
    
    // The product type must be assigned before setInstance runs, because setInstance reads its
    // support type to decide whether a null instance is allowed.
    _productType = productType;
    setHome(home);
    setInstance(instance);
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getType()
   */
  @Override
public String getType() {
    return _productType.getType();
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getProductType()
   */
  @Override
public ProductType getProductType() {
    return _productType;
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#isHome()
   */
  @Override
public boolean isHome() {
    return _productType.getSupportType().isHome();
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#isInstance()
   */
  @Override
public boolean isInstance() {
    return _productType.getSupportType().isInstance();
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getHome()
   */
  @Override
public Home getHome() {
    return getHome(false);
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getHome(boolean)
   */
  @Override
public Home getHome(boolean originalSource) {
    if (originalSource)
    {
      return _home;
    }
    // When the flag is on but no clone was set, this returns null, since setHomeClone accepts
    // null.
    return _usingHomeClone?_homeClone:_home;
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchTarget#setHome(com.oracle.glcm.patch.auto.topology.Home)
   */
  @Override
public void setHome(Home home) {
    if (home == null) {
      throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68102"));
    }
    _home = home;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getHomeClone()
   */
  @Override
public Home getHomeClone() {
    return _homeClone;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchTarget#setHomeClone(com.oracle.glcm.patch.auto.topology.Home)
   */
  @Override
public void setHomeClone(Home homeClone) {
	_homeClone = homeClone;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#isUsingHomeClone()
   */
  @Override
public boolean isUsingHomeClone() {
    return _usingHomeClone;
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#setUsingHomeClone(boolean)
   */
  @Override
public void setUsingHomeClone(boolean usingHomeClone) {
    _usingHomeClone = usingHomeClone;
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getInstance()
   */
  @Override
public Instance getInstance() {
    return _instance;
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchTarget#setInstance(com.oracle.glcm.patch.auto.topology.Instance)
   */
  @Override
public void setInstance(Instance instance) {
    // Instance-type products need an instance; other types may carry one or not, which is why
    // hasInstance can differ from isInstance.
    if (_productType.getSupportType().isInstance() && instance == null) {
      throw new NullPointerException(OPatchAutoHelper.getPublishedMessage("68103"));
    }
    _instance = instance;
  }
  
  public boolean hasInstance() {
    return getInstance() != null;
    }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#isRemote()
   */
  @Override
public boolean isRemote() throws OPatchAutoException {
    Host host = getHost();
    // No host means local, so this returns false rather than throwing.
    return host != null ? host.isRemote() : false;
  }
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getHost()
   */
  @Override
public Host getHost() {
    return _home.getHost();
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#getInstanceInventory()
   */
  @Override
public InstanceInventory getInstanceInventory() {
    // Built once from the instance and reused; a target without an instance gets null every time.
    if (hasInstance() && _instanceInventory == null) {
      _instanceInventory = new InstanceInventory(getInstance());
    }
    return _instanceInventory;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchTarget#toReportingString()
   */
  @Override
public String toReportingString() {
    // For a remote target with host name h1 and home location /u01/app this yields the support
    // type, a space, then h1:/u01/app; for a local target the h1: part is left out.
    String s = _productType.getSupportType() + " ";
    try
    {
      if (isRemote())
      {
        s += getHost().getHost() + ":";
      }
    }
    catch (OPatchAutoException oae)
    {
      // A failed remote check is only logged, and the string is still built without the host part.
      _log.log(Level.WARNING, "Failed to determine if host was remote.", oae);
    }
    if (_productType.getSupportType().isInstance())
    {
      // The constructor and setInstance both require a non-null instance whenever the support type
      // is instance, so this call does not meet a null.
      s += getInstance().getLocation();
    }
    else
    {
      s += getHome().getLocation();
    }
    return s;
  }
  
  @Override
public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof PatchTargetImpl))
      return false;

    PatchTargetImpl that = (PatchTargetImpl) o;

    // Equality covers home, product type and instance only; the clone and the using-clone flag are
    // ignored, so a target keeps its identity in sets and maps when it switches to its clone.
    if (!_home.equals(that._home))
      return false;
    if (_productType != null ? !_productType.equals(that._productType) : that._productType != null)
      return false;
    if (_instance != null ? !_instance.equals(that._instance) : that._instance != null)
      return false;

    return true;
  }

  @Override
public int hashCode() {
    int result = _home.hashCode();
    result = 31 * result + (_productType != null ? _productType.hashCode() : 0);
    result = 31 * result + (_instance !=  null ? _instance.hashCode() : 0);
    return result;
  }

  @Override
public String toString() {
    String s = "";
    //[[user@]HOSTNAME[:PORT]->]<HOMEPATH>[-><INSTANCEPATH>] <TYPE>
    Host host = getHost();
    if (host != null)
    {
      String username = host.getUsername();
      if (username != null)
      {
        s += username + "@";
      }
      s += host.getHost();
      Integer port = host.getPort();
      if (port != null)
      {
        s += ":" + port;
      }
      s += "->";
    }
    // With user admin, host h1, port 22, home /u01/app and instance /u01/inst, the result is
    // admin@h1:22->/u01/app->/u01/inst followed by a space and the localized type text.
    s += getHome().getLocation();
    if (hasInstance())
    {
      s += "->" + getInstance().getLocation();
    }
    s += " " + OPatchAutoHelper.getLocalizedString("PatchTargetImpl.type", getType());
    return s;
  }
}
