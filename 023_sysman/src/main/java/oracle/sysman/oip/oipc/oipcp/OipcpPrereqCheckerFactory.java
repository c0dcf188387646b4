package oracle.sysman.oip.oipc.oipcp;

import oracle.sysman.oip.oipc.oipcu.OipcuPrereqProps;

/**
 * Gives the prerequisite checker for a configuration.
 */
public class OipcpPrereqCheckerFactory
{
    private OipcpPrereqCheckerFactory()
    {
    }

    /**
     * A new checker of the configuration; call its initialize before use.
     */
    public static OipcpPrereqChecker getPrereqChecker(OipcuPrereqProps props)
    {
        // Each call makes a separate checker with its own configuration, listeners and summary.
        return new OipcpPrereqChecker(props);
    }
}
