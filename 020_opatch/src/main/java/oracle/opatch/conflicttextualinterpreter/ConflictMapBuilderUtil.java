/*
 * Adds links to patch objects and relations to a ConflictMap, all taken from patch metadata.
 * selectBetterPatchAgainstOH first runs addSubPatchToPSU and buildOverlayAndPrereqRelation on each
 * list, each with its own id map, so composites already hold their constituents when
 * CompositePatchCategorizer later gathers their bugs. Single patches being applied are matched to
 * installed ones by a key of language and bug ids, and the unique-id engine decides better, worse
 * or same. Top-level composites are related pair by pair across the two lists.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexKeyPair;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.SelectBetterPatchOneOffEngine;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ICheckPatchPrereqEngine.Result;

/**
 * Relations taken from patch metadata rather than from shared bugs or files: composite
 * membership, prerequisites and overlays, better/worse/duplicate patches and patch bundle
 * relations.
 */
public class ConflictMapBuilderUtil
{
    /**
     * Fills patchMap (id to patch) and links each constituent of a composite to the composite whose
     * id is its constituent active field.
     */
    public void addSubPatchToPSU(Collection<IPatch> patches, HashMap<String, IPatch> patchMap)
    {
        // Every id is mapped before any linking, so a constituent listed before its composite
        // still finds it; with duplicate ids the later patch replaces the earlier.
        for (IPatch patch : patches)
            patchMap.put(patch.getPatchId(), patch);
        for (IPatch patch : patches)
        {
            // Only constituents are linked: plain patches and the top-level composites themselves
            // are skipped.
            if (!patch.isComposite() || patch.isTopLevelPSU())
                continue;
            IPatch psu = patchMap.get(patch.getOneOffEntry().getConstituentActiveField());
            // The contains check keeps a repeated call on the same list from adding a constituent
            // twice; a missing parent, or one that is not top level, leaves the constituent
            // unlinked.
            if (psu != null && psu.isTopLevelPSU() && !psu.getSubPatches().contains(patch))
            {
                psu.addSubPatch(patch);
                if (patch.isActive())
                    psu.addActiveSubPatch(patch);
            }
        }
    }

    /**
     * Records each patch's prerequisites and overlays, and the reverse links on the patches of
     * patchMap they name.
     */
    public void buildOverlayAndPrereqRelation(Collection<IPatch> patches, HashMap<String, IPatch> patchMap)
    {
        for (IPatch patch : patches)
        {
            OneOffEntry ooe = patch.getOneOffEntry();
            String[] prereqs = ooe.getPrereqPatchIDs();
            // A null array skips the loop, and ids that are blank after trimming are dropped.
            for (int i = 0; prereqs != null && i < prereqs.length; i++)
            {
                String id = prereqs[i].trim();
                if (id.length() == 0)
                    continue;
                // The id is recorded even when patchMap has no such patch; only the reverse link
                // needs the patch object.
                patch.addPrereq(id);
                IPatch target = patchMap.get(id);
                if (target != null)
                    target.addBeingPrereq(patch.getPatchId());
            }
            String[] overlays = ooe.getOverLayPatchIDs();
            for (int i = 0; overlays != null && i < overlays.length; i++)
            {
                String id = overlays[i].trim();
                if (id.length() == 0)
                    continue;
                patch.addOverlay(id);
                IPatch target = patchMap.get(id);
                if (target != null)
                {
                    target.addBeingOverlay(patch.getPatchId());
                    // The id was added above; the patch object is added too, but only once and
                    // only when it is in the same list.
                    if (!patch.getOverlayList().contains(target))
                        patch.addOverlay(target);
                }
            }
        }
    }

    /**
     * Links composites and dependencies of both lists, then compares each single patch being
     * applied with the installed patch of the same language and bugs (better, worse or duplicate)
     * and each composite being applied with each installed composite.
     */
    public void selectBetterPatchAgainstOH(Collection<IPatch> pis, Collection<IPatch> pohs, ConflictMap map)
    {
        HashMap<String, IPatch> piMap = new HashMap<String, IPatch>();
        HashMap<String, IPatch> pohMap = new HashMap<String, IPatch>();
        addSubPatchToPSU(pis, piMap);
        addSubPatchToPSU(pohs, pohMap);
        buildOverlayAndPrereqRelation(pis, piMap);
        buildOverlayAndPrereqRelation(pohs, pohMap);

        // Installed patches keyed by language and bug ids; those without bugs have no key and
        // cannot match, and of two with equal keys only the later is kept.
        HashMap<IndexKeyPair, IPatch> dupPohs = new HashMap<IndexKeyPair, IPatch>();
        for (IPatch poh : pohs)
        {
            if (poh.getBugs().isEmpty())
                continue;
            dupPohs.put(new IndexKeyPair(lang(poh), poh.getBugs().toArray(new String[0])), poh);
        }

        SelectBetterPatchOneOffEngine engine = new SelectBetterPatchOneOffEngine();
        for (IPatch pi : pis)
        {
            // Composites are handled by the bundle pass below, and patches without bugs have no
            // key to look up.
            if (pi.isComposite() || pi.getBugs().isEmpty())
                continue;
            IPatch poh = dupPohs.get(new IndexKeyPair(lang(pi), pi.getBugs().toArray(new String[0])));
            if (poh == null)
                continue;
            // The engine gets a map with an empty list for each Result value; this method does not
            // read the map afterwards.
            HashMap<Result, ArrayList<OneOffEntry>> res = new HashMap<Result, ArrayList<OneOffEntry>>();
            for (Result r : Result.values())
                res.put(r, new ArrayList<OneOffEntry>());
            Result result;
            try
            {
                result = engine.selectBetterPatchAgainstOh(poh.getOneOffEntry(), pi.getOneOffEntry(), res);
            }
            catch (NumberFormatException e)
            {
                // A NumberFormatException from the engine is logged, and the pair gets no
                // relation.
                OLogger.debug("Cannot compare the unique patch ids of " + pi.getPatchId() + " and " + poh.getPatchId());
                continue;
            }
            // Each outcome is recorded both ways, from the patch being applied and mirrored from
            // the installed one; any other result leaves the pair unrelated.
            if (result == Result.SAME)
            {
                map.addGenericRelation(pi, poh, RelationDefinition.DUPLICATE);
                map.addGenericRelation(poh, pi, RelationDefinition.DUPLICATE);
            }
            else if (result == Result.WORSE)
            {
                map.addGenericRelation(pi, poh, RelationDefinition.WORSE);
                map.addGenericRelation(poh, pi, RelationDefinition.BETTER);
            }
            else if (result == Result.BETTER)
            {
                map.addGenericRelation(pi, poh, RelationDefinition.BETTER);
                map.addGenericRelation(poh, pi, RelationDefinition.WORSE);
            }
        }

        // Each top-level composite being applied is paired with each installed top-level
        // composite; two composites from the same list are not related here.
        for (IPatch pi : pis)
        {
            if (!pi.isTopLevelPSU())
                continue;
            for (IPatch poh : pohs)
            {
                if (poh.isTopLevelPSU())
                    CompositePatchCategorizer.buildPSURelation(new IPatch[] { pi, poh }, map);
            }
        }
    }

    /**
     * A null or blank language counts as en, so a patch with no language matches an installed en
     * patch with the same bugs.
     */
    private static String lang(IPatch patch)
    {
        String lang = patch.getOneOffEntry().getPatchLanguage();
        lang = lang == null ? "" : lang.trim();
        return lang.length() == 0 ? "en" : lang;
    }
}
