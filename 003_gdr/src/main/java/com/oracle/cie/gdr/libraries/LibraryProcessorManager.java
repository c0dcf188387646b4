/*
 * Holds library builds deferred by handlers, keyed by the absolute jar paths each would write, and
 * runs them together on a thread pool. The add methods configure a handler and compute the jar
 * paths at once, so a missing product home fails when the library is added. They then store a task
 * that later calls the handler's process method. All access to the shared static map holds the
 * class lock.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.installation.InstallerWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The pool of libraries that threadable handlers leave to be built in parallel, by the jar paths
 * they produce: a library added again for the same jars replaces the waiting one.
 * processLibraries builds all that wait.
 */
public class LibraryProcessorManager {

  /**
   * Keys compare by List.equals, so they match only for the same paths in the same order. The
   * insertion order is the order in which tasks are submitted and their failures are checked.
   */
  private static final Map<List<String>, Callable<Void>> _pool = new LinkedHashMap<List<String>, Callable<Void>>();

  private LibraryProcessorManager() {
  }

  public static void addComponentLibrary(Home home, InstallerWrapper installerWrapper, Mode mode,
      LibraryType type, final LibraryKey key, final LibraryTarget target,
      final Set<LibraryEntryLocation> entryLocations, final String productHome) throws LibraryHandlerException {
    final DefaultLibraryHandler handler = getHandler(home, installerWrapper, mode, type);
    // The task captures this configured handler, so the home, installer wrapper and mode given at
    // add time apply when it runs.
    add(handler.getAbsoluteComponentJarPaths(key, target), new Callable<Void>() {
      public Void call() throws Exception {
        handler.processComponentLibrary(key, target, entryLocations, productHome);
        return null;
      }
    });
  }

  public static void addFeatureSetLibrary(Home home, InstallerWrapper installerWrapper, Mode mode,
      LibraryType type, final LibraryKey key, final LibraryTargetHolder holder,
      final Set<LibraryEntryLocation> entryLocations, final String productHome) throws LibraryHandlerException {
    final DefaultLibraryHandler handler = getHandler(home, installerWrapper, mode, type);
    add(handler.getAbsoluteFeaturesetJarPaths(key, holder), new Callable<Void>() {
      public Void call() throws Exception {
        handler.processFeatureLibrary(key, holder, entryLocations, productHome);
        return null;
      }
    });
  }

  public static synchronized void removeComponentLibraryFromPool(List<String> jarPaths) {
    _pool.remove(jarPaths);
  }

  public static synchronized void removeFeatureLibraryFromPool(List<String> jarPaths) {
    _pool.remove(jarPaths);
  }

  private static synchronized void add(List<String> jarPaths, Callable<Void> task) {
    // Removing first moves a re-added key to the end of the order; a plain put would replace the
    // task but keep its old position.
    _pool.remove(jarPaths);
    _pool.put(jarPaths, task);
  }

  private static DefaultLibraryHandler getHandler(Home home, InstallerWrapper installerWrapper, Mode mode,
      LibraryType type) throws LibraryHandlerException {
    try {
      // The cast requires each type's handler to be a DefaultLibraryHandler, because the tasks
      // call its process methods.
      DefaultLibraryHandler handler = (DefaultLibraryHandler) type.getHandler();
      handler.setHome(home);
      handler.setInstallerWrapper(installerWrapper);
      handler.setMode(mode);
      return handler;
    } catch (ReflectiveOperationException e) {
      throw new LibraryHandlerException("No handler for libraries of type " + type, e);
    }
  }

  /**
   * Builds every waiting library, in parallel, and empties the pool; the first failure is
   * thrown once all are done.
   */
  public static void processLibraries() throws LibraryException {
    List<Callable<Void>> tasks;
    synchronized (LibraryProcessorManager.class) {
      // The snapshot and clear happen under the class lock, so libraries added during the run wait
      // for the next call.
      tasks = new ArrayList<Callable<Void>>(_pool.values());
      _pool.clear();
    }
    if (tasks.isEmpty()) {
      return;
    }
    ExecutorService executor = Executors.newFixedThreadPool(
        Math.min(tasks.size(), Runtime.getRuntime().availableProcessors()));
    try {
      LibraryException failure = null;
      // The kept failure is the first in pool order, not the earliest in time.
      for (Future<Void> result : executor.invokeAll(tasks)) {
        try {
          result.get();
        } catch (ExecutionException e) {
          if (failure == null) {
            failure = new LibraryException(e.getCause());
          }
        }
      }
      if (failure != null) {
        throw failure;
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
      throw new LibraryException(e);
    } finally {
      executor.shutdown();
    }
  }
}
