package oracle.opatch.opatchext;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a value from the user, without echo on a console unless the value may be shown.
 */
public class SecurePrompter
{
    /**
     * One shared reader for all calls, so input it has buffered is not lost between prompts.
     */
    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

    private SecurePrompter()
    {
    }

    public static char[] readResponse(String prompt)
    {
        return readResponse(prompt, null, false);
    }

    /**
     * Prompts with the description (and the default, if any) and returns what the user typed, or
     * the default when the answer is empty.
     */
    public static char[] readResponse(String description, String defaultValue, boolean isVisible)
    {
        // Example: description "Name" and default "abc" give the prompt "Name [abc]: ".
        String prompt = description + (defaultValue != null ? " [" + defaultValue + "]" : "") + ": ";
        char[] answer;
        Console console = System.console();
        // System.console() returns null when input or output is redirected; input is then read
        // from stdin with echo.
        if (console != null) {
            // "%s" stops a % in the prompt from being read as a format. readPassword shows nothing
            // of what is typed.
            answer = isVisible ? toChars(console.readLine("%s", prompt)) : console.readPassword("%s", prompt);
        } else {
            System.out.print(prompt);
            System.out.flush();
            try {
                answer = toChars(STDIN.readLine());
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        // An empty answer, or end of input, gives the default when there is one.
        if ((answer == null || answer.length == 0) && defaultValue != null) {
            return defaultValue.toCharArray();
        }
        // Never returns null; with no default, an empty or missing answer gives an empty array.
        return answer == null ? new char[0] : answer;
    }

    private static char[] toChars(String s)
    {
        return s == null ? null : s.toCharArray();
    }
}
