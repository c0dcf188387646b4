package oracle.sysman.nextgen.clone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Started from a clone archive (java -jar archive.jar &lt;folder&gt;): unpacks the Oracle home it
 * holds (the entries under oracleHome/) into the folder. It uses only the JDK, as the archive
 * carries no other classes.
 */
public class CloneLauncher {
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: java -jar <clone archive> <folder>");
      // Exits before the archive is opened.
      System.exit(1);
    }
    // The archive is the jar this class was loaded from.
    File archive = new File(CloneLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // Canonical, so the containment check below compares resolved paths.
    File home = new File(args[0]).getCanonicalFile();
    try (JarFile jar = new JarFile(archive)) {
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (entry.getName().startsWith("oracleHome/") && !entry.isDirectory()) {
          // For example, oracleHome/bin/run becomes <folder>/bin/run; a name with ".." is resolved
          // here and refused below if it leaves the folder.
          File out = new File(home, entry.getName().substring("oracleHome/".length())).getCanonicalFile();
          if (!out.toPath().startsWith(home.toPath())) {
            throw new IOException("The entry " + entry.getName() + " lies outside of " + home);
          }
          // Directory entries are skipped, so each file's folders are made here.
          out.getParentFile().mkdirs();
          extract(jar, entry, out);
        }
      }
    }
  }

  /**
   * Writes the entry of the jar to the file, replacing it.
   */
  public static void extract(JarFile jar, JarEntry entry, File out) throws IOException {
    try (InputStream in = jar.getInputStream(entry)) {
      Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
