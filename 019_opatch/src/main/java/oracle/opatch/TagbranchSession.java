/*
 * Creates a CAS tag for the repository at oracleHome, named by OPatchEnv's tag id. In help mode it
 * prints the bundled help and does nothing else. Otherwise it initializes CAS, calls tagBranch and
 * logs the created tag. A NO_OP_EXCEPTION failure returns silently, and other CAS failures become
 * a RuntimeException carrying the same message and stack trace. cleanupCAS runs on every exit from
 * the try.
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

public class TagbranchSession implements IOPatchSession {
    /**
     * Never set to true here, so isOUIBased always returns false.
     */
    private boolean hasOUI = false;

    public TagbranchSession() {
    }

    @Override
    public boolean isOUIBased() {
        return hasOUI;
    }

    @Override
    public void process(String oracleHome) {
        if (OPatchEnv.isHelp()) {
            if (helpPresent())
                displayHelp();
            return;
        }
        OLogger.println(MessageFormat.format("TagbranchSession process on cas_repo \"{0}\"... ",
            new Object[] {oracleHome}));

        String tagId = OPatchEnv.getCasTagId();
        try {
            oracle.opatch.OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
            CASClientFactory.getCASClient().tagBranch(tagId);
            OLogger.println(MessageFormat.format("Created tag \"{0}\". ",
                new Object[] {tagId}));
        } catch (OPatchCASException t) {
            // A no-op failure is treated as success without the log line; cleanup in the finally
            // block still runs.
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

        helpFile = "tagbranch_help.txt";

        try
        {
            // Resolved relative to this class's package. If the resource is absent, the null
            // stream makes reading fail, and the catch prints message OUI-67108 with the file
            // name.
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
