package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.RegenerationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Builds jar libraries. A component library goes to modules/&lt;name&gt;[_&lt;version&gt;].jar
 * under its product home, a feature set library to the locations it names, else to
 * modules/features/&lt;name&gt;[_&lt;version&gt;].jar. An exploded entry puts the contents of a jar
 * or folder (or the file itself) into the library, limited to the entry's includes when it has
 * some; any other entry is referenced in the Class-Path of the manifest, relative to the library.
 * In a query nothing is written: each library is recorded with the files it is built from.
 */
public class JarLibraryHandler extends DefaultLibraryHandler {

  @Override
  public LibraryType getLibraryType() {
    return LibraryType.jar;
  }

  /**
   * The folder of the libraries of this type under a product home.
   */
  @Override
  public String getEntryLocationPrefix() {
    return "modules";
  }

  @Override
  public boolean isSupportedLibraryType(LibraryType libraryType) {
    return libraryType == getLibraryType();
  }

  /**
   * Whether exploded entries are referenced too (manifest only libraries).
   */
  protected boolean isManifestOnly() {
    return false;
  }

  /**
   * The jar locations of a component library, relative to its product home; none for a library
   * that is not built on its own.
   */
  public List<String> getComponentJarLocations(Library library, Component component) {
    List<String> locations = new ArrayList<String>();
    // A library whose type or visibility is none gets no jar, so callers build nothing for it.
    if (!isBuilt(library.getType(), library.getVisibility())) {
      return locations;
    }
    // Example: name "foo" and version " 1.2 " give modules/foo_1.2.jar.
    locations.add(getEntryLocationPrefix() + "/" + getJarName(library.getName(), library.getVersion()));
    return locations;
  }

  /**
   * The jar locations of a feature set library, relative to its product home.
   */
  public List<String> getFeaturesetJarLocations(FeatureLibrary library, FeatureSet feature) {
    List<String> locations = new ArrayList<String>();
    if (!isBuilt(library.getType(), library.getVisibility())) {
      return locations;
    }
    // Locations the library names replace the default location entirely and are used as given,
    // relative to the product home.
    if (library.getLocation() != null && !library.getLocation().isEmpty()) {
      locations.addAll(library.getLocation());
    } else {
      locations.add(getEntryLocationPrefix() + "/features/" + getJarName(library.getName(), library.getVersion()));
    }
    return locations;
  }

  private static boolean isBuilt(String type, String visibility) {
    return !LibraryType.getLibraryType(type).isNone()
        && !LibraryVisibility.getLibraryVisibility(visibility).isNone();
  }

  private static String getJarName(String name, String version) {
    // A blank version is dropped: ("foo", "  ") gives foo.jar, and ("foo", "2.0") gives
    // foo_2.0.jar.
    return name + (version == null || version.trim().isEmpty() ? "" : "_" + version.trim()) + ".jar";
  }

  @Override
  public List<String> getAbsoluteComponentJarPaths(LibraryKey key, LibraryTarget target)
      throws LibraryHandlerException {
    return absolute(target.getProductHome(getMode()),
        getComponentJarLocations(target.getLibrary(), target.getComponent()), key);
  }

  @Override
  public List<String> getAbsoluteFeaturesetJarPaths(LibraryKey key, LibraryTargetHolder holder)
      throws LibraryHandlerException {
    FeatureLibrary library = holder.getFeatureLibrary(key);
    return absolute(holder.getProductHome(library, getMode()),
        getFeaturesetJarLocations(library, holder.getFeature()), key);
  }

  private List<String> absolute(String productHome, List<String> locations, LibraryKey key)
      throws LibraryHandlerException {
    // Without a product home the jar would land relative to the home root, so this fails instead.
    if (productHome == null) {
      throw new LibraryHandlerException("Could not calculate the product home of library " + key);
    }
    List<String> paths = new ArrayList<String>();
    for (String location : locations) {
      // Path.resolve replaces the base when the location is absolute, so an absolute location
      // ignores both the home and the product home.
      paths.add(getHome().getHomePath().resolve(productHome).resolve(location).toString());
    }
    return paths;
  }

  @Override
  protected void processComponentLibrary(LibraryKey key, LibraryTarget target,
      Set<LibraryEntryLocation> libraryEntryLocations, String productHome) throws LibraryHandlerException {
    for (String jar : getAbsoluteComponentJarPaths(key, target)) {
      build(Paths.get(jar), libraryEntryLocations);
    }
  }

  @Override
  protected void processFeatureLibrary(LibraryKey key, LibraryTargetHolder holder,
      Set<LibraryEntryLocation> libraryEntryLocations, String productHome) throws LibraryHandlerException {
    for (String jar : getAbsoluteFeaturesetJarPaths(key, holder)) {
      build(Paths.get(jar), libraryEntryLocations);
    }
  }

  /**
   * Writes the library (or, in a query, records it with its source files).
   */
  protected void build(Path jar, Set<LibraryEntryLocation> entryLocations) throws LibraryHandlerException {
    // In a query nothing on disk is touched. Only the jar and the files it would be built from are
    // recorded.
    if (RegenerationHelper.getInstance().isQueryState()) {
      Set<Path> sources = new LinkedHashSet<Path>();
      for (LibraryEntryLocation location : entryLocations) {
        sources.add(getEntryLocationFile(location, getHome(), getMode()));
      }
      RegenerationHelper.getInstance().addSourceFilesToRegenerate(jar, sources);
      return;
    }
    cleanLibraryDirectory(jar);
    Manifest manifest = new Manifest();
    // The manifest needs a version for its main attributes to form a valid manifest.
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    StringBuilder classPath = new StringBuilder();
    for (LibraryEntryLocation location : entryLocations) {
      // Manifest-only libraries reference every entry. Others reference only the entries they do
      // not explode.
      if (isManifestOnly() || !location.isExplode()) {
        Path file = getEntryLocationFile(location, getHome(), getMode());
        // Class-Path entries are separated by spaces, are relative to the jar's folder and always
        // use /. Example: jar home/modules/a.jar and file home/lib/x.jar give ../lib/x.jar.
        classPath.append(classPath.length() == 0 ? "" : " ")
            .append(jar.getParent().relativize(file).toString().replace('\\', '/'));
      }
    }
    // With nothing referenced, the manifest gets no Class-Path attribute at all.
    if (classPath.length() > 0) {
      manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString());
    }
    // The library is written beside the jar and then moved over it, so an existing jar is only
    // replaced by a complete one. Staying in the same folder keeps the move on one file system.
    Path temp = jar.resolveSibling(jar.getFileName() + ".tmp");
    try {
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(temp), manifest)) {
        Set<String> names = new HashSet<String>();
        // The manifest name is reserved up front, so the manifest of an exploded jar is skipped
        // and the library keeps its own.
        names.add(JarFile.MANIFEST_NAME);
        if (!isManifestOnly()) {
          for (LibraryEntryLocation location : entryLocations) {
            if (location.isExplode()) {
              explode(location, out, names);
            }
          }
        }
      }
      // The move runs only after the output stream has closed, once the jar is fully written.
      Files.move(temp, jar, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new LibraryHandlerException("Failed to write library " + jar, e);
    } finally {
      try {
        // This removes what a failed write leaves behind. After a successful move the temp file no
        // longer exists.
        Files.deleteIfExists(temp);
      } catch (IOException e) {
        // the failure to write is what matters
      }
    }
  }

  private void explode(LibraryEntryLocation location, JarOutputStream out, Set<String> names)
      throws IOException, LibraryHandlerException {
    Path file = getEntryLocationFile(location, getHome(), getMode());
    Collection<Selection> includes = location.getIncludes();
    if (Files.isDirectory(file)) {
      // With includeParent, folder contents keep the folder's name. Example: folder conf holding
      // a/b.txt gives conf/a/b.txt.
      String prefix = location.getEntry().isIncludeParent() ? file.getFileName() + "/" : "";
      try (Stream<Path> files = Files.walk(file)) {
        // Sorting makes the entry order, and so which of two equal names wins, the same on every
        // run.
        for (Path f : (Iterable<Path>) files.sorted()::iterator) {
          // Names use / so includes match on every platform. The folder itself yields "" and is
          // skipped because it is not a regular file.
          String name = file.relativize(f).toString().replace('\\', '/');
          if (Files.isRegularFile(f) && isIncluded(name, includes)) {
            try (InputStream in = Files.newInputStream(f)) {
              add(prefix + name, in, out, names);
            }
          }
        }
      }
    } else if (Files.isRegularFile(file)) {
      try (ZipFile zip = new ZipFile(file.toFile())) {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
          ZipEntry entry = e.nextElement();
          // Entries from an archive are not prefixed by includeParent, and directory entries are
          // not copied.
          if (!entry.isDirectory() && isIncluded(entry.getName(), includes)) {
            try (InputStream in = zip.getInputStream(entry)) {
              add(entry.getName(), in, out, names);
            }
          }
        }
      } catch (ZipException notAnArchive) {
        try (InputStream in = Files.newInputStream(file)) {
          add(file.getFileName().toString(), in, out, names);
        }
      }
    } else {
      throw new LibraryHandlerException("The library entry " + location.getFullPath() + " does not exist: " + file);
    }
  }

  /**
   * An include names an entry, or with a trailing / or * all entries under that prefix.
   */
  static boolean isIncluded(String name, Collection<Selection> includes) {
    // No includes means every name is taken.
    if (includes == null || includes.isEmpty()) {
      return true;
    }
    for (Selection include : includes) {
      String pattern = include.getName();
      // Example: "META-INF/" matches META-INF/x, "com/foo*" matches com/foobar/A.class, "a.txt"
      // matches only a.txt, and "*" matches everything.
      if (name.equals(pattern) || ((pattern.endsWith("/") || pattern.endsWith("*"))
          && name.startsWith(pattern.substring(0, pattern.length() - (pattern.endsWith("*") ? 1 : 0))))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first entry of a name wins; the manifest is the library's own.
   */
  private static void add(String name, InputStream in, JarOutputStream out, Set<String> names) throws IOException {
    // Duplicate names are skipped without error, since the jar stream cannot hold two entries of
    // one name.
    if (!names.add(name)) {
      return;
    }
    out.putNextEntry(new JarEntry(name));
    in.transferTo(out);
    out.closeEntry();
  }
}
