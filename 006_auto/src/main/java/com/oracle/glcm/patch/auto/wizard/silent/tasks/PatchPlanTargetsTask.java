/*
 * Selects, creates or resets the patch plan targets that later plan tasks work on; they are kept
 * in the session's PatchPlanManager under a cache key. execute looks up the PatchSession under the
 * substituted session key. Unless a cache key is given, it builds one from the types,
 * excludeDefault, the parent key and the parent-container flag. It then resets the targets under
 * that key, makes existing targets current, or creates new current targets. Only newly created
 * targets receive the parallel and incremental settings, and for incremental targets the
 * incremental set is stored in the task context.
 */
package com.oracle.glcm.patch.auto.wizard.silent.tasks;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.wizard.silent.tasks.AbstractSilentTask;
import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskAttributeType;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.plan.PatchPlanCustomizer;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.plan.PatchPlanTargets;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.session.PatchSession;

import java.util.logging.Level;

/**
 * Task to create or reset targets used by plan-patch tasks.
 * 
 */

@TaskDescription(name = "patch-plan-targets")
public class PatchPlanTargetsTask extends AbstractSilentTask {

   /**
    * Defaults to "patch.session" until setSessionKey is called; unconfigure sets it to null, not
    * back to this default.
    */
   private String _sessionKey = "patch.session";
   private String _types;
   private boolean _incremental;
   /**
    * Either <type> or <product support>:<type>, and it is read only when incremental is true.
    */
   private String _incrementType;
   /**
    * Optional explicit cache key; when it is empty, getCacheKey derives one from the target
    * inputs.
    */
   private String _cacheKey;
   private String _loopKey;
   private String _parentKey;
   private boolean _currentParentContainer = false;
   private boolean _reset;
   private boolean _excludeDefault = false;
   /**
    * Either true or false (trimmed, in any case) or <product support>:<customizer name>; null
    * leaves the parallel setting of the targets untouched.
    */
   private String _parallel;
   private boolean _consolidateShardHomes = false;

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = true)
   public void setSessionKey(String sessionKey) {
      _sessionKey = sessionKey;
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = true)
   public void setTypes(String types) {
      _types = types;
   }

   /**
    * Boolean.valueOf gives true only for "true" in any case, so "yes", "1" or null all give false;
    * the other boolean setters parse the same way.
    */
   @TaskAttribute(type = TaskAttributeType.BOOLEAN, required = false)
   public void setIncremental(String incremental) {
      _incremental = Boolean.valueOf(incremental);
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = false)
   public void setParallel(String parallel) {
      _parallel = parallel;
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = false)
   public void setCacheKey(String cacheKey) {
      _cacheKey = cacheKey;
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = false)
   public void setLoopKey(String loopKey) {
      _loopKey = loopKey;
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = false)
   public void setParentKey(String parentKey) {
      _parentKey = parentKey;
   }

   @TaskAttribute(type = TaskAttributeType.BOOLEAN, required = false)
   public void setCurrentParentContainer(String currentParentContainer) {
      _currentParentContainer = Boolean.valueOf(currentParentContainer);
   }

   @TaskAttribute(type = TaskAttributeType.BOOLEAN, required = false)
   public void setReset(String reset) {
      _reset = Boolean.valueOf(reset);
   }

   @TaskAttribute(type = TaskAttributeType.BOOLEAN, required = false)
   public void setExcludeDefault(String excludeDefault) {
      _excludeDefault = Boolean.valueOf(excludeDefault);
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = false)
   public void setIncrementType(String incrementType) {
      this._incrementType = incrementType;
   }

   /**
    * Stored in _consolidateShardHomes and passed to both setCurrentPatchPlanTargetsTypes calls.
    */
   @TaskAttribute(type = TaskAttributeType.BOOLEAN, required = false)
   public void setConsolidateSharedHomes(String consolidateSharedHomes) {
      this._consolidateShardHomes = Boolean.valueOf(consolidateSharedHomes);
   }

   @Override
   public void execute() throws TaskExecutionException {
      // Context variables in the key are substituted first; an empty result fails with message
      // 68129, which quotes the unsubstituted key.
      String sessionKey = _context.substitute(_namespace, _sessionKey);
      if (StringUtil.isNullOrEmpty(sessionKey, true)) {
         // No such key
         throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68129",
            _sessionKey));
      }

      Object o = _context.retrieveObject(_namespace, sessionKey);
      // Nothing stored under the key, or an object that is not a PatchSession, ends in the 68130
      // error at the bottom.
      if (o != null && o instanceof PatchSession) {
         PatchSession patchSession = (PatchSession) o;

         // Substitute the cache and parent keys.
         if (!StringUtil.isNullOrEmpty(_cacheKey, true)) {
            // Overwrites the fields with their substituted values, so the cache key, the parent
            // lookup and the log lines below all see substituted text.
            _cacheKey = _context.substitute(_namespace, _cacheKey);
         }
         if (!StringUtil.isNullOrEmpty(_parentKey, true)) {
            _parentKey = _context.substitute(_namespace, _parentKey);
         }

         PatchPlanManager planManager = patchSession.getPatchPlanManager();
         // The key decides reuse: two runs with the same types, excludeDefault, parent key and
         // parent-container flag share one cache entry unless a cacheKey is given.
         String finalKey =
            getCacheKey(_types, _excludeDefault, _parentKey, _currentParentContainer, _cacheKey);
         if (_reset) {
            // Reset
            if (_logger.isLoggable(Level.FINE)) {
               _logger.fine("Resetting patch plan targets at cache key \"" + finalKey + "\"");
            }
            // A reset only clears the cached targets; it neither creates new ones nor applies the
            // parallel or incremental settings.
            planManager.resetPatchPlanTargets(finalKey);
         } else {
            // Reuse targets already cached under this key instead of recreating them
            if (planManager.hasPatchPlanTargets(finalKey)) {
               // Exists - set current
               if (_logger.isLoggable(Level.FINE)) {
                  _logger
                     .fine("Setting current patch plan targets to existing cache key \"" + finalKey +
                         "\"");
               }
               // Reused targets are made current as they are; the parallel flag, the increment
               // type and the loop-key store below run only when targets are created.
               planManager.setCurrentPatchPlanTargetsTypes(finalKey, _consolidateShardHomes);
            } else {
               // Create based on types + parent
               if (_logger.isLoggable(Level.FINE)) {
                  _logger.fine("Creating current patch plan targets at cache key " + "\"" +
                      finalKey + "\"" + " with types " + _types + " (excludeDefault=" +
                      _excludeDefault + ") and based on parent container at key " + "\"" +
                      _parentKey + "\"");
               }
               // Creates targets for the given types under finalKey, based on the parent container
               // at _parentKey, and makes them current so that getCurrentPatchPlanTargets returns
               // them.
               planManager.setCurrentPatchPlanTargetsTypes(_types,
                                                           _excludeDefault,
                                                           finalKey,
                                                           _parentKey,
                                                           _consolidateShardHomes,
                                                           _currentParentContainer);
               PatchPlanTargets targets = planManager.getCurrentPatchPlanTargets();
               if (_parallel != null) {
                  String parallel = _parallel.trim();
                  if ("true".equalsIgnoreCase(parallel)) {
                     targets.setParallel(true);
                  } else if ("false".equalsIgnoreCase(parallel)) {
                     targets.setParallel(false);
                  } else {
                     // Parallel is defined by a PatchPlanCustomizer implementation which must be of
                     // form
                     // <Product Support>:<PatchPlanCustomizer name>
                     String[] tokens = parallel.split(":");
                     // Because split drops trailing empty strings, "ps:" gives one token and fails
                     // here, while "ps:name" looks up product support ps and its customizer called
                     // name.
                     if (tokens.length != 2) {
                        throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68131",
                           _parallel));
                     }
                     ProductSupport ps =
                        patchSession.getProductSupportManager().getProductSupport(tokens[0].trim());
                     PatchPlanCustomizer customizer =
                        ps.getPatchPlanCustomizer(tokens[1].trim());
                     if (customizer == null) {
                        throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68132",
                           _parallel));
                     }
                     // The customizer decides from the newly created targets whether they run in
                     // parallel.
                     targets.setParallel(customizer.isParallelEnabled(targets));
                  }
               }
               if (_logger.isLoggable(Level.FINER)) {
                  _logger.finer("Created patch plan targets at cache key \"" + finalKey + "\" : " +
                      targets);
               }

               if (_incremental) {
                  targets.setIncremental(true);
                  if (!StringUtil.isNullOrEmpty(_incrementType, true)) {
                     // Increment type may be specified with or without a product support qualifier:
                     // <Type>
                     // or
                     // <Product Support>:<Type>
                     ProductSupport ps;
                     String incrementType;
                     if (_incrementType.contains(":")) {
                        // For example, "PS:Type" picks product support "PS" and increment type
                        // "Type"; any tokens after a second colon are ignored.
                        String[] pst = _incrementType.split(":");
                        ps =
                           patchSession.getProductSupportManager().getProductSupport(pst[0].trim());
                        incrementType = pst[1];
                     } else {
                        // Without a colon, the type is resolved against the default product
                        // support.
                        ps = patchSession.getProductSupportManager().getDefaultProductSupport();
                        incrementType = _incrementType;
                     }

                     PatchPlanIncrementType incType =
                        ps.getPatchPlanIncrementType(incrementType.trim());
                     if (incType == null) {
                        throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68133",
                           _incrementType));
                     }
                     if (_logger.isLoggable(Level.FINER)) {
                        _logger.finer("Setting patch plan increment type to " + _incrementType);
                     }
                     targets.setIncrementType(incType);
                  }
                  // The incremental set goes into the context under the loop key, or under
                  // finalKey when no loop key is given.
                  String finalLoop = StringUtil.isNullOrEmpty(_loopKey, true) ? finalKey : _loopKey;
                  if (StringUtil.isNullOrEmpty(finalLoop, true)) {
                     throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68134"));
                  } else {
                     try {
                        _context.storeObject(_namespace, finalLoop, targets.getIncrementalSet());
                     } catch (OPatchAutoException e) {
                        throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68135",
                           _types), e);
                     }
                  }
               }
            }
         }

      } else {
         throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68130",
            _sessionKey));
      }
   }

   /**
    * Returns cacheKey unchanged when it is set; otherwise it builds one from the target inputs.
    * For example, types "T", excludeDefault false, parentKey null and currentParentContainer false
    * give "PatchPlanTargets:T:false:null:false", because string concatenation prints null as
    * "null".
    */
   private String getCacheKey(String types,
                              boolean excludeDefault,
                              String parentKey,
                              boolean currentParentContainer,
                              String cacheKey) {

      // Without an explicitly configured cacheKey, build a unique one from the inputs to
      // PatchPlanManager.setCurrentPatchPlanTargetsTypes
      if (StringUtil.isNullOrEmpty(cacheKey, true)) {
         if (types == null) {
            // This shouldn't happen because of the required tag, but make it null-safe anyway
            types = "";
         }
         // Cache key has targets types, excludeDefault, parentKey and currentParentContainer
         cacheKey =
            PatchPlanTargets.class.getSimpleName() + ":" + types + ":" + excludeDefault + ":" +
                parentKey + ":" + currentParentContainer;
      }
      return cacheKey;
   }

   /**
    * Clears only the session key, the types, the incremental flag and the loop key; cacheKey,
    * parentKey, parallel, reset and the other attributes keep their last values.
    */
   @Override
   public void unconfigure() {
      this._sessionKey = null;
      this._types = null;
      this._incremental = false;
      this._loopKey = null;
   }

}
