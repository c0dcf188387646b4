/*
 * Runs the attach command for an Oracle home. Unless help was requested, it initializes the CAS
 * layer for that home, asks the CAS client to attach the main store, and tears the CAS layer down
 * in a finally block. Help text is read line by line from a bundled resource and logged at INFO
 * level.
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

public class AttachSession implements IOPatchSession {
    /**
     * Nothing in this class assigns this field after its initializer, so isOUIBased returns false.
     */
    private boolean hasOUI = false;    
    public boolean isOUIBased(){
        return hasOUI;
    }
    
	public void process(String oracleHome) {
		// In help mode the method returns before touching CAS, so no initialize or cleanup
		// happens.
		if (OPatchEnv.isHelp()) {
			if (helpPresent())
				displayHelp();
			return;
		}
		OLogger.println(MessageFormat.format(
				"AttachSession process on cas_repo \"{0}\"... ", oracleHome));
		
		try {
			OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
			CASClientFactory.getCASClient().attachMain();
			OLogger.println(MessageFormat.format(
					"Attached CAS data store for oracle home \"{0}\". ", oracleHome));
		} catch (OPatchCASException t) {
			// special cases
			if (t.getFailureType() == FailureType.PCL_EXCEPTION)
				return;
			
            // A PCL_EXCEPTION ends the command quietly. Any other CAS failure is rethrown
            // unchecked with the same message and stack trace, but without the original as its
            // cause.
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
		} finally {
			// This runs on success, on the quiet return and on rethrow, so the initializeCAS call
			// above is paired with a cleanup.
			OPatchOverCAS.INSTANCE.cleanupCAS();
		}		
		
	}

	public boolean helpPresent() {
		return true;
	}

	public void displayHelp() {
		StringBuffer helpM = new StringBuffer("\n");
		String helpFile = "";

		helpFile = "attach_help.txt";

		try {
			// The name is relative, so it resolves next to this class's package. A missing
			// resource gives a null stream, the reader constructor throws, and the catch prints
			// the OUI-67108 message instead.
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
