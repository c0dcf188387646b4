package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.Arrays;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Key of a patch by language and the set of bugs it fixes; the order of the bugs does not matter.
 */
public class IndexKeyPair
{
    private String lang;
    /**
     * A TreeSet, so order and repeats of bugs do not matter: ["b","a","a"] equals ["a","b"].
     */
    private TreeSet<String> bugs = new TreeSet<String>();

    public IndexKeyPair(String lang, String[] bugs)
    {
        this.lang = lang;
        if (bugs != null)
        {
            for (String bug : bugs)
                this.bugs.add(bug == null ? "" : bug.trim());
        }
    }

    public boolean equals(Object o)
    {
        // The getClass check keeps a pair from ever equaling a triple.
        if (!(o instanceof IndexKeyPair) || o.getClass() != getClass())
            return false;
        IndexKeyPair other = (IndexKeyPair) o;
        return Objects.equals(lang, other.lang) && bugs.equals(other.bugs);
    }

    public int hashCode()
    {
        // Hashes the same fields equals compares.
        return Objects.hash(lang, bugs);
    }

    public String toString()
    {
        return lang + " " + Arrays.toString(bugs.toArray());
    }
}
