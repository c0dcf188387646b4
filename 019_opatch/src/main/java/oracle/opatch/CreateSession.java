/*
 * Creates a CAS view for an Oracle home. The view path, view id and tag id are read from OPatchEnv
 * and passed to the client's createBranch after CAS is initialized for the home. CAS is cleaned up
 * in a finally block. Help mode logs a bundled help text and skips CAS entirely.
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

public class CreateSession implements IOPatchSession {
    private boolean hasOUI = false;    
    public boolean isOUIBased(){
        return hasOUI;
    }

	public void process(String oracleHome) { 
		if (OPatchEnv.isHelp()) {
			if (helpPresent())
				displayHelp();
			return;
		}
		OLogger.println(MessageFormat.format(
				"CreateSession process on cas_repo \"{0}\"... ", oracleHome));
		// The view path is passed as the shadow directory and the view id as the branch key. The
		// success message names both.
		String shadowDir = OPatchEnv.getCasViewPath();
		String branchKey = OPatchEnv.getCasViewId();
		String tagKey = OPatchEnv.getCasTagId();
		
		try {
			OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
			CASClientFactory.getCASClient().createBranch(shadowDir, branchKey, tagKey);
			OLogger.println(MessageFormat.format(
					"Created view \"{0}\" on \"{1}\". ", branchKey, shadowDir));
		} catch (OPatchCASException t) {
			// special cases
			if (t.getFailureType() == FailureType.NO_OP_EXCEPTION)
				return;
			
            // A NO_OP_EXCEPTION is treated as success and ends the command quietly. Other failures
            // are rethrown unchecked, keeping the message and stack trace.
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
		} finally {
			// The finally block runs on success, on the quiet return and on rethrow, so CAS is
			// cleaned up each time.
			OPatchOverCAS.INSTANCE.cleanupCAS();
		}		
		
	}

	public boolean helpPresent() {
		return true;
	}

	public void displayHelp() {
		StringBuffer helpM = new StringBuffer("\n");
		String helpFile = "";

		helpFile = "createview_help.txt";

		try {
			// If the resource is missing, the null stream makes the reader constructor throw. The
			// catch then prints the OUI-67108 message.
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
			String msg = OLogger.getString("OUI-67108",
					new Object[] { helpFile });
			OLogger.println(msg);
		}
	}
}
