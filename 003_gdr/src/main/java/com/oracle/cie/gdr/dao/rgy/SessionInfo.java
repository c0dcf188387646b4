/*
 * Records one change session on a registry entry: its id, action, date, versions and patch levels
 * before and after, and the patches it applied. Patch ids are kept as one comma-separated
 * attribute; getPatchIdsSet parses that string and addPatchId appends to it, and the first id
 * added also becomes the originating one. copy gives a separate session record whose only shared
 * part is the date object.
 */
package com.oracle.cie.gdr.dao.rgy;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One session of changes to a home (an install, deinstall, upgrade or patch), as recorded on
 * each registry entry it changed. Session ids grow by one per session of a registry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionInfo
{
    @XmlAttribute(name = "id", required = true)
    protected int id;
    @XmlAttribute(name = "action")
    protected SessionAction action;
    @XmlAttribute(name = "date")
    protected Calendar date;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "previous-version")
    protected String previousVersion;
    @XmlAttribute(name = "patch-level")
    protected String patchLevel;
    @XmlAttribute(name = "previous-patch-level")
    protected String previousPatchLevel;
    @XmlAttribute(name = "patch-ids")
    protected String patchIds;
    @XmlAttribute(name = "originating-patch-id")
    protected String originatingPatchId;

    public SessionInfo()
    {
    }

    public SessionInfo(int id, SessionAction action)
    {
        this.id = id;
        this.action = action;
        // Stamps the current time; the no-argument constructor leaves the date null for JAXB to
        // fill from the attribute.
        this.date = Calendar.getInstance();
    }

    public SessionInfo copy()
    {
        SessionInfo s = new SessionInfo(id, action);
        // Overwrites the date the constructor set, so the copy keeps the original moment; the
        // Calendar object is shared, so a change to it in one record shows in the other.
        s.date = date;
        s.version = version;
        s.previousVersion = previousVersion;
        s.patchLevel = patchLevel;
        s.previousPatchLevel = previousPatchLevel;
        s.patchIds = patchIds;
        s.originatingPatchId = originatingPatchId;
        return s;
    }

    public int getId()
    {
        return id;
    }

    public SessionAction getAction()
    {
        return action;
    }

    public void setAction(SessionAction action)
    {
        this.action = action;
    }

    public Calendar getDate()
    {
        return date;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getPreviousVersion()
    {
        return previousVersion;
    }

    public void setPreviousVersion(String previousVersion)
    {
        this.previousVersion = previousVersion;
    }

    public String getPatchLevel()
    {
        return patchLevel;
    }

    public void setPatchLevel(String patchLevel)
    {
        this.patchLevel = patchLevel;
    }

    public String getPreviousPatchLevel()
    {
        return previousPatchLevel;
    }

    public void setPreviousPatchLevel(String previousPatchLevel)
    {
        this.previousPatchLevel = previousPatchLevel;
    }

    /**
     * The ids of the patches of the session, comma separated.
     */
    public String getPatchIds()
    {
        return patchIds;
    }

    public Set<String> getPatchIdsSet()
    {
        // Keeps first-seen order and drops duplicates and blanks, so " 101, ,102,101" gives 101
        // then 102, and a null string gives an empty set.
        Set<String> ids = new LinkedHashSet<String>();
        if (patchIds != null)
        {
            for (String id : patchIds.split(","))
            {
                if (!id.trim().isEmpty())
                {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    public void addPatchId(String patchId)
    {
        // Skips ids already present, so adding 101 to "101,102" changes nothing; otherwise a null
        // or empty string becomes just the id and any other string gets a comma and the id
        // appended.
        if (!getPatchIdsSet().contains(patchId))
        {
            patchIds = patchIds == null || patchIds.isEmpty() ? patchId : patchIds + "," + patchId;
        }
        // Set once, by the first addPatchId while it is still null; later and repeated ids leave
        // it unchanged.
        if (originatingPatchId == null)
        {
            originatingPatchId = patchId;
        }
    }

    /**
     * The first patch of the session.
     */
    public String getOriginatingPatchId()
    {
        return originatingPatchId;
    }

    public void setOriginatingPatchId(String originatingPatchId)
    {
        this.originatingPatchId = originatingPatchId;
    }

    @Override
    public String toString()
    {
        return "session " + id + " " + action;
    }
}
