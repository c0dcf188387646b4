/*
 * Runs orchestration by passing the option map to the wizard controller and waiting for its
 * integer result. A non-zero result becomes an OPatchAutoException carrying that result. A
 * WizardException is logged at SEVERE, then rethrown wrapped in an OPatchAutoException.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.wizard.WizardController;
import com.oracle.cie.wizard.WizardException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements {@link OrchestrationEngine} using wizard API.
 *
 */
public class OrchestrationEngineImpl implements OrchestrationEngine
{
    private static final Logger _log = Logger.getLogger(OrchestrationEngineImpl.class.getName());

    @Override
    public void orchestrate(Map<String, String> options) throws OPatchAutoException {
        try {
            int result = WizardController.invokeWizardAndWait(options);

            // Zero is the only result treated as success.
            if (result != 0) {
                // This is thrown inside the try but is not caught by it, because only
                // WizardException is handled below.
                throw new OPatchAutoException("68061", result);
            }
        } catch (WizardException e) {
            // Some other error occurred.
            _log.log(Level.SEVERE, "The orchestration engine failed.", e);
            throw new OPatchAutoException("68062", e);
        }
    }
}
