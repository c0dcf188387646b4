/*
 * Runs the CAS cleanup command for an Oracle home. The tag id, report flag, prune-space flag and
 * max-memory setting are read from OPatchEnv and passed to the client's cleanup call. CAS is
 * initialized first and cleaned up in a finally block whatever the outcome. Help mode skips all
 * CAS work and logs a bundled help text.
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

public class CleanupSession implements IOPatchSession {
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
				"CleanupSession process on cas_repo \"{0}\"... ", oracleHome));
		// All four options are read from OPatchEnv before CAS starts. The cleanup therefore uses
		// the values present when the method was entered.
		String casTagId = OPatchEnv.getCasTagId();
		boolean report = OPatchEnv.isReport();
		boolean pruneSpace = OPatchEnv.isPruneSpace();
		String maxMem = OPatchEnv.getMaxMem();
		
		try {
			OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
			CASClientFactory.getCASClient().cleanup(casTagId, pruneSpace, maxMem, report);
			// A null tag selects the message saying all patches were cleaned. Otherwise the
			// message names the tag after which patches were cleaned.
			if (casTagId != null)
				OLogger.println(MessageFormat.format(
					"cleanup all the patches after the tag \"{0}\". ", casTagId));
			else
				OLogger.println("cleanup all the patches. ");				
		} catch (OPatchCASException t) {
			// special cases
			if (t.getFailureType() == FailureType.NO_OP_EXCEPTION)
				return;

	        // A NO_OP_EXCEPTION returns without error. Other failures become a RuntimeException
	        // with the original message and stack trace.
	        RuntimeException re = new RuntimeException(t.getMessage());
	        re.setStackTrace(t.getStackTrace());
	        throw re;
		} finally {
			OPatchOverCAS.INSTANCE.cleanupCAS();
		}		
		
	}

	public boolean helpPresent() {
		return true;
	}

	public void displayHelp() {
		StringBuffer helpM = new StringBuffer("\n");
		String helpFile = "";

		helpFile = "cleanup_help.txt";

		try {
			// A missing resource yields a null stream and the reader constructor throws. The catch
			// then prints the OUI-67108 message with the file name.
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
