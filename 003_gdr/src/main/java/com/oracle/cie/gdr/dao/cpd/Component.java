/*
 * Reads the component-def attributes and elements into the annotated fields through JAXB field
 * access. The transient fields carry install state that other code sets after reading, and they
 * are never written back to XML. Boolean and Integer attributes are boxed so that an absent
 * attribute stays null, and the getters turn that null into false or 0. copy() joins a DataHandler
 * copy of the definition with field-by-field assignment of the transient state.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.DataHandler;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.selection.Status;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A component definition (component-def, compDef.xml of a component archive): the files it
 * installs (file maps), the libraries it contributes to, its variables and string
 * substitutions; with the state an install gives it (archive location, targets, reference,
 * superseded and replaced components). Two components are equal when name and version are.
 */
@XmlRootElement(name = "component-def")
@XmlAccessorType(XmlAccessType.FIELD)
public class Component
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlAttribute(name = "patch-level")
    protected String patchLevel;
    @XmlAttribute(name = "gdr-version")
    protected String gdrVersion;
    @XmlAttribute(name = "singleton")
    protected Boolean singleton;
    @XmlAttribute(name = "replicable")
    protected Boolean replicable;
    @XmlAttribute(name = "disk")
    protected Integer disk;
    @XmlAttribute(name = "bootstrap")
    protected Boolean bootstrap;
    /**
     * The lists start empty, so a definition without these elements yields an empty list rather
     * than null; setFileMaps can still replace the list with null.
     */
    @XmlElement(name = "file-map")
    protected List<FileMap> fileMaps = new ArrayList<FileMap>();
    @XmlElement(name = "library")
    protected List<Library> libraries = new ArrayList<Library>();
    @XmlElement(name = "variable")
    protected List<Variable> variables = new ArrayList<Variable>();
    @XmlElement(name = "product-variable")
    protected List<Variable> productVariables = new ArrayList<Variable>();
    /**
     * Null when the definition has no stringsubs element.
     */
    @XmlElement(name = "stringsubs")
    protected Stringsubs stringsubs;

    @XmlTransient
    protected ClassLoader classLoader;
    /**
     * Null until set, in which case isCarb returns false.
     */
    @XmlTransient
    protected Path archiveLocation;
    @XmlTransient
    protected Path compDefLocation;
    @XmlTransient
    protected List<Component> componentExtensions = new ArrayList<Component>();
    /**
     * Starts as an empty list, but setComponentTargets may store null, which copy() preserves.
     */
    @XmlTransient
    protected Collection<ComponentTarget> componentTargets = new ArrayList<ComponentTarget>();
    @XmlTransient
    protected ComponentReference componentReference;
    @XmlTransient
    protected ComponentReference superseded;
    /**
     * Unlike the other collections this starts null, so getReplaces may return null; hasReplaces
     * and addReplaces both handle that.
     */
    @XmlTransient
    protected Collection<Component> replaces;
    @XmlTransient
    protected boolean fullyInstalled;
    @XmlTransient
    protected boolean omitted;
    @XmlTransient
    protected boolean unstaged;

    public Component()
    {
    }

    public Component(String name, String version, ClassLoader classLoader)
    {
        this.name = name;
        this.version = version;
        this.classLoader = classLoader;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * The namespace of the component's variables.
     */
    public String getNamespace()
    {
        // For example, a component named core at version 1.0 gives "core:1.0", the same text as
        // toString.
        return name + ":" + version;
    }

    public String getPatchLevel()
    {
        return patchLevel;
    }

    public String getGdrVersion()
    {
        return gdrVersion;
    }

    public void setGdrVersion(String gdrVersion)
    {
        this.gdrVersion = gdrVersion;
    }

    public boolean isSingleton()
    {
        // An absent singleton attribute reads as false; setSingleton always stores a non-null
        // value afterwards.
        return singleton != null && singleton;
    }

    public void setSingleton(boolean singleton)
    {
        this.singleton = singleton;
    }

    public boolean isReplicable()
    {
        return replicable != null && replicable;
    }

    /**
     * Whether the component is laid down before anything else of an install.
     */
    public boolean isBootstrap()
    {
        return bootstrap != null && bootstrap;
    }

    public int getDisk()
    {
        // An absent disk attribute reads as disk 0.
        return disk != null ? disk : 0;
    }

    public List<FileMap> getFileMaps()
    {
        return fileMaps;
    }

    public void setFileMaps(List<FileMap> fileMaps)
    {
        this.fileMaps = fileMaps;
    }

    public List<Library> getLibraries()
    {
        return libraries;
    }

    public List<Variable> getVariables()
    {
        return variables;
    }

    public List<Variable> getProductVariables()
    {
        return productVariables;
    }

    public Stringsubs getStringsubs()
    {
        return stringsubs;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * The component archive: the folder (or .carb file) holding compDef.xml and the source jars.
     */
    public Path getArchiveLocationPath()
    {
        return archiveLocation;
    }

    public void setArchiveLocation(Path archiveLocation)
    {
        this.archiveLocation = archiveLocation;
    }

    public Path getCompDefLocationPath()
    {
        return compDefLocation;
    }

    public void setCompDefLocation(Path compDefLocation)
    {
        this.compDefLocation = compDefLocation;
    }

    public boolean isCarb()
    {
        // Only the archive's own file name is checked: an archive at a path ending in foo.carb
        // counts, a folder named foo does not.
        return archiveLocation != null && archiveLocation.getFileName().toString().endsWith(".carb");
    }

    public boolean hasComponentExtensions()
    {
        return !componentExtensions.isEmpty();
    }

    public List<Component> getComponentExtensions()
    {
        return componentExtensions;
    }

    public Collection<ComponentTarget> getComponentTargets()
    {
        return componentTargets;
    }

    public void setComponentTargets(Collection<ComponentTarget> componentTargets)
    {
        this.componentTargets = componentTargets;
    }

    public ComponentReference getComponentReference()
    {
        return componentReference;
    }

    public void setComponentReference(ComponentReference componentReference)
    {
        this.componentReference = componentReference;
    }

    /**
     * The install state recorded for the component in the home, through its reference.
     */
    public Status getStatus()
    {
        // With no reference the component reads as notinstalled, whatever the fullyInstalled flag
        // says.
        return componentReference != null ? componentReference.getStatus() : Status.notinstalled;
    }

    public boolean isSuperseded()
    {
        return superseded != null;
    }

    /**
     * The installed component of the same name that this one supersedes.
     */
    public ComponentReference getSuperseded()
    {
        return superseded;
    }

    public String getSupersededVersion()
    {
        // Null when nothing is superseded, so a null here does not mean the superseded reference
        // has no version.
        return superseded != null ? superseded.getVersion() : null;
    }

    public void setSuperseded(ComponentReference superseded)
    {
        this.superseded = superseded;
    }

    public boolean hasReplaces()
    {
        return replaces != null && !replaces.isEmpty();
    }

    public Collection<Component> getReplaces()
    {
        return replaces;
    }

    public void setReplaces(Collection<Component> replaces)
    {
        this.replaces = replaces;
    }

    public void addReplaces(Component replaced)
    {
        // The list is created on the first add, so a component that replaces nothing keeps a null
        // collection.
        if (replaces == null)
        {
            replaces = new ArrayList<Component>();
        }
        replaces.add(replaced);
    }

    public boolean isFullyInstalled()
    {
        return fullyInstalled;
    }

    public void setFullyInstalled(boolean fullyInstalled)
    {
        this.fullyInstalled = fullyInstalled;
    }

    public boolean isOmitted()
    {
        return omitted;
    }

    public void setOmitted(boolean omitted)
    {
        this.omitted = omitted;
    }

    public boolean isUnstaged()
    {
        return unstaged;
    }

    public void setUnstaged(boolean unstaged)
    {
        this.unstaged = unstaged;
    }

    public DataHandler getDataHandler()
    {
        return new DataHandler(this);
    }

    /**
     * A deep copy of the definition with the same install state.
     */
    public Component copy()
    {
        // Only the XML fields come from the DataHandler copy; each transient field is then
        // assigned by hand, so a transient field added later must also be added here or the copy
        // loses it.
        Component c = (Component) getDataHandler().copyRoot();
        c.classLoader = classLoader;
        c.archiveLocation = archiveLocation;
        c.compDefLocation = compDefLocation;
        // The extension and target collections are new lists holding the same element objects, so
        // adding to the copy's lists leaves the original's untouched.
        c.componentExtensions = new ArrayList<Component>(componentExtensions);
        c.componentTargets = componentTargets == null ? null : new ArrayList<ComponentTarget>(componentTargets);
        // The reference, the superseded reference and the replaces collection are shared with the
        // original; addReplaces on either one changes both when replaces is already non-null.
        c.componentReference = componentReference;
        c.superseded = superseded;
        c.replaces = replaces;
        c.fullyInstalled = fullyInstalled;
        c.omitted = omitted;
        c.unstaged = unstaged;
        return c;
    }

    @Override
    public boolean equals(Object o)
    {
        // Uses instanceof rather than a class check, so an instance of a subclass can equal a
        // plain Component with the same name and version.
        if (!(o instanceof Component))
        {
            return false;
        }
        Component c = (Component) o;
        return Objects.equals(name, c.name) && Objects.equals(version, c.version);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal components land in the same
        // hash bucket.
        return Objects.hash(name, version);
    }

    @Override
    public String toString()
    {
        return name + ":" + version;
    }
}
