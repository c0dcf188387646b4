package oracle.opatch.twophase;

import oracle.opatch.OPatchCASOracleHome;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs phase two: commits what phase one prepared in the shadow home into the Oracle home.
 */
public class PhaseTwoExecutor {

    public void execute(OPatchCASOracleHome coh) throws ExitTwoPhaseException, Exception {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseTwoExecutor::execute(OPatchCASOracleHome coh)");
        // All phase-two work happens in PhaseTwoOperator. If it throws, the exit line is not
        // logged.
        new PhaseTwoOperator(coh).run();
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseTwoExecutor::execute(OPatchCASOracleHome coh)");
    }
}
