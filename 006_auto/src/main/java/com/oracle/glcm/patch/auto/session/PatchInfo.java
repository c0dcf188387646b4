/*
 * Read-only description of which patch or patches a run applies: their location, base directory,
 * id and loaded patch objects.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.util.List;

import oracle.glcm.opatch.common.api.Patch;

public interface PatchInfo
{

  public String getPatchLocation();

  public String getPatchBaseDirectory();

  public String getPatchId();

  public List<Patch> getPatches() throws OPatchAutoException;
}
