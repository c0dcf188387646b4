// Stands in for a help set of the help system (oracle.help), which is not available here: a help
// set is found as a resource beside the anchor class; there is nothing to show it with.
package oracle.help.library.helpset;

import oracle.help.library.Book;

public class HelpSet implements Book
{
    private final String _name;

    public HelpSet(Class anchor, String name) throws HelpSetParseException
    {
        if (anchor.getResource(name) == null)
        {
            throw new HelpSetParseException("No help set " + name);
        }
        _name = name;
    }

    public String toString()
    {
        return _name;
    }
}
