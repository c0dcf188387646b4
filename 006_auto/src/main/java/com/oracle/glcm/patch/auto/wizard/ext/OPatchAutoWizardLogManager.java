/*
 * Adds no behavior of its own and inherits all its logging from the default wizard log manager.
 */
package com.oracle.glcm.patch.auto.wizard.ext;

import com.oracle.cie.wizard.WizardLogManager;
import com.oracle.cie.wizard.internal.engine.DefaultWizardLogManager;

public class OPatchAutoWizardLogManager extends DefaultWizardLogManager implements WizardLogManager
{
}
