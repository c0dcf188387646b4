/*
 * Implements the iscasrepospresent command, which reports whether a CAS repository exists for the
 * given home. It sets the process exit code and prints a matching message. CAS is initialized
 * before the query and cleaned up in a finally block, so cleanup runs on every path.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;

/**
 * 
 * To implement <code>oracle.opatch.IOPatchSession</code> for
 * iscasrepospresent command.
 * 
 */
public class IsCasReposPresentSession implements IOPatchSession {
    /**
     * Each outcome pairs an exit code with a message: 77 when the repository is missing, 55 when
     * checking fails, 0 when it is present.
     */
    public  enum CasReposOutput {
        NON_EXIST(77, "Cas repos does not exist."),
        BAD(55, "Cas repos is invalid."),
        GOOD(0, "Cas repos is validated.");

        private int exitCode;
        private String message;

        CasReposOutput(int exitCode, String message) {
            this.exitCode = exitCode;
            this.message = message;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getMessage() {
            return message;
        }

        public void show() {
            OPatchEnv.setOpatchExitCode(exitCode);
            OLogger.println(message);
        }
    }

    /**
     * Process the command
     */
    @Override
    public void process(String oracleHome) {
        if (OPatchEnv.isHelp()) {
            displayHelp();
            return;
        }

        try {
            OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);

            if (CASClientFactory.getCASClient().isCasReposPresent()) {
                CasReposOutput.GOOD.show();
            } else {
                CasReposOutput.NON_EXIST.show();
            }

        } catch (Throwable t) {
            CasReposOutput.BAD.show();
            return;

        } finally {
            OPatchOverCAS.INSTANCE.cleanupCAS();
        }
    }

    /**
     * Display the help for cas session
     */
    public void displayHelp() {
        StringBuffer helpM = new StringBuffer("\n");
        
        String helpFile = "";
        helpFile = "iscasrepospresent_help.txt";
        
        try {
            // The resource name has no leading slash, so it is resolved relative to this class's
            // package. If the file is missing, the reader construction throws and the catch prints
            // message OUI-67108.
            InputStream is = this.getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String thisLine;

            while ((thisLine = br.readLine()) != null) {
                helpM.append(thisLine);
                helpM.append("\n");
            }
            OLogger.log(OLogger.INFO, helpM.toString());
            br.close();
            is.close();
        } catch (Exception e) {
            String msg = OLogger.getString("OUI-67108", new Object[] { helpFile });
            OLogger.println(msg);
        }
    }

    @Override
    public boolean isOUIBased() {
        return false;
    }
}
