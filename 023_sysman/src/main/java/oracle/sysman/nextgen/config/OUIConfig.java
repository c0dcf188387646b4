/*
 * Holds the settings of an installer run as mutable fields, set and read one by one. A few setters
 * parse text: the install type by name in any letter case, debug and help through
 * Boolean.parseBoolean, and federated homes and product families split on commas. Variables that
 * are no configuration keys go to the user arguments, kept in the order first added. Collections
 * are stored and returned as given, not copied.
 */
package oracle.sysman.nextgen.config;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The configuration of one OUIInstaller run: what to install from where into which home, the
 * central inventory to register it in, logging and scratch locations, and the user's own
 * variables. Lists given as text (federated homes, product families) are comma separated.
 */
public class OUIConfig {
  /**
   * Null until setInstallType succeeds; an unknown name throws and leaves it unchanged.
   */
  private InstallType _installType;
  private boolean _deInstall;
  private boolean _reInstall;
  private String _oracleHome;
  private String _oracleHomeName;
  private String _fromLocation;
  private String _distributionName;
  private String _distributionVersion;
  private String _distributionInstallType;
  /**
   * Null until set; the setter keeps the caller's set itself, as does the one for feature sets.
   */
  private Set<Reference> _componentArchives;
  private Set<Reference> _featureSets;
  private String _featureArchiveLocation;
  private DirectoryMap _directoryMap;
  private InstallerInfo _installerInfo;
  private String _ouiLoc;
  private String _ouiStartupLoc;
  private String _customInventoryLocation;
  private String _invPtrLoc;
  private String _scratchPath;
  private String _logPath;
  private String _logLevel;
  private boolean _debug;
  private boolean _help;
  private String _prereqConfigLocation;
  private String _prereqLogLocation;
  private String _prereqEntryPoint;
  private boolean _useOracleBase;
  private String _oracleBase;
  private boolean _forceAllPlatforms;
  /**
   * Null until setFederatedOracleHomes is called, then a list that may be empty; the same holds
   * for product families.
   */
  private List<File> _federatedHomes;
  private List<String> _productFamilies;
  private boolean _bootstrapEnabled;
  private boolean _disableMSID;
  /**
   * A repeated name replaces the value but keeps the place of its first entry.
   */
  private Map<String, String> _userArgs = new LinkedHashMap<String, String>();

  public void addUserArg(String name, String value) {
    _userArgs.put(name, value);
  }

  /**
   * The properties that are no configuration keys, as given: the variables of the install.
   */
  public Map<String, String> getUserArgs() {
    // The live map, so a caller's changes show in this configuration.
    return _userArgs;
  }

  public InstallType getInstallType() {
    return _installType;
  }

  public void setInstallType(String installType) {
    // Example: " featureset " gives FeatureSet; null is compared as "" and throws
    // IllegalArgumentException naming "null".
    _installType = InstallType.fromName(installType);
  }

  public void setDeInstall(boolean deInstall) {
    _deInstall = deInstall;
  }

  public void setReInstall(boolean reInstall) {
    _reInstall = reInstall;
  }

  public String getOracleHome() {
    return _oracleHome;
  }

  public void setOracleHome(String oracleHome) {
    _oracleHome = oracleHome;
  }

  public String getOracleHomeName() {
    return _oracleHomeName;
  }

  public void setOracleHomeName(String oracleHomeName) {
    _oracleHomeName = oracleHomeName;
  }

  public String getFromLocation() {
    return _fromLocation;
  }

  public void setFromLocation(String fromLocation) {
    _fromLocation = fromLocation;
  }

  public String getDistributionName() {
    return _distributionName;
  }

  public void setDistributionName(String distributionName) {
    _distributionName = distributionName;
  }

  public String getDistributionVersion() {
    return _distributionVersion;
  }

  public void setDistributionVersion(String distributionVersion) {
    _distributionVersion = distributionVersion;
  }

  public void setDistributionInstallType(String distributionInstallType) {
    _distributionInstallType = distributionInstallType;
  }

  public Set<Reference> getComponentArchivesToInstall() {
    return _componentArchives;
  }

  public void setComponentArchivesToInstall(Set<Reference> componentArchives) {
    _componentArchives = componentArchives;
  }

  public Set<Reference> getFeatureSetsToInstall() {
    return _featureSets;
  }

  public void setFeatureSetsToInstall(Set<Reference> featureSets) {
    _featureSets = featureSets;
  }

  public String getFeatureArchiveLocation() {
    return _featureArchiveLocation;
  }

  public void setFeatureArchiveLocation(String featureArchiveLocation) {
    _featureArchiveLocation = featureArchiveLocation;
  }

  public DirectoryMap getDirectoryMap() {
    return _directoryMap;
  }

  public void setDirectoryMap(DirectoryMap directoryMap) {
    _directoryMap = directoryMap;
  }

  public InstallerInfo getInstallerInfo() {
    return _installerInfo;
  }

  public void setInstallerInfo(InstallerInfo installerInfo) {
    _installerInfo = installerInfo;
  }

  public void setOUILoc(String ouiLoc) {
    _ouiLoc = ouiLoc;
  }

  public void setOUIStratupLoc(String ouiStartupLoc) {
    _ouiStartupLoc = ouiStartupLoc;
  }

  public String getCustomInventoryLocation() {
    return _customInventoryLocation;
  }

  public void setCustomInventoryLocation(String customInventoryLocation) {
    _customInventoryLocation = customInventoryLocation;
  }

  public void unsetCustomInventoryLocation() {
    // Same as setting null.
    _customInventoryLocation = null;
  }

  public String getInvPtrLoc() {
    return _invPtrLoc;
  }

  public void setInvPtrLoc(String invPtrLoc) {
    _invPtrLoc = invPtrLoc;
  }

  public void unsetInvPtrLoc() {
    // Same as setting null.
    _invPtrLoc = null;
  }

  public void setScratchPath(String scratchPath) {
    _scratchPath = scratchPath;
  }

  public String getLogPath() {
    return _logPath;
  }

  public void setLogPath(String logPath) {
    _logPath = logPath;
  }

  public String getLogLevel() {
    return _logLevel;
  }

  public void setLogLevel(String logLevel) {
    _logLevel = logLevel;
  }

  public void setDebug(String debug) {
    // Only "true" in any letter case gives true; null, "yes" and "1" give false. setHelp works the
    // same way.
    _debug = Boolean.parseBoolean(debug);
  }

  public void setHelp(String help) {
    _help = Boolean.parseBoolean(help);
  }

  public void setPrereqConfigLocation(String prereqConfigLocation) {
    _prereqConfigLocation = prereqConfigLocation;
  }

  public void setPrereqLogLocation(String prereqLogLocation) {
    _prereqLogLocation = prereqLogLocation;
  }

  public void setPrereqEntryPoint(String prereqEntryPoint) {
    _prereqEntryPoint = prereqEntryPoint;
  }

  public void setUseOracleBase(boolean useOracleBase) {
    _useOracleBase = useOracleBase;
  }

  public void setOracleBase(String oracleBase) {
    _oracleBase = oracleBase;
  }

  public boolean isForceAllPlatforms() {
    return _forceAllPlatforms;
  }

  public void setForceAllPlatforms(boolean forceAllPlatforms) {
    _forceAllPlatforms = forceAllPlatforms;
  }

  public Collection<File> getFederatedHomes() {
    // The list itself, or null before setFederatedOracleHomes.
    return _federatedHomes;
  }

  public void setFederatedOracleHomes(String homes) {
    // Each call replaces the homes rather than adding to them. Example: "/u01/a, ,/u01/b" gives
    // File("/u01/a") and File("/u01/b"); null gives an empty list.
    _federatedHomes = new ArrayList<File>();
    for (String home : split(homes)) {
      _federatedHomes.add(new File(home));
    }
  }

  public List<String> getProductFamilies() {
    return _productFamilies;
  }

  public void setProductFamilies(String families) {
    // Example: "fmw,,soa " gives "fmw" and "soa".
    _productFamilies = split(families);
  }

  public boolean isBootstrapEnabled() {
    return _bootstrapEnabled;
  }

  public void setBootstrapEnabled(boolean bootstrapEnabled) {
    _bootstrapEnabled = bootstrapEnabled;
  }

  public void setDisableMSID(boolean disableMSID) {
    _disableMSID = disableMSID;
  }

  /**
   * Trims each comma-separated item and drops blank ones; null, "" or ",," give an empty list,
   * never null.
   */
  private static List<String> split(String list) {
    List<String> items = new ArrayList<String>();
    if (list != null) {
      for (String item : list.split(",")) {
        if (item.trim().length() > 0) {
          items.add(item.trim());
        }
      }
    }
    return items;
  }
}
