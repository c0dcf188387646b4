package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is a transport for executing a PatchAction on a remote computer.
 */
public class PatchActionExecutorContainer implements Serializable
{
  /**
   * The whole object is written and read back with Java serialization, so every field value,
   * including parameter values, targets, topology and command, must be serializable for the
   * transport to work.
   */
  private String _tempLocation;

  private OPatchAutoCommand _command;

  /**
   * Starts as an empty map so add and get work without setup. Setting it to null makes both throw.
   */
  private Map<String, Object> _patchActionParameters = new HashMap<>();

  /**
   * Must be non-null when executed, otherwise 68072.
   */
  private Goal _goal;

  /**
   * Must be non-null and non-empty when executed, otherwise 68073.
   */
  private Set<PatchTarget> _patchTargets;

  private Topology _topology;

  /**
   * Must be non-blank and match an action registered with the executing side's manager.
   */
  private String _actionName;

  /**
   * True runs only the required check on the targets. False runs the action itself.
   */
  private boolean _isRequired;

  /**
   * Also copied into the rebuilt session's parallel flag.
   */
  private boolean _parallel;

  private boolean _analyze;

  /**
   * File path where executeSerializedPatchAction writes the PatchActionResultsContainer.
   */
  private String _results;

  private boolean _outOfPlace;

  private boolean _createImage;

  private boolean _applyImage;

  /**
   * Null until the first addCleanupPath, so the getter may return null.
   */
  private Set<String> _cleanupPaths;

  /**
   * Gets the temp location.
   * 
   * @return The temp location.
   */
  public String getTempLocation()
  {
    return _tempLocation;
  }

  /**
   * Sets the temp location
   * 
   * @param tempLocation The temp location.
   */
  public void setTempLocation(String tempLocation)
  {
    _tempLocation = tempLocation;
  }

  /**
   * Gets the command.
   * 
   * @return The command.
   */
  public OPatchAutoCommand getCommand()
  {
    return _command;
  }

  /**
   * Sets the command.
   * 
   * @param command The command.
   */
  public void setCommand(OPatchAutoCommand command)
  {
    _command = command;
  }

  /**
   * Gets the patch action parameters.
   * 
   * @return The patch action parameters.
   */
  public Map<String, Object> getPatchActionParameters()
  {
    return _patchActionParameters;
  }

  /**
   * Sets the patch action parameters.
   * 
   * @param patchActionParameters The patch action parameters.
   */
  public void setPatchActionParameters(Map<String, Object> patchActionParameters)
  {
    _patchActionParameters = patchActionParameters;
  }

  /**
   * Adds a patch action parameter.
   * 
   * @param key The key.
   * @param value The value.
   */
  public void addPatchActionParameter(String key, Object value)
  {
    _patchActionParameters.put(key, value);
  }

  /**
   * Gets a specific patch action parameter value.
   * 
   * @param key The key.
   * @return The value.
   */
  public Object getPatchActionParameterValue(String key)
  {
    return _patchActionParameters.get(key);
  }

  /**
   * Gets the goal.
   * 
   * @return The goal.
   */
  public Goal getGoal()
  {
    return _goal;
  }

  /**
   * Sets the goal.
   * 
   * @param goal The goal.
   */
  public void setGoal(Goal goal)
  {
    _goal = goal;
  }

  /**
   * Gets the patch targets to execute.
   * 
   * @return The patch targets.
   */
  public Set<PatchTarget> getPatchTargets()
  {
    return _patchTargets;
  }

  /**
   * Sets the patch targets.
   * 
   * @param patchTargets The patch targets.
   */
  public void setPatchTargets(Set<PatchTarget> patchTargets)
  {
    _patchTargets = patchTargets;
  }

  /**
   * Gets the topology.
   * 
   * @return The topology.
   */
  public Topology getTopology()
  {
    return _topology;
  }

  /**
   * Sets the topology.
   * 
   * @param topology The topology.
   */
  public void setTopology(Topology topology)
  {
    _topology = topology;
  }

  /**
   * Gets the action name.
   * 
   * @return The action name.
   */
  public String getActionName()
  {
    return _actionName;
  }

  /**
   * Sets the action name.
   * 
   * @param actionName The action name.
   */
  public void setActionName(String actionName)
  {
    _actionName = actionName;
  }

  /**
   * Gets the flag indicating if action required check was set.
   * 
   * @return The flag.
   */
  public boolean isRequired()
  {
    return _isRequired;
  }

  /**
   * Sets the isRequired flag.
   * 
   * @param isRequired The flag.
   */
  public void setRequired(boolean isRequired)
  {
    _isRequired = isRequired;
  }

  /**
   * Gets if parallel is enabled.
   * 
   * @return The flag if parallel is enabled.
   */
  public boolean isParallel()
  {
    return _parallel;
  }

  /**
   * Sets if parallel is enabled.
   * 
   * @param parallel The flag.
   */
  public void setParallel(boolean parallel)
  {
    _parallel = parallel;
  }

  /**
   * Gets if analyze is enabled.
   * 
   * @return The flag.
   */
  public boolean isAnalyze()
  {
    return _analyze;
  }

  /**
   * Sets if analyze is enabled.
   * 
   * @param analyze The flag.
   */
  public void setAnalyze(boolean analyze)
  {
    _analyze = analyze;
  }

  /**
   * Gets the results path.
   * 
   * @return The path to the results.
   */
  public String getResults()
  {
    return _results;
  }

  /**
   * Sets the results path.
   * 
   * @param results The path to the results.
   */
  public void setResults(String results)
  {
    _results = results;
  }

  /**
   * Gets the out of place patching enabled flag.
   * 
   * @return The out of place patching enabled flag.
   */
  public boolean isOutOfPlacePatchingEnabled()
  {
    return _outOfPlace;
  }

  /**
   * Sets the out of place patching enabled flag.
   * 
   * @param outOfPlace The flag.
   */
  public void setOutOfPlacePatchingEnabled(boolean outOfPlace)
  {
    _outOfPlace = outOfPlace;
  }

  /**
   * Gets the create image enabled flag.
   * 
   * @return The create image enabled flag.
   */
  public boolean isCreateImageEnabled()
  {
    return _createImage;
  }

  /**
   * Sets the create image enabled flag.
   * 
   * @param createImage The flag.
   */
  public void setCreateImageEnabled(boolean createImage)
  {
    _createImage = createImage;
  }

  /**
   * Gets the apply image enabled flag.
   * 
   * @return The apply image enabled flag.
   */
  public boolean isApplyImageEnabled()
  {
    return _applyImage;
  }

  /**
   * Sets the apply image enabled flag.
   * 
   * @param applyImage The flag.
   */
  public void setApplyImageEnabled(boolean applyImage)
  {
    _applyImage = applyImage;
  }

  /**
   * Gets all the cleanup paths.
   * 
   * @return The cleanup paths.
   */
  public Set<String> getCleanupPaths()
  {
    return _cleanupPaths;
  }

  /**
   * Sets all the cleanup paths.
   * 
   * @param cleanupPaths The cleanup paths.
   */
  public void setCleanupPaths(Set<String> cleanupPaths)
  {
    _cleanupPaths = cleanupPaths;
  }

  /**
   * Adds a cleanup path.
   * 
   * @param path The path to add.
   */
  public void addCleanupPath(String path)
  {
    // Created on first add as an insertion-ordered set. A repeated path is stored once.
    if (_cleanupPaths == null)
      _cleanupPaths = new LinkedHashSet<>();

    _cleanupPaths.add(path);
  }
}
