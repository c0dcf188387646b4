/*
 * Checks run in order. An empty or null list is rejected with message OUI-67306. Each entry is
 * then keyed by id and language, and a repeat whose PSE numbers differ is rejected. Only when
 * every entry has a patch object is the prereq API asked to check multiple translations against
 * the OPatchEnv home.
 */
package oracle.opatch.napplyhelper;

import java.util.HashMap;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;

/**
 * Validates the list of patches given to napply: not empty, no patch id given twice with different
 * content, at most one translation of a patch.
 */
public class PatchValidation
{
    public PatchValidation(NApplyData data)
    {
    }

    public void validatePatch(NApplyData data)
    {
        OneOffEntry[] patches = data.getPatchesToApply();
        if (patches == null || patches.length == 0)
        {
            String msg = OLogger.getString("OUI-67306", new Object[] { "NApply", "apply" });
            throw new RuntimeException(msg);
        }

        HashMap<String, OneOffEntry> byId = new HashMap<String, OneOffEntry>();
        PatchObject[] pos = new PatchObject[patches.length];
        for (int i = 0; i < patches.length; i++)
        {
            OneOffEntry patch = patches[i];
            // Key example: patch 123 in language en gives "123_en"; the same id in another
            // language gets its own key, so only same-language repeats are compared.
            OneOffEntry other = byId.put(patch.getID() + "_" + patch.getPatchLanguage(), patch);
            // An exact repeat with the same PSE number passes, and the later entry replaces the
            // earlier one in the map.
            if (other != null && !String.valueOf(other.getPSENumber()).equals(String.valueOf(patch.getPSENumber())))
            {
                throw new RuntimeException("Patch " + patch.getID() + " is given twice with different unique patch ids ("
                    + other.getPSENumber() + ", " + patch.getPSENumber() + ").");
            }
            pos[i] = patch.getPatchObject();
        }

        for (PatchObject po : pos)
        {
            // A missing patch object ends validation without error and skips the translation
            // check.
            if (po == null)
                return;
        }
        PrereqResult res = PrereqAPI.checkMultipleTranslationPatches(OPatchEnv.getOracleHome(), pos);
        if (res.getResult() == PrereqResult.ExecuteStatus.FAILED)
            throw new RuntimeException(res.toString());
    }
}
