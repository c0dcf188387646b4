package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.utils.FileUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One library of one component, placed in a home: its product home is the folder the directory
 * map gives for the library's symbol, or, without one, for the symbol of the component's first
 * file map. Its entries are paths relative to that folder.
 */
public class LibraryTarget {

  private final Component _component;
  private final Library _library;
  private final DirectoryMap _dirMap;
  private final Home _home;

  public LibraryTarget(Component component, Library library, DirectoryMap dirMap, Home home) {
    _component = component;
    _library = library;
    _dirMap = dirMap;
    _home = home;
  }

  public Component getComponent() {
    return _component;
  }

  public Library getLibrary() {
    return _library;
  }

  /**
   * The folder of the library relative to the home; null when no symbol maps to one.
   */
  public String getProductHome(Mode mode) {
    // The mode is not used in working out the product home.
    return getProductHome(_component, _library.getSymbol(), _dirMap);
  }

  /**
   * The folder the directory map gives for the symbol, or without one for the symbol of the
   * component's first file map that has one; null when there is none.
   */
  static String getProductHome(Component component, String symbol, DirectoryMap dirMap) {
    // The file map symbol is used only when the library has no symbol of its own.
    if (StringUtil.isNullOrEmpty(symbol, true) && component != null && component.getFileMaps() != null) {
      for (FileMap fileMap : component.getFileMaps()) {
        if (!StringUtil.isNullOrEmpty(fileMap.getSymbol(), true)) {
          symbol = fileMap.getSymbol();
          break;
        }
      }
    }
    if (dirMap == null || StringUtil.isNullOrEmpty(symbol, true)) {
      return null;
    }
    Collection<Mapping> dirs = DistributionHelper.getInstance().getRootDirsMappingsForSymbol(dirMap, symbol);
    // Only the first mapping of the symbol is used.
    return dirs == null || dirs.isEmpty() ? null : dirs.iterator().next().getDirectory();
  }

  public Set<LibraryEntryLocation> getEntryLocations(Mode mode) {
    Set<LibraryEntryLocation> locations = new LinkedHashSet<LibraryEntryLocation>();
    String productHome = getProductHome(mode);
    if (_library.getEntries() == null) {
      return locations;
    }
    for (LibraryEntry entry : _library.getEntries()) {
      // Example: product home "oracle_common" and entry "modules/x.jar" give
      // "oracle_common/modules/x.jar". Without a product home the entry name alone is used.
      String fullPath = FileUtils.formatPath(
          (StringUtil.isNullOrEmpty(productHome) ? "" : productHome + "/") + entry.getName(), "/");
      // Without a home, the stage path is the full path.
      String stagePath = _home == null ? fullPath
          : FileUtils.formatPath(_home.getHomePath() + "/" + fullPath, "/");
      // Equal locations are added once, with the first occurrence keeping its place in the order.
      locations.add(new LibraryEntryLocation(entry, this, fullPath, stagePath, productHome, _home));
    }
    return locations;
  }

  /**
   * True when a patch changed the metadata of the component in this run.
   */
  public boolean needsRegeneration() {
    return RegenerationHelper.getInstance().isModified(_component);
  }

  @Override
  public String toString() {
    return _library.getName() + " of " + _component;
  }
}
