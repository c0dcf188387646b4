package oracle.sysman.nextgen.utils;

import com.oracle.cie.nextgen.common.utils.JavaHomeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Java homes an installation may use: those the home ships (oracle_common/jdk, jdk),
 * then the one running the installer.
 */
public class JavaHomeUtils {
  /**
   * The order sets preference: oracle_common/jdk comes before jdk.
   */
  private static final String[] HOME_JDKS = { "oracle_common" + File.separator + "jdk", "jdk" };

  public static List<String> getCandidateJavaHomes(String oracleHome) {
    List<String> candidates = new ArrayList<String>();
    if (oracleHome != null) {
      for (String jdk : HOME_JDKS) {
        // The home is trimmed, so whitespace around it does not hide a JDK.
        File dir = new File(oracleHome.trim(), jdk);
        if (JavaHomeHelper.isJavaHome(dir)) {
          candidates.add(dir.getAbsolutePath());
        }
      }
    }
    // The running Java home always comes last. A null home gives only this one.
    File running = new File(System.getProperty("java.home"));
    if (JavaHomeHelper.isJavaHome(running)) {
      candidates.add(running.getAbsolutePath());
    }
    return candidates;
  }
}
