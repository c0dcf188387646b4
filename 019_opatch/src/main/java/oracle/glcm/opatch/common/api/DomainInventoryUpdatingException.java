/*
 * Checked exception for failures reading or writing a domain configuration inventory, optionally
 * carrying the underlying cause.
 */
package oracle.glcm.opatch.common.api;

public class DomainInventoryUpdatingException extends Exception
{
    public DomainInventoryUpdatingException(String message)
    {
        super(message);
    }

    public DomainInventoryUpdatingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
