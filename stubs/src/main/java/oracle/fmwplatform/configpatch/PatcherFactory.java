// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: hands out configuration patchers for a domain.
package oracle.fmwplatform.configpatch;

import java.util.Map;

import oracle.fmwplatform.configpatch.exception.ConfigPatchFactoryException;

public class PatcherFactory
{
    public static ConfigurationPatcher getAPIInstance(Map<String, Object> instanceParams) throws ConfigPatchFactoryException
    {
        return new ConfigurationPatcher(instanceParams);
    }

    public static void closeAPIInstance(ConfigurationPatcher patcher) throws ConfigPatchFactoryException
    {
        if (patcher == null)
        {
            throw new ConfigPatchFactoryException("No configuration patcher to close.");
        }
    }
}
