/*
 * Holds one product instance inside a home: its location, the product types it runs, and free-form
 * string properties. Only product types whose support type allows instances are accepted, and
 * nulls and duplicates are dropped. The host is not stored but read through the home. Equality
 * uses home and location, so an instance's identity changes when its home is reset.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.product.SupportType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceImpl implements Instance {
  private static final Logger _log = Logger.getLogger(InstanceImpl.class.getName());

  private String _location;
  private List<ProductType> _productTypes;
  private Home _home;
  /**
   * Created on the first setProperty, so getProperty returns null for every key until then.
   */
  private Properties _properties;

  public InstanceImpl() {
    super();
    _productTypes = new ArrayList<ProductType>();
  }

  public String getLocation() {
    return _location;
  }

  public void setLocation(final String location) {
    _location = location;
  }

  public Set<ProductType> getProductTypes() {
    return new LinkedHashSet<ProductType>(_productTypes);
  }

  /**
   * Clears, then adds through addProductType, so a rejected type throws after the earlier ones are
   * already added.
   */
  public void setProductTypes(final Set<ProductType> productTypes) {
    if (!_productTypes.isEmpty()) {
      _productTypes.clear();
    }
    if (productTypes != null) {
      for (ProductType productType : productTypes) {
        addProductType(productType);
      }
    }
  }

  /**
   * Throws IllegalArgumentException with published message 68109 for a type not meant for
   * instances; nulls and types already present are skipped.
   */
  public void addProductType(final ProductType productType) {
    if (productType != null) {
      if (!_productTypes.contains(productType)) {
        if (productType.getSupportType().isInstance()) {
          _productTypes.add(productType);
        } else {
          throw new IllegalArgumentException(OPatchAutoHelper.getPublishedMessage("68109",
                                                                                  SupportType.instance));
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

  public Home getHome() {
    return _home;
  }

  public void setHome(final Home home) {
    _home = home;
  }

  /**
   * Null when no home is set.
   */
  public Host getHost() {
    return getHome() != null ? getHome().getHost() : null;
  }

  public String getProperty(final String key) {
    return _properties != null ? _properties.getProperty(key) : null;
  }

  /**
   * A null value removes the key instead of storing it, since Properties cannot hold null values.
   */
  public void setProperty(final String key, final String value) {
    if (_properties == null) {
      _properties = new Properties();
    }
    if (value == null) {
      _properties.remove(key);
    } else {
      _properties.setProperty(key, value);
    }
  }

  /**
   * The copy gets the location, the product types and a fresh Properties with the same entries,
   * but no home; its home stays null until setHome is called.
   */
  public Instance getShallowCopy() {
    final InstanceImpl instance = new InstanceImpl();
    instance._location = _location;
    instance._productTypes.addAll(_productTypes);
    if (_properties != null) {
      instance._properties = new Properties();
      instance._properties.putAll(_properties);
    }
    return instance;
  }

  /**
   * Same rule as the home's display form: the host name and a colon when remote, and the bare
   * location when local or when the check fails and is logged.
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

  public String toString() {
    return getLocation() + " " + getProductTypes();
  }

  /**
   * Compares home and location; because HomeImpl equality is by host and location, two instances
   * at one path under equal homes match.
   */
  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InstanceImpl)) {
      return false;
    }

    final InstanceImpl instance = (InstanceImpl)o;

    if (_home != null ? !_home.equals(instance._home) : instance._home != null) {
      return false;
    }
    if (_location != null ? !_location.equals(instance._location) : instance._location != null) {
      return false;
    }

    return true;
  }

  @Override public int hashCode() {
    int result = _location != null ? _location.hashCode() : 0;
    result = 31 * result + (_home != null ? _home.hashCode() : 0);
    return result;
  }
}
