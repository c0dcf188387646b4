package oracle.sysman.nextgen.wizard.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.sysman.nextgen.wizard.InventoryException;
import oracle.sysman.oii.oiix.OiixNextGenUtil;

/**
 * Checks the home an installation goes to.
 */
public class OracleHomeHelper {
  /**
   * The home must be given as an absolute path, and not be a file.
   */
  public static void validateOracleHome(String oracleHome) throws InventoryException {
    // Null and blank are refused before any file check.
    if (oracleHome == null || oracleHome.trim().isEmpty()) {
      throw new InventoryException("The Oracle home location was not given (ORACLE_HOME).");
    }
    // The trimmed path is checked, but the messages quote the path as it was given.
    File home = new File(oracleHome.trim());
    if (!home.isAbsolute()) {
      throw new InventoryException("The Oracle home location " + oracleHome + " is not an absolute path.");
    }
    // Only an existing regular file is refused; a path that does not exist yet passes, so the home
    // can be created later.
    if (home.isFile()) {
      throw new InventoryException("The Oracle home location " + oracleHome + " is a file.");
    }
  }

  /**
   * The home of the session must be new (missing or empty) or a home of this kind of installer,
   * one with a distribution installed.
   */
  public static void checkInventoryCompatibility(InstallerSession session) throws InventoryException {
    File home = session.getHomeDir();
    // A missing home, or one that is not a directory, is accepted here without further checks.
    if (home == null || !home.isDirectory()) {
      return;
    }
    String[] entries = home.list();
    // File.list returns null on an I/O error, and the home is then treated as empty and accepted.
    // A non-empty home must be recognised by OiixNextGenUtil as one of this installer's homes.
    if (entries != null && entries.length > 0 && !OiixNextGenUtil.isNextGenOracleHome(home)) {
      throw new InventoryException("The Oracle home " + home
          + " is not empty and holds no installation this installer can add to.");
    }
  }

  /**
   * The ids of the languages the home of the session has: homes record only their base language,
   * English, which a home with installed components has; a new home has none.
   */
  public static Set<Integer> gatherInstalledLanguages(InstallerSession session)
      throws IOException, DataHandlerException, GdrException {
    Set<String> names = new HashSet<String>();
    File home = session.getHomeDir();
    // English counts as installed only for a valid home with at least one installed component.
    if (home != null && Home.isValidHome(home.toPath()) && !Home.getHome(home).getInstalledComponents().isEmpty()) {
      names.add(Locale.ENGLISH.toString());
    }
    // For a new home the name set is empty, and so is the set of ids asked for.
    return LocaleInfoHelper.getInstance().getLocaleIds(names).keySet();
  }

  /**
   * The languages the installation is for that the home lacks, comma separated; "" when none.
   */
  public static String gatherNotInstalledLanguages(InstallerSession session)
      throws IOException, DataHandlerException, GdrException {
    Set<Integer> installed = gatherInstalledLanguages(session);
    StringBuilder missing = new StringBuilder();
    for (Map.Entry<Integer, Locale> e : LocaleInfoHelper.getInstance()
        .getLocaleIds(session.getServiceHolder().getLocaleService().getLocales()).entrySet()) {
      if (!installed.contains(e.getKey())) {
        // Joined with commas and no spaces, in the order the map gives. For example, asking for
        // English, French and German with English installed gives "fr,de".
        missing.append(missing.length() > 0 ? "," : "").append(e.getValue());
      }
    }
    return missing.toString();
  }
}
