// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a failure to hand out or close a configuration patcher.
package oracle.fmwplatform.configpatch.exception;

public class ConfigPatchFactoryException extends Exception
{
    public ConfigPatchFactoryException(String message)
    {
        super(message);
    }
}
