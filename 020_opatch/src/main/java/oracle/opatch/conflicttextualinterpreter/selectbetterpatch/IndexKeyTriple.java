package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

import java.util.Objects;

/**
 * Key of a patch by id, language and the set of bugs it fixes.
 */
public class IndexKeyTriple extends IndexKeyPair
{
    private String id;

    public IndexKeyTriple(String id, String lang, String[] bugs)
    {
        super(lang, bugs);
        // A null id becomes "", and whitespace is trimmed.
        this.id = id == null ? "" : id.trim();
    }

    public boolean equals(Object o)
    {
        // The cast holds, because super.equals already required the same class.
        return super.equals(o) && id.equals(((IndexKeyTriple) o).id);
    }

    public int hashCode()
    {
        return Objects.hash(super.hashCode(), id);
    }

    public String toString()
    {
        return id + " " + super.toString();
    }
}
