package oracle.glcm.opatch.common.api.install;

import java.nio.file.Path;
import java.util.Map;

/**
 * A component that a patch brings.
 */
public interface PatchComponentInfo extends ComponentInfo {
    /**
     * Home files of the component mapped to their source files in the patch.
     */
    Map<Path, Path> getPatchFilePaths();
}
