// Stands in for the help viewer of the help system (oracle.help), which is not available here: it
// keeps the books it is given, and showing a topic or its navigator fails with
// TopicDisplayException / does nothing, as there is no viewer.
package oracle.help;

import java.awt.Image;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import oracle.help.library.Book;
import oracle.help.topicDisplay.TopicDisplayException;

public class Help
{
    private static String s_encoding;
    private final List<Book> _books = new ArrayList<Book>();

    public Help()
    {
    }

    public Help(Class browserClass)
    {
    }

    public static void setHelpEncoding(String encoding)
    {
        s_encoding = encoding;
    }

    public void setIconImage(Image image)
    {
    }

    public void addBook(Book book)
    {
        _books.add(book);
    }

    public void removeBook(Book book)
    {
        _books.remove(book);
    }

    public void removeAllBooks()
    {
        _books.clear();
    }

    public void setDefaultBook(Book book)
    {
    }

    public void showTopic(Book book, String topic) throws TopicDisplayException
    {
        throw new TopicDisplayException("No help viewer is available to show " + topic);
    }

    public void showNavigatorWindow()
    {
    }

    public void registerClientWindow(Window window)
    {
    }

    public void unregisterClientWindow(Window window)
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public void dispose()
    {
        _books.clear();
    }
}
