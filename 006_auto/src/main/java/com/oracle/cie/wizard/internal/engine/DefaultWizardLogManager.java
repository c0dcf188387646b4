package com.oracle.cie.wizard.internal.engine;

import com.oracle.cie.wizard.WizardLogManager;

/**
 * The default {@link WizardLogManager}; it keeps the logging as the caller of the wizard set it up.
 */
public class DefaultWizardLogManager implements WizardLogManager
{
}
