package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * What a patch deploys into a domain: its configuration actions and how much uptime patching it
 * allows.
 */
public interface PatchDeployArtifact
{
    List<PatchConfigAction> getPatchConfigAction();

    /**
     * The uptime option is a plain string; no values are fixed here.
     */
    String getPatchUptimeOption();
}
