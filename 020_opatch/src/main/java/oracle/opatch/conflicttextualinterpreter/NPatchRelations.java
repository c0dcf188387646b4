/*
 * Stores one patch's outgoing relations in an EnumMap that has a list for every relation kind. The
 * lists are created at construction, so lookups never return null. Adders append without checking
 * for duplicates. The plain getters return the stored list itself, so changes made through it
 * reach this object, while the Single and WholeComposite getters return new filtered lists.
 * Filtering reads the whole flag that each NPatchRelation carries, and removal matches relations
 * by equals on their target patch.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;

import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;

/**
 * The relations one patch has to others, kept per kind. getX returns every relation of kind X,
 * getSingleX those between single patches, getWholeCompositeX those recorded for a patch taken as
 * a unit, and getWholeX both together.
 */
public class NPatchRelations
{
    /**
     * A relation is filed under the kind of the add method that was called; add does not read the
     * relation's own definition.
     */
    private EnumMap<RelationDefinition, ArrayList<NPatchRelation>> relations =
        new EnumMap<RelationDefinition, ArrayList<NPatchRelation>>(RelationDefinition.class);

    public NPatchRelations()
    {
        // Every kind gets its list up front, which add, select and the getters rely on.
        for (RelationDefinition def : RelationDefinition.values())
            relations.put(def, new ArrayList<NPatchRelation>());
    }

    /**
     * New lists holding the same relation objects.
     */
    public NPatchRelations(NPatchRelations other)
    {
        // The lists are copied but the relations are not: a change to a relation's whole flag
        // shows in both objects, while adding or removing in one does not.
        for (RelationDefinition def : RelationDefinition.values())
            relations.put(def, new ArrayList<NPatchRelation>(other.relations.get(def)));
    }

    private void add(RelationDefinition def, NPatchRelation rel)
    {
        relations.get(def).add(rel);
    }

    /**
     * A null whole returns the stored list; true or false returns a new list of the relations
     * whose flag matches. For example, two conflicts with one marked whole give one entry for
     * true, one for false and both for null.
     */
    private Collection<NPatchRelation> select(RelationDefinition def, Boolean whole)
    {
        if (whole == null)
            return relations.get(def);
        ArrayList<NPatchRelation> res = new ArrayList<NPatchRelation>();
        for (NPatchRelation rel : relations.get(def))
        {
            if (rel.isWholeRelation() == whole.booleanValue())
                res.add(rel);
        }
        return res;
    }

    public void addConflict(NPatchRelation rel) { add(RelationDefinition.CONFLICT, rel); }
    public void addSuperset(NPatchRelation rel) { add(RelationDefinition.SUPERSET, rel); }
    public void addSubset(NPatchRelation rel) { add(RelationDefinition.SUBSET, rel); }
    public void addBetter(NPatchRelation rel) { add(RelationDefinition.BETTER, rel); }
    public void addWorse(NPatchRelation rel) { add(RelationDefinition.WORSE, rel); }
    public void addDuplicate(NPatchRelation rel) { add(RelationDefinition.DUPLICATE, rel); }
    public void addHigherPSU(NPatchRelation rel) { add(RelationDefinition.HIGHERPSU, rel); }
    public void addLowerPSU(NPatchRelation rel) { add(RelationDefinition.LOWERPSU, rel); }
    public void addSubsetPSU(NPatchRelation rel) { add(RelationDefinition.SUBSETPSU, rel); }
    public void addSupersetPSU(NPatchRelation rel) { add(RelationDefinition.SUPERSETPSU, rel); }
    public void addInvalidPSU(NPatchRelation rel) { add(RelationDefinition.INVALIDPSU, rel); }

    public Collection<NPatchRelation> getConflicts() { return relations.get(RelationDefinition.CONFLICT); }
    public Collection<NPatchRelation> getSupersets() { return relations.get(RelationDefinition.SUPERSET); }
    public Collection<NPatchRelation> getSubsets() { return relations.get(RelationDefinition.SUBSET); }
    public Collection<NPatchRelation> getBetters() { return relations.get(RelationDefinition.BETTER); }
    public Collection<NPatchRelation> getWorses() { return relations.get(RelationDefinition.WORSE); }
    public Collection<NPatchRelation> getDuplicates() { return relations.get(RelationDefinition.DUPLICATE); }
    public Collection<NPatchRelation> getHigherPSUs() { return relations.get(RelationDefinition.HIGHERPSU); }
    public Collection<NPatchRelation> getLowerPSUs() { return relations.get(RelationDefinition.LOWERPSU); }
    public Collection<NPatchRelation> getSubsetPSU() { return relations.get(RelationDefinition.SUBSETPSU); }
    public Collection<NPatchRelation> getSupersetPSU() { return relations.get(RelationDefinition.SUPERSETPSU); }
    public Collection<NPatchRelation> getInvalidPSUs() { return relations.get(RelationDefinition.INVALIDPSU); }

    /**
     * These are filtered copies, so editing them does not change the stored relations.
     */
    public Collection<NPatchRelation> getSingleConflicts() { return select(RelationDefinition.CONFLICT, false); }
    public Collection<NPatchRelation> getSingleSupersets() { return select(RelationDefinition.SUPERSET, false); }
    public Collection<NPatchRelation> getSingleSubsets() { return select(RelationDefinition.SUBSET, false); }

    /**
     * Passing null returns the stored list with relations of both flags, the same object that
     * getConflicts or getSubsets returns.
     */
    public Collection<NPatchRelation> getWholeConflicts() { return select(RelationDefinition.CONFLICT, null); }
    public Collection<NPatchRelation> getWholeSubsets() { return select(RelationDefinition.SUBSET, null); }

    public Collection<NPatchRelation> getWholeCompositeConflicts() { return select(RelationDefinition.CONFLICT, true); }
    public Collection<NPatchRelation> getWholeCompositeSupersets() { return select(RelationDefinition.SUPERSET, true); }
    public Collection<NPatchRelation> getWholeCompositeSubsets() { return select(RelationDefinition.SUBSET, true); }

    /**
     * Only conflicts are searched, so a patch linked by some other kind gives false here.
     */
    public boolean isConflictOf(IPatch patch)
    {
        for (NPatchRelation rel : getConflicts())
        {
            if (rel.to().equals(patch))
                return true;
        }
        return false;
    }

    /**
     * Every conflict leading to patch is removed, not just the first.
     */
    public void clearConflict(IPatch patch)
    {
        removeTo(getConflicts(), patch);
    }

    /**
     * True when a relation other than a conflict (superset, subset, better, duplicate, bundle
     * relations ...) already links to patch; such a relation explains shared bugs or files.
     */
    public boolean isGenericRelation(IPatch patch)
    {
        // Checks all kinds except CONFLICT and stops at the first relation whose target equals
        // patch.
        for (RelationDefinition def : relations.keySet())
        {
            if (def == RelationDefinition.CONFLICT)
                continue;
            for (NPatchRelation rel : relations.get(def))
            {
                if (rel.to().equals(patch))
                    return true;
            }
        }
        return false;
    }

    /**
     * Drops every relation, of any kind, that leads to patch.
     */
    public void clearRelationsTo(IPatch patch)
    {
        for (ArrayList<NPatchRelation> list : relations.values())
            removeTo(list, patch);
    }

    /**
     * Empties the lists but keeps them in the map, so later add and get calls still work.
     */
    public void clear()
    {
        for (ArrayList<NPatchRelation> list : relations.values())
            list.clear();
    }

    /**
     * True only when the list of every kind is empty.
     */
    public boolean isEmpty()
    {
        for (ArrayList<NPatchRelation> list : relations.values())
        {
            if (!list.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Removing through the iterator avoids the ConcurrentModificationException that removing
     * inside a for-each loop would throw.
     */
    private static void removeTo(Collection<NPatchRelation> list, IPatch patch)
    {
        for (Iterator<NPatchRelation> it = list.iterator(); it.hasNext();)
        {
            if (it.next().to().equals(patch))
                it.remove();
        }
    }

    /**
     * One line per relation, with kinds in enum declaration order because EnumMap iterates that
     * way; with no relations the result is an empty string.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (ArrayList<NPatchRelation> list : relations.values())
        {
            for (NPatchRelation rel : list)
                buf.append(rel).append("\n");
        }
        return buf.toString();
    }
}
