/*
 * Runs the restore-stability command for one Oracle home. It prints help when help is requested;
 * otherwise it initializes CAS for the home, asks the CAS client to restore it, and cleans CAS up
 * afterwards whether or not the restore succeeds.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;

public class RestoreStabilitySession extends OPatchSession {

    protected RestoreStabilitySession(String name, boolean readOnly) {
        super(name, readOnly);
    }

    @Override
    public void process(String oracleHomePath) throws RuntimeException {
        if (OPatchEnv.isHelp()) {
            displayHelp();
            return;
        }
        // Runs before the try block, so if initialization throws, cleanupCAS is not called.
        OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);

        try {
            OLogger.println(MessageFormat.format("Restoring Stability for Oracle Home \"{0}\" ",
                    oracleHomePath));

            CASClientFactory.getCASClient().restore(oracleHomePath);
        } catch (Throwable e) {
            OLogger.println(MessageFormat.format("Restore Stability failed: {0} ", e.getMessage()));
            // Any Throwable, Errors included, is rethrown as a RuntimeException that carries the
            // message and the original stack trace but no cause.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        } finally {
            OPatchOverCAS.INSTANCE.cleanupCAS();
        }
    }

    @Override
    public void displayHelp() {
        StringBuffer helpM = new StringBuffer("\n");
        String helpFile = "";

        helpFile = "restorestability_help.txt";
        try {
            // The help text is loaded relative to this class; a missing resource or a read failure
            // lands in the catch block, which prints message OUI-67108 naming the file.
            InputStream is = getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String thisLine;
            while ((thisLine = br.readLine()) != null) {
                helpM.append(thisLine);
                helpM.append("\n");
            }
            OLogger.println(helpM.toString());
        } catch (Exception e) {
            String msg = OLogger.getString("OUI-67108", new Object[] { helpFile });
            OLogger.println(msg);
        }
    }
}
