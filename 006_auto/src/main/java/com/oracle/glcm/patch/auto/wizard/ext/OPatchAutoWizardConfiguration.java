/*
 * Adds no behavior of its own; it reuses the default wizard configuration and declares it a
 * configuration loader.
 */
package com.oracle.glcm.patch.auto.wizard.ext;

import com.oracle.cie.wizard.WizardConfigurationLoader;
import com.oracle.cie.wizard.internal.engine.DefaultWizardConfiguration;

public class OPatchAutoWizardConfiguration extends DefaultWizardConfiguration implements WizardConfigurationLoader
{
}
