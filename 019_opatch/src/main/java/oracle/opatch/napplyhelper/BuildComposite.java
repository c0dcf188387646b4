/*
 * Scans the patches to apply for composite ones and writes the results into NApplyData; the
 * constructor ignores its argument.
 */
package oracle.opatch.napplyhelper;

import java.util.ArrayList;

import oracle.opatch.OneOffEntry;

/**
 * Finds the composite patch among the patches to apply: its constituents and the active one.
 */
public class BuildComposite
{
    public BuildComposite(NApplyData data)
    {
    }

    public void checkComposite(NApplyData data)
    {
        boolean composite = false;
        for (OneOffEntry patch : data.getPatchesToApply())
        {
            if (patch.getIsComposite())
                composite = true;
        }
        data.setIsComposite(composite);
    }

    public void buildCompositeArray(NApplyData data)
    {
        ArrayList<OneOffEntry> subs = new ArrayList<OneOffEntry>();
        String active = null;
        for (OneOffEntry patch : data.getPatchesToApply())
        {
            if (!patch.getIsComposite())
                continue;
            subs.add(patch);
            // The first composite patch in apply order supplies the active constituent, and later
            // ones do not change it; when there is no composite patch, the active patch is set to
            // null and the sub-array is empty.
            if (active == null)
                active = patch.getConstituentActiveField();
        }
        data.setCompositeSubArray(subs.toArray(new OneOffEntry[subs.size()]));
        data.setActivePatch(active);
    }
}
