package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.tracking.InstanceInventory;

import java.io.Serializable;

/**
 * One unit to patch: a home, and for instance-type products also an instance.
 */
public interface PatchTarget extends Serializable
{
  public String getType();

  /** retrieve the product type; never null */
  public ProductType getProductType();

  public boolean isHome();

  public boolean isInstance();

  public Home getHome();

  /**
   * True returns the original home even when the clone is in use.
   */
  public Home getHome(boolean originalSource);

  public Home getHomeClone();

  public boolean isUsingHomeClone();

  /**
   * Switches what getHome() returns between the home and its clone.
   */
  public void setUsingHomeClone(boolean usingHomeClone);

  /** retrieve the Instance; may be null {@see #isInstance()} */
  public Instance getInstance();

  /** retrieve the Host; may be null */
  public Host getHost();

  /** check to see if this patch target is remote */
  public boolean isRemote() throws OPatchAutoException;

  /** retrieve the InstanceInventory; may be null based on instance and configuration */
  public InstanceInventory getInstanceInventory();

  public String toReportingString();
}
