// Stands in for a help book of the help system (oracle.help), which is not available here: a book
// only names where its files are; there is nothing to show them with.
package oracle.help.library.helpbook;

import oracle.help.library.Book;

public class HelpBook implements Book
{
    private final String _location;

    public HelpBook(String location, String baseName, String bookName)
    {
        _location = location + baseName + "/" + bookName;
    }

    public HelpBook(Class anchor, String helpDir, String baseName, String bookName) throws HelpBookException
    {
        if (anchor.getResource("/" + helpDir) == null)
        {
            throw new HelpBookException("No help book in " + helpDir);
        }
        _location = helpDir + "/" + baseName + "/" + bookName;
    }

    public String toString()
    {
        return _location;
    }
}
