package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only, for listing the patch directories inside a parent location.
 */
public class FilterDirectories implements FileFilter {

    /**
     * Plain files and missing paths are rejected, and isDirectory follows symbolic links.
     */
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
