package oracle.sysman.oii.oiii;

import java.util.Vector;

/**
 * The inventory record of a one-off patch: id, unique id, bugs fixed, languages, description and
 * whether it can be rolled back.
 */
public class OiiiOneoffInvEntry
{
    private String id;
    /**
     * uniqID and description start as "" and their setters map null to "", so neither is ever
     * null.
     */
    private String uniqID = "";
    private Vector bugs;
    private boolean rollbackable;
    private Vector langs = new Vector();
    private String description = "";

    public OiiiOneoffInvEntry(String id, Vector bugs, boolean rollbackable)
    {
        this.id = id;
        // Null becomes an empty vector, so getBugs never returns null; setLangs treats null the
        // same way.
        this.bugs = (bugs == null) ? new Vector() : bugs;
        this.rollbackable = rollbackable;
    }

    public String getID()
    {
        return id;
    }

    /**
     * The bug numbers (strings) the patch fixes.
     */
    public Vector getBugs()
    {
        return bugs;
    }

    public boolean isRollbackable()
    {
        return rollbackable;
    }

    public Vector getLangs()
    {
        return langs;
    }

    public void setLangs(Vector langs)
    {
        this.langs = (langs == null) ? new Vector() : langs;
    }

    public String getUniqID()
    {
        return uniqID;
    }

    public void setUniqID(String uniqID)
    {
        this.uniqID = (uniqID == null) ? "" : uniqID;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = (description == null) ? "" : description;
    }
}
