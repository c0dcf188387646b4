package oracle.opatch;

/**
 * A caller of SystemCall.runMake that prints the output of the command it ran.
 */
public interface StdoutStatus
{
    /**
     * Gets the finished command's result so the implementer can print its output.
     */
    void printStdout(SystemCall.ExecReturn ret);
}
