// Stands in for the BI Applications patch framework entry point that deploys BI Publisher
// artifacts, which is not available here.
package oracle.as.biapps.patch.framework.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Deploying copies each listed file from the exploded patch into the target home at the same
 * relative path; undeploying deletes it from the home.
 */
public class OpatchEntryPoint {

    private OpatchEntryPoint() {
    }

    /**
     * Fails unless the home is a writable folder and every listed file is in the patch.
     */
    public static void checkDeploymentCanProceed(File home, File patchRoot, String[] relativePaths,
                                                 String patchID, Properties interview) throws IOException {
        if (!home.isDirectory() || !home.canWrite()) {
            throw new IOException("BI home " + home + " is not a writable directory");
        }
        for (String rel : relativePaths) {
            if (!new File(patchRoot, rel).isFile()) {
                throw new IOException("Patch " + patchID + " has no file " + rel + " under " + patchRoot);
            }
        }
    }

    /**
     * Copies every listed file from the patch into the home.
     */
    public static void deploy(File home, File patchRoot, String[] relativePaths,
                              String patchID, Properties interview) throws IOException {
        checkDeploymentCanProceed(home, patchRoot, relativePaths, patchID, interview);
        for (String rel : relativePaths) {
            Path target = new File(home, rel).toPath();
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(new File(patchRoot, rel).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes every listed file from the home; files already gone are skipped.
     */
    public static void undeploy(File home, File patchRoot, String[] relativePaths,
                                String patchID, Properties interview) throws IOException {
        for (String rel : relativePaths) {
            Files.deleteIfExists(new File(home, rel).toPath());
        }
    }
}
