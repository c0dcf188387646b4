package oracle.glcm.cas.content.api.out;

import java.nio.file.Path;

/**
 * A file of the home that the repository does not track.
 */
public interface BlackListFile {
    /**
     * A path within the home.
     */
    Path getFilePath();
}
