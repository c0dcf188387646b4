package com.oracle.cie.wizard;

/**
 * Provides the configuration of a wizard; found with ServiceLoader.
 */
public interface WizardConfigurationLoader
{
    /**
     * Loads the configuration; the controller uses only the first loader found.
     */
    WizardConfiguration load() throws WizardException;
}
