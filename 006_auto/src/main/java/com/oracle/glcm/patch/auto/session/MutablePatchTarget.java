/*
 * Adds setters to PatchTarget for the home, its clone and the instance being patched.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

public interface MutablePatchTarget extends PatchTarget
{

  void setHome(Home home);

  void setHomeClone(Home homeClone);

  void setInstance(Instance instance);

}
