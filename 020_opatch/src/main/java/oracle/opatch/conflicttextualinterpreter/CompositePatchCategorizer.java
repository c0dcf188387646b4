package oracle.opatch.conflicttextualinterpreter;

import java.util.HashSet;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;

/**
 * Relations between composite patches (patch bundles), each taken as a whole with the bugs of its
 * constituents. An overriding bundle names the unique ids of the bundles it overrides (superset
 * and subset PSU). Otherwise the bundle whose bugs include all bugs of the other is the higher one;
 * equal bugs make duplicates, and bundles that share only some bugs are an invalid train.
 */
public class CompositePatchCategorizer
{
    private CompositePatchCategorizer()
    {
    }

    /**
     * Relates every pair of the given composites; null entries are skipped.
     */
    public static void buildPSURelation(IPatch[] psus, ConflictMap map)
    {
        for (int i = 0; i < psus.length; i++)
        {
            // j starts at i + 1, so each unordered pair is related once, and relate records both
            // directions.
            for (int j = i + 1; j < psus.length; j++)
            {
                if (psus[i] != null && psus[j] != null)
                    relate(psus[i], psus[j], map);
            }
        }
    }

    private static void relate(IPatch a, IPatch b, ConflictMap map)
    {
        // Override metadata wins over comparing bugs. If each overrides the other, a is taken as
        // the superset.
        if (overrides(a, b))
        {
            map.addGenericRelation(a, b, RelationDefinition.SUPERSETPSU);
            map.addGenericRelation(b, a, RelationDefinition.SUBSETPSU);
            return;
        }
        if (overrides(b, a))
        {
            map.addGenericRelation(b, a, RelationDefinition.SUPERSETPSU);
            map.addGenericRelation(a, b, RelationDefinition.SUBSETPSU);
            return;
        }
        Set<String> bugsA = allBugs(a);
        Set<String> bugsB = allBugs(b);
        Set<String> common = new HashSet<String>(bugsA);
        common.retainAll(bugsB);
        // Bundles with no bug in common get no relation at all, including when either one has no
        // bugs.
        if (common.isEmpty())
            return;
        // Equal sets, e.g. {1,2} and {2,1}, are duplicates whatever their sizes.
        if (bugsA.equals(bugsB))
        {
            map.addGenericRelation(a, b, RelationDefinition.DUPLICATE);
            map.addGenericRelation(b, a, RelationDefinition.DUPLICATE);
        }
        else if (common.size() == bugsB.size())
        {
            // common equals bugsB, so a contains all of b's bugs: A {1,2,3} and B {1,2} make A the
            // higher.
            map.addGenericRelation(a, b, RelationDefinition.HIGHERPSU);
            map.addGenericRelation(b, a, RelationDefinition.LOWERPSU);
        }
        else if (common.size() == bugsA.size())
        {
            map.addGenericRelation(b, a, RelationDefinition.HIGHERPSU);
            map.addGenericRelation(a, b, RelationDefinition.LOWERPSU);
        }
        else
        {
            // Some bugs shared but neither contains the other, e.g. {1,2} and {2,3}.
            map.addGenericRelation(a, b, RelationDefinition.INVALIDPSU);
            map.addGenericRelation(b, a, RelationDefinition.INVALIDPSU);
        }
    }

    private static boolean overrides(IPatch a, IPatch b)
    {
        Set<String> upis = a.getOverridingUPIs();
        // A bundle without overriding ids, or one without its own id, never takes part in an
        // override.
        return upis != null && b.getUPI() != null && upis.contains(b.getUPI());
    }

    private static Set<String> allBugs(IPatch psu)
    {
        // The new set keeps the constituents' bugs out of the bundle's own list.
        Set<String> bugs = new HashSet<String>(psu.getBugs());
        for (IPatch sub : psu.getSubPatches())
            bugs.addAll(sub.getBugs());
        return bugs;
    }
}
