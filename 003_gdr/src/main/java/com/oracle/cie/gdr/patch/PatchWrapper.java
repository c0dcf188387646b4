/*
 * Forwards every Patch method to the wrapped patch except getComponents, which answers with the
 * list given to the constructor. Code that reads a patch's components can thus be given another
 * list while the id, UPI, types, description and location stay those of the wrapped patch.
 */
package com.oracle.cie.gdr.patch;

import java.util.List;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.PatchType;

/**
 * A patch seen with other components than its own.
 */
public class PatchWrapper implements Patch
{
   private final Patch _patch;
   private final List<PatchInventory.Component> _components;

   public PatchWrapper(Patch patch, List<PatchInventory.Component> components)
   {
      _patch = patch;
      _components = components;
   }

   public String getPatchId()
   {
      return _patch.getPatchId();
   }

   public String getPatchUpi()
   {
      return _patch.getPatchUpi();
   }

   public PatchSubType getPatchSubType()
   {
      return _patch.getPatchSubType();
   }

   public PatchType getPatchType()
   {
      return _patch.getPatchType();
   }

   public List<PatchInventory.Component> getComponents()
   {
      // Returns the constructor's list as stored, not a copy. Later changes by its owner show
      // through here, and a null list comes back as null.
      return _components;
   }

   public String getPatchDescription()
   {
      return _patch.getPatchDescription();
   }

   public String getPatchLocation()
   {
      return _patch.getPatchLocation();
   }
}
