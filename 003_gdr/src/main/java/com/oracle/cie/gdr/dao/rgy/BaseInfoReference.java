/*
 * Base for registry entries: a name and version with an install status, an optional original
 * version, two optional flags and a history of sessions. Subclasses add their own children and
 * inherit the XML binding of these fields, and they pass the class loader on when they create
 * child entries. Equality and hashing use the concrete class, name and version, so a feature and a
 * component with the same name and version differ.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.gdr.selection.Status;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An entry of a home's registry: a name and version with its status and the sessions that
 * changed it. Two entries are equal when their class, name and version are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseInfoReference
{
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "original-version")
    protected String originalVersion;
    /**
     * Entries start as notinstalled until a caller sets another status.
     */
    @XmlAttribute(name = "status")
    protected Status status = Status.notinstalled;
    /**
     * Boolean objects rather than primitives, so a false flag can be stored as null and its
     * attribute left out.
     */
    @XmlAttribute(name = "dynamic")
    protected Boolean dynamic;
    @XmlAttribute(name = "singleton")
    protected Boolean singleton;
    @XmlElement(name = "session")
    protected List<SessionInfo> sessions = new ArrayList<SessionInfo>();
    /**
     * Kept out of the XML, so an entry read from a file has it null.
     */
    @XmlTransient
    protected ClassLoader classLoader;

    protected BaseInfoReference()
    {
    }

    protected BaseInfoReference(ClassLoader classLoader, String name, String version)
    {
        this.classLoader = classLoader;
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public boolean isOriginalVersionSet()
    {
        return originalVersion != null;
    }

    /**
     * The version the entry was installed with, before any upgrade.
     */
    public String getOriginalVersion()
    {
        // Falls back to the current version when no original was recorded, so version 2.0 with no
        // original gives 2.0; isOriginalVersionSet tells the two cases apart.
        return originalVersion != null ? originalVersion : version;
    }

    public void setOriginalVersion(String originalVersion)
    {
        this.originalVersion = originalVersion;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public boolean isDynamic()
    {
        return dynamic != null && dynamic;
    }

    public void setDynamic(boolean dynamic)
    {
        // False is stored as null so that the attribute is omitted instead of written as false.
        this.dynamic = dynamic ? Boolean.TRUE : null;
    }

    public boolean isSingleton()
    {
        return singleton != null && singleton;
    }

    public void setSingleton(boolean singleton)
    {
        this.singleton = singleton ? Boolean.TRUE : null;
    }

    public List<SessionInfo> getSessions()
    {
        return sessions;
    }

    public void setSessions(List<SessionInfo> sessions)
    {
        this.sessions = sessions;
    }

    public void addSession(SessionInfo session)
    {
        addSession(session, false);
    }

    /**
     * Adds the session; with replace, a session of the same id is dropped first.
     */
    public void addSession(SessionInfo session, boolean replace)
    {
        if (replace)
        {
            // Matches by session id alone, so every earlier session with that id is dropped before
            // the new one is appended at the end.
            sessions.removeIf(s -> s.getId() == session.getId());
        }
        sessions.add(session);
    }

    /**
     * The sessions, oldest (lowest id) first.
     */
    public List<SessionInfo> getSortedSessions()
    {
        List<SessionInfo> sorted = new ArrayList<SessionInfo>(sessions);
        // Sorts a copy, so the stored insertion order stays as it was; ids 3, 1, 2 come back as 1,
        // 2, 3.
        sorted.sort(Comparator.comparingInt(SessionInfo::getId));
        return sorted;
    }

    @Override
    public boolean equals(Object o)
    {
        // Needs an exact class match, so a subclass entry never equals a base or sibling entry.
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        BaseInfoReference r = (BaseInfoReference) o;
        return Objects.equals(name, r.name) && Objects.equals(version, r.version);
    }

    @Override
    public int hashCode()
    {
        // Hashes the class name with name and version, consistent with equals; changing the
        // version of an entry held in a hash set or map hides it from lookups.
        return Objects.hash(getClass().getName(), name, version);
    }

    @Override
    public String toString()
    {
        return name + ":" + version + " (" + status + ")";
    }
}
