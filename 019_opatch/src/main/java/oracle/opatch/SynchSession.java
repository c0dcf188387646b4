/*
 * Runs a CAS branch synchronisation for a repository location. In help mode it only prints the
 * bundled help text. Otherwise it reads the view and tag ids from OPatchEnv, initializes CAS for
 * oracleHome and asks the CAS client to sync the branch to that tag. A no-op failure from CAS ends
 * quietly, and any other CAS failure is rethrown as a RuntimeException with the original message
 * and stack trace. cleanupCAS runs on every exit from the try.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import oracle.opatch.cas.FailureType;
import oracle.opatch.cas.OPatchCASException;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;

public class SynchSession implements IOPatchSession {
    /**
     * Never set to true here, so the session always reports itself as not OUI based.
     */
    private boolean hasOUI = false;

    public SynchSession() {
    }

    @Override
    public boolean isOUIBased() {
        return hasOUI;
    }

    @Override
    public void process(String oracleHome) {
        // Help mode returns before any CAS work, so no initialization or cleanup happens.
        if (OPatchEnv.isHelp()) {
            if (helpPresent())
                displayHelp();
            return;
        }

        OLogger.println(MessageFormat.format("SynchSession process on cas_repo \"{0}\"... ",
            new Object[] {oracleHome}));
        OPatchEnv.getCasViewPath();
        String branchKey = OPatchEnv.getCasViewId();
        String tagKey = OPatchEnv.getCasTagId();
        try {
            oracle.opatch.OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
            CASClientFactory.getCASClient().synchBranch(branchKey, tagKey);

            OLogger.println(MessageFormat.format("Synched view \"{0}\". ",
                new Object[] {branchKey}));
        } catch (OPatchCASException t) {
            // NO_OP_EXCEPTION counts as nothing to do: the success message is skipped, but the
            // finally block still cleans up.
            if (t.getFailureType() == FailureType.NO_OP_EXCEPTION)
                return;
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        } finally {
            oracle.opatch.OPatchOverCAS.INSTANCE.cleanupCAS();
        }
    }

    public boolean helpPresent() {
        return true;
    }

    public void displayHelp() {
        StringBuffer helpM = new StringBuffer("\n");

        String helpFile = "";

        helpFile = "synchview_help.txt";

        try
        {
            // The name is resolved relative to this class's package. A missing resource yields a
            // null stream, so the reader fails and the catch prints message OUI-67108 naming the
            // file.
            InputStream is = getClass().getResourceAsStream(helpFile);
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
            String msg = OLogger.getString("OUI-67108", new Object[] {helpFile});
            OLogger.println(msg);
        }
    }
}
