/*
 * Checks whether the last CAS checkpoint for an Oracle home completed and reports pass or fail.
 * CAS is initialized before the check, and a finally block prints the result line and cleans CAS
 * up. Help mode prints a bundled help text instead.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;

public class CheckStabilitySession extends OPatchSession {

	protected CheckStabilitySession(String name, boolean readOnly) {
		super(name, readOnly);
	}

	@Override
	public void process(String oracleHomePath) throws RuntimeException {
		if (OPatchEnv.isHelp()) {
			displayHelp();
			return;
		}
		OPatchOverCAS.INSTANCE.initializeCAS(oracleHomePath);
		// This flag becomes true only when the client call returns true. A thrown error therefore
		// still prints "Stability check failed." before the exception leaves.
		boolean isCompleted = false;

		try {
			OLogger.println(MessageFormat.format(
					"Verifying stability for Oracle Home \"{0}\" ", oracleHomePath));
			isCompleted = CASClientFactory.getCASClient().isLastCheckpointCompleted(oracleHomePath); 
		} catch (Throwable e) {
            // Any Throwable, checked or not, is rethrown as a RuntimeException that carries the
            // same message and stack trace.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
		}
		finally {
			OLogger.println(MessageFormat.format("Stability check {0}.", isCompleted? "passed" : "failed" ));
			OPatchOverCAS.INSTANCE.cleanupCAS();
		}
	}

	@Override
	public void displayHelp() {

		StringBuffer helpM = new StringBuffer("\n");
		String helpFile = "";

		helpFile = "checkstability_help.txt";

		try {
			InputStream is = getClass().getResourceAsStream(helpFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String thisLine;

			while ((thisLine = br.readLine()) != null) {
				helpM.append(thisLine);
				helpM.append("\n");
			}
			// The help text is printed directly with println rather than logged at INFO level.
			OLogger.println(helpM.toString());
		} catch (Exception e) {
			String msg = OLogger.getString("OUI-67108",
					new Object[] { helpFile });
			OLogger.println(msg);
		}
	}
}
