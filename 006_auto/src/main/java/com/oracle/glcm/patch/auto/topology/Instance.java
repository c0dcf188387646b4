/*
 * Declares the contract for a product instance that lives in a home: its location, product types,
 * the host reached through its home, string properties, a display form and a shallow copy.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.io.Serializable;
import java.util.Set;

public interface Instance extends Serializable {
  public String getLocation();

  public Set<ProductType> getProductTypes();

  public void setProductTypes(Set<ProductType> productTypes);

  public void addProductType(ProductType productType);

  public void addProductTypes(Set<ProductType> productTypes);

  public Home getHome();

  public void setHome(Home home);

  public Host getHost();

  public String getProperty(String key);

  public void setProperty(String key, String value);

  public Instance getShallowCopy();

  public String getDisplayLocation();

}
