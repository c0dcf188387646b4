/*
 * Detaches the CAS data store from an Oracle home. After CAS is initialized the client's
 * detachMain runs, and the success message says the store was detached and wiped out. A
 * PCL_EXCEPTION ends quietly, other CAS failures propagate unchecked, and CAS cleanup runs in a
 * finally block either way.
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

public class DetachSession implements IOPatchSession {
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
				"DetachSession process on cas_repo \"{0}\"... ", oracleHome));
		
		try {
			OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
			CASClientFactory.getCASClient().detachMain();
			OLogger.println(MessageFormat.format(
					"Detached and wiped out CAS data store for oracle home \"{0}\". ", oracleHome));
		} catch (OPatchCASException t) {
			// special cases
			if (t.getFailureType() == FailureType.PCL_EXCEPTION)
				return;
					
            // The rethrown RuntimeException keeps the message and stack trace of the CAS failure,
            // but not the failure itself as its cause.
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
		} finally {
			// CAS is cleaned up after success, after the quiet PCL_EXCEPTION return, and after a
			// rethrow.
			OPatchOverCAS.INSTANCE.cleanupCAS();
		}		
		
	}

	public boolean helpPresent() {
		return true;
	}

	public void displayHelp() {
		StringBuffer helpM = new StringBuffer("\n");
		String helpFile = "";

		helpFile = "detach_help.txt";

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
			// The stack trace is printed to standard error before the OUI-67108 message that names
			// the help file.
			e.printStackTrace();
			String msg = OLogger.getString("OUI-67108",
					new Object[] { helpFile });
			OLogger.println(msg);
		}
	}
}
