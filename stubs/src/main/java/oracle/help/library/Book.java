// Stands in for a book of the help system (oracle.help), which is not available here.
package oracle.help.library;

public interface Book
{
}
