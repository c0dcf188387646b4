/*
 * Maps a reference element for JAXB field access. The name, version, optional and external values
 * come from XML attributes, while the packaged flag and the class loader are transient: they are
 * set in code and never read from or written to XML. Equality and hashing both depend on the exact
 * runtime class, so a QuickReference("a", "1") never equals a Reference("a", "1").
 */
package com.oracle.cie.gdr.dao.cmn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A reference by name and version to a metadata item (a component, a feature set, a
 * distribution), as an element with name and version attributes. Two references are equal when
 * their class, name and version are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Reference
{
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "optional")
    protected Boolean optional;
    @XmlAttribute(name = "external")
    protected Boolean external;
    /**
     * Set after reading by whatever resolves the distribution; false until then.
     */
    @XmlTransient
    protected boolean packaged;
    @XmlTransient
    protected ClassLoader classLoader;

    public Reference()
    {
    }

    public Reference(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public Reference(String name, String version, ClassLoader classLoader)
    {
        this(name, version);
        this.classLoader = classLoader;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public boolean isSetVersion()
    {
        return version != null;
    }

    public boolean isOptional()
    {
        // An absent attribute leaves the Boolean null, so only an explicit optional="true" makes
        // the reference optional.
        return optional != null && optional;
    }

    public boolean isExternal()
    {
        return external != null && external;
    }

    /**
     * Whether the item is in the distribution being installed.
     */
    public boolean isPackaged()
    {
        return packaged;
    }

    public void setPackaged(boolean packaged)
    {
        this.packaged = packaged;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparing classes rather than using instanceof keeps equals symmetric between Reference
        // and its subclasses.
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        Reference r = (Reference) o;
        return java.util.Objects.equals(name, r.name) && java.util.Objects.equals(version, r.version);
    }

    @Override
    public int hashCode()
    {
        // The class name is hashed so the hash agrees with the class-sensitive equals;
        // Objects.hash tolerates a null name or version.
        return java.util.Objects.hash(getClass().getName(), name, version);
    }

    @Override
    public String toString()
    {
        // A reference with no version prints as "name:null".
        return name + ":" + version;
    }
}
