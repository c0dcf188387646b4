// Stands in for the help system's error on a help book (oracle.help), which is not available here.
package oracle.help.library.helpbook;

public class HelpBookException extends Exception
{
    public HelpBookException(String message)
    {
        super(message);
    }
}
