package com.oracle.cie.gdr.maven;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.libraries.JarLibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryKey;
import com.oracle.cie.gdr.libraries.LibraryTarget;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Writes a Maven POM beside each jar library of a feature set and of its components (the jar
 * path with .pom for .jar), so the jars of a home can be used as Maven artifacts: groupId is the
 * name of the feature set or component, artifactId the library name, version the version of the
 * feature set or component. The POM of a feature set library depends on the libraries of its
 * components and on those of the feature sets it depends on. An existing POM is kept unless
 * overwrite is asked; in a regeneration only the POMs of the feature sets and components whose
 * libraries were rebuilt are written, and a query only records them. A POM whose jar is not
 * there yet waits for processPendingPOMs.
 */
public class PomProcessor {

  private static final Logger _log = Logger.getLogger(PomProcessor.class.getName());

  /** POM file -> content, waiting for its jar. */
  private static final Map<Path, String> _pending = new LinkedHashMap<Path, String>();

  private PomProcessor() {
  }

  public static void process(FeatureSet feature, InstallerWrapper installerWrapper,
      FeatureSelectionTarget selectionTarget, Mode mode, DirectoryMap dirMap, LibraryTargetHolder holder,
      boolean overwrite) throws GdrException {
    try {
      // The holder is looked up from the installer only when none is passed; any failure there
      // becomes a GdrException.
      if (holder == null && installerWrapper != null && installerWrapper.getLibraryTargets() != null) {
        holder = installerWrapper.getLibraryTargets().get(feature);
      }
    } catch (Exception e) {
      throw new GdrException(e);
    }
    if (holder == null) {
      return;
    }
    RegenerationHelper regeneration = RegenerationHelper.getInstance();
    boolean regenerate = RegenerationHelper.isRegenerateState();
    JarLibraryHandler handler = getHandler(holder, mode);

    // Built from every component jar, even those whose POM is not rewritten, so the feature set
    // POM always lists them all. There is one entry per jar path.
    List<String> componentDependencies = new ArrayList<String>();
    for (LibraryKey key : holder.getLibraryKeys()) {
      for (LibraryTarget target : holder.getLibraryTargets(key)) {
        Component component = target.getComponent();
        for (String jar : handler.getAbsoluteComponentJarPaths(key, target)) {
          componentDependencies.add(dependency(component.getName(), key.getName(), component.getVersion()));
          if (!regenerate || regeneration.isPomToRegenerate(component)) {
            // Component POMs never have dependencies.
            write(jar, pom(component.getName(), key.getName(), component.getVersion(), new ArrayList<String>()),
                overwrite);
          }
        }
      }
    }
    // Component POMs are written before this check, so they may be rewritten while the feature set
    // POM is not.
    if (regenerate && !regeneration.isPomToRegenerate(feature)) {
      return;
    }
    List<String> dependencies = new ArrayList<String>(componentDependencies);
    // Only the feature set libraries of direct dependencies are listed, not their component
    // libraries or further dependencies.
    for (LibraryTargetHolder dependency : holder.getDependencies()) {
      for (LibraryKey key : getBuiltFeatureLibraries(dependency)) {
        dependencies.add(dependency(dependency.getFeature().getName(), key.getName(),
            dependency.getFeature().getVersion()));
      }
    }
    for (LibraryKey key : getBuiltFeatureLibraries(holder)) {
      for (String jar : handler.getAbsoluteFeaturesetJarPaths(key, holder)) {
        write(jar, pom(feature.getName(), key.getName(), feature.getVersion(), dependencies), overwrite);
      }
    }
  }

  /**
   * Writes the POMs left waiting whose jars are there now; the others are dropped.
   */
  public static synchronized void processPendingPOMs(InstallerWrapper installerWrapper, Mode mode)
      throws GdrException {
    for (Map.Entry<Path, String> pom : _pending.entrySet()) {
      String name = pom.getKey().getFileName().toString();
      // Takes ".pom" off the name and adds ".jar": "a.pom" looks for "a.jar". write always makes
      // names ending in ".pom".
      if (Files.exists(pom.getKey().resolveSibling(name.substring(0, name.length() - 4) + ".jar"))) {
        writeFile(pom.getKey(), pom.getValue());
      } else {
        _log.warning("No library for POM " + pom.getKey() + "; it is not written.");
      }
    }
    // Cleared even for POMs that were not written, so a missing jar drops its POM for good.
    _pending.clear();
  }

  private static JarLibraryHandler getHandler(LibraryTargetHolder holder, Mode mode) throws GdrException {
    try {
      // Handler for jar paths only; it needs the home and mode before any path is asked.
      JarLibraryHandler handler = (JarLibraryHandler) LibraryType.jar.getHandler();
      handler.setHome(holder.getHome());
      handler.setMode(mode);
      return handler;
    } catch (ReflectiveOperationException e) {
      throw new GdrException(e);
    }
  }

  private static List<LibraryKey> getBuiltFeatureLibraries(LibraryTargetHolder holder) {
    List<LibraryKey> keys = new ArrayList<LibraryKey>();
    for (LibraryKey key : holder.getFeatureLibraryKeys()) {
      FeatureLibrary library = holder.getFeatureLibrary(key);
      // Only visible jar libraries that have a definition get a POM.
      if (key.getType() == LibraryType.jar && !key.getVisibility().isNone() && library != null) {
        keys.add(key);
      }
    }
    return keys;
  }

  private static synchronized void write(String jar, String content, boolean overwrite) throws GdrException {
    Path jarPath = Paths.get(jar);
    // "lib.jar" gives "lib.pom"; a name without ".jar" just gains ".pom".
    Path pom = jarPath.resolveSibling(jarPath.getFileName().toString().replaceFirst("\\.jar$", "") + ".pom");
    // A query only records the POM path; nothing is written, whatever exists.
    if (RegenerationHelper.getInstance().isQueryState()) {
      RegenerationHelper.getInstance().addFileToRegenerate(pom);
    } else if (!overwrite && Files.exists(pom)) {
      _log.fine("Keeping the existing POM " + pom);
    } else if (!Files.exists(jarPath)) {
      // The same POM put again replaces the waiting content.
      _pending.put(pom, content);
    } else {
      writeFile(pom, content);
    }
  }

  private static void writeFile(Path pom, String content) throws GdrException {
    try {
      // Creates the file or truncates an existing one.
      Files.write(pom, content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new GdrException("Failed to write POM " + pom, e);
    }
  }

  /**
   * Each dependency is already a formatted XML element; an empty list leaves out the dependencies
   * element.
   */
  static String pom(String groupId, String artifactId, String version, List<String> dependencies) {
    StringBuilder pom = new StringBuilder();
    pom.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n")
        .append("  <modelVersion>4.0.0</modelVersion>\n")
        .append(coordinates("  ", groupId, artifactId, version));
    if (!dependencies.isEmpty()) {
      pom.append("  <dependencies>\n");
      for (String dependency : dependencies) {
        pom.append(dependency);
      }
      pom.append("  </dependencies>\n");
    }
    return pom.append("</project>\n").toString();
  }

  private static String dependency(String groupId, String artifactId, String version) {
    return "    <dependency>\n" + coordinates("      ", groupId, artifactId, version) + "    </dependency>\n";
  }

  private static String coordinates(String indent, String groupId, String artifactId, String version) {
    return indent + "<groupId>" + escape(groupId) + "</groupId>\n"
        + indent + "<artifactId>" + escape(artifactId) + "</artifactId>\n"
        + indent + "<version>" + escape(version) + "</version>\n";
  }

  private static String escape(String s) {
    // Null becomes an empty element. Quotes stay as they are, since values only go into element
    // text.
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
