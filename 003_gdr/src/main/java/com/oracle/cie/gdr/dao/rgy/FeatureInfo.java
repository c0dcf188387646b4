package com.oracle.cie.gdr.dao.rgy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A registry entry for a feature set of a distribution, with its components.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureInfo extends BaseInfoReference
{
    @XmlElement(name = "component")
    protected List<ComponentInfo> components = new ArrayList<ComponentInfo>();

    protected FeatureInfo()
    {
    }

    public FeatureInfo(ClassLoader classLoader, String name, String version)
    {
        super(classLoader, name, version);
    }

    public List<ComponentInfo> getComponents()
    {
        return components;
    }

    public void addComponent(ComponentInfo component)
    {
        components.add(component);
    }

    /**
     * A copy with its own lists; the sessions and component entries are shared.
     */
    public FeatureInfo copy()
    {
        FeatureInfo f = new FeatureInfo(classLoader, name, version);
        f.originalVersion = originalVersion;
        f.status = status;
        f.dynamic = dynamic;
        f.singleton = singleton;
        // The copy equals the original. Its lists are new, but the session and component objects
        // are the same instances, so editing one through the copy changes the original.
        f.sessions = new ArrayList<SessionInfo>(sessions);
        f.components = new ArrayList<ComponentInfo>(components);
        return f;
    }
}
