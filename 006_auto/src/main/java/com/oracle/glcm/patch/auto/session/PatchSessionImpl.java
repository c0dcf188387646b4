/*
 * Mutable state for one patch run, filled in through the MutablePatchSession setters and read
 * elsewhere through PatchSession. Most members are plain field accessors. The ones with logic are
 * setPatchInfo, which validates the patch source by building a PatchInfoImpl;
 * setProductSupportManager, which hands this session to the manager's patch action manager; and
 * setTopology, which expands the topology into patch targets and builds a new patch plan manager
 * from them. Because setTopology reads the product support manager, that manager should be set
 * first, and the patch getters return null until setPatchInfo has run.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.File;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchSessionImpl implements MutablePatchSession
{

  private static final Logger _log = Logger.getLogger(PatchSessionImpl.class.getName());

  private File _opatchAutoHome;

  private OPatchAutoCommand _command;

  /**
   * Kept as the concrete class although only the PatchInfo interface is exposed; replaced whole on
   * each setPatchInfo call, which drops any patches the old one had loaded.
   */
  private PatchInfoImpl _patchInfo;

  /**
   * Set either directly or by setTopology, which overwrites it with a plan built from the current
   * topology.
   */
  private PatchPlanManager _patchPlanManager;

  /**
   * Carries its own command, which isActionSession reads; isRollback reads _command instead, so
   * the two can differ.
   */
  private OPatchAutoOptions _options;

  /**
   * Analyze and parallel are plain switches, stored as given and never derived from the options
   * object.
   */
  private boolean _analyze;

  /**
   * Holds only the most recently set goal; earlier goals are not kept.
   */
  private Goal _currentGoal;

  private boolean _parallelEnabled;

  private CredentialManager _credentialManager;

  private ProductSupportManager _productSupportManager;

  /**
   * Assigned only through setTopology, which also rebuilds the patch plan manager from it.
   */
  private Topology _topology;

  private PatchTracking _patchTracking;
  
  /**
   * Out-of-place patching and the image create, apply and push settings are independent fields;
   * this class enforces no combination of them.
   */
  private boolean _outOfPlace;

  private boolean _createImage;
  
  private boolean _applyImage;
  
  private String _imageLocation;
  
  private boolean _pushImage;
  
  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getOPatchAutoHome()
   */
  @Override
  public File getOPatchAutoHome()
  {
    return _opatchAutoHome;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setOPatchAutoHome(java.io.File)
   */
  @Override
  public void setOPatchAutoHome(File home)
  {
    _opatchAutoHome = home;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getCommand()
   */
  @Override
  public OPatchAutoCommand getCommand()
  {
    return _command;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setCommand(com.oracle.glcm.patch.auto.OPatchAutoCommand)
   */
  @Override
  public void setCommand(OPatchAutoCommand command)
  {
    _command = command;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setPatchInfo(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setPatchInfo(String patchLocation,
                           String phBaseDirLocation,
                           String patchId) throws OPatchAutoException
  {
    // Constructing the PatchInfoImpl is the validation step: passing both a location and a base
    // directory throws here, before the assignment, and leaves the previous patch info in place.
    _patchInfo = new PatchInfoImpl(patchLocation, phBaseDirLocation, patchId);
  }

  @Override
  public String getPatchLocation()
  {
    // Goes through getPatchInfo so the result is null, not an exception, before setPatchInfo has
    // been called; the two getters below work the same way.
    PatchInfo patchInfo = getPatchInfo();
    return patchInfo != null ? patchInfo.getPatchLocation() : null;
  }

  @Override
  public String getPatchBaseDirectory()
  {
    PatchInfo patchInfo = getPatchInfo();
    return patchInfo != null ? patchInfo.getPatchBaseDirectory() : null;
  }

  @Override
  public String getPatchId()
  {
    PatchInfo patchInfo = getPatchInfo();
    return patchInfo != null ? patchInfo.getPatchId() : null;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getPatchInfo()
   */
  @Override
  public PatchInfo getPatchInfo()
  {
    return _patchInfo;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getPatchPlanManager()
   */
  @Override
  public PatchPlanManager getPatchPlanManager()
  {
    return _patchPlanManager;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setPatchPlanManager(com.oracle.glcm.patch.auto.plan.PatchPlanManager)
   */
  @Override
  public void setPatchPlanManager(PatchPlanManager patchPlanManager)
  {
    _patchPlanManager = patchPlanManager;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getOptions()
   */
  @Override
  public OPatchAutoOptions getOptions()
  {
    return _options;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setOptions(com.oracle.glcm.patch.auto.OPatchAutoOptions)
   */
  @Override
  public void setOptions(OPatchAutoOptions options)
  {
    _options = options;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#isAnalyze()
   */
  @Override
  public boolean isAnalyze()
  {
    return _analyze;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setAnalyze(boolean)
   */
  @Override
  public void setAnalyze(boolean analyze)
  {
    _analyze = analyze;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#isRollback()
   */
  @Override
  public boolean isRollback()
  {
    // Compares by reference against the rollback constant, so a null command gives false.
    return getCommand() == OPatchAutoCommand.rollback;
  }

  /**
   * Whether this session runs the actions of another session (the action command on a remote
   * host).
   */
  @Override
  public boolean isActionSession()
  {
    // the session's command is the one of the session that sent the actions; the run's own
    // command (its options') is "action"
    return _options != null && _options.getCommand() != null && _options.getCommand().isAction();
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getCurrentGoal()
   */
  @Override
  public Goal getCurrentGoal()
  {
    return _currentGoal;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setCurrentGoal(com.oracle.glcm.patch.auto.lifecycle.Goal)
   */
  @Override
  public void setCurrentGoal(Goal goal)
  {
    _currentGoal = goal;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#isParallelExecutionEnabled()
   */
  @Override
  public boolean isParallelExecutionEnabled()
  {
    return _parallelEnabled;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setParallelEnabled(boolean)
   */
  @Override
  public void setParallelEnabled(boolean parallelEnabled)
  {
    _parallelEnabled = parallelEnabled;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getCredentialManager()
   */
  @Override
  public CredentialManager getCredentialManager()
  {
    return _credentialManager;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setCredentialManager(com.oracle.glcm.patch.auto.credential.CredentialManager)
   */
  @Override
  public void setCredentialManager(CredentialManager credentialManager)
  {
    _credentialManager = credentialManager;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getProductSupportManager()
   */
  @Override
  public ProductSupportManager getProductSupportManager()
  {
    return _productSupportManager;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setProductSupportManager(com.oracle.glcm.patch.auto.product.ProductSupportManager)
   */
  @Override
  public void setProductSupportManager(ProductSupportManager manager)
  {
    // A null manager clears the field and skips the callback; otherwise the manager's patch action
    // manager is pointed at this session, so getPatchActionManager must not return null.
    _productSupportManager = manager;
    if (manager != null)
    {
      manager.getPatchActionManager().setPatchSession(this);
    }
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getTopology()
   */
  @Override
  public Topology getTopology()
  {
    return _topology;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setTopology(com.oracle.glcm.patch.auto.topology.Topology)
   */
  @Override
  public void setTopology(Topology topology) throws OPatchAutoException
  {
    _topology = topology;
    // If the target lookup throws, _topology already holds the new value while the patch plan
    // manager is still the old one.
    Set<PatchTarget> patchTargets = TopologyFactory.getPatchTargets(topology);

    // The guard avoids building the long message, which concatenates the whole topology and target
    // set, unless FINER logging is on.
    if (_log.isLoggable(Level.FINER))
    {
      _log.log(Level.FINER,
               "Created " + patchTargets.size() + " patch targets.\n" + _topology
                   + "\nPatch Targets:" + patchTargets);
    }
    // Builds the plan from whatever product support manager is set at this moment, possibly null,
    // and the targets copied into an array sized to the set; a later setProductSupportManager does
    // not rebuild it.
    setPatchPlanManager(PatchPlanManager.createPatchPlanManager(getProductSupportManager(),
                                                                patchTargets.toArray(new PatchTarget[patchTargets.size()])));
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.PatchSession#getPatchTracking()
   */
  @Override
  public PatchTracking getPatchTracking()
  {
    return _patchTracking;
  }

  /* (non-Javadoc)
   * @see com.oracle.glcm.patch.auto.session.MutablePatchSession#setPatchTracking(com.oracle.glcm.patch.auto.tracking.PatchTracking)
   */
  @Override
  public void setPatchTracking(PatchTracking patchTracking)
  {
    _patchTracking = patchTracking;
  }
  
  @Override
  public boolean isOutOfPlacePatchingEnabled()
  {
    return _outOfPlace;
  }
  
  @Override
  public void setOutOfPlaceEnabled(boolean outOfPlace)
  {
    _outOfPlace = outOfPlace;
  }

  @Override
  public boolean isCreateImageEnabled()
  {
    return _createImage;
  }

  @Override
  public void setCreateImageEnabled(boolean createImage)
  {
    _createImage = createImage;
  }

  @Override
  public boolean isApplyImageEnabled()
  {
    return _applyImage;
  }

  @Override
  public void setApplyImageEnabled(boolean applyImage)
  {
    _applyImage = applyImage;
  }

  @Override
  public String getImageLocation()
  {
    return _imageLocation;
  }

  @Override
  public void setImageLocation(String imageLocation)
  {
    _imageLocation = imageLocation;
  }

  @Override
  public boolean isPushImage()
  {
   return _pushImage; 
  }

  @Override
  public void setPushImage(boolean pushImage)
  {
    _pushImage = pushImage;
  }

  
}
