// Stands in for the help system's error on a help set (oracle.help), which is not available here.
package oracle.help.library.helpset;

public class HelpSetParseException extends Exception
{
    public HelpSetParseException(String message)
    {
        super(message);
    }
}
