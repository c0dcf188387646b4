package oracle.opatch.opatchfafmw;

/**
 * Data structures of the middleware metadata of a patch.
 */
public class OPatchFmwDS {
    /**
     * A holder of nested types only; it has no instances.
     */
    private OPatchFmwDS() {
    }

    /**
     * One deployment entry of a patch (etc/config/deploy.xml).
     */
    public static class DeployDS {
    }
}
