// Stands in for the help system's error on showing a topic (oracle.help), which is not available
// here.
package oracle.help.topicDisplay;

public class TopicDisplayException extends Exception
{
    public TopicDisplayException(String message)
    {
        super(message);
    }
}
