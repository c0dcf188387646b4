/*
 * Reports a failed backup before patching and carries two flags that tell whether the restore or
 * the rollback backup failed.
 */
package oracle.opatch;

/**
 * Backing up the home before patching failed; tells whether restore or rollback backup failed.
 */
public class BackupFailureException extends Exception
{
    public BackupFailureException(String message)
    {
        super(message);
    }

    public BackupFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BackupFailureException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Both flags start false, and their setters can only turn them on, never back off.
     */
    private boolean restoreFailure = false;
    private boolean rollbackFailure = false;

    public void setRestoreFailure()
    {
        restoreFailure = true;
    }

    public boolean isRestoreFailure()
    {
        return restoreFailure;
    }

    public void setRollbackFailure()
    {
        rollbackFailure = true;
    }
}
