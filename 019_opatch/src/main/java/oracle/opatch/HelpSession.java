package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.opatch.opatchlogger.OLogger;

/**
 * The session OPatch starts with: it gives the version and, when no command is given or with
 * -help, prints the general usage of opatch (or obrepo, or of the FMW commands with -fmw).
 */
public class HelpSession extends OPatchSession
{
    public HelpSession()
    {
        super("help", true);
    }

    public boolean helpPresent()
    {
        return true;
    }

    public void displayHelp()
    {
        String helpFile = "opatch_help.txt";
        // -fmw help takes precedence over the OPatch.OBREPO system property. That property counts
        // only when it reads "true" in any letter case; if it is unset it is false.
        if (OPatchEnv.isFmwHelp()) {
            helpFile = "fmw_help.txt";
        } else if (Boolean.parseBoolean(System.getProperty("OPatch.OBREPO"))) {
            helpFile = "obrepo_help.txt";
        }
        StringBuffer helpM = new StringBuffer("\n");
        try {
            // Resolved relative to this class's package, as the name has no leading slash. A
            // missing resource gives null; the failure that follows lands in the catch, which
            // prints OUI-67108.
            InputStream is = getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                helpM.append(line).append("\n");
            }
            br.close();
            OLogger.println(helpM.toString());
        } catch (Exception e) {
            OLogger.println(OLogger.getString("OUI-67108", new Object[] {helpFile}));
        }
    }

    public void process()
    {
        displayHelp();
    }

    public void process(String oracleHomePath)
    {
        displayHelp();
    }
}
