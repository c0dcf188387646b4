/*
 * Pair of strings, never changed after construction, for use as a map key; equals and hashCode
 * both use the two fields, so equal pairs hash alike.
 */
package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.Objects;

/**
 * Two strings used together as a key; equal when both are equal.
 */
public class IndexPair
{
    private String firstKey;
    private String secondKey;

    public IndexPair(String firstKey, String secondKey)
    {
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    public String getFirstKey()
    {
        return firstKey;
    }

    public String getSecondKey()
    {
        return secondKey;
    }

    public boolean equals(Object o)
    {
        // Null fields are allowed and match only null; toString of ("a", null) gives (a, null).
        if (!(o instanceof IndexPair))
            return false;
        IndexPair other = (IndexPair) o;
        return Objects.equals(firstKey, other.firstKey) && Objects.equals(secondKey, other.secondKey);
    }

    public int hashCode()
    {
        return Objects.hash(firstKey, secondKey);
    }

    public String toString()
    {
        return "(" + firstKey + ", " + secondKey + ")";
    }
}
