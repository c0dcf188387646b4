/*
 * Holds a feature set definition read from XML together with the state an install works out for
 * it. The XML-bound fields come from the document. Every XmlTransient field is filled afterwards
 * through setters or add methods, and copy carries that state over to a new object. Reads of the
 * dependency prefer a separately attached FeatureSetDependency over the inline element. Identity
 * is name and version only, so the LinkedHashSets of other feature sets kept here merge entries
 * that differ only in state.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.DataHandler;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleHolder;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.inv.DistributionReference;
import com.oracle.cie.gdr.selection.Status;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A feature set definition (feature-set-def): groups of components, the libraries the feature set
 * generates and what it depends on; with the state a home or an install gives it (status, what
 * it supersedes, replaces and upgrades, dependencies it adds or removes). Two feature sets are
 * equal when name and version are.
 */
@XmlRootElement(name = "feature-set-def")
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureSet implements ResourceBundleHolder
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "subtype")
    protected String subType;
    /**
     * Boxed so that an absent attribute can be told apart from false. isSingleton reads null as
     * false, and isGeneric reads null as true.
     */
    @XmlAttribute(name = "singleton")
    protected Boolean singleton;
    @XmlAttribute(name = "generic")
    protected Boolean generic;
    /**
     * One entry per components element. getComponentReferences flattens these unless an override
     * list has been set.
     */
    @XmlElement(name = "components")
    protected List<Components> components = new ArrayList<Components>();
    @XmlElement(name = "library")
    protected List<FeatureLibrary> libraries = new ArrayList<FeatureLibrary>();
    @XmlElement(name = "dependency")
    protected Dependency dependency;

    @XmlTransient
    protected ClassLoader classLoader;
    @XmlTransient
    protected URL featureSetLocation;
    @XmlTransient
    protected Artifact featureSetArtifact;
    @XmlTransient
    protected FeatureSetDependency featureSetDependency;
    @XmlTransient
    protected ResourceBundleInfo resourceBundleInfo;
    /**
     * Override for the flattened group list. Null means the list is derived from components on
     * each call.
     */
    @XmlTransient
    protected List<ComponentReference> componentReferences;
    /**
     * Starts as notinstalled until an install or home sets it.
     */
    @XmlTransient
    protected Status status = Status.notinstalled;
    @XmlTransient
    protected boolean fullyInstalled;
    @XmlTransient
    protected boolean external;
    @XmlTransient
    protected boolean dummy;
    @XmlTransient
    protected boolean upgradeInstalled;
    /**
     * Starts at 0 and is moved only by setInitialRefCount and incrementInitialRefCount.
     */
    @XmlTransient
    protected int initialRefCount;
    /**
     * Null when nothing is superseded. isSuperseded and getSupersededVersion both test this field.
     */
    @XmlTransient
    protected FeatureSet superseded;
    /**
     * Null until set or first added to. hasReplaces treats null and empty alike.
     */
    @XmlTransient
    protected Collection<FeatureSet> replaces;
    @XmlTransient
    protected Set<FeatureSet> replacesDependencies;
    @XmlTransient
    protected Set<FeatureSet> supersedingDependencies;
    /**
     * Created eagerly, unlike replaces, so isUpgrades and addUpgrades need no null check.
     */
    @XmlTransient
    protected Set<FeatureSet> upgrades = new LinkedHashSet<FeatureSet>();
    @XmlTransient
    protected Set<FeatureSet> upgradesInHome = new LinkedHashSet<FeatureSet>();
    @XmlTransient
    protected Collection<Component> removedComponents;
    /**
     * Keyed by distribution in insertion order. Each value is a LinkedHashSet made by
     * addRemovedDependency.
     */
    @XmlTransient
    protected Map<DistributionReference, Collection<FeatureSet>> removedDependencies = new LinkedHashMap<DistributionReference, Collection<FeatureSet>>();

    public FeatureSet()
    {
    }

    /**
     * Sets only the identity. Every other field keeps its default, so status is notinstalled and
     * the lists start empty.
     */
    public FeatureSet(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    /**
     * Keeps the class loader, which copy passes on to the copy.
     */
    public FeatureSet(String name, String version, ClassLoader classLoader)
    {
        this(name, version);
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

    public String getType()
    {
        return type;
    }

    public String getSubType()
    {
        return subType;
    }

    public boolean isSingleton()
    {
        return singleton != null && singleton;
    }

    /**
     * Stores a boxed value, so from here on isSingleton no longer falls back on the absent
     * attribute.
     */
    public void setSingleton(boolean singleton)
    {
        this.singleton = singleton;
    }

    /**
     * Whether the feature set is for all platforms (the default).
     */
    public boolean isGeneric()
    {
        // Null (attribute absent) or true gives true. Only an explicit generic="false" makes the
        // feature set platform-specific.
        return generic == null || generic;
    }

    public List<Components> getComponents()
    {
        return components;
    }

    /**
     * The references to the components of all groups, unless set otherwise.
     */
    public List<ComponentReference> getComponentReferences()
    {
        // An override set through setComponentReferences wins and is returned as the same list, so
        // changes made to it stick.
        if (componentReferences != null)
        {
            return componentReferences;
        }
        // Otherwise a fresh list is built on each call, in group order: groups of 2 and 3
        // references give a list of 5. Adding to that list does not change the groups, though the
        // reference objects are shared.
        List<ComponentReference> refs = new ArrayList<ComponentReference>();
        for (Components group : components)
        {
            refs.addAll(group.getComponentReferences());
        }
        return refs;
    }

    /**
     * Passing null brings back the list flattened from the groups.
     */
    public void setComponentReferences(List<ComponentReference> componentReferences)
    {
        this.componentReferences = componentReferences;
    }

    public List<FeatureLibrary> getLibraries()
    {
        return libraries;
    }

    /**
     * The dependency: the separate dependency definition when there is one, else the definition's.
     */
    public Dependency getDependency()
    {
        return featureSetDependency != null ? featureSetDependency.getDependency() : dependency;
    }

    /**
     * True once a separate dependency is attached, which is also when getDependency stops reading
     * the inline element.
     */
    public boolean hasFeatureDependency()
    {
        return featureSetDependency != null;
    }

    public FeatureSetDependency getFeatureSetDependency()
    {
        return featureSetDependency;
    }

    public void setFeatureSetDependency(FeatureSetDependency featureSetDependency)
    {
        // Setting null makes getDependency read the inline dependency element again.
        this.featureSetDependency = featureSetDependency;
    }

    public URL getFeatureSetFileLocation()
    {
        return featureSetLocation;
    }

    public Path getFeatureSetFileLocationPath()
    {
        try
        {
            // A null location gives null rather than a path. The URL is turned into a URI first
            // because Paths.get takes a URI.
            return featureSetLocation == null ? null : Paths.get(featureSetLocation.toURI());
        }
        catch (java.net.URISyntaxException e)
        {
            // A URL that is not a valid URI is reported as an unchecked IllegalStateException, so
            // callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    public void setFeatureSetLocation(URL featureSetLocation)
    {
        this.featureSetLocation = featureSetLocation;
    }

    public Artifact getFeatureSetArtifact()
    {
        return featureSetArtifact;
    }

    public void setFeatureSetArtifact(Artifact featureSetArtifact)
    {
        this.featureSetArtifact = featureSetArtifact;
    }

    public ResourceBundleInfo getResourceBundleInfo()
    {
        return resourceBundleInfo;
    }

    public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
    {
        this.resourceBundleInfo = resourceBundleInfo;
    }

    /**
     * Takes on what the distribution's reference says of the feature set.
     */
    public void setFeatureRefAttributes(FeatureSetReference ref)
    {
        // Only the external flag is taken over, and it overwrites any value given through
        // setExternal.
        external = ref.isExternal();
    }

    public boolean matchesReference(FeatureSetReference ref)
    {
        // A reference without a version matches any version of the same name. ("x", null) matches
        // both x:1.0 and x:2.0, while ("x", "2.0") matches only x:2.0.
        return name.equals(ref.getName()) && (ref.getVersion() == null || version.equals(ref.getVersion()));
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public boolean isFullyInstalled()
    {
        return fullyInstalled;
    }

    public void setFullyInstalled(boolean fullyInstalled)
    {
        this.fullyInstalled = fullyInstalled;
    }

    public boolean isExternal()
    {
        return external;
    }

    public void setExternal(boolean external)
    {
        this.external = external;
    }

    /**
     * Whether this stands in for a feature set of another home (it has no definition here).
     */
    public boolean isDummy()
    {
        return dummy;
    }

    public void setDummy(boolean dummy)
    {
        this.dummy = dummy;
    }

    public boolean isUpgradeInstalled()
    {
        return upgradeInstalled;
    }

    public void setUpgradeInstalled(boolean upgradeInstalled)
    {
        this.upgradeInstalled = upgradeInstalled;
    }

    public int getInitialRefCount()
    {
        return initialRefCount;
    }

    public void setInitialRefCount(int initialRefCount)
    {
        this.initialRefCount = initialRefCount;
    }

    public void incrementInitialRefCount()
    {
        initialRefCount++;
    }

    public boolean isSuperseded()
    {
        // Derived from the superseded field alone, so setSuperseded(null) clears it.
        return superseded != null;
    }

    /**
     * The installed feature set of the same name that this one supersedes.
     */
    public FeatureSet getSuperseded()
    {
        return superseded;
    }

    public String getSupersededVersion()
    {
        // Null when nothing is superseded, so callers can use it without first checking
        // isSuperseded.
        return superseded != null ? superseded.getVersion() : null;
    }

    public void setSuperseded(FeatureSet superseded)
    {
        this.superseded = superseded;
    }

    public boolean hasReplaces()
    {
        // Null and empty both give false.
        return replaces != null && !replaces.isEmpty();
    }

    public Collection<FeatureSet> getReplaces()
    {
        return replaces;
    }

    public void setReplaces(Collection<FeatureSet> replaces)
    {
        this.replaces = replaces;
    }

    public void addReplaces(FeatureSet replaced)
    {
        // The set is made on the first add. Being a LinkedHashSet, it keeps insertion order and,
        // through equals, holds each name and version only once. If setReplaces supplied another
        // collection, adds go to that one instead.
        if (replaces == null)
        {
            replaces = new LinkedHashSet<FeatureSet>();
        }
        replaces.add(replaced);
    }

    public boolean hasReplacesDependencies()
    {
        // Null until setReplacesDependencies is called. Null and empty both give false.
        return replacesDependencies != null && !replacesDependencies.isEmpty();
    }

    public Set<FeatureSet> getReplacesDependencies()
    {
        return replacesDependencies;
    }

    public void setReplacesDependencies(Set<FeatureSet> replacesDependencies)
    {
        this.replacesDependencies = replacesDependencies;
    }

    public boolean hasSupersedingDependencies()
    {
        // Null until setSupersedingDependencies is called. Null and empty both give false.
        return supersedingDependencies != null && !supersedingDependencies.isEmpty();
    }

    public Set<FeatureSet> getSupersedingDependencies()
    {
        return supersedingDependencies;
    }

    public void setSupersedingDependencies(Set<FeatureSet> supersedingDependencies)
    {
        this.supersedingDependencies = supersedingDependencies;
    }

    /**
     * Whether this feature set upgrades others (of other names) it takes the place of.
     */
    public boolean isUpgrades()
    {
        // No null check is needed because upgrades has no setter: it is created with the object,
        // and copy gives the copy a new set.
        return !upgrades.isEmpty();
    }

    public Set<FeatureSet> getUpgrades()
    {
        return upgrades;
    }

    public void addUpgrades(FeatureSet upgraded)
    {
        upgrades.add(upgraded);
    }

    public Set<FeatureSet> getUpgradesInHome()
    {
        return upgradesInHome;
    }

    public void setUpgradesInHome(Set<FeatureSet> upgradesInHome)
    {
        // Replaces the set itself. addUpgradesInHome needs a non-null set here.
        this.upgradesInHome = upgradesInHome;
    }

    public void addUpgradesInHome(FeatureSet upgraded)
    {
        upgradesInHome.add(upgraded);
    }

    public Collection<Component> getRemovedComponents()
    {
        return removedComponents;
    }

    public void addRemovedComponent(Component component)
    {
        // Made as an ArrayList on the first add, so the same component added twice is kept twice.
        if (removedComponents == null)
        {
            removedComponents = new ArrayList<Component>();
        }
        removedComponents.add(component);
    }

    public boolean hasRemovedDependencies()
    {
        // Tests only the map. Every key holds at least one feature set, because entries are made
        // only by addRemovedDependency, which adds as it creates.
        return !removedDependencies.isEmpty();
    }

    /**
     * The feature sets of the distribution that this feature set no longer depends on.
     */
    public Collection<FeatureSet> getRemovedDependencies(DistributionReference distribution)
    {
        // Returns null, not an empty collection, for a distribution never passed to
        // addRemovedDependency.
        return removedDependencies.get(distribution);
    }

    public void addRemovedDependency(DistributionReference distribution, FeatureSet dependency)
    {
        // The first call for a distribution creates its set, and later calls add to that set.
        removedDependencies.computeIfAbsent(distribution, d -> new LinkedHashSet<FeatureSet>()).add(dependency);
    }

    public DataHandler getDataHandler()
    {
        // Returns a new handler on each call, wrapping this object.
        return new DataHandler(this);
    }

    /**
     * A deep copy of the definition with the same state.
     */
    public FeatureSet copy()
    {
        // The XML-bound part comes from the data handler's root copy. Each XmlTransient field is
        // then assigned from this object.
        FeatureSet f = (FeatureSet) getDataHandler().copyRoot();
        f.classLoader = classLoader;
        f.featureSetLocation = featureSetLocation;
        f.featureSetArtifact = featureSetArtifact;
        f.featureSetDependency = featureSetDependency;
        f.resourceBundleInfo = resourceBundleInfo;
        // These assignments hand over the same objects, so the copy and this feature set share
        // them, and a change made through one is seen by the other.
        f.componentReferences = componentReferences;
        f.status = status;
        f.fullyInstalled = fullyInstalled;
        f.external = external;
        f.dummy = dummy;
        f.upgradeInstalled = upgradeInstalled;
        f.initialRefCount = initialRefCount;
        f.superseded = superseded;
        f.replaces = replaces;
        f.replacesDependencies = replacesDependencies;
        f.supersedingDependencies = supersedingDependencies;
        // The upgrade sets get new containers, so adding to the copy's sets leaves this object's
        // sets unchanged.
        f.upgrades = new LinkedHashSet<FeatureSet>(upgrades);
        f.upgradesInHome = new LinkedHashSet<FeatureSet>(upgradesInHome);
        f.removedComponents = removedComponents;
        // A new map holding the same per-distribution sets. A new distribution key added to the
        // copy stays in the copy, while adding to an existing key's set is seen by both.
        f.removedDependencies = new LinkedHashMap<DistributionReference, Collection<FeatureSet>>(removedDependencies);
        return f;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any object that is not a FeatureSet, including null, is unequal.
        if (!(o instanceof FeatureSet))
        {
            return false;
        }
        FeatureSet f = (FeatureSet) o;
        // Only name and version count: x:1.0 installed and x:1.0 not installed are equal.
        return Objects.equals(name, f.name) && Objects.equals(version, f.version);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, which keeps the two consistent.
        return Objects.hash(name, version);
    }

    @Override
    public String toString()
    {
        // For example core:12.2; a missing version prints as null.
        return name + ":" + version;
    }

    /**
     * The name and version, with verbose also the type and status.
     */
    public String toString(boolean verbose)
    {
        // Verbose adds type and status. With no type attribute read and no status set, the result
        // is core:12.2 (null, notinstalled).
        return verbose ? toString() + " (" + type + ", " + status + ")" : toString();
    }
}
