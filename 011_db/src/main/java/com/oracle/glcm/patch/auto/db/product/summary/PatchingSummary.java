/*
 * Collects the summaries of a patching session in three stores, per target, general and
 * configuration, so JAXB can write and read them as one XML document. storePatchingSummary sends a
 * summary to the general store when it has no target and otherwise to the per-target list of its
 * id. Both stores group entries by id, finding a group by linear search and creating it on first
 * use. Readers get the ids as sorted sets, so ids come in SummaryID declaration order, the print
 * order, not the order they were stored. Every store call overwrites lastActionStatus.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The summary of a patching session, as written to patchingsummary.xml: the summaries stored per
 * target (what each action did on each home), the general ones (not about one target) and the
 * configuration ones, each under its id, and the status of the last action stored.
 */
@XmlRootElement(name = "patchingSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchingSummary {

    /** Lines stored under one id. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class SummaryLines {
        @XmlAttribute
        private SummaryID id;
        @XmlElement(name = "line")
        private List<String> lines = new ArrayList<String>();
    }

    @XmlAttribute
    private String sessionID;
    /**
     * Without an annotation this field is written as an element; it holds the status of the most
     * recent store call, not the worst one.
     */
    private int lastActionStatus;
    @XmlElement(name = "targetSummary")
    private List<SummaryTargetList> targetSummaries = new ArrayList<SummaryTargetList>();
    @XmlElement(name = "generalSummary")
    private List<SummaryLines> generalSummaries = new ArrayList<SummaryLines>();
    @XmlElement(name = "configSummary")
    private List<SummaryLines> configSummaries = new ArrayList<SummaryLines>();

    /** Starts (or goes on with) the summary of the session. */
    public void init(String sessionID) {
        // Only the id is set, and summaries already held are kept.
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    /** Forgets everything stored (a new session). */
    public void clear() {
        sessionID = null;
        lastActionStatus = 0;
        targetSummaries.clear();
        generalSummaries.clear();
        configSummaries.clear();
    }

    /**
     * Stores the summary of the target under the id; without a target it is a general summary.
     */
    public void storePatchingSummary(int status, SummaryID summaryID, PatchTarget target, String summary) {
        // Set before routing, so general and config summaries also change the last status. Their
        // own status is not kept with the line.
        lastActionStatus = status;
        if (target == null) {
            lines(generalSummaries, summaryID).lines.add(summary);
            return;
        }
        // Targets are keyed by host name, home location and type. A second summary for the same
        // three values is joined onto the first by Summary.add rather than stored apart.
        SummaryTarget summaryTarget = new SummaryTarget(target.getHost().getHost(), target.getHome().getLocation(),
                target.getType());
        SummaryTargetList list = getTargetSummaryList(summaryID);
        if (list == null) {
            list = new SummaryTargetList(summaryID);
            targetSummaries.add(list);
        }
        list.store(summaryTarget, status, summary);
    }

    public void storeConfigSummary(int status, SummaryID summaryID, String summary) {
        lastActionStatus = status;
        lines(configSummaries, summaryID).lines.add(summary);
    }

    public int getLastActionStatus() {
        return lastActionStatus;
    }

    public Set<SummaryID> getTargetSummaryIDList() {
        Set<SummaryID> ids = new TreeSet<SummaryID>();
        for (SummaryTargetList list : targetSummaries) {
            ids.add(list.getId());
        }
        return ids;
    }

    public SummaryTargetList getTargetSummaryList(SummaryID summaryID) {
        for (SummaryTargetList list : targetSummaries) {
            // Enum constants are singletons, so == compares ids exactly.
            if (list.getId() == summaryID) {
                return list;
            }
        }
        // Returns null when nothing was stored under the id, so callers must check for it.
        return null;
    }

    public Set<SummaryID> getGeneralSummaryIDList() {
        return ids(generalSummaries);
    }

    public List<String> getGeneralSummaryList(SummaryID summaryID) {
        return find(generalSummaries, summaryID);
    }

    public Set<SummaryID> getConfigSummaryIDList() {
        return ids(configSummaries);
    }

    public List<String> getConfigSummaryList(SummaryID summaryID) {
        return find(configSummaries, summaryID);
    }

    /**
     * Finds the group of the id or appends an empty one, so the first store of an id creates its
     * group.
     */
    private static SummaryLines lines(List<SummaryLines> all, SummaryID id) {
        for (SummaryLines l : all) {
            if (l.id == id) {
                return l;
            }
        }
        SummaryLines l = new SummaryLines();
        l.id = id;
        all.add(l);
        return l;
    }

    private static Set<SummaryID> ids(List<SummaryLines> all) {
        Set<SummaryID> ids = new TreeSet<SummaryID>();
        for (SummaryLines l : all) {
            ids.add(l.id);
        }
        return ids;
    }

    private static List<String> find(List<SummaryLines> all, SummaryID id) {
        for (SummaryLines l : all) {
            if (l.id == id) {
                // Returns the stored list itself, so changes made by a caller change the summary.
                return l.lines;
            }
        }
        return null;
    }
}
