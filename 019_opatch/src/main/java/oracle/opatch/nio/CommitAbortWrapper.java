package oracle.opatch.nio;

/**
 * Handed to the repository file system: tells it the OPatch command and how it ended, so the
 * file system commits the changes of a successful patching command and aborts the others.
 */
public class CommitAbortWrapper
{
    private static final String[] COMMIT_COMMANDS = { "apply", "napply", "rollback", "nrollback" };

    private String commandName = "";
    /**
     * -1 means no exit code was set, and it counts as a failure in shouldCommit.
     */
    private int exitCode = -1;
    private boolean manualClose = false;

    public void setCommandName(String commandName)
    {
        // Null is stored as "", which matches no command, so isCommitCommand never sees null.
        this.commandName = commandName == null ? "" : commandName;
    }

    /** True for the commands that change the home (apply, napply, rollback, nrollback). */
    public boolean isCommitCommand()
    {
        for (String c : COMMIT_COMMANDS)
        {
            // Case is ignored, so "NApply" counts as napply.
            if (c.equalsIgnoreCase(commandName))
                return true;
        }
        return false;
    }

    public void setExitCode(int exitCode)
    {
        this.exitCode = exitCode;
    }

    /** Set when OPatch itself closes the file system, not the end of the run. */
    public void setManualClose(boolean manualClose)
    {
        this.manualClose = manualClose;
    }

    /** Commit for a home-changing command that succeeded, or when OPatch closes the file system itself. */
    public boolean shouldCommit()
    {
        // Any other command never commits. For a commit command, a manual close commits even when
        // no exit code was set.
        return isCommitCommand() && (manualClose || exitCode == 0);
    }
}
