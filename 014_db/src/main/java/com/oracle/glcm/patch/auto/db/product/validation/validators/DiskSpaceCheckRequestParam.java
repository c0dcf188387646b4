package com.oracle.glcm.patch.auto.db.product.validation.validators;

import java.io.Serializable;
import java.util.Map;

/**
 * What a disk space check for out-of-place patching is asked: the size of the patch, the clone
 * homes to create on each host (host -> original home -> clone home), and the file the result is
 * written to when the check runs in another process.
 */
public class DiskSpaceCheckRequestParam implements Serializable {
    /**
     * The request crosses processes as a serialized file, so both sides need the same class shape.
     */
    private static final long serialVersionUID = 1L;

    private final long patchSize;
    /**
     * Kept as given, not copied.
     */
    private final Map<String, Map<String, String>> hostWithHomes;
    /**
     * Read only when the check runs as its own program; checkDiskSpace ignores it.
     */
    private final String responseObjectLocation;

    public DiskSpaceCheckRequestParam(long patchSize, Map<String, Map<String, String>> hostWithHomes,
            String responseObjectLocation) {
        this.patchSize = patchSize;
        this.hostWithHomes = hostWithHomes;
        this.responseObjectLocation = responseObjectLocation;
    }

    public long getPatchSize() {
        return patchSize;
    }

    public Map<String, Map<String, String>> getHostWithHomes() {
        return hostWithHomes;
    }

    public String getResponseObjectLocation() {
        return responseObjectLocation;
    }
}
