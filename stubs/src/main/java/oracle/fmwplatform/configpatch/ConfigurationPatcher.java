// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: runs the configuration actions of patches (those of the execution mode's category)
// in a domain, given by DOMAIN_HOME or by TOPOLOGY and TARGET_DOMAIN. Applying an action appends
// "ocp apply <patch> <action> <mode>" to the domain's call record calls.log.
package oracle.fmwplatform.configpatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import oracle.fmwplatform.envspec.model.topology.Domain;
import oracle.fmwplatform.envspec.model.topology.Topology;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchConfigAction;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;

public class ConfigurationPatcher
{
    private final Map<String, Object> _instanceParams;

    ConfigurationPatcher(Map<String, Object> instanceParams)
    {
        _instanceParams = instanceParams;
    }

    public ConfigPatchResult apply(Map<String, Object> executionParams)
    {
        return run(executionParams, true);
    }

    public ConfigPatchResult analyze(Map<String, Object> executionParams)
    {
        return run(executionParams, false);
    }

    private String domainHome()
    {
        Object topology = _instanceParams.get("TOPOLOGY");
        if (topology instanceof Topology)
        {
            for (Domain domain : ((Topology) topology).getDomains())
            {
                if (domain.getId().equals(_instanceParams.get("TARGET_DOMAIN")))
                {
                    return domain.getPath();
                }
            }
            return null;
        }
        return (String) _instanceParams.get("DOMAIN_HOME");
    }

    @SuppressWarnings("unchecked")
    private ConfigPatchResult run(Map<String, Object> executionParams, boolean apply)
    {
        ConfigPatchResult result = new ConfigPatchResult();
        String domainHome = domainHome();
        if (domainHome == null || !new File(domainHome, "config/config.xml").isFile())
        {
            result.fail(new IOException("No domain at " + domainHome));
            return result;
        }
        String mode = "MODE_ONLINE".equals(executionParams.get("EXECUTION_MODE")) ? "ONLINE" : "OFFLINE";
        List<Patch> patches = (List<Patch>) executionParams.get("PATCH_LIST");
        try (Writer record = new FileWriter(new File(domainHome, "calls.log"), true))
        {
            for (Patch patch : patches)
            {
                List<PatchDeployArtifact> artifacts = patch.getPatchDeployArtifacts();
                if (artifacts == null)
                {
                    continue;
                }
                for (PatchDeployArtifact artifact : artifacts)
                {
                    for (PatchConfigAction action : artifact.getPatchConfigAction())
                    {
                        List<String> categories = action.getCategory();
                        if (categories != null && !categories.isEmpty() && !categories.stream().anyMatch(mode::equalsIgnoreCase))
                        {
                            continue;
                        }
                        if (apply)
                        {
                            record.write("ocp apply " + patch.getPatchId() + " " + action.getId() + " " + mode + "\n");
                        }
                        result.getAllResults().add(new ActionResult(patch.getPatchId(), action.getId(),
                            apply ? ActionResult.ReasonCode.APPLIED : ActionResult.ReasonCode.ANALYZED, mode, null));
                    }
                }
            }
        }
        catch (IOException e)
        {
            result.fail(e);
        }
        return result;
    }
}
