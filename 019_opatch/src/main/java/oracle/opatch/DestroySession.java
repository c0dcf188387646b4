/*
 * Destroys a CAS view by passing the view id from OPatchEnv to the client's destroyBranch. The
 * call runs between initializing and cleaning up CAS for the home. A NO_OP_EXCEPTION ends the
 * command without error, and help mode logs a bundled help text instead.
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

public class DestroySession implements IOPatchSession {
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
				"DestroySession process on cas_repo \"{0}\"... ", oracleHome));
		String branchKey = OPatchEnv.getCasViewId();
		
		try {
			OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
			CASClientFactory.getCASClient().destroyBranch(branchKey);
			OLogger.println(MessageFormat.format(
					"Destroyed view \"{0}\". ", branchKey));
		} catch (OPatchCASException t) {
			// special cases
			if (t.getFailureType() == FailureType.NO_OP_EXCEPTION)
				return;
			
			// Other CAS failures are rethrown unchecked with the original message and stack trace,
			// but not as the cause.
			RuntimeException re = new RuntimeException(t.getMessage());
	        re.setStackTrace(t.getStackTrace());
	        throw re;
		} finally {
			// The finally block runs for success, the quiet return and the rethrow alike.
			OPatchOverCAS.INSTANCE.cleanupCAS();
		}		
		
	}

	public boolean helpPresent() {
		return true;
	}

	public void displayHelp() {
		StringBuffer helpM = new StringBuffer("\n");
		String helpFile = "";

		helpFile = "destroyview_help.txt";

		try {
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
			// On a help-text failure, the stack trace goes to standard error before the OUI-67108
			// message is printed.
			e.printStackTrace();
			String msg = OLogger.getString("OUI-67108",
					new Object[] { helpFile });
			OLogger.println(msg);
		}
	}
}
