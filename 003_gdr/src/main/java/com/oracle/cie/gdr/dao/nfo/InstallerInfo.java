package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the installer is told about a distribution (installer-info): the components an install is
 * limited to (component-filter), the feature sets needed from other distributions and the sizes
 * and packaged components of the distributions.
 */
@XmlRootElement(name = "installer-info")
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallerInfo
{
    /**
     * Uses the feature-set component reference type. Under equals, entries compare by name,
     * version and patch level, while isMatching ignores the patch level.
     */
    @XmlElement(name = "component-filter")
    protected List<ComponentReference> componentFilter = new ArrayList<ComponentReference>();
    /**
     * Null when the element is absent, unlike the lists, which start empty.
     */
    @XmlElement(name = "external-deps")
    protected ExternalDeps externalDeps;
    @XmlElement(name = "distribution")
    protected List<InstallerDistributionInfo> distributions = new ArrayList<InstallerDistributionInfo>();

    public List<ComponentReference> getComponentFilter()
    {
        return componentFilter;
    }

    public ExternalDeps getExternalDeps()
    {
        return externalDeps;
    }

    public List<InstallerDistributionInfo> getDistributions()
    {
        return distributions;
    }
}
