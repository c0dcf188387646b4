package com.oracle.cie.wizard;

/**
 * The logging of a wizard run. The wizard options name the log file and its priority
 * ({@link WizardConfiguration#LOGFILE}, {@link WizardConfiguration#LOGPRIORITY}); the caller of
 * the wizard sets up the logging itself before the run, so this type has no members of its own.
 */
public interface WizardLogManager
{
}
