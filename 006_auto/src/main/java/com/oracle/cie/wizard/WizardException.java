/*
 * Checked exception for a wizard that cannot be set up or whose task fails.
 */
package com.oracle.cie.wizard;

public class WizardException extends Exception
{
    public WizardException(String message)
    {
        super(message);
    }

    public WizardException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
