/*
 * Every operation reads the domain folder or the patch location from OPatchFmwEnv. Server
 * operations run a script from the domain's bin folder. Composite operations first get a manager
 * through soaServer, which fails unless the SOA platform is ready. Composites are addressed as
 * default/NAME!REVISION, taken either from the patch's jar file names or from the composite name
 * and revision OPatchFmwEnv holds. Checked failures are rethrown as RuntimeException carrying the
 * original message and cause.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.integration.platform.blocks.deploy.CompositeDeploymentService;
import oracle.opatch.opatchfafmw.SOACompositeManager;
import oracle.opatch.opatchfafmw.SOATimeoutException;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Middleware domain operations of 'opatch util': starting and stopping the domain's servers
 * with the domain's own scripts, and deploying, listing, starting, stopping and undeploying the
 * SOA composites of a patch on the domain's SOA server.
 */
public class FMWHandler
{
    /**
     * Group 1 is the composite name and group 2 the revision, so "sca_Billing_rev1.0.jar" gives
     * "Billing" and "1.0". Because matching is greedy, "sca_A_rev1_rev2.jar" gives "A_rev1" and
     * "2".
     */
    private static final Pattern SAR_NAME = Pattern.compile("sca_(.+)_rev(.+)\\.jar");

    /**
     * Builds bin/<script>.cmd on Windows and bin/<script>.sh elsewhere under the domain folder,
     * and runs it through SystemCall.runtimeExec with that folder. A missing domain, a missing
     * script or a failed run each end in a RuntimeException.
     */
    private static void runDomainScript(String script)
    {
        String domainDir = OPatchFmwEnv.getFmwDomainDir();
        if (domainDir == null || domainDir.equals(""))
            throw new RuntimeException("No middleware domain is given.");
        String ext = OPatchEnv.isWindows() ? ".cmd" : ".sh";
        String path = domainDir + File.separator + "bin" + File.separator + script + ext;
        // Checking the file first gives a missing script its own message rather than a failure
        // from the exec call.
        if (!new File(path).isFile())
            throw new RuntimeException("The domain script \"" + path + "\" does not exist.");
        SystemCall.ExecReturn ret = SystemCall.runtimeExec(new String[] { path }, domainDir);
        if (!ret.isOK())
            throw new RuntimeException("\"" + path + "\" failed: " + ret.getErrorMessage());
    }

    /** The SOA server of the domain (-domaindir): the stand-in's folder "soa-infra" in it. */
    private static SOACompositeManager soaServer()
    {
        String domainDir = OPatchFmwEnv.getFmwDomainDir();
        if (domainDir == null || domainDir.equals(""))
            throw new RuntimeException("No middleware domain is given.");
        SOACompositeManager scm = new SOACompositeManager(
                new CompositeDeploymentService(new File(domainDir, "soa-infra")));
        if (!scm.isSOAPlatformReady())
            throw new RuntimeException("The SOA server of the domain \"" + domainDir + "\" is not running.");
        return scm;
    }

    /** The SOA composite jars (sca_name_revREVISION.jar) of the patch, as {path, name, revision}. */
    private static List<String[]> patchComposites()
    {
        String patchLoc = OPatchFmwEnv.getFmwPatchLoc();
        List<String[]> sars = new ArrayList<String[]>();
        // Files.walk descends the whole patch tree, so composite jars are found at any depth, and
        // try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(Paths.get(patchLoc))) {
            // Sorting the paths makes deploy and undeploy handle the jars in path order, the same
            // order on each run.
            files.sorted().forEach(f -> {
                Matcher m = SAR_NAME.matcher(f.getFileName().toString());
                // A directory whose name happens to match the pattern is skipped by the
                // isRegularFile check.
                if (m.matches() && Files.isRegularFile(f))
                    sars.add(new String[] { f.toString(), m.group(1), m.group(2) });
            });
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot read the patch at \"" + patchLoc + "\": " + e.getMessage(), e);
        }
        // An empty result is an error, so deploy and undeploy never run with nothing to do.
        if (sars.isEmpty())
            throw new RuntimeException("The patch at \"" + patchLoc + "\" has no SOA composite to deploy.");
        return sars;
    }

    private static String compositeDN()
    {
        // For example, name Billing and revision 1.0 give "default/Billing!1.0".
        return "default/" + OPatchFmwEnv.getCmdCompositeName() + "!" + OPatchFmwEnv.getCmdCompositeRevision();
    }

    /**
     * Starts (true) or stops (false) the composite named by compositeDN. It first checks that the
     * composite is deployed, so an unknown name gets a clear message, then wraps an IOException
     * from the state change.
     */
    private static void setState(boolean active)
    {
        SOACompositeManager scm = soaServer();
        String dn = compositeDN();
        if (!scm.isDeployed(dn))
            throw new RuntimeException("The composite \"" + dn + "\" is not deployed.");
        try {
            scm.setCompositeState(dn, active);
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        OLogger.println("Composite \"" + dn + "\" " + (active ? "started." : "stopped."));
    }

    public static void start()
    {
        // Fails before running anything if no domain folder is set or its startWebLogic script is
        // missing.
        runDomainScript("startWebLogic");
    }

    public static void stop()
    {
        runDomainScript("stopWebLogic");
    }

    /** Deploys the SOA composites of the patch to the domain's SOA server, EDN delivery off meanwhile. */
    public static void deploy()
    {
        SOACompositeManager scm = soaServer();
        try {
            // EDN delivery is turned off before any deploy, and the finally turns it back on even
            // when a deploy or the patch scan throws.
            scm.disableEDNEvents();
            try {
                for (String[] sar : patchComposites()) {
                    // Jars deploy one at a time in sorted path order. A failure stops the loop and
                    // leaves the composites deployed before it in place.
                    scm.deployComposite(sar[0], null);
                    OLogger.println("Deployed composite \"default/" + sar[1] + "!" + sar[2] + "\".");
                }
            }
            finally {
                scm.enableEDNEvents();
            }
        }
        catch (IOException | SOATimeoutException e) {
            // Both checked failures become a RuntimeException with the original message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Undeploys the SOA composites of the patch from the domain's SOA server. */
    public static void undeploy()
    {
        // The server is checked before the patch is scanned, so a stopped SOA server is reported
        // even for a patch without composites.
        SOACompositeManager scm = soaServer();
        try {
            for (String[] sar : patchComposites()) {
                String dn = "default/" + sar[1] + "!" + sar[2];
                // When undeployComposite returns false, the composite is reported as not deployed
                // and the loop goes on to the next jar.
                OLogger.println(scm.undeployComposite(dn) ? "Undeployed composite \"" + dn + "\"."
                        : "Composite \"" + dn + "\" is not deployed.");
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void startComposite()
    {
        setState(true);
    }

    public static void stopComposite()
    {
        setState(false);
    }

    public static void listComposites()
    {
        try {
            // A stopped SOA server fails in soaServer before anything is printed.
            OLogger.println("Deployed composites:\n" + soaServer().listDeployedComposites());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
