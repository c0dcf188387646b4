package oracle.opatch;

import java.io.File;

/**
 * Middleware domain operations of 'opatch util': starting and stopping the domain's servers
 * with the domain's own scripts. Deploying and the SOA composite operations need the
 * middleware client, which this OPatch does not have.
 */
public class FMWHandler
{
    private static void runDomainScript(String script)
    {
        String domainDir = OPatchFmwEnv.getFmwDomainDir();
        if (domainDir == null || domainDir.equals(""))
            throw new RuntimeException("No middleware domain is given.");
        String ext = OPatchEnv.isWindows() ? ".cmd" : ".sh";
        String path = domainDir + File.separator + "bin" + File.separator + script + ext;
        if (!new File(path).isFile())
            throw new RuntimeException("The domain script \"" + path + "\" does not exist.");
        SystemCall.ExecReturn ret = SystemCall.runtimeExec(new String[] { path }, domainDir);
        if (!ret.isOK())
            throw new RuntimeException("\"" + path + "\" failed: " + ret.getErrorMessage());
    }

    private static void unavailable(String what)
    {
        throw new UnsupportedOperationException("'" + what + "' needs the middleware client, which is not available.");
    }

    public static void start()
    {
        runDomainScript("startWebLogic");
    }

    public static void stop()
    {
        runDomainScript("stopWebLogic");
    }

    public static void deploy()
    {
        unavailable("deploy");
    }

    public static void undeploy()
    {
        unavailable("undeploy");
    }

    public static void startComposite()
    {
        unavailable("startComposite");
    }

    public static void stopComposite()
    {
        unavailable("stopComposite");
    }

    public static void listComposites()
    {
        unavailable("listComposites");
    }
}
