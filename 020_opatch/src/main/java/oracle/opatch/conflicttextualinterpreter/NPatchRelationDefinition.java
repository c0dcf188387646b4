/*
 * Holds the kind of one relation and, for relations built from shared content, the names behind
 * it. The constructor with names fills either bug ids or file names, never both, and the kind-only
 * constructor leaves both empty.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Kind of a relation and the bugs or files the two patches share. Relations taken from patch
 * metadata (better, duplicate, PSU kinds ...) carry no shared names.
 */
public class NPatchRelationDefinition
{
    public enum RelationDefinition
    {
        CONFLICT, SUPERSET, SUBSET, BETTER, WORSE, DUPLICATE, HIGHERPSU, LOWERPSU,
        SUBSETPSU, SUPERSETPSU, INVALIDPSU
    }

    private RelationDefinition definition;
    private Collection<String> bugs = new ArrayList<String>();
    private Collection<String> files = new ArrayList<String>();

    /**
     * isBug picks the collection that gets the names, and null conflicts leave both empty; addAll
     * copies the names, so later edits to the caller's list do not show here.
     */
    public NPatchRelationDefinition(ArrayList<String> conflicts, boolean isBug, RelationDefinition definition)
    {
        this.definition = definition;
        if (conflicts != null)
        {
            if (isBug)
                bugs.addAll(conflicts);
            else
                files.addAll(conflicts);
        }
    }

    public NPatchRelationDefinition(RelationDefinition definition)
    {
        this.definition = definition;
    }

    public RelationDefinition getDefinition()
    {
        return definition;
    }

    public Collection<String> getBugs()
    {
        return bugs;
    }

    public Collection<String> getFiles()
    {
        return files;
    }

    public String toString()
    {
        // Empty collections are left out: a bug conflict on bug 123 prints as CONFLICT bugs [123],
        // and a duplicate prints just DUPLICATE.
        return definition + (bugs.isEmpty() ? "" : " bugs " + bugs) + (files.isEmpty() ? "" : " files " + files);
    }
}
