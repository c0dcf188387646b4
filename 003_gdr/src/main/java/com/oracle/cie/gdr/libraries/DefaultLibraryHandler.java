package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureLibraryInclude;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The default library handler implementation.
 * 
 */
public abstract class DefaultLibraryHandler implements LibraryHandler {

  private static final Logger _log = Logger.getLogger(DefaultLibraryHandler.class.
      getName());

  private Home _home = null;

  private InstallerWrapper _installerWrapper = null;

  private Mode mode;

  /**
   * The method returns the library type handled by this handler implementation.
   */
  @Override
  public abstract LibraryType getLibraryType();

  /**
   * The method is returns the prefix used when defining elements in a Entry
   * Location String. This is used when generating an entry location string
   * relative to the type class.
   * 
   * @return The entry location string prefix or the empty string.
   */
  public abstract String getEntryLocationPrefix();

  /**
   * Acts as a switch, cutting off invocation of the main methods when an
   * unsupported type comes through. This is useful to support legacy
   * classloader library types.
   * 
   * @param libraryType A library type.
   * 
   * @return True if the library type is supported and should continue
   * processing. False, otherwise.
   */
  public abstract boolean isSupportedLibraryType(LibraryType libraryType);

  @Override
  public void handle(LibraryTargetHolder holder) throws GdrException {

    if (holder == null) {
      GdrException ex = new LibraryHandlerException(
          "The library target holder provided was null.");
      _log.throwing(this.getClass().getName(), "handle", ex);

      throw ex;
    }

    handleComponents(holder);

    handleFeaturesets(holder);
  }

  /**
   * Performs the component library handling algorithm.
   * 
   * @param holder The library target holder instance.
   * @throws GdrException If a failure occurred during the processing.
   * @throws LibraryHandlerException If a library handling failure occurred.
   */
  private void handleComponents(LibraryTargetHolder holder) throws GdrException,
      LibraryHandlerException {

    for(LibraryKey key : holder.getLibraryKeys()) {
      List<LibraryTarget> targets = holder.getLibraryTargets(key);

      if(targets == null || targets.isEmpty() || key.getType().isNone()) {
        //Nothing to process.
        continue;
      }

      for(LibraryTarget target : targets) {
        // Skip the processing if the library type is not handled
        // by this handler
        if(!this.isSupportedLibraryType(key.getType()) || key.getVisibility().isNone()) {
          continue;
        }
        Set<LibraryEntryLocation> entryLocations = target.getEntryLocations(mode);
        // In a regenerate run, a target with no modified file that is not flagged for regeneration
        // is skipped entirely. This includes skipping the pom registration below.
        if (RegenerationHelper.isRegenerateState() && !containsModifiedFile(entryLocations) && !target
            .needsRegeneration()) {
          continue;
        }
        // The returned paths are discarded; the call runs for its side effects or validation only.
        // It is repeated below on the non-threaded path.
        getAbsoluteComponentJarPaths(key, target);
        if (isThreadable()) {
          // Add the component library to the processor manager (which holds and controls the thread pool)
          LibraryProcessorManager
              .addComponentLibrary(this.getHome(), this.getInstallerWrapper(), this.mode, this.getLibraryType(),
                  key, target, entryLocations, target.getProductHome(mode));
        } else {
          // Remove any other instances of this library from the pool if they are not already being processed
          LibraryProcessorManager
              .removeComponentLibraryFromPool(getAbsoluteComponentJarPaths(key, target));
          processComponentLibrary(key, target, entryLocations,  target.getProductHome(mode));
        }
        // The same condition is recomputed after processing, so the pom is queued only for
        // components that actually changed.
        if (containsModifiedFile(entryLocations) || target.needsRegeneration()) {
          RegenerationHelper.getInstance().addPomComponentToRegenerate(target.getComponent());
        }
      }
    }

  }

  /**
   * Performs the featureset library handling algorithm.
   * 
   * @param holder The library target holder instance.
   * @throws GdrException If a failure occurred during the processing.
   * @throws LibraryHandlerException If a library handling failure occurred.
   */
  private void handleFeaturesets(LibraryTargetHolder holder) throws GdrException,
      LibraryHandlerException {

    for(LibraryKey key : holder.getFeatureLibraryKeys()) {
      // Skip the processing if the library type is not handled
      // by this handler
      if(!this.isSupportedLibraryType(key.getType())) {
        continue;
      }

      Set<LibraryEntryLocation> entryLocations = getFeatureLibraryEntryLocations(holder, key);
      FeatureLibrary library = holder.getFeatureLibrary(key);

      String productHome = holder.getProductHome(library, mode);

      // Check if the file needs to regenerate
      if (RegenerationHelper.isRegenerateState() && !containsModifiedFile(entryLocations) && !holder
          .needsRegeneration()) {
        continue;
      }
      getAbsoluteFeaturesetJarPaths(key, holder);
      if (isThreadable()) {
        // Add the featureset library to the processor manager (which holds the thread pool)
        LibraryProcessorManager
            .addFeatureSetLibrary(this.getHome(), this.getInstallerWrapper(), this.mode, this.getLibraryType(),
                key, holder, entryLocations, productHome);
      } else {
        // Remove any other instances of this library from the pool if they are not already being processed
        LibraryProcessorManager.removeFeatureLibraryFromPool(getAbsoluteFeaturesetJarPaths(key, holder));
        processFeatureLibrary(key, holder, entryLocations, productHome);
      }
      if (containsModifiedFile(entryLocations) || holder.needsRegeneration()) {
        try {
          RegenerationHelper.getInstance().addPomFeatureSetToRegenerate(holder.getFeature());
        } catch (IOException | DataHandlerException e) {
          throw new GdrException(e);
        }
      }
    }
  }

  /**
   * Returns the set of library entry locations for the features
   * defined for the given feature set library holder and key.
   * 
   * @param holder The library target holder instance.
   * @param key The library key instance.
   * 
   * @return The set of library entry instances.
   * 
   * @throws GdrException If an entry location cannot be determined.
   */
  public Set<LibraryEntryLocation> getFeatureLibraryEntryLocations(
      LibraryTargetHolder holder, LibraryKey key) throws GdrException {

    Set<LibraryEntryLocation> entryLocations = new LinkedHashSet<LibraryEntryLocation>();

    FeatureLibrary library = holder.getFeatureLibrary(key);
    List<FeatureLibraryInclude> includes = library.getIncludes();

    for(FeatureLibraryInclude include : includes) {
      LibraryVersion version = getIncludeVersion(include, key.getType(), holder);
      // The cycle maps are fresh for each top-level include, so two sibling includes may reach the
      // same featureset without being reported as a cycle.
      Map<FeatureLibraryInclude, Set<FeatureLibraryInclude>> cycleCheck = new HashMap<FeatureLibraryInclude, Set<FeatureLibraryInclude>>();
      Map<FeatureLibraryInclude, Set<LibraryTargetHolder>> globalCycleCheck = new HashMap<FeatureLibraryInclude, Set<LibraryTargetHolder>>();
      try {
        getLibraryTargetEntryLocations(key.getType(), include, version, holder, entryLocations, cycleCheck, globalCycleCheck);
      } catch (Exception e) {
        GdrException e2 = new GdrException("A failure occurred while processing the include \"" +
            include.getName() + "\" defined in the \"" + library + "\" library from the \"" +
            holder.getFeature().toString(false) + "\" feature set.", e);

        _log.throwing(this.getClass().getName(),
            "getFeatureLibraryEntryLocations", e2);

        throw e2;
      }
    }

    return entryLocations;
  }

  /**
   * Locates library targets relative to the given library
   * type, library include and initial target holder. This method
   * supports nested featureset libraries using a global or instance
   * scope. The search includes the specified library include in the
   * search parameters.
   * 
   * @param type The library type to search.
   * @param include The library include.
   * @param version The library version.
   * @param holder The initial target holder.
   * @param entryLocations The result set.
   * @param cycleCheck The cycle check data structure (used to check for
   * cyclic references in dynamic featureset libraries).
   * @param globalCycleCheck The cycle check data structure specific to global
   * dependencies associated with featureset library includes.
   * 
   * @throws GdrException If an entry location cannot be determined.
   */
  protected void getLibraryTargetEntryLocations(LibraryType type,
          FeatureLibraryInclude include, LibraryVersion version,
          LibraryTargetHolder holder, Set<LibraryEntryLocation> entryLocations,
          Map<FeatureLibraryInclude, Set<FeatureLibraryInclude>> cycleCheck,
          Map<FeatureLibraryInclude, Set<LibraryTargetHolder>> globalCycleCheck)
          throws GdrException {

    // Iterative depth-first walk with an explicit stack, so deep include chains cannot overflow
    // the call stack. Each popped location can push more locations: nested featureset includes,
    // dependency holders, or global holders. All of them share the same entryLocations result set
    // and the same cycle-check maps.
    Deque<LibraryLocation> stack = new LinkedList<LibraryLocation>();

    LibraryLocation libLoc = new LibraryLocation(type, include, version, holder, 
      entryLocations, cycleCheck, globalCycleCheck);
    stack.push(libLoc);
    
    while(!stack.isEmpty()) {
      libLoc = stack.pop();
      
      // Validate library info to see if it's a valid target
      if(libLoc.getType() == null ||
         libLoc.getName() == null ||
         libLoc.getVersion() == null) {
        continue;
      }
      
      // Capture the library locations associated with this
      // target. These values can be component libraries (jar)
      // or featureset libraries (xml).
      if(!libLoc.isFeature()) {
        Collection<LibraryKey> compKeys = 
          libLoc.getLibraryKeys(libLoc.getName());
  
        if(compKeys != null && !compKeys.isEmpty()) {
  
          for(LibraryKey compKey : compKeys) {

            // Check if the version of the key is supported by the library
            // include. If not, then skip this component library.
            if(!isValidVersion(compKey.getLibraryVersion(),
                libLoc.getVersion(), compKey.getIgnoreVersion(), libLoc.getIgnoreVersion(),
                libLoc.isSingleton())) {
              continue;
            }
        
            // Check if the set of library types can be exploded. This
            // processing requires the inner contents of the library
            // to be included within the parent library.
            if(isValidExplodeType(compKey.getType(), libLoc.getType(),
                libLoc.getExplode())) {
  
              for(LibraryTarget target : libLoc.getLibraryTargets(compKey)) {
                libLoc.getEntryLocations().addAll(target.getEntryLocations(mode));            
              }
            } else if(isValidUnexplodeType(compKey.getType(), libLoc.getType(), 
              compKey.getIgnoreType(), libLoc.getIgnoreType(),
              libLoc.getExplode(), !compKey.getVisibility().isNone())) {
            
              // Reference the library's jar file instead of
              // including its contents.
              for(LibraryTarget target : libLoc.getLibraryTargets(compKey)) {

                // Only the first absolute jar path is used as the reference. The home prefix is
                // stripped to make it relative to the home, with separators normalized to "/".
                String filePath = getAbsoluteComponentJarPaths(compKey, target).get(0);
                String productHome = target.getProductHome(mode);

                // Generate the entries that we need to return so that we can create the library metadata
                String relativePath = FileUtils.formatPath(filePath.replaceFirst(
                    Pattern.quote(_home.toString() + File.separator), ""), "/");
                String stagePath = FileUtils
                    .formatPath(_home.toString() + File.separator + productHome + File.separator + relativePath,
                        "/");

                // Create a dummy entry for the jar file for processing
                LibraryEntry entry = new LibraryEntry();
                entry.setName(relativePath);
                entry.setExplode(false);
                entry.setIncludeParent(false);

                LibraryEntryLocation entryLocation = new LibraryEntryLocation(entry, target,
                    relativePath, stagePath, productHome, libLoc.getHolder().getHome());
                libLoc.getEntryLocations().add(entryLocation);
              }
            } 
            // invalid config
            else if (!libLoc.getExplode() && compKey.getVisibility().isNone()) {
              GdrException e = new GdrException("The library include \"" +
                  libLoc.getName() + "\" is not supported " +
                  "with the explode value of false defined because the included library " +
                  "is not visible.");
  
              _log.throwing(this.getClass().getName(),
                  "getLibraryTargetEntryLocations", e);
  
              throw e;
            }
          }
        }
      }
      // Library location is a featureset library. Follow the include
      // definitions defined within the featureset library.
      else {
        Collection<LibraryKey> featureKeys = libLoc.getFeatureLibraryKeys(
          libLoc.getName());
        
        if(featureKeys != null && !featureKeys.isEmpty()) {
        
          for(LibraryKey featureKey : featureKeys) {

            // Check if the version of the key is supported by the library
            // include. If not, then skip this featureset library.
            if(!isValidVersion(featureKey.getLibraryVersion(),
              libLoc.getVersion(), featureKey.getIgnoreVersion(), 
              libLoc.getInclude().getIgnoreVersion(), libLoc.isSingleton())) {
              continue;
            }

            FeatureLibrary target = libLoc.getFeatureLibrary(featureKey);

            // Check if the set of library types can be exploded. This
            // processing requires the inner contents of the library
            // to be included within the parent library.
            if(isValidExplodeType(featureKey.getType(), libLoc.getType(),
                libLoc.getExplode())) {

              Deque<LibraryLocation> orderStack = new LinkedList<LibraryLocation>();

              for(FeatureLibraryInclude newInclude : target.getIncludes()) {

                // Ensure if the include is a featureset library that it does not
                // have a cyclic reference through its include chain.
                updateCycleCheck(libLoc.getCycleCheck(), libLoc.getInclude(), newInclude,
                    libLoc.getHolder());

                LibraryVersion newVersion = getIncludeVersion(newInclude, libLoc.getType(), libLoc.getHolder());
                LibraryLocation libLocation = new LibraryLocation(libLoc.getType(), newInclude,
                    newVersion, libLoc.getHolder(), libLoc.getEntryLocations(), libLoc.getCycleCheck(),
                    libLoc.getGlobalCycleCheck());
                orderStack.push(libLocation);
              }

              // Continue searching the list of library includes
              // to determine potential library chains to explode
              // and include within the initial include.
              while(!orderStack.isEmpty()) {
                // Children were pushed onto orderStack in declaration order, so popping reverses
                // them. Transferring them onto the main stack reverses them again, and the first
                // declared include is popped first. This keeps the result set in declaration
                // order, which matters because the result is a LinkedHashSet.
                stack.push(orderStack.pop());
              }
            } 

            // Reference the library's jar file instead of
            // including its contents.
            else if(isValidUnexplodeType(featureKey.getType(), libLoc.getType(), 
                featureKey.getIgnoreType(), libLoc.getIgnoreType(),
                libLoc.getExplode(), !featureKey.getVisibility().isNone())) {

              try {
                String filePath = null;

                // A featureset of a different type resolves its jar path through that type's
                // handler. The cast assumes that handler is a JarLibraryHandler, and home and
                // installer are copied onto it first.
                if(libLoc.getType().equals(featureKey.getType())) {
                  // Obtain the root absolute path associated with this
                  // featureset library.
                  filePath = getAbsoluteFeaturesetJarPaths(featureKey, libLoc.getHolder()).get(0);
                }
                else {
                  // Use the handler of the featureset library's own type.
                  LibraryHandler libHandler = featureKey.getType().getHandler();

                  ((JarLibraryHandler)libHandler).setHome(getHome());
                  ((JarLibraryHandler)libHandler).setInstallerWrapper(getInstallerWrapper());

                  filePath = ((JarLibraryHandler)libHandler).getAbsoluteFeaturesetJarPaths(
                    featureKey, libLoc.getHolder()).get(0);
                }

                String productHome = libLoc.getProductHome(target, mode);

                // Generate the entries that we need to return so that we can create the library metadata
                String relativePath = FileUtils.formatPath(filePath.replaceFirst(
                    Pattern.quote(_home.toString() + File.separator), ""), "/");
                String stagePath = FileUtils
                    .formatPath(_home.toString() + File.separator + productHome + File.separator + relativePath,
                        "/");

                // Create a dummy entry for the jar file for processing
                LibraryEntry entry = new LibraryEntry();
                entry.setName(relativePath);
                entry.setExplode(false);
                entry.setIncludeParent(false);

                // The target is passed as null because a featureset jar has no LibraryTarget; only
                // the holder's home identifies it.
                LibraryEntryLocation entryLocation =
                  new LibraryEntryLocation(entry, null, relativePath, stagePath, productHome, libLoc.getHolder().getHome());
                libLoc.addEntryLocation(entryLocation);
              } catch (Exception e) {
                throw new LibraryHandlerException(e);
              }
            } 
            // invalid config - the included library is not visible.
            else if(!libLoc.getExplode() && featureKey.getVisibility().isNone()) {
              GdrException e = new GdrException("The library include \"" +
                  libLoc.getName() + "\" is not supported " +
                  "with the explode value of false defined because the included library " +
                  "is not visible.");

              _log.throwing(this.getClass().getName(), 
                "getLibraryTargetEntryLocations", e);
            
              throw e;
            }
          }
        }
      }
      // Check if the chain of feature set include paths should be
      // extended into the global definition scope of all known
      // feature IDs.
      if(!libLoc.isGlobal()) {
        Set<LibraryTargetHolder> childDeps = libLoc.getDependencies();
        if(childDeps == null || childDeps.isEmpty()) {
          // A location with no dependencies ends its branch here. Nothing further is pushed for
          // it.
          continue;
        }

        Deque<LibraryLocation> orderStack = new LinkedList<LibraryLocation>();

        // Continue searching the list of dependency holder locations
        // to determine potential library chains to explode
        // and include within the initial include.
        for(LibraryTargetHolder childDep : childDeps) {
          LibraryLocation libLocation = new LibraryLocation(libLoc.getType(), 
            libLoc.getInclude(), libLoc.getVersion(), childDep, 
            libLoc.getEntryLocations(), libLoc.getCycleCheck(),
            libLoc.getGlobalCycleCheck());
          orderStack.push(libLocation);
        }
        
        while(!orderStack.isEmpty()) {
          // Same double reversal as for includes: the dependency holders are visited in the
          // iteration order of childDeps.
          stack.push(orderStack.pop());
        }
      }
      // Iterate through all known featureset target holders to find
      // this featureset library inside them.
      else { 
        try {
          InstallerWrapper installerWrapper = this.getInstallerWrapper();
          Map<FeatureSet, LibraryTargetHolder> globalTargets = (installerWrapper != null) ? 
            installerWrapper.getLibraryTargets() : null;
          
          // Global scope was specified and global targets were 
          // dynamically resolved.
          if(globalTargets != null && !globalTargets.isEmpty()) {
            // The global cycle check is keyed by include, so a holder already visited for this
            // include is skipped. Without it, two global locations for the same include could
            // queue each other endlessly. The lookup may return null the first time;
            // addToGlobalCycleCheck receives that null along with the holder.
            Set<LibraryTargetHolder> globalCheck = libLoc.getGlobalCycleCheck()
              .get(libLoc.getInclude());
             
            Deque<LibraryLocation> orderStack = new LinkedList<LibraryLocation>();

            // Continue searching the list of global holder locations
            // to determine potential library chains to explode
            // and include within the initial include.
            for(LibraryTargetHolder globalHolder : globalTargets.values()) {
              
              if(globalCheck != null && globalCheck.contains(globalHolder)) {
                continue;
              }
              
              libLoc.addToGlobalCycleCheck(globalCheck, globalHolder);
              
              LibraryLocation libLocation = new LibraryLocation(libLoc.getType(), 
                libLoc.getInclude(), libLoc.getVersion(), globalHolder, 
                libLoc.getEntryLocations(), libLoc.getCycleCheck(),
                libLoc.getGlobalCycleCheck());
              orderStack.push(libLocation);
            }

            while(!orderStack.isEmpty()) {
              // Same double reversal, so the global holders are visited in the iteration order of
              // globalTargets.values().
              stack.push(orderStack.pop());
            }
          }            
        } catch (DependencyException e) {
          LibraryHandlerException ex = new LibraryHandlerException(e);
          _log.throwing(this.getClass().getName(), 
            "getGlobalLibraryTargetEntryLocations", ex);
          
          throw ex;
        } catch (IOException e) {
          LibraryHandlerException ex = new LibraryHandlerException(e);
          _log.throwing(this.getClass().getName(), 
            "getGlobalLibraryTargetEntryLocations", ex);
          
          throw ex;
        } catch (DataHandlerException e) {
          LibraryHandlerException ex = new LibraryHandlerException(e);
          _log.throwing(this.getClass().getName(), 
            "getGlobalLibraryTargetEntryLocations", ex);
          
          throw ex;
        }
      }
    }
  }

  private static boolean isValidExplodeType(LibraryType keyType, 
    LibraryType includeType, boolean explode) {
    // Exploding copies the target's entries into the parent. This requires explode to be true and
    // the key to have the same type as the include, or the key's type to be none.
    return(explode &&
      (keyType.equals(includeType) ||
      keyType.isNone()));
  }
  
  private static boolean isValidUnexplodeType(LibraryType keyType, 
    LibraryType includeType, boolean ignoreInclude, boolean ignoreLibrary, 
    boolean explode, boolean targetVisible) {
    // An invisible target can never be referenced as a jar. A manifest include that ignores type
    // accepts any key type even when explode is true.
    return(targetVisible &&
      ((!explode &&
      keyType.equals(includeType)) ||
      // Manifest includes where the type of the include
      // or library is ignored.
      (includeType.equals(LibraryType.manifest) && 
        (ignoreInclude || ignoreLibrary))));
  }

  /**
   * Returns true if the given keyVersion 
   * matches the includeVersion, if either
   * version needs to be ignored or if it is 
   * a singleton.
   * 
   * @param keyVersion The version from the key.
   * @param includeVersion The version from the include.
   * @param ignoreInclude Is the library version from the
   * include being ignored.
   * @param ignoreKey Is the library version from the key
   * being ignored.
   * @param isSingleton Optimized check for a singleton library (if true,
   * the featureset library include is unversioned and expecting the latest
   * or only version of the library target to be used).
   * 
   * @return True if the version is valid.  False, otherwise.
   */
  public static boolean isValidVersion(LibraryVersion keyVersion,
          LibraryVersion includeVersion, boolean ignoreInclude,
          boolean ignoreKey, boolean isSingleton) {

    // Any one of the ignore flags or the singleton flag accepts a key regardless of its version.
    // Versions are compared only when none of these is set.
    return(keyVersion.equals(includeVersion) || ignoreInclude || ignoreKey
            || isSingleton);
  }
  
  /**
   * The method is used to check that the new library include added
   * when a featureset library is being expanded is not already
   * referenced in one of its dependency chains. If it is a valid
   * include that it updates the dependency chain path for cyclic
   * checking later.
   * 
   * @param cycleCheck The Map instance containing previously processed
   * featureset library includes.
   * @param include The included currently being processed (from which
   * the newInclude is defined).
   * @param newInclude The new library include in the chain.
   * 
   * @throws GdrException (or one of its subclasses) If the new include
   * is a featureset and it already exists within the chain.
   */
  private void updateCycleCheck(
          Map<FeatureLibraryInclude, Set<FeatureLibraryInclude>> cycleCheck,
          FeatureLibraryInclude include, FeatureLibraryInclude newInclude,
          LibraryTargetHolder holder) throws GdrException {

    // Only featureset includes can form cycles. Component includes end a chain and are never
    // recorded.
    if(newInclude.isFeature()) {
      // The new include cannot be the same reference at the current one
      // since a featureset library cannot reflexively reference itself
      if(include.equals(newInclude)) {
        LibraryHandlerException e = new LibraryHandlerException(
                "There's a cyclic include in FeatureSet " + holder.getFeature());
        _log.throwing(this.getClass().getName(), "updateCycleCheck", e);

        throw e;
      }

      // Record the new include as a dependency of the current include.
      if(!cycleCheck.containsKey(include)) {
          Set<FeatureLibraryInclude> deps = new HashSet<FeatureLibraryInclude>();
          deps.add(newInclude);
          cycleCheck.put(include, deps);
      }
      // The current include already has dependencies (add to them).
      else {
        cycleCheck.get(include).add(newInclude);
      }

      // Check all include dependencies to ensure the new
      // include is not already defined as a parent in the chain.
      for(Map.Entry<FeatureLibraryInclude, Set<FeatureLibraryInclude>> mapEntry : 
        cycleCheck.entrySet()) {

        if(mapEntry.getValue().contains(include)) {
          if(mapEntry.getKey().equals(newInclude)) {
            GdrException e = new GdrException(
              "There's a cyclic include in FeatureSet " + holder.getFeature());

            _log.throwing(this.getClass().getName(), 
              "updateCycleCheck", e);

            throw e;
          }

          // Mutating a value set while iterating entrySet is allowed here because only the set's
          // contents change, not the map's keys. Keys are added only before the loop.
          cycleCheck.get(mapEntry.getKey()).add(newInclude);
        }
      }
    }
  }

  /**
   * This method is responsible for resolving library versions. If the
   * include defines no version, the highest version of the holder's
   * featureset library keys matching the type is used.
   * 
   * @param include The featureset LibraryInclude instance.
   * @param type The type of the specified include
   * @param holder The top-level target holder that declares the includes
   * 
   * @return The LibraryVersion instance associated with the given
   * featureset library instance.
   */
  protected LibraryVersion getIncludeVersion(FeatureLibraryInclude include, 
    LibraryType type, LibraryTargetHolder holder) {

    LibraryVersion version = new LibraryVersion();
    
    // An explicit version wins; an empty or whitespace-only version counts as absent because trim
    // is requested.
    if(!StringUtil.isNullOrEmpty(include.getVersion(), true)) {
      version = new LibraryVersion(include.getVersion());
    }
    // Singleton case (default to latest version of all targets)
    else {
      
      // Obtain top-level featureset library keys
      for(LibraryKey key : holder.getFeatureLibraryKeys()) {
        LibraryVersion defaultVersion = key.getLibraryVersion();
        
        // Ensure we obtain the highest version across all matching keys.
        if(defaultVersion.compareTo(version) >= 0 && 
          (key.getType().equals(type) || type.equals(LibraryType.none))) {
          version = defaultVersion;
        }
      }
    }

    return version;
  }

  /**
   * Gets the Home for this operation.
   * 
   * @return The ORACLE_HOME for this operation.
   */
  public Home getHome() {
    return _home;
  }

  /**
   * Sets the Home for this operation.
   * 
   * @param home The ORACLE_HOME for this operation.
   */
  public void setHome(Home home) {
    this._home = home;
  }

  /**
   * Gets the InstallerWrapper for this operation.
   * 
   * @return The InstallerWrapper for this operation.
   */
  public InstallerWrapper getInstallerWrapper() {
    return _installerWrapper;
  }

  /**
   * Sets the InstallerWrapper for this operation.
   * 
   * @param installerWrapper The InstallerWrapper for this operation.
   */
  public void setInstallerWrapper(InstallerWrapper installerWrapper) {
    this._installerWrapper = installerWrapper;
  }

  public Mode getMode() {
    return this.mode;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  /**
   * Iterate through the library entry locations for a particular jar. This method determines whether any of the
   * includes within these jars are modified, and if so returns true for processing. Helps to keep the regenerate
   * process fast if the jar doesn't contain any modified files for regeneration.
   *
   * @param entryLocations The list of library entry locations for this jar
   * @return true / false depending on is any files included in this jar are modified
   */
  protected boolean containsModifiedFile(Set<LibraryEntryLocation> entryLocations) throws GdrException {
    // Outside a regenerate run this always returns false. The callers therefore rely on
    // isRegenerateState for their own skip logic.
    if (!RegenerationHelper.isRegenerateState() || entryLocations == null || entryLocations.size() == 0) {
      return false;
    }
    if (RegenerationHelper.getInstance().needToRegenerateAllFiles()) {
      return true;
    }
    for (LibraryEntryLocation entryLocation : entryLocations) {
      Path entryLocationPath = NioHelper.getInstance().getPath(entryLocation.getFullPath());
      if (RegenerationHelper.getInstance().getModifiedFiles().containsKey(entryLocationPath)) {
        Set<String> jarEntries = RegenerationHelper.getInstance().getModifiedFiles().get(entryLocationPath);
        // No modified entries or no includes. Always regenerate the jar
        if (jarEntries.isEmpty() || (entryLocation.getIncludes().isEmpty())) {
          return true;
        }
        for (Selection include : entryLocation.getIncludes()) {
          // An entry in the jar is modified. Need to regenerate the jar with payload
          if (jarEntries.contains(include.getName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static Path getEntryLocationFile(LibraryEntryLocation entryLocation, Home home, Mode mode) {
    // Install and deinstall resolve against the home path. Other modes use the staging path.
    if (mode.isInstallMode() || mode.isDeInstallMode()) {
      return home.getHomePath().resolve(entryLocation.getFullPath());
    }
    return NioHelper.getInstance().getPath(entryLocation.getStagePath());
  }

  /**
   * Test if we should be running this LibraryHandler in parallel
   * threads or not
   *
   * @return boolean
   */
  public boolean isThreadable() {
    // Subclasses override this to route libraries through LibraryProcessorManager's pool instead
    // of processing them inline.
    return false;
  }

  /**
   * Processes a component library. Called directly while handling the
   * library targets when the handler is not threadable.
   *  
   * @param key - Library key object for the common root library name
   * @param target - LibraryTarget target object containing all entry denoted entry locations
   * @param productHome - The product home reference associated with this set of libraries
   * @throws LibraryHandlerException on errors (Other than gdrexceptions)
   */
  protected abstract void processComponentLibrary(LibraryKey key, LibraryTarget target,
          Set<LibraryEntryLocation> libraryEntryLocations, String productHome) throws LibraryHandlerException;


  /**
   * Processes a featureset library. Called directly while handling the
   * library targets when the handler is not threadable.
   *
   * @param key - Library key object for the common root library name
   * @param holder - The library target holder object
   * @throws LibraryHandlerException on errors (Other than gdrexceptions)
   */
  protected abstract void processFeatureLibrary(LibraryKey key, LibraryTargetHolder holder,
                   Set<LibraryEntryLocation> libraryEntryLocations, String productHome)
          throws LibraryHandlerException;

  /**
   * Returns the absolute jar paths of the given component library target.
   *
   * @param key - Library key object for the common root library name
   * @param target - LibraryTarget target object
   * @return The absolute jar paths.
   * @throws LibraryHandlerException on errors
   */
  public abstract List<String> getAbsoluteComponentJarPaths(LibraryKey key, LibraryTarget target)
          throws LibraryHandlerException;

  /**
   * Returns the absolute jar paths of the given featureset library.
   *
   * @param key - Library key object for the common root library name
   * @param holder - The library target holder object
   * @return The absolute jar paths.
   * @throws LibraryHandlerException on errors
   */
  public abstract List<String> getAbsoluteFeaturesetJarPaths(LibraryKey key, LibraryTargetHolder holder)
          throws LibraryHandlerException;


  public void cleanLibraryDirectory(Path libFile) throws LibraryHandlerException {
    // Locking on the Path object serializes only callers that share the same instance. Equal paths
    // held in different objects do not block each other.
    synchronized (libFile) {
      try {
        // The parent directory is created first, so the deletion below never fails for lack of a
        // parent. A missing file is not an error.
        Files.createDirectories(libFile.getParent());
        if (Files.exists(libFile.getParent())) {
          if (Files.exists(libFile)) {
            Files.delete(libFile);
          }
          // The second existence check turns a delete that silently left the file behind into an
          // explicit error.
          if (Files.exists(libFile)) {
            throw new LibraryHandlerException("Failed to delete existing Jar: " + libFile.toAbsolutePath());
          }
        } else {
          throw new LibraryHandlerException("Failed to create parent directory " + libFile.getParent());
        }
      } catch(IOException e) {
        throw new LibraryHandlerException("Failed to clean library directory: " + libFile.toAbsolutePath());
      }
    }
  }
}
