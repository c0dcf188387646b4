/*
 * Static helpers that connect the session-based installer classes to the gdr installation library.
 * Install, patch and de-install entry points turn an OUIConfig or an existing session into the
 * matching gdr session or installer, and wrap failures from those constructors in
 * OiicInstallAPIException. Component metadata is read from an install jar that is scanned once per
 * path and cached in a static map, so each getCompJarInfo call after the first costs only map
 * lookups. Variable helpers move values between OiicSessionContext variables, user inputs from
 * InputHandler and the shared VariableResolverService. The remaining methods convert inventory
 * entries and one-offs into gdr objects, and validate a home's name and location, showing alerts
 * where needed.
 */
package oracle.sysman.oii.oiix;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pch.BugList;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.pch.PatchDependencies;
import com.oracle.cie.gdr.deinstallation.ComponentArchiveDeInstaller;
import com.oracle.cie.gdr.deinstallation.DeInstaller;
import com.oracle.cie.gdr.deinstallation.DistributionDeInstaller;
import com.oracle.cie.gdr.deinstallation.FeatureSetDeInstaller;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.installation.ComponentArchiveInstallationSession;
import com.oracle.cie.gdr.installation.ComponentArchiveInstaller;
import com.oracle.cie.gdr.installation.DistributionInstallationSession;
import com.oracle.cie.gdr.installation.DistributionInstaller;
import com.oracle.cie.gdr.installation.FeatureArchiveInstallationSession;
import com.oracle.cie.gdr.installation.FeatureArchiveInstaller;
import com.oracle.cie.gdr.installation.InstallationSession;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.installation.PatchInstaller;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.apis.Variable;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.config.InstallType;
import oracle.sysman.nextgen.config.OUIConfig;
import oracle.sysman.nextgen.config.impl.OUIConfigFactoryImpl;
import oracle.sysman.nextgen.utils.NextGenInventoryUtil;
import oracle.sysman.oii.oiic.OiicInstVersion;
import oracle.sysman.oii.oiic.OiicInstallAPIException;
import oracle.sysman.oii.oiic.OiicPullSession;
import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiif.oiifm.OiifmAlert;
import oracle.sysman.oii.oiii.OiiiCompIdOhPair;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiii.OiiiStageCompInvEntry;
import oracle.sysman.oii.oiii.OiiiStageInventory;
import oracle.sysman.oii.oiis.OiisCompContext;
import oracle.sysman.oii.oiis.OiisCompInstallation;
import oracle.sysman.oii.oiis.OiisCompJarInfo;
import oracle.sysman.oii.oiis.OiisFileSizeInfo;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiis.OiisVariableOwner;

/**
 * Holds no instance state; every member is static, so the install-jar cache and the stage
 * inventory are shared by all callers in the JVM.
 */
public class OiixNextGenUtil {
  private static final Logger                                _logger = Logger.getLogger(OiixNextGenUtil.class.getName());
  private static final String                                IS_NEXT_GEN = "isNextGen";
  public final static String                                 INSTALL_JAR = "install.jar";
  private static final String                                COMPONENTS_DIR = "Components/";
  /**
   * Matches any entry path containing Components/, then some text, then /v followed by a digit,
   * such as Components/a/b/v1_2/CompRes.class; loadInstallJar ignores every entry that does not
   * match.
   */
  private static final String                                COMPONENTS_REGEX = ".*" + COMPONENTS_DIR + ".*/v\\d.*";
  /**
   * Maps an install jar path to its per-component info, keyed by the component's directory inside
   * the jar, such as Components/a/b/v1_2; only loadInstallJar fills it, and nothing here clears
   * it.
   */
  private static Map<String, Map<String, OiisCompJarInfo>>   _installJarsCache = new HashMap<String, Map<String, OiisCompJarInfo>>();

  /**
   * Shared stage inventory passed between callers through setStageinventory and getStageinventory;
   * it stays null until it is set.
   */
  private static OiiiStageInventory                          stageInventory = null;

  /**
   * True only when the isCompArchiveStage property, trimmed and lower-cased, equals true; for
   * example " TRUE " passes here, while isNextGen reads its property through Boolean.getBoolean,
   * which does not trim.
   */
  public static boolean isCompArchiveStage(){
    String isCompArchiveStage = System.getProperty("isCompArchiveStage");
    return (isCompArchiveStage != null && 
            isCompArchiveStage.trim().toLowerCase().equals("true"));
  }

  /**
   * Reads and returns the system property isNextGen
   *
   * @return System property isNextGen
   */
  public static boolean isNextGen(){
    // Boolean.getBoolean compares the value with true ignoring case, so an unset property or any
    // other value gives false.
    return Boolean.getBoolean(IS_NEXT_GEN);
  }
  
  /**
   * Sets the system property isNextGen to true
   */
  public static void setNextGen(){
    System.setProperty(IS_NEXT_GEN, "true");
  }

  /**
   * Returns a distribution installation object using the provided ouiConfig.
   *
   * @param ouiConfig The configuration generated from the next gen installer
   * @return A DistributionInstallationSession
   * @throws OiicInstallAPIException
   */
  public static DistributionInstallationSession getDistributionInstallationSession(OUIConfig ouiConfig)
                                                                                       throws OiicInstallAPIException {

    // A null config fails at once with a message; every later failure reaches the caller wrapped
    // by the catch block below.
    if (ouiConfig == null){
      throw new OiicInstallAPIException("The OUIConfig provided was null.");
    }

    File shiphomeDir = new File(ouiConfig.getFromLocation());
    File ohDir = new File(ouiConfig.getOracleHome());
    
    try{
      Set<Integer> platforms = getPlatforms(ouiConfig);
      // Only the current platform is requested unless the config forces all platforms; see
      // getPlatforms.
      DistributionInstallationSession session = new DistributionInstallationSession(shiphomeDir, ohDir,
      InstallerConfig.createReference(ouiConfig.getDistributionName(), ouiConfig.getDistributionVersion()),
      platforms, null, ouiConfig.getInstallerInfo());

      
      //Run through each of the bootstrap components ourselves and copy the files to ohome 
      if (ouiConfig.isBootstrapEnabled()) {
        // Bootstrap processing runs after the session is built because it reads the session's
        // component loader and home. It finishes before the session is returned, so the extracted
        // files and class path entries already exist when an installer is made from this session.
        processBootstrapComponents(session);
      }

      //Configure the installation session to know of any federated homes.  Set up the
      //invocation to use the set value of the homes if there are any
      Collection<File> federatedHomes = ouiConfig.getFederatedHomes();
      if (federatedHomes != null && !federatedHomes.isEmpty()) {
        // Federated homes are set only when at least one is given; a null or empty collection
        // leaves the session as constructed.
        session.setFederatedHomes(federatedHomes);
      }

      return session;
    } catch(Exception e){
      throw new OiicInstallAPIException(e);
    }
  }

  /**
   * Extracts each bootstrap component's files from its source jar straight into the home and
   * creates directory targets. It then adds each EXT_CLASSPATH entry from the distribution info to
   * the system class loader, resolved against the home, which is where the extracted files were
   * placed.
   */
  private static void processBootstrapComponents(DistributionInstallationSession session) 
                                                     throws GdrException, IllegalArgumentException, IOException {
    Collection<ComponentTarget> bootstrapComponents =
                ComponentHelper.getInstance().getBootstrapComponentTargets(session.getComponentLoader().getComponents());
    //Now copy the files from the component and take to ohome
    for(ComponentTarget component : bootstrapComponents) {
      // The helper is closed in finally, so each component jar is released even when an extraction
      // fails part-way; the exception still propagates.
      JarHelper jHelper = null;
      try {
        jHelper = new JarHelper(component.getSourceFile());
        for (FileTarget compTarget : component.getFileTargets()) {
          // A directory target has no jar entry to extract, so only the directory is created, and
          // an existing one is left as it is.
          if (compTarget.isDirectory()) {
            File destDir = new File(session.getHome().getHome(), compTarget.getDest());
            if (!destDir.exists()) {
              destDir.mkdirs();
            }
            continue;
          }
          JarEntry entry = jHelper.getJarEntry(compTarget.getSource());
          File destFile = new File(session.getHome().getHome(), compTarget.getDest());
          jHelper.extract(entry, destFile);
        }
      } finally {
        if (jHelper != null) {
          jHelper.close();
        }
      }
    }
    // Any failure while reading EXT_CLASSPATH or invoking addURL is turned into a GdrException
    // that carries only the original message.
    try {
      //setup bootstrap classpath
      String[] extClasspaths = DistributionInfoHelper.getInstance().getPropertyValue(session.getDistributionLoader().getDistributionInfo(),
                                                                                      "Oracle", "EXT_CLASSPATH");
      for(String extClass : extClasspaths) {
        File sourceExtClass = new File(session.getHome().getHome(), extClass);
        URL u = sourceExtClass.toURI().toURL();
        // addURL is protected, so it is looked up by reflection and made accessible before it is
        // invoked on the system class loader; the lookup is repeated for each entry.
        Method m = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
        m.setAccessible(true);
        m.invoke((URLClassLoader)ClassLoader.getSystemClassLoader(), new Object[] {u});
      }
    } catch(Throwable t) {
      throw new GdrException(t.getMessage());
    }
  }

  /**
   * Returns a component archive installation object using the provided ouiConfig.
   *
   * @param ouiConfig The configuration generated from the next gen installer
   * @return A ComponentArchiveInstallationSession
   * @throws OiicInstallAPIException
   */
  public static ComponentArchiveInstallationSession getComponentArchiveInstallationSession(OUIConfig ouiConfig)
                                                                                       throws OiicInstallAPIException{
    // The gdr label is required for every install type except ComponentArchive; passing null as
    // the type makes the overload take the type from the config.
    boolean gdrLabelRequired = (ouiConfig.getInstallType() != InstallType.ComponentArchive );
    return getComponentArchiveInstallationSession(ouiConfig, null, gdrLabelRequired);
  }

    /**
     * Returns a component archive installation object using the provided ouiConfig.
     *
     * @param ouiConfig The configuration generated from the next gen installer
     * @return A ComponentArchiveInstallationSession
     * @throws OiicInstallAPIException
     */
  public static ComponentArchiveInstallationSession getComponentArchiveInstallationSession(OUIConfig ouiConfig,
                                                                                           InstallType installType,
                                                                                           boolean gdrLabelRequired)
                                                                                      throws OiicInstallAPIException{

    if (ouiConfig == null){
      throw new OiicInstallAPIException("The OUIConfig provided was null.");
    }
    
    // A null type falls back to the config's own install type, so a caller overrides it only by
    // passing a non-null value.
    if(installType == null){
      installType = ouiConfig.getInstallType();
    }
    
    File shiphomeDir = new File(ouiConfig.getFromLocation());
    File ohDir = new File(ouiConfig.getOracleHome());

    Set<Reference> featureSetRefs = null;
    Set<Reference> componentRefs = null;
    
    // Exactly one of the two reference sets is filled, depending on the type, and the other stays
    // null for the session constructor; any other type is rejected before a session is built.
    if (installType == InstallType.ComponentArchive){
      componentRefs = ouiConfig.getComponentArchivesToInstall();
    } 
    else if (installType == InstallType.FeatureSet){
      featureSetRefs = ouiConfig.getFeatureSetsToInstall();
    } 
    else{
      throw new OiicInstallAPIException("The install type specified is not support for component archive installation: " 
                                        + ouiConfig.getInstallType());
    }
    
    try{
      Set<Integer> platforms = getPlatforms(ouiConfig);
      ComponentArchiveInstallationSession installationSession = new ComponentArchiveInstallationSession(shiphomeDir, ohDir, gdrLabelRequired,
                                                                                                        featureSetRefs, 
                                                                                                        componentRefs, 
                                                                                                        ouiConfig.getDirectoryMap(), 
                                                                                                        platforms, 
                                                                                                        null, ouiConfig.getInstallerInfo());

      // Family filtering is applied once the session exists because it reads the session's home
      // class loader and distribution target.
      configureProductFamilies(installationSession, ouiConfig);
      return installationSession;

    } catch(Exception e){
      throw new OiicInstallAPIException(e);
    }
  }

  /**
   * Returns a feature archive installation object using the provided ouiConfig.
   *
   * @param ouiConfig The configuration generated from the next gen installer
   * @return A FeatureArchiveInstallationSession
   * @throws OiicInstallAPIException
   */
  public static FeatureArchiveInstallationSession getFeatureArchiveInstallationSession(OUIConfig ouiConfig)
                                                                                       throws OiicInstallAPIException{

    if (ouiConfig == null){
      throw new OiicInstallAPIException("The OUIConfig provided was null.");
    }
    
    InstallType installType = ouiConfig.getInstallType();
    // Only install types whose isFeatureArchive returns true are accepted; the error message
    // reports the config's type.
    if (!installType.isFeatureArchive()){
      throw new OiicInstallAPIException("The install type specified is not support for feature archive installation: " 
                                        + ouiConfig.getInstallType());
    }

    // The source is the feature archive file named in the config rather than a shiphome directory.
    File pluginArchive = new File(ouiConfig.getFeatureArchiveLocation());
    File ohDir = new File(ouiConfig.getOracleHome());
    
    try{
      Set<Integer> platforms = getPlatforms(ouiConfig);
      FeatureArchiveInstallationSession installationSession = new FeatureArchiveInstallationSession(pluginArchive, ohDir, 
                                                                                                    ouiConfig.getDirectoryMap(), 
                                                                                                    platforms, 
                                                                                                    null, ouiConfig.getInstallerInfo());
      
      configureProductFamilies(installationSession, ouiConfig);
      return installationSession;
    } catch(Exception e){
      throw new OiicInstallAPIException(e);
    }
  }

  /**
   * Setup the current installation session product family filtering using the ouiConfig.
   * @param installationSession - the current instance of the installation session to modify
   * @param ouiConfig - the option ouiConfig that may have families to filter on
   */
  private static void configureProductFamilies(InstallationSession installationSession, OUIConfig ouiConfig) {
    //Setup for distribution info for filtering of components if families are set
    List<String> productFamilies = ouiConfig.getProductFamilies();
    // A null or empty family list leaves the session's distribution info unchanged. Otherwise a
    // new distribution info is built for the session's distribution name and version with those
    // families, using a helper bound to the home's class loader.
    if (productFamilies != null && !productFamilies.isEmpty()) {
      installationSession.setDistributionInfo(DistributionInfoHelper.getInstance(installationSession.getHome().getClassLoader()).
                                                                 createDistributionInfo(installationSession.getDistributionTarget().getDistributionName(), 
                                                                                        installationSession.getDistributionTarget().getDistributionVersion(), 
                                                                                        productFamilies));
    }
  }
  
  /**
   * Returns a one-element set: the fixed value 2000 when the config forces all platforms,
   * otherwise the value OiixPlatform reports for the current platform.
   */
  private static Set<Integer> getPlatforms(OUIConfig ouiConfig) {
    Set<Integer> platforms = new HashSet<Integer>();
    if (ouiConfig.isForceAllPlatforms()){
      platforms.add(2000);
    } else{
      platforms.add(OiixPlatform.getCurrentPlatform());
    }
    return platforms;
  }

  /**
   * Obtains and installer from a distribution installation session.
   *
   * @param session A distribution installation session
   * @param variableMap A map of the variables names and values
   * @return The distribution installer
   * @throws OiicInstallAPIException
   */
  public static Installer getInstaller(InstallerSession session, Map<String, String> variableMap)
                                                                        throws OiicInstallAPIException{
    // isAssignableFrom accepts the session class and its subclasses; any other session type is
    // rejected with its class name in the message, and failures in the installer constructor are
    // wrapped.
    if (DistributionInstallationSession.class.isAssignableFrom(session.getClass())){
      DistributionInstallationSession distributionInstallationSession = (DistributionInstallationSession) session;
      try{
        return new DistributionInstaller(distributionInstallationSession, variableMap);
      } catch(Exception e){
        throw new OiicInstallAPIException(e);
      }
    } 
    else{
      throw new OiicInstallAPIException("The distribution installation session provided was not of the " +
                                        "type DistributionInstallationSession, it was " + session.getClass());
    }
  }

    /**
     * Obtains an installer from a component archive installation session.
     *
     * @param session A component archive installation session
     * @param variableMap A map of the variables names and values
     * @return The component archive or feature archive installer
     * @throws OiicInstallAPIException
     */
    public static Installer getFeatureSetInstaller(InstallerSession session, Map<String, String> variableMap)
                                                                          throws OiicInstallAPIException{
        // Accepts the same session type and builds the same installer as
        // getComponentArchiveInstaller.
        if (ComponentArchiveInstallationSession.class.isAssignableFrom(session.getClass())){
            ComponentArchiveInstallationSession componentArchiveInstallationSession = (ComponentArchiveInstallationSession) session;
            try{
                return new ComponentArchiveInstaller(componentArchiveInstallationSession, variableMap);
            } catch(Exception e){
                throw new OiicInstallAPIException(e);
            }
        }
        else{
            throw new OiicInstallAPIException("The component archive installation session provided was not of the " +
                                              "type ComponentArchiveInstallationSession, it was " + session.getClass());
        }
    }

    /**
     * Obtains an installer from a patch installation session.
     *
     * @param session An installation session
     * @param patchRefs A Set of Patch references
     * @param variableMap A map of the variables names and values
     * @return The component archive or feature archive installer
     * @throws OiicInstallAPIException
     */
    public static Installer getPatchInstaller(InstallerSession session, Set<Patch> patchRefs, Map<String, String> variableMap)
                                              throws OiicInstallAPIException{
        // The session is cast without a type check; the cast is inside the try, so a session that
        // is not an InstallationSession also reaches the caller as OiicInstallAPIException.
        try{
            return new PatchInstaller((InstallationSession)session, patchRefs, variableMap);
        } catch(Exception e){
            throw new OiicInstallAPIException(e);
        }
    }


  /**
   * Obtains an installer from a component archive installation session.
   *
   * @param session A component archive installation session
   * @param variableMap A map of the variables names and values
   * @return The component archive or feature archive installer
   * @throws OiicInstallAPIException
   */
  public static Installer getComponentArchiveInstaller(InstallerSession session, Map<String, String> variableMap)
                                                                        throws OiicInstallAPIException{
    // Subclasses of ComponentArchiveInstallationSession also pass this check.
    if (ComponentArchiveInstallationSession.class.isAssignableFrom(session.getClass())){
      ComponentArchiveInstallationSession componentArchiveInstallationSession = (ComponentArchiveInstallationSession) session;
      try{
        return new ComponentArchiveInstaller(componentArchiveInstallationSession, variableMap);
      } catch(Exception e){
        throw new OiicInstallAPIException(e);
      }
    }
    else{
      throw new OiicInstallAPIException("The component archive installation session provided was not of the " +
                                        "type ComponentArchiveInstallationSession, it was " + session.getClass());
    }
  }

  /**
   * Obtains an installer from a feature archive installation session.
   *
   * @param session A feature archive installation session
   * @param variableMap A map of the variables names and values
   * @return The component archive or feature archive installer
   * @throws OiicInstallAPIException
   */
  public static Installer getFeatureArchiveInstaller(InstallerSession session, Map<String, String> variableMap)
                                                                        throws OiicInstallAPIException{
    // Subclasses of FeatureArchiveInstallationSession also pass this check; constructor failures
    // are wrapped as in the other installer getters.
    if (FeatureArchiveInstallationSession.class.isAssignableFrom(session.getClass())){
      FeatureArchiveInstallationSession featureArchiveInstallationSession = (FeatureArchiveInstallationSession) session;
      try{
        return new FeatureArchiveInstaller(featureArchiveInstallationSession, variableMap);
      } catch(Exception e){
        throw new OiicInstallAPIException(e);
      }
    }
    else{
      throw new OiicInstallAPIException("The feature archive installation session provided was not of the " +
                                        "type FeatureArchiveInstallationSession, it was " + session.getClass());
    }
  }

  /**
   * Gets a distribution de-installer based on the provided deinstaller session
   *
   * @param deInstallerSession The de-installer session
   * @return A get distribution de-installer
   * @throws OiicInstallAPIException
   */
  public static DeInstaller getDeInstaller(DeInstallerSession deInstallerSession) throws OiicInstallAPIException{
    // Any exception from the constructor is rethrown wrapped, so callers handle only
    // OiicInstallAPIException.
    try{
      return new DistributionDeInstaller(deInstallerSession);
    } catch(Exception e){
      throw new OiicInstallAPIException(e);
    }
  }

  /**
   * Gets a feature archive de-installer based on the provided deinstaller session
   *
   * @param deInstallerSession The de-installer session
   * @return A get feature set de-installer
   * @throws OiicInstallAPIException
   */
  public static DeInstaller getFeatureArchiveDeInstaller(DeInstallerSession deInstallerSession)
                                                                         throws OiicInstallAPIException{
    // Builds a FeatureSetDeInstaller for the session, with failures wrapped as in getDeInstaller.
    try{
      return new FeatureSetDeInstaller(deInstallerSession);
    } catch(Exception e){
      throw new OiicInstallAPIException(e);
    }
  }

  /**
   * Gets a component archive de-installer based on the provided deinstaller session
   *
   * @param deInstallerSession The de-installer session
   * @return A component archive model de-installer
   * @throws OiicInstallAPIException
   */
  public static DeInstaller getComponentArchiveDeInstaller(DeInstallerSession deInstallerSession)
  throws OiicInstallAPIException
  {
    // Reads the process-wide OUIConfig from the factory instead of taking one as an argument.
    // Feature sets come from the config when it has any; otherwise they are parsed from the
    // FEATURE_SETS input, which may give null. Component references are passed from the config
    // unchanged.
    try{
      OUIConfig conf = OUIConfigFactoryImpl.getInstance().getOUIConfig();
      Set<Reference> features = conf.getFeatureSetsToInstall();
      Set<Reference> comps = conf.getComponentArchivesToInstall();
      if(Util.isEmpty(features)){
        features = getFeatureReferences();
      }
      return new ComponentArchiveDeInstaller(deInstallerSession, 
                                             features,
                                             comps);
    } catch(Exception e){
      throw new OiicInstallAPIException(e);
    }
  }
  
  /**
   * Parses FEATURE_SETS as comma-separated name:version pairs, so "fs1:1.0,fs2:2.0" gives two
   * references. A null or blank value returns null, and an entry without exactly one colon, such
   * as "fs3" or "a:b:c", is skipped. Entries are used as split, without trimming.
   */
  private static Set<Reference> getFeatureReferences() throws NextGenInstallerException {
    String features = InputHandler.getInputs().getStringValue("FEATURE_SETS");
    if(Util.isNullOrBlank(features, true)){
      return null;
    }
    
    String[] refs = null;
    // A value without commas becomes a one-entry array, which is the same result split would give.
    if(features.contains(",")){
      refs = features.split(",");
    }
    else{
      refs = new String[]{features};
    }
    
    Set<Reference> references = new HashSet<Reference>(refs.length);
    for(String ref : refs){
      String[] comps = ref.split(":");
      if(comps.length == 2){
        references.add(new FeatureSetReference(comps[0], comps[1]));
      }
    } 
    return references;
  }
  
  /**
   * Method to read/process the info of Install.jar for the given comp.
   * @return OiisCompJarInfo object
   */
  public static OiisCompJarInfo getCompJarInfo(String sJarLocation,
                                               OiiiStageCompInvEntry cEntry)
  {
    // Same lookup, but a key missing from the jar yields an empty OiisCompJarInfo rather than
    // null.
    return getCompJarInfo(sJarLocation, cEntry, false);
  }

  /**
   * Method to read/process the info of Install.jar for the given comp.
   * @return OiisCompJarInfo object
   */
  public static OiisCompJarInfo getCompJarInfo(String sJarLocation,
                                               OiiiStageCompInvEntry cEntry,
                                               boolean nullIfNotFound)
  {
    // The key follows the jar's directory layout: name a.b with version 1.2 becomes
    // Components/a/b/v1_2, the same form of key that loadInstallJar builds.
    String key =  COMPONENTS_DIR + cEntry.getName().replace(".", "/") + "/v"
      + cEntry.getVersion().getVerString().replace(".", "_");
    OiisCompJarInfo retVal = _getCompJarInfo(sJarLocation,
                                             key,
                                             nullIfNotFound);
    // Marks the stage entry when the component has an actions class; this code only ever sets the
    // flag to true and never clears it.
    if (retVal != null && retVal.getActionsClass() != null) {
      cEntry.setHasActionsToPerform(true);
    }

    return retVal;
  }

  // nullIfNotFound selects null instead of an empty OiisCompJarInfo
  // when the key is not in the install jar
  private static OiisCompJarInfo _getCompJarInfo(String jarLocation,
                                                 String key,
                                                 boolean nullIfNotFound)
  {
    // The default is chosen before the lookup and is replaced only when the cached map holds the
    // key, so a missing jar or key gives either null or a fresh empty info on each call.
    OiisCompJarInfo retVal = 
      nullIfNotFound ? null : new OiisCompJarInfo();

    // lazy loading of the Jar...
    loadInstallJar(jarLocation);
    
    // After loadInstallJar the map is present even if reading the jar failed, in which case it may
    // be empty.
    Map<String, OiisCompJarInfo> map = _installJarsCache.get(jarLocation);
    if (map != null) {
      OiisCompJarInfo cji = map.get(key);
      if (cji != null) {
        retVal = cji;
      }
    }    
    
    return retVal;
  }

  /**
   * Method to read/process the info of Install.jar for the given comp.
   * @return OiisCompJarInfo object
   */
  public static OiisCompJarInfo getCompJarInfo(String sJarLocation,
                                               OiiiInstallCompInvEntry cEntry, boolean nullIfNotFound)
  {
    // Uses the same key scheme as the stage-entry overload, applied to an installed component
    // entry, which is marked when an actions class is found.
    String key =  COMPONENTS_DIR + 
                  cEntry.getName().replace(".", "/") + "/v" + cEntry.getVersion().getVerString()
                  .replace(".", "_");
    OiisCompJarInfo retVal = _getCompJarInfo(sJarLocation, key, nullIfNotFound);
    if (retVal != null && retVal.getActionsClass() != null) {
      cEntry.setHasActionsToPerform(true);
    }
    return retVal;
  }
  
  /**
   * Scans the jar at the given path once and fills a map from component directory to the class and
   * file names found there; a path already in the cache returns at once.
   */
  private static void loadInstallJar(String sJarLocation) {
    Map<String, OiisCompJarInfo> map = _installJarsCache.get(sJarLocation);
    if (map != null) {
      return; // install.jar is already loaded
    }

    map = new HashMap<String, OiisCompJarInfo>();
    // The map is cached before the jar is read, so a read error leaves an empty or partial map
    // that later lookups reuse; no second read is tried for that path.
    _installJarsCache.put(sJarLocation, map);

    // Collect the class and resource entries found under the Components dir
    ZipInputStream zin = null;
    try
    {
      zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(sJarLocation),
                    8192));
      ZipEntry ze;
      // Each matching file entry is split at its last slash into a component directory and a file
      // suffix; Components/a/b/v1_2/CompRes.class gives Components/a/b/v1_2 and /CompRes.class.
      while ((ze = zin.getNextEntry()) != null) {
        if (ze.isDirectory()) {
          continue;
        }
        String name = ze.getName();
        if (name.matches(COMPONENTS_REGEX)) {
          int idx = name.lastIndexOf("/");
          String currentComp = name.substring(0, idx);
          String suffix = name.substring(idx);
          
          // Files in a resources subdirectory belong to the parent component, so
          // Components/a/b/v1_2/resources/identifiers.xml is filed under Components/a/b/v1_2.
          if (currentComp.endsWith("/resources")) {
            idx = currentComp.lastIndexOf("/");
            currentComp = currentComp.substring(0, idx);              
          } 
          
          OiisCompJarInfo cji = map.get(currentComp);
          // An info object is created for every matching entry, even when its file name is none of
          // the four handled below, so such files still make the component's key present.
          if (cji == null) {
            cji = new OiisCompJarInfo();
            map.put(currentComp, cji);
          } 
          
          // Replacing slashes with dots keeps the length, so cutting at len - 6 drops the .class
          // suffix: Components/a/b/v1_2/CompRes.class becomes the class name
          // Components.a.b.v1_2.CompRes.
          int len = name.length();
          if (suffix.equals("/CompRes.class")) {
            String className = name.replaceAll("/", ".");
            className = className.substring(0, len - 6);
            cji.setResourcesClass(className);
            continue;
          }
          if (suffix.equals("/CompContext.class")) {
            String className = name.replaceAll("/", ".");
            className = className.substring(0, len - 6);
            cji.setContextClass(className);
            continue;
          }
          if (suffix.equals("/CompActions.class")) {
            String className = name.replaceAll("/", ".");
            className = className.substring(0, len - 6);
            cji.setActionsClass(className);
            continue;
          }
          if (suffix.equals("/identifiers.xml")) {
            cji.setIdentifiersXML(name);
            continue;
          }
        }
      }
    } catch (Exception e) {
      // Read errors are only logged and the method does not throw; callers see whatever entries
      // were gathered before the failure.
      _logger.severe("Trouble loading " + sJarLocation + ": " + e.getMessage());
      _logger.severe(StringUtil.getStackTrace(e));
    } finally {
      if (zin != null) {
        try {
          zin.close();
        } catch(IOException e) {}
      }
    }
    _logger.finest("loadInstallJar " + sJarLocation + " entries=" + map.size());
  }
  
    /**
     * Method to get the specified installer variable value.
     *
     * @param context The installer session context object
     * @param key The session experience variable name to be queried
     * @return The installer variable value as string
     */
    public static String getValue(OiicSessionContext context,
                                  String             key)
    {
        // A variable in the session context takes precedence; only when the context has no
        // variable of that name is the value taken from the user inputs, which may return null.
        OiisVariable var = context.getVariable(key);
        if ( null != var )
        {
            return var.getValueAsString();
        }
        else
        {
            return InputHandler.getInputs().getStringValue(key); 
        }
    }
    
    // Getter for stageInventory
    public static OiiiStageInventory getStageinventory() {
      return stageInventory;
    }

    // Setter for stageInventory
    public static void setStageinventory(OiiiStageInventory stageInventory) {
      OiixNextGenUtil.stageInventory = stageInventory;
    }

    /**
     * Uses run count 0, so no number is added to the jar name.
     */
    public static String getComponentInstallJarName(String compName)
    {
      return getComponentInstallJarName(compName, 0);
    }

    public static String getComponentInstallJarName(String compName, int runCount)
    {
      // A number is inserted before .jar only for a positive run count: comp with run 0 gives
      // comp_install.jar, and with run 2 gives comp_install2.jar.
      String installJar = INSTALL_JAR.replace(".jar", runCount>0 ? runCount + "" : "") + ".jar";

      return compName + "_" + installJar;
    }
    
    /**
     * Builds a name-to-string map from an enumeration of OiisVariable objects, calling setVariable
     * on each one first. Variables whose name or value string is null are left out, and a null or
     * empty enumeration gives an empty map. The enumeration is consumed, so a caller that needs it
     * again must fetch a new one.
     */
    public static Map<String, String> getVariablesMap(Enumeration variables)
      throws OiicInstallAPIException{
      Map<String, String> variableMap = new HashMap<String, String>();
      try{
      if(variables != null && variables.hasMoreElements()){
        while(variables.hasMoreElements()){
          // Every element must be an OiisVariable; any other element throws ClassCastException,
          // which is wrapped like other failures.
          OiisVariable variable = (OiisVariable)variables.nextElement();
          variable.setVariable();
          String name = variable.getName();
          String value = variable.getValueAsString();
          if(name != null && value != null){
            variableMap.put(name, value);
          }
        }
      }
      return variableMap;
    }
    catch(Exception e){
        throw new OiicInstallAPIException(e);
    }
    }
    
    /**
     * Creates an OiiiInstallCompInvEntry instance from an
     * OiiiStageCompInvEntry instance.
     * @param scie - the stage component inventory entry
     * @param m_instSession - the installer session reference
     * @param localLoc - the installation area location
     */
    public static OiiiInstallCompInvEntry getOiiiInstallCompInvEntry(OiiiStageCompInvEntry scie,
                                                                     OiicPullSession m_instSession,
                                                                     String localLoc,
                                                                     String prodHomeVal)
    {
        // Copies the stage entry's identity and metadata into a new install entry, and adds the
        // values that come from the session: the home index, the XML inventory location and the
        // installer versions.
        OiiiCompInstallID cid = scie.getCompInstallID();
        int homeIndex = m_instSession.getHomeIndex(cid);
        String xmlLocalLoc = m_instSession.getInstallAreaControl().getXMLCompRelativeLoc(cid,
                                                                                         homeIndex);
        
        OiiiInstallCompInvEntry icie = new OiiiInstallCompInvEntry(cid,
                                                                   localLoc,
                                                                   new Vector(),
                                                                   new Vector(),
                                                                   prodHomeVal);
        icie.setName(scie.getName());
        icie.setDescResourceId(scie.getDescResourceId());
        // A component for which isNOHComp is true gets home index 0; other components get the
        // index the session reports.
        icie.setOHIndex(cid.isNOHComp() ? 0 : homeIndex);
        icie.setInstallerVersion(OiicInstVersion.getInstallerVersion());
        icie.setDeinstallVersion(OiicInstVersion.getInstallerVersionForDeInstall());
        icie.setResourceBundle(scie.getResourceBundle());
        icie.setClonable(scie.isClonable());
        icie.setNoPreReq(scie.isNoPreReq());
        icie.setNoProdHome(scie.isNoProdHome());        
        icie.setCompProperties(scie.getCompProperties());
    
        OiicSessionContext sc = m_instSession.getSessionContext();
        // The session context must hold SELECTED_LANGUAGES with a String[] value; these languages
        // and the current platform narrow the stage file-size info down to what this install
        // copies.
        OiisVariable oLangs = sc.getVariable("SELECTED_LANGUAGES");
        String[] strLang = (String[]) oLangs.getValue();
        Vector vLangs = OiixLanguage.getLangsVector(strLang);
        // pass a single-element vector using the current platform
        Vector<Integer> vPlats = new Vector<Integer>(1);
        vPlats.addElement(OiixPlatform.getCurrentPlatform());

        // In clone mode the file-size info and the platform, language and destination index
        // mappings are not set on the entry.
        if (!m_instSession.isCloneMode()) 
        {
            OiisFileSizeInfo stageFileSizeInfo = scie.getFileSizeInfoEx();
            OiisFileSizeInfo installFileSizeInfo = 
                stageFileSizeInfo.getFileSizeInfoForInstall(vLangs, vPlats);
            icie.setFileSizeInfoEx(installFileSizeInfo);
            icie.setPlatIndexMapping(scie.getPlatIndexMapping());
            icie.setLangIndexMapping(scie.getLangIndexMapping());
            icie.setDestIndexMapping(installFileSizeInfo.getDestIndexMapping());
        }
        icie.setUpdateSiteLoc(scie.getUpdateSiteLoc());
        icie.setLocationInXMLInventory(xmlLocalLoc);
        icie.setDeps(scie.getDeps());
        icie.setDepInfo(scie.getDepInfo());
        icie.setJarName(scie.getJarName());
        icie.setStageVersion(scie.getStageVersion());
        icie.setHasActionsToPerform(scie.getHasActionsToPerform());        
        icie.setComponent(scie.getComponent());
        return icie;
    }
    
    /**
     * Return a patch for the given one-off
     * 
     * @param oneoff The one-off to get the patch from
     * @return The corresponding pach
     */
    public static Patch getPatch(OiiiInstallOneoffInvEntry oneoff) {
        // Builds a Patch marked installed from a one-off entry; a null bug list or base component
        // list gives an empty list, and missing prerequisites or languages leave those fields
        // unset rather than failing.
        Patch patch = new Patch();
        BugList bugList = new BugList();        
        List<String> bugs = new ArrayList<String>();
        List<ComponentReference> compRefs = new ArrayList<ComponentReference>();
        // Calendar.getInstance holds the current time, so a one-off without a timestamp gets the
        // time of this call as its install date.
        Calendar calendar = Calendar.getInstance();
        
        if (oneoff.getBugs() != null){
            bugs = new ArrayList<String>(oneoff.getBugs());
        }
        
        if (oneoff.getBaseComps() != null) {
            compRefs = getComponentsReferences(oneoff.getBaseComps());
        }
        // Bugs were copied into a new list above, so the patch does not hold the one-off's own
        // collection.
        bugList.setBugs(bugs.toArray(new String[0]));
        patch.setBugList(bugList);
        patch.setComponents(compRefs);
        // Patch dependencies are set here only when there is at least one prerequisite.
        if (null != oneoff.getPrereqs() && !oneoff.getPrereqs().isEmpty()) {
            Vector<String> patchesIds = new Vector<String>(oneoff.getPrereqs());
            patch.setPatchDependencies(new PatchDependencies(patchesIds.toArray(new String[0])));    
        }
        patch.setDescription(oneoff.getDescription());
        patch.setLocation(oneoff.getXMLInvLocation());
        patch.setPatchId(oneoff.getID());
        patch.setRollbackable(oneoff.isRollbackable());
        patch.setStatus(Status.installed);
        if (oneoff.getTimestamp() != null) {
            calendar.setTime(oneoff.getTimestamp());            
        }
        patch.setInstallDate(calendar);
        // The installer version recorded is that of the running installer, not one read from the
        // one-off.
        patch.setInstallerVersion(OiicInstVersion.getInstallerVersion().getVerString());
        patch.setUniquePatchId(oneoff.getUniqID());
        if (oneoff.getLangs() != null && !oneoff.getLangs().isEmpty()) {
            // Each java.util.Locale is wrapped in the gdr Locale type one for one, in the order
            // the one-off's collection returns them.
            List<Locale> locales = new ArrayList<Locale>(oneoff.getLangs());
            List<com.oracle.cie.gdr.dao.pch.Locale> localeDaos = new ArrayList<com.oracle.cie.gdr.dao.pch.Locale>();            
            com.oracle.cie.gdr.dao.pch.Locale localeDao = null;
            for (Locale locale : locales) {
                localeDao = new com.oracle.cie.gdr.dao.pch.Locale(locale);                
                localeDaos.add(localeDao);
            }
            patch.setLocales(localeDaos);
        }        
        return patch;
    }
    
    /**
     * Maps each component id and home pair to a reference by component name and version string;
     * the home part is dropped.
     */
    private static List<ComponentReference> getComponentsReferences(Vector<OiiiCompIdOhPair> compIds){
        List<ComponentReference> componentsReferences = new ArrayList<ComponentReference>(); 
        ComponentReference compRef = null;
        for (OiiiCompIdOhPair compId : compIds) {
            compRef = new ComponentReference(compId.getCompID().getName(), 
                                             compId.getCompID().getVersion().getVerString());
            componentsReferences.add(compRef);
        }
        return componentsReferences;
    }
    
    /**
     * For each component that getCompContextMap pairs with a context in the session, stores the
     * user-passed variables and then the context's own variables under the component's namespace,
     * then stores the exported ones without a namespace. Nothing happens when comps, the session
     * or its install vector is null. Any failure is logged and rethrown wrapped.
     */
    public static void initVariables(Set<Component> comps, OiicPullSession session)
                                                        throws OiicInstallAPIException{
        try{
            Vector<OiisCompInstallation> v = session!=null ? session.getCompInstallVector() : null;
            if(comps!=null && v!=null){
              Map<String, String> vars = getUserPassedVars();
              Map<Component, OiisCompContext> compContextMap = getCompContextMap(comps, session);
              for(Component component : compContextMap.keySet()){
                OiisCompContext context = compContextMap.get(component);
                VariableResolverService.getVariableResolverService().set(component.getNamespace(),vars);
                // getVariablesMap consumes its enumeration and calls setVariable on each variable,
                // so getAllVariables is called a second time below to walk the variables again for
                // the export check.
                Map<String, String> variableMap = getVariablesMap(context.getAllVariables());
                VariableResolverService.getVariableResolverService().set(component.getNamespace(),variableMap);
                
                Enumeration variables = context.getAllVariables();
                
                   if(variables != null && variables.hasMoreElements()){
                     Map<String, String> exportedVariableMap = new HashMap<String, String>();
                     while(variables.hasMoreElements()){
                       OiisVariable variable = (OiisVariable)variables.nextElement();
                       if(variable.getExported()){
                         String name = variable.getName();
                         if(name != null){
                           // Exported values are taken from the map just built, so an exported
                           // variable whose value string was null is not exported.
                           String value = variableMap.get(name);
                           if(value != null){
                             exportedVariableMap.put(name, value);
                           }
                         }
                       }
                     }
                     // Unlike the two calls above, this call has no namespace; it runs once for
                     // each component whose context has any variables.
                     VariableResolverService.getVariableResolverService().set(exportedVariableMap);
                  }
              }
            }
        }
        catch(Exception e){
          _logger.warning(StringUtil.getStackTrace(e));
            throw new OiicInstallAPIException(e);
        }        
    }
    
    /**
     * Pairs each installation context in the session with the first component of the same name and
     * version string. Contexts with no match are skipped, and when two contexts match one
     * component the later one replaces the earlier. Returns an empty map when comps, the session
     * or its install vector is null.
     */
    public static Map<Component, OiisCompContext> getCompContextMap( Set<Component> comps, OiicPullSession session ) {
        Map<Component, OiisCompContext> compContextMap = new HashMap<Component, OiisCompContext>();
        
        Vector<OiisCompInstallation> v = session!=null ? session.getCompInstallVector() : null;
        if(comps!=null && v!=null){
          for(OiisCompInstallation o : v){
            OiisCompContext context = o.getContext();          
            Component component = null;
            for(Component comp : comps){
              if(comp.getName().equals(context.getCompInstallID().getName()) &&
                 comp.getVersion().equals(context.getCompInstallID().getVersion().getVerString())){
                component = comp;
                break;
              }
            }
            if(component!=null){
              compContextMap.put(component, context);
            } 
          }
        }
        
        return compContextMap;
    }
    
    /**
     * Asks ComponentHelper for each component's symbol variables and adds each one as a new
     * session variable with advice turned off. The session must not be null when comps is
     * non-null, and a component is skipped while the session context is null. Failures are logged
     * and rethrown wrapped.
     */
    public static void initCompSessionVariables(Set<Component> comps, OiicPullSession session)
                                                                 throws OiicInstallAPIException{
        try{
            if(comps!=null){
                VariableResolverService variableResolver = VariableResolverService.getVariableResolverService();
                for(Component component : comps){
                    OiicSessionContext sessionContext = session.getSessionContext();
                    if(sessionContext != null){
                        Map<String, String> componentVariables = 
                            ComponentHelper.getInstance().getComponentSymbolVariables(component, variableResolver);
                        for(String key : componentVariables.keySet()){
                            OiisVariable variable = new OiisVariable(sessionContext, key);
                            variable.setValue(componentVariables.get(key));
                            variable.setAdvice(false);
                            sessionContext.addVariable(variable);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            _logger.warning(StringUtil.getStackTrace(e));
            throw new OiicInstallAPIException(e);
        }
    }
    
    /**
     * True only when the home's inventory reports at least one installed distribution; a null or
     * empty list, or an InventoryException while reading it, gives false.
     */
    public static boolean isNextGenOracleHome(File homeDir){
      try{
        OracleHomeInventory ohInventory = InventoryFactory.getOracleHomeInventory(homeDir);
        Collection<Distribution> installedDistributions = ohInventory.getInstalledDistributions();
        
          if (null == installedDistributions || installedDistributions.isEmpty()){
              return false;
          }
          else{
              return true;
          }
      }
      catch(InventoryException e){
          return false;
      }
    }
    
    /**
     * Publishes every user input that has a value to the variable resolver, without a namespace.
     */
    public static void addUserVariablesToObjectStore(){
      Map<String, String> vars = getUserPassedVars();
      VariableResolverService.getVariableResolverService().set(vars);
    }
    
    /**
     * Collects the valid input variables whose value is not null, keyed by name, each with its
     * string form.
     */
    private static Map<String, String> getUserPassedVars() {
      Map<String, String> vars = new HashMap<String, String>();
      for(Variable var : InputHandler.getInputs().getValidVariables().values()){
        if(var.getValue() != null){
          vars.put(var.getName(), var.getStringValue());
        }
      }
      return vars;
    }
    
    /**
     * Checks if the ORACLE_HOME name or location is already used in inventory.xml
     *
     * @param sName Oracle Home name
     * @param sLoc Oracle Home location
     * @return true if name or location is already used by another Oracle Home
     *         in inventory.xml
     */
    public static boolean isConflictingHomeNextGen(String sName, String sLoc)
    {
        // Checks the location first and the name second. Each failing check overwrites msg, so the
        // message shown comes from the last check that failed, and at most one error alert
        // appears. Returns true when a conflict is found. The name check compares canonical paths,
        // while the location lookup uses the path as given.
        boolean isOK = true;
        String msg = null;
        String args[] = new String[4];
        String canonical = Util.getCanonicalPath(sLoc);

        // Check to see if location already exist
        OiiiOracleHomeInfo sameLocHome = NextGenInventoryUtil.getHomeWithLocation(sLoc);

        if (sameLocHome != null)
        {
            // A home registered at this location with a type other than 0 conflicts, whatever its
            // name.
            if (isOK && (sameLocHome.getHomeType() != 0))
            {
                isOK = false;
                args[0] = OiiiOracleHomeInfo.getHomeTypeString(sameLocHome.getHomeType());
                args[1] = sameLocHome.getName();
                args[2] = sameLocHome.getLocation();
                args[3] = sLoc;
                msg = OiixResourceBundle.getString("S_ERR_CONFLICTING_HOME_LOC", args);
            }

            // Check whether the home name matches the home with given location
            if (isOK && !sameLocHome.getName().equalsIgnoreCase(sName))
            {
                // Reached only when the type check above passed: the same location registered
                // under a different name, compared ignoring case, counts as a name conflict.
                isOK = false;
                args[0] = OiiiOracleHomeInfo.getHomeTypeString(sameLocHome.getHomeType());
                args[1] = sameLocHome.getName();
                args[2] = sameLocHome.getLocation();
                args[3] = sLoc;
                msg = OiixResourceBundle.getString("S_ERR_CONFLICTING_HOME_NAME", args);
            }
        }

        // Check to see if home name already exist
        OiiiOracleHomeInfo sameNameHome = NextGenInventoryUtil.getHomeWithName(sName);

        if (sameNameHome != null)
        {
            // A home with this name and a type other than 0 conflicts.
            if (isOK && (sameNameHome.getHomeType() != 0))
            {
                isOK = false;
                args[0] = OiiiOracleHomeInfo.getHomeTypeString(sameNameHome.getHomeType());
                args[1] = sameNameHome.getName();
                args[2] = sameNameHome.getLocation();
                args[3] = sName;
                msg = OiixResourceBundle.getString("S_ERR_CONFLICTING_HOME_NAME", args);
            }

            // This check does not test isOK, so when the name is registered at a different
            // canonical path its message replaces any earlier one.
            if (!Util.getCanonicalPath(sameNameHome.getLocation()).equals(canonical))
            {
                isOK = false;
                args[0] = OiiiOracleHomeInfo.getHomeTypeString(sameNameHome.getHomeType());
                args[1] = sameNameHome.getName();
                args[2] = sameNameHome.getLocation();
                args[3] = sName;

                msg = OiixResourceBundle.getString("S_ERR_CONFLICTING_HOME_NAME", args);
            }
        }
        if (!isOK){
            OiifmAlert.displayError(msg);
        }
      return !isOK;
    }

  
    /**
     * Validate the ORACLE_HOME location to see if it is usable.
     *
     * @parm sLoc - location to be validated
     */
    public static boolean isValidHomeLoc(String sLoc, boolean allowNonEmptyDestination, OiisVariableOwner vo)
            throws IOException
    {
        // A missing path, a path that exists but is neither a file nor a directory, and an empty
        // directory are accepted, while a plain file throws IOException. A non-empty directory not
        // registered in the inventory throws when allowNonEmptyDestination is false, and otherwise
        // is accepted only if warnForcedInstall says to proceed. A registered location is always
        // accepted, with at most an info log line in install mode.
        boolean bValidLoc = true;

        File fLoc = new File(sLoc);

        if (!fLoc.exists()) // OK if location does not exist
        {
            return true;
        }

        if (fLoc.isFile()) // Give error message and get out
        {
            String sMsg = OiixResourceBundle.getString("S_ERR_FILENAME_SPECIFIED",
                                                                  new String[] { sLoc });
            throw new IOException(sMsg);
        }

        if (!fLoc.isDirectory())
        {
            // I guess things will be Ok.
            // If the user specified dev special files, then I cannot dectect that
            _logger.finest("isValidHomeLoc(" + sLoc + ")=true");
            return true;
        }

        // list returns null when the directory cannot be read, and that case is treated the same
        // as an empty directory.
        String[] dirList = fLoc.list();

        // The home location exists.

        if (dirList == null || dirList.length == 0)
        { // Location exists but no files in it
            return true;
        }

        // Check to see if it was precisely in inventory
        OiiiOracleHomeInfo ohi = NextGenInventoryUtil.getHomeWithLocation(sLoc);
        if (ohi == null)
        {
            // The branches below behave the same; whether an inventory subdirectory exists only
            // selects which branch runs, and both use the same error and warning keys.
            File fInvLocation = new File(sLoc, "inventory");
            if (fInvLocation.isDirectory())
            {
                String sArgs[] = new String[] { sLoc };
                // Complain if we are not overriding existing home location
                if (!allowNonEmptyDestination)
                {
                    throw new IOException(OiixResourceBundle.getString("S_ERR_NONEMPTY_HOME_SPECIFIED",
                        sArgs));
                }
                String warningMsg = OiixResourceBundle.getString("S_WARNING_NONEMPTY_HOME_SPECIFIED", sArgs);
                boolean bProceed = warnForcedInstall(warningMsg);
                if (!bProceed){
                    bValidLoc = false;
                }
            }
            else
            { // location is a non-empty directory
                String sArgs[] = new String[] { sLoc };
                // Complain if we are not overriding existing home location
                if (!allowNonEmptyDestination)
                {
                    throw new IOException(OiixResourceBundle.getString("S_ERR_NONEMPTY_HOME_SPECIFIED",
                        sArgs));
                }
                String warningMsg = OiixResourceBundle.getString("S_WARNING_NONEMPTY_HOME_SPECIFIED", sArgs);
                boolean bProceed = warnForcedInstall(warningMsg);
                if (!bProceed){
                    bValidLoc = false;
                }
            } // not a inventory location
        } // ohi == null
        else
        {
          // Only in install mode is a registered home checked for its properties file; a missing
          // file is logged at info level and does not change the result.
          if ( vo.getSession().isInstallMode() )
          {
            // check if there is an oracle_home.properties file in the area
            String sOHPropLoc = OiiiInstallAreaControl.getOHPropertiesFileLoc(sLoc);
            File f = new File(sOHPropLoc);
            if (!f.exists())
            {
              String sSHLoc = "";
              // Without a FROM_LOCATION variable in this owner's scope, the shiphome path in the
              // message stays empty; with one, the path is shiphomeproperties.xml in the parent of
              // the standardized location.
              OiisVariable oFromLoc = vo.getVariable("FROM_LOCATION");
              // check if from location variable is defined in this varableOwner scope
              // if it's not then SHPropFileLoc will be empty
              if ( oFromLoc != null )
              {
                String sLocation = (String)oFromLoc.getValue();
                String sStageDir = OiixPathOps.getParentDir(OiixPathOps.getStandardForm(sLocation));
                sSHLoc = OiixPathOps.concatPath(sStageDir, "shiphomeproperties.xml");
              }
              
              String sMsg = OiixResourceBundle.getString("oracle.sysman.oii.oiir.OiirRuntimeRes", "OIIFW1001",
                  new Object[]{sLoc, sSHLoc});

              _logger.info(sMsg);
            }
          }
        }
        
        return bValidLoc;
    }

    /**
     * In graphical mode, asks to user to confirm the action
     * @param sWarningMsg warning message
     * @return true if the action should be performed
     */
    public static boolean warnForcedInstall(String sWarningMsg)
    {
        // Returns true unless a confirmation dialog is shown and returns 2. The dialog appears
        // only in non-silent mode when the oracle.installer.force property is not set; with force
        // set, the action always proceeds and the force option is logged.
        boolean shouldProceed = true;

        boolean bGUI = !OiicPullSession.isSilentMode();

        // force option: no confirmation is asked
        boolean bForce = Boolean.getBoolean("oracle.installer.force");
    
        if (!bForce && bGUI)
        {
            int result = OiifmAlert.displayAlert(OiixResourceBundle
                .getString("S_WARNING"), sWarningMsg, 30, 3, 1, 10);
            if (result == 2)
            {
                shouldProceed = false;
            }
        }

        if (bForce)
        {
            _logger.info(OiixResourceBundle.getString("S_LOG_FORCE_OPTION"));
        }

        return shouldProceed;
    }
}
