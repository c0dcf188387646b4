/*
 * Locates a home's installed patches and a domain's patch-config inventory by fixed relative
 * paths, and keeps one process-wide cache of patch objects by id. getPatchesInOH lists the patch
 * folders of a home and takes each from the cache by folder name. It builds and caches only the
 * missing ones, so a patch is read from disk once per process however many calls ask for it.
 * getAllPatches walks a patch tree depth first and collects the patches of one type.
 */
package oracle.glcm.opatch.common.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.glcm.opatch.common.api.PatchType;

/**
 * Where patches and the domain patch inventory are kept, and a cache of the patches read.
 */
public class PatchHelper
{
    /**
     * Shared by all callers and threads and not cleared by this class. A ConcurrentHashMap takes
     * no null keys, so a patch whose id is null cannot be cached.
     */
    private static final Map<String, Patch> _cache = new ConcurrentHashMap<String, Patch>();

    /**
     * The installed patches of a home are the folders of inventory/oneoffs, each named by its id.
     */
    public static String getOneoffsDirectoryPath(String home)
    {
        return home + "/inventory/oneoffs";
    }

    public static String getDomainConfigInventoryDirLocation(String domain)
    {
        return domain + "/inventory/patch-config";
    }

    public static String getPatchConfigInventoryFileLocation(String domain)
    {
        return getDomainConfigInventoryDirLocation(domain) + "/patch-config-inventory.xml";
    }

    public static Patch getCachedPatch(String patchId)
    {
        return _cache.get(patchId);
    }

    public static void cachePatch(Patch patch)
    {
        _cache.put(patch.getPatchId(), patch);
    }

    /**
     * The patches installed in the home, in the order of their ids; read patches are cached.
     */
    public static List<Patch> getPatchesInOH(String home)
        throws PatchNotFoundException, InvalidPatchMetadataException, PatchMetadataLoadingException
    {
        List<Patch> patches = new ArrayList<Patch>();
        // listFiles gives null when the oneoffs folder is missing or cannot be listed, and that
        // yields an empty list rather than an error.
        File[] dirs = new File(getOneoffsDirectoryPath(home)).listFiles(File::isDirectory);
        if (dirs != null)
        {
            // Sorts by path text, not by number: folders 9, 10 and 123 come out as 10, 123, 9.
            Arrays.sort(dirs);
            for (File dir : dirs)
            {
                // The lookup uses the folder name while cachePatch keys by the patch's own id, so
                // a cached patch is found only when the two are equal.
                Patch patch = getCachedPatch(dir.getName());
                if (patch == null)
                {
                    patch = BasePatchFactory.instance().createPatch(dir.getAbsolutePath());
                    cachePatch(patch);
                }
                patches.add(patch);
            }
        }
        return patches;
    }

    /**
     * The patch and its sub-patches, at any depth, that are of the type, by id.
     */
    public static Map<String, Patch> getAllPatches(Patch patch, PatchType type)
    {
        Map<String, Patch> patches = new LinkedHashMap<String, Patch>();
        addPatches(patch, type, patches);
        return patches;
    }

    private static void addPatches(Patch patch, PatchType type, Map<String, Patch> patches)
    {
        // The type is compared by identity. The walk is pre-order, so a patch comes before its
        // sub-patches; a repeated id keeps the place of its first insertion but the value of the
        // last.
        if (patch.getPatchType() == type)
        {
            patches.put(patch.getPatchId(), patch);
        }
        List<Patch> subPatches = patch.getSubPatches();
        if (subPatches != null)
        {
            for (Patch subPatch : subPatches)
            {
                addPatches(subPatch, type, patches);
            }
        }
    }

    public static List<String> getPatchIds(List<Patch> patches)
    {
        List<String> ids = new ArrayList<String>();
        if (patches != null)
        {
            for (Patch patch : patches)
            {
                ids.add(patch.getPatchId());
            }
        }
        return ids;
    }
}
