/*
 * Models one patch record bound to a patch root element, with status, install date, rollback flag
 * and similar facts as attributes and the description, patched components, bug list, required
 * patches and locales as child elements. JAXB reads and writes the fields directly, so the
 * accessors serve only code that builds or inspects a record. Identity rests only on the patch id,
 * so records with the same id but different contents count as the same patch in sets and maps.
 */
package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.selection.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A patch recorded in a home (inventory/patches/patchId.xml): its ids, the components it patches,
 * the bugs it fixes, the patches it requires and its languages. Two patches are equal when their
 * patch ids are.
 */
@XmlRootElement(name = "patch")
@XmlAccessorType(XmlAccessType.FIELD)
public class Patch
{
    /**
     * Required in the XML and the only input to equals and hashCode; changing it while the record
     * sits in a hash set or map hides the record from lookups.
     */
    @XmlAttribute(name = "patch-id", required = true)
    protected String patchId;
    @XmlAttribute(name = "unique-patch-id")
    protected String uniquePatchId;
    @XmlAttribute(name = "status")
    protected Status status;
    @XmlAttribute(name = "install-date")
    protected Calendar installDate;
    @XmlAttribute(name = "installer-version")
    protected String installerVersion;
    @XmlAttribute(name = "location")
    protected String location;
    /**
     * A primitive, so it defaults to false and is always written, never left out.
     */
    @XmlAttribute(name = "rollbackable")
    protected boolean rollbackable;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "component")
    protected List<ComponentReference> components = new ArrayList<ComponentReference>();
    /**
     * The bug list and the dependencies stay null until they are set or read from their elements,
     * so callers check for null before reading through them.
     */
    @XmlElement(name = "bugs")
    protected BugList bugList;
    @XmlElement(name = "requires")
    protected PatchDependencies patchDependencies;
    @XmlElement(name = "locale")
    protected List<Locale> locales = new ArrayList<Locale>();

    public Patch()
    {
    }

    public Patch(ClassLoader classLoader)
    {
    }

    /**
     * Sets only the id; the lists start empty and the other fields stay null or false.
     */
    public Patch(String patchId, ClassLoader classLoader)
    {
        this.patchId = patchId;
    }

    public String getPatchId()
    {
        return patchId;
    }

    public void setPatchId(String patchId)
    {
        this.patchId = patchId;
    }

    public String getUniquePatchId()
    {
        return uniquePatchId;
    }

    public void setUniquePatchId(String uniquePatchId)
    {
        this.uniquePatchId = uniquePatchId;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public Calendar getInstallDate()
    {
        return installDate;
    }

    public void setInstallDate(Calendar installDate)
    {
        this.installDate = installDate;
    }

    public String getInstallerVersion()
    {
        return installerVersion;
    }

    public void setInstallerVersion(String installerVersion)
    {
        this.installerVersion = installerVersion;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public boolean isRollbackable()
    {
        return rollbackable;
    }

    public void setRollbackable(boolean rollbackable)
    {
        this.rollbackable = rollbackable;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Returns the live list, so adding to it changes what is written.
     */
    public List<ComponentReference> getComponents()
    {
        return components;
    }

    public void setComponents(List<ComponentReference> components)
    {
        this.components = components;
    }

    public BugList getBugList()
    {
        return bugList;
    }

    public void setBugList(BugList bugList)
    {
        this.bugList = bugList;
    }

    public PatchDependencies getPatchDependencies()
    {
        return patchDependencies;
    }

    public void setPatchDependencies(PatchDependencies patchDependencies)
    {
        this.patchDependencies = patchDependencies;
    }

    public List<Locale> getLocales()
    {
        return locales;
    }

    public void setLocales(List<Locale> locales)
    {
        this.locales = locales;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any two records with equal patch ids match, including two with null ids; instanceof also
        // lets a subclass instance with the same id match.
        return o instanceof Patch && Objects.equals(patchId, ((Patch) o).patchId);
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals, and a null id hashes to 0.
        return Objects.hashCode(patchId);
    }

    @Override
    public String toString()
    {
        // Gives only the id, for example patch 12345 for id 12345.
        return "patch " + patchId;
    }
}
