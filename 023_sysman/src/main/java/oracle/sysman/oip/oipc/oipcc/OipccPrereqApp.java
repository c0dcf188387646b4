package oracle.sysman.oip.oipc.oipcc;

import oracle.sysman.nextgen.NextGenInstallerException;

/**
 * The prerequisite checker program, run for a caller (named) with the checker's command line
 * (-prereqConfigLoc, -entryPoint, ...). Its rules engine (the Oipcp and Oipch classes) is not part
 * of this build, so it refuses to start, and no check runs.
 */
public class OipccPrereqApp
{
    private String caller;
    private int exitCode = 1;

    public OipccPrereqApp(String caller)
    {
        this.caller = caller;
    }

    public void initialize(String[] args) throws NextGenInstallerException
    {
        throw new NextGenInstallerException("The prerequisite checks requested by " + caller
                                            + " are not available in this installer.");
    }

    public void executePrereqs()
    {
    }

    public int getExitCode()
    {
        return exitCode;
    }
}
