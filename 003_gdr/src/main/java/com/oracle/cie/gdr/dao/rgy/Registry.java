package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandler;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.selection.Status;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The registry of a home (inventory/registry.xml): a unique id, the number of the last session,
 * the homes it is federated with and the distributions installed, down to their feature sets,
 * components, targets and patches.
 */
@XmlRootElement(name = "registry")
@XmlAccessorType(XmlAccessType.FIELD)
public class Registry
{
    @XmlAttribute(name = "guid")
    protected String guid;
    /**
     * A primitive, so a registry read without the sessions attribute starts at 0.
     */
    @XmlAttribute(name = "sessions")
    protected int sessions;
    @XmlElement(name = "federated-home")
    protected List<String> federatedHomes = new ArrayList<String>();
    @XmlElement(name = "distribution")
    protected List<DistributionInfo> distributions = new ArrayList<DistributionInfo>();

    public Registry()
    {
    }

    public Registry(String guid)
    {
        this.guid = guid;
    }

    /**
     * The registry held by the data handler.
     */
    public Registry(DataHandler dataHandler)
    {
        // Takes over the root's lists instead of copying them, so changes made through either
        // object affect both.
        Registry r = (Registry) dataHandler.getRoot();
        guid = r.guid;
        sessions = r.sessions;
        federatedHomes = r.federatedHomes;
        distributions = r.distributions;
    }

    public DataHandler getDataHandler()
    {
        return new DataHandler(this);
    }

    public Registry copy()
    {
        return (Registry) getDataHandler().copyRoot();
    }

    public String getGuid()
    {
        return guid;
    }

    /**
     * The id of the last session recorded.
     */
    public int getSessions()
    {
        return sessions;
    }

    public void setSessions(int sessions)
    {
        this.sessions = sessions;
    }

    public List<String> getFederatedHomes()
    {
        return federatedHomes;
    }

    /**
     * A copy of the list of distribution entries (the entries themselves are shared).
     */
    public List<DistributionInfo> getDistributions()
    {
        // Adding to or removing from the returned list does not change the registry; use
        // addDistribution or setDistributions for that.
        return new ArrayList<DistributionInfo>(distributions);
    }

    public void setDistributions(List<DistributionInfo> distributions)
    {
        this.distributions = distributions;
    }

    /**
     * Adds an entry for the distribution, with the session, installed if asked.
     */
    public DistributionInfo addDistribution(Distribution distribution, SessionInfo session, boolean installed)
    {
        // The entry gets a null class loader, and feature entries added through it inherit that
        // null.
        DistributionInfo info = new DistributionInfo(null, distribution.getName(), distribution.getVersion());
        // Without installed, the status stays at the default notinstalled.
        if (installed)
        {
            info.setStatus(Status.installed);
        }
        info.addSession(session);
        // No check for an existing entry with the same name and version, so a repeat call adds a
        // duplicate.
        distributions.add(info);
        return info;
    }
}
