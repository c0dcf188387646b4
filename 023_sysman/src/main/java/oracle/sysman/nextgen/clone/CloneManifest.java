package oracle.sysman.nextgen.clone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The manifest of a clone archive: the archive starts CloneLauncher when run as a jar.
 */
public class CloneManifest {
  /**
   * Writes META-INF/MANIFEST.MF under the folder.
   */
  public void createManifestForCloneInTmpFolder(File folder) throws IOException {
    Manifest manifest = new Manifest();
    // The written manifest starts with its version line, followed by Main-Class.
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // Makes java -jar on the archive start CloneLauncher.
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, CloneLauncher.class.getName());
    File metaInf = new File(folder, "META-INF");
    // An existing folder is accepted; one that cannot be made fails before anything is written.
    if (!metaInf.isDirectory() && !metaInf.mkdirs()) {
      throw new IOException("Cannot create " + metaInf);
    }
    // Replaces any manifest already in the folder.
    try (OutputStream out = new FileOutputStream(new File(metaInf, "MANIFEST.MF"))) {
      manifest.write(out);
    }
  }
}
