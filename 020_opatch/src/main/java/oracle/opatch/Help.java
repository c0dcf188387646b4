package oracle.opatch;

/**
 * A session that can print its usage text.
 */
public interface Help
{
    /**
     * Whether help is present for this session. displayHelp prints it.
     */
    boolean helpPresent();

    void displayHelp();
}
