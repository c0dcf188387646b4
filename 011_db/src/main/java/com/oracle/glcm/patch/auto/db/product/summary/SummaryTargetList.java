package com.oracle.glcm.patch.auto.db.product.summary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The summaries of one kind (its id) per target, in the order the targets were first stored.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SummaryTargetList {

    /**
     * One stored target and its summary. store keeps at most one entry per target.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Entry {
        private SummaryTarget target;
        private Summary summary;
    }

    @XmlAttribute
    private SummaryID id;
    @XmlElement(name = "entry")
    private List<Entry> entries = new ArrayList<Entry>();

    public SummaryTargetList() {
    }

    SummaryTargetList(SummaryID id) {
        this.id = id;
    }

    public SummaryID getId() {
        return id;
    }

    /** The summary of each target. */
    public Map<SummaryTarget, Summary> getSummaryList() {
        // This builds a new map on each call, in entry order. The Summary objects in it are the
        // stored ones, so changing them changes this list.
        Map<SummaryTarget, Summary> map = new LinkedHashMap<SummaryTarget, Summary>();
        for (Entry e : entries) {
            map.put(e.target, e.summary);
        }
        return map;
    }

    /** Stores the target's summary, or adds it to the one stored for the target before. */
    void store(SummaryTarget target, int status, String details) {
        // This is a linear search by target equality. A new target goes to the end, which fixes
        // its print order.
        for (Entry e : entries) {
            if (target.equals(e.target)) {
                e.summary.add(status, details);
                return;
            }
        }
        Entry e = new Entry();
        e.target = target;
        e.summary = new Summary(status, details);
        entries.add(e);
    }
}
