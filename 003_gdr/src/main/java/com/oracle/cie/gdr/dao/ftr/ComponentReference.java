package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.selection.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A feature set's reference to a component; in a home it carries the installed state of the
 * component and of its targets. A patch level, when set, is part of the reference's identity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "componentReference")
public class ComponentReference extends Reference implements com.oracle.cie.gdr.external.Component
{
    @XmlAttribute(name = "singleton")
    protected Boolean singleton;
    @XmlAttribute(name = "patch")
    protected String patch;
    @XmlTransient
    protected String patchLevel;
    @XmlTransient
    protected String originalVersion;
    /**
     * Starts as notinstalled, the same answer getComponentTargetStatus gives for a target that was
     * never set.
     */
    @XmlTransient
    protected Status status = Status.notinstalled;
    @XmlTransient
    protected Map<String, Status> targetStatuses = new HashMap<String, Status>();

    public ComponentReference()
    {
    }

    public ComponentReference(String name, String version)
    {
        super(name, version);
    }

    public ComponentReference(String name, String version, ClassLoader classLoader)
    {
        super(name, version, classLoader);
    }

    public boolean isSingleton()
    {
        // An absent attribute reads as false, so the null Boolean is never unboxed.
        return singleton != null && singleton;
    }

    /**
     * Whether the reference is to a component delivered by a patch (getPatch is its id).
     */
    public boolean isPatch()
    {
        return patch != null;
    }

    public String getPatch()
    {
        return patch;
    }

    public String getPatchLevel()
    {
        return patchLevel;
    }

    public void setPatchLevel(String patchLevel)
    {
        this.patchLevel = patchLevel;
    }

    /**
     * The version the component was first installed with (the version when never upgraded).
     */
    public String getOriginalVersion()
    {
        // Falls back to the current version, so callers get a value even when setOriginalVersion
        // was never called.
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

    public Status getComponentTargetStatus(String referenceQualifier)
    {
        Status s = targetStatuses.get(referenceQualifier);
        // A target with no recorded status counts as notinstalled, because the map holds only
        // targets that were set.
        return s != null ? s : Status.notinstalled;
    }

    public void setComponentTargetStatus(String referenceQualifier, Status status)
    {
        targetStatuses.put(referenceQualifier, status);
    }

    /**
     * Whether both name the same component version.
     */
    public boolean isMatching(ComponentReference other)
    {
        // Compares name and version only and ignores the patch level, unlike equals.
        return other != null && Objects.equals(name, other.name) && Objects.equals(version, other.version);
    }

    @Override
    public boolean equals(Object o)
    {
        // Adds the patch level to the inherited identity. Two references that both lack a patch
        // level still match on that part.
        return super.equals(o) && Objects.equals(patchLevel, ((ComponentReference) o).patchLevel);
    }

    @Override
    public int hashCode()
    {
        // Kept in step with equals: a different patch level changes the hash, so such references
        // stay distinct as set members and map keys.
        return super.hashCode() * 31 + Objects.hashCode(patchLevel);
    }
}
