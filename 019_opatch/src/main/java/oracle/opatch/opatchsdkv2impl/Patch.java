package oracle.opatch.opatchsdkv2impl;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdkv2.IPatch;

/**
 * OPatchSDKv2 patch backed by an OPatchSDK patch.
 */
public class Patch implements IPatch {
    private final OPatchPatch raw;

    public Patch(OPatchPatch raw) {
        this.raw = raw;
    }

    /**
     * The OPatchSDK patch this one stands for.
     */
    public OPatchPatch getRaw() {
        return raw;
    }

    @Override
    public String getPatchId() {
        return raw.getPatchId();
    }

    @Override
    public Path getLocation() {
        // A new Path is built from the string location on every call. Paths.get throws
        // InvalidPathException if the string is not a valid path.
        return Paths.get(raw.getPatchLocation());
    }
}
