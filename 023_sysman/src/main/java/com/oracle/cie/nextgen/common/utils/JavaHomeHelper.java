package com.oracle.cie.nextgen.common.utils;

import java.io.File;

/**
 * Tells Java homes: folders holding bin/java (bin/java.exe on Windows).
 */
public class JavaHomeHelper {
  public static boolean isJavaHome(File dir) {
    // Both names are checked on every OS.
    return new File(dir, "bin" + File.separator + "java").isFile()
        || new File(dir, "bin" + File.separator + "java.exe").isFile();
  }

  /**
   * The Java home the folder stands for: itself, or the JDK holding it when it is the JDK's jre
   * folder.
   * @throws JavaHomeException when neither holds a Java
   */
  public static String getValidCandidateJavaHome(String candidate) throws JavaHomeException {
    File dir = new File(candidate.trim()).getAbsoluteFile();
    // The JDK wins over its jre folder: "/opt/jdk/jre" gives "/opt/jdk" when /opt/jdk/bin/java
    // exists, even if the jre has its own java.
    if (dir.getName().equals("jre") && dir.getParentFile() != null && isJavaHome(dir.getParentFile())) {
      return dir.getParent();
    }
    if (isJavaHome(dir)) {
      return dir.getPath();
    }
    throw new JavaHomeException("The folder " + candidate + " is not a Java home (it has no bin/java).");
  }
}
