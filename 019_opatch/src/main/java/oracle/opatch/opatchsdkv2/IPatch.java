package oracle.opatch.opatchsdkv2;

import java.nio.file.Path;

/**
 * A patch handed to an OPatchSDKv2 session: its id and where it lies on disk.
 */
public interface IPatch {

    /**
     * Identifies the patch within the session.
     */
    String getPatchId();

    Path getLocation();
}
