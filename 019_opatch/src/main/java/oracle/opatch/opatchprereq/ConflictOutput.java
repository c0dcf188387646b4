package oracle.opatch.opatchprereq;

import oracle.opatch.OneOffEntry;

/**
 * Result of a conflict check. Besides the status and details it sorts the patches into those that
 * can be applied now, those that conflict and need a merge, those not needed, and the installed
 * patches that must be rolled back. The lists are never null.
 */
public class ConflictOutput extends PrereqResult
{
    /**
     * Each list starts empty and the setters turn null into empty, so the getters and toString
     * never see null.
     */
    private OneOffEntry[] canGoNow = new OneOffEntry[0];
    private OneOffEntry[] toBeMerged = new OneOffEntry[0];
    private OneOffEntry[] notNeeded = new OneOffEntry[0];
    private OneOffEntry[] toBeRollback = new OneOffEntry[0];

    /**
     * Replaces the first three lists; the rollback list is kept.
     */
    public void update(PrereqSet canGo, PrereqSet merge, PrereqSet notNeed)
    {
        // All three sets must be non-null; their elements replace the lists wholesale.
        setListOfPatchesThatCanGoNow(canGo.getAllElements());
        setListOfPatchesToBeMerged(merge.getAllElements());
        setListOfPatchesNotNeeded(notNeed.getAllElements());
    }

    public void update(PrereqSet canGo, PrereqSet merge, PrereqSet notNeed, PrereqSet rollback)
    {
        update(canGo, merge, notNeed);
        setListOfPatchesThatNeedToBeRollback(rollback.getAllElements());
    }

    public OneOffEntry[] getListOfPatchesThatCanGoNow()
    {
        return canGoNow;
    }

    public void setListOfPatchesThatCanGoNow(OneOffEntry[] list)
    {
        // The array is stored as given, not copied.
        canGoNow = list == null ? new OneOffEntry[0] : list;
    }

    public OneOffEntry[] getListOfPatchesToBeMerged()
    {
        return toBeMerged;
    }

    public void setListOfPatchesToBeMerged(OneOffEntry[] list)
    {
        toBeMerged = list == null ? new OneOffEntry[0] : list;
    }

    public OneOffEntry[] getListOfPatchesNotNeeded()
    {
        return notNeeded;
    }

    public void setListOfPatchesNotNeeded(OneOffEntry[] list)
    {
        notNeeded = list == null ? new OneOffEntry[0] : list;
    }

    public OneOffEntry[] getListOfPatchesThatNeedToBeRollback()
    {
        return toBeRollback;
    }

    public void setListOfPatchesThatNeedToBeRollback(OneOffEntry[] list)
    {
        toBeRollback = list == null ? new OneOffEntry[0] : list;
    }

    /**
     * The details followed by every non-empty list.
     */
    public String toString()
    {
        // The inherited text comes first, then the lists in a fixed order.
        StringBuffer buff = new StringBuffer(super.toString());
        appendList(buff, "Following patches can be applied: ", canGoNow);
        appendList(buff, "Following patches have conflicts: ", toBeMerged);
        appendList(buff, "Following patches are not required: ", notNeeded);
        appendList(buff, "Following patches will be rolled back: ", toBeRollback);
        return buff.toString();
    }

    private static void appendList(StringBuffer buff, String header, OneOffEntry[] list)
    {
        // An empty list prints no header. Each entry must be non-null, because its ID is read.
        if (list.length == 0)
            return;
        buff.append("\n").append(header);
        for (int i = 0; i < list.length; i++)
            buff.append(i == 0 ? "" : ", ").append(list[i].getID());
    }
}
