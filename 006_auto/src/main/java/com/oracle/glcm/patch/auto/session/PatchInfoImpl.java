/*
 * Records where the patches come from and loads them into Patch objects on first request. The
 * source is either one patch location or a base directory whose entries are each treated as a
 * patch, and the constructor rejects having both. getPatches builds the list once through
 * createPatches, which uses the shared patch factory, passes every created patch to
 * PatchHelper.cachePatch and keeps the list for later calls.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchFactory;
import oracle.glcm.opatch.common.helpers.PatchHelper;

public class PatchInfoImpl implements PatchInfo
{

  private String _patchLocation;

  private String _patchBaseDirectory;

  private String _patchId;

  /**
   * Filled lazily by createPatches; the setters do not clear it, so changing the source after the
   * first getPatches call leaves the loaded list as it was.
   */
  private List<Patch> _patches;

  public PatchInfoImpl(String patchLocation,
                       String patchBaseDirectory,
                       String patchId) throws OPatchAutoException
  {
    _patchLocation = patchLocation;
    _patchBaseDirectory = patchBaseDirectory;
    _patchId = patchId;

    // Both being null is allowed here; getPatches then returns null.
    if (_patchLocation != null && _patchBaseDirectory != null)
      throw new OPatchAutoException("68143");
  }

  @Override
  public String getPatchLocation()
  {
    return _patchLocation;
  }

  public void setPatchLocation(String patchLocation)
  {
    _patchLocation = patchLocation;
  }

  @Override
  public String getPatchBaseDirectory()
  {
    return _patchBaseDirectory;
  }

  public void setPatchBaseDirectory(String patchDirectory)
  {
    _patchBaseDirectory = patchDirectory;
  }

  @Override
  public String getPatchId()
  {
    return _patchId;
  }

  public void setPatchId(String id)
  {
    _patchId = id;
  }

  @Override
  public List<Patch> getPatches() throws OPatchAutoException
  {
    // Stays null when neither source is set, so each such call retries the load and again returns
    // null.
    if (_patches == null)
    {
      createPatches();
    }
    return _patches;
  }

  private void createPatches() throws OPatchAutoException
  {
    PatchFactory patchFactory = BasePatchFactory.instance();
    if (_patchLocation != null)
    {
      try
      {
        Patch patch = patchFactory.createPatch(_patchLocation);
        if (_patches == null)
        {
          _patches = new ArrayList<Patch>();
        }
        _patches.add(patch);
      }
      catch (Exception e)
      {
        throw new OPatchAutoException("68142", e, new Object[] { _patchLocation });
      }
    }
    else if (_patchBaseDirectory != null)
    {
      _patches = new ArrayList<Patch>();
      try
      {
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list rather than an error; every entry, file or directory, goes to the factory, in no
        // guaranteed order.
        File[] patchDirs = new File(_patchBaseDirectory).listFiles();
        if (patchDirs != null)
        {
          for (File patchDir : patchDirs)
          {
            Patch patch = patchFactory.createPatch(patchDir.getAbsolutePath());
            if (_patches == null)
            {
              _patches = new ArrayList<Patch>();
            }
            _patches.add(patch);
          }
        }
      }
      catch (Exception e)
      {
        throw new OPatchAutoException("68142", e, new Object[] { _patchBaseDirectory });
      }
    }

    if (_patches != null)
    {
      for (Patch patch : _patches)
      {
        PatchHelper.cachePatch(patch);
      }
    }
  }

}
