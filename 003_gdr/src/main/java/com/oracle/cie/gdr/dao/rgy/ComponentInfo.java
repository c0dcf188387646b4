/*
 * Registry entry for a component that adds a patch level, its targets and the patches applied to
 * it. Patch entries are recorded from pch.Patch records and removed again by patch id.
 */
package com.oracle.cie.gdr.dao.rgy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A registry entry for a component of a feature set, with its targets and patches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentInfo extends BaseInfoReference
{
    @XmlAttribute(name = "patch-level")
    protected String patchLevel;
    @XmlElement(name = "target")
    protected List<TargetInfo> targets = new ArrayList<TargetInfo>();
    @XmlElement(name = "patch")
    protected List<PatchInfo> patches = new ArrayList<PatchInfo>();

    protected ComponentInfo()
    {
    }

    public ComponentInfo(ClassLoader classLoader, String name, String version, String patchLevel)
    {
        super(classLoader, name, version);
        this.patchLevel = patchLevel;
    }

    public String getPatchLevel()
    {
        return patchLevel;
    }

    public void setPatchLevel(String patchLevel)
    {
        this.patchLevel = patchLevel;
    }

    public List<TargetInfo> getTargets()
    {
        return targets;
    }

    public void setTargets(List<TargetInfo> targets)
    {
        this.targets = targets;
    }

    public void addTarget(TargetInfo target)
    {
        targets.add(target);
    }

    public List<PatchInfo> getPatches()
    {
        return patches;
    }

    public void setPatches(List<PatchInfo> patches)
    {
        this.patches = patches;
    }

    public void addPatch(PatchInfo patch)
    {
        patches.add(patch);
    }

    /**
     * Records the patch as installed on the component.
     */
    public void addPatch(com.oracle.cie.gdr.dao.pch.Patch patch)
    {
        // Names the entry by the patch id with a null version and passes on this entry's class
        // loader; the install date is the same Calendar object as the patch's, not a copy.
        PatchInfo info = new PatchInfo(classLoader, patch.getPatchId());
        info.setStatus(com.oracle.cie.gdr.selection.Status.installed);
        info.setInstallDate(patch.getInstallDate());
        // Appends without checking for an existing entry with that patch id, so recording the same
        // patch twice leaves two entries.
        patches.add(info);
    }

    /**
     * Drops the entries of the patches (by patch id).
     */
    public void removePatches(List<com.oracle.cie.gdr.dao.pch.Patch> removed)
    {
        for (com.oracle.cie.gdr.dao.pch.Patch p : removed)
        {
            // Each removed patch drops every entry with its id; an empty list changes nothing, and
            // ids that are not present are ignored.
            patches.removeIf(info -> info.getPatchId().equals(p.getPatchId()));
        }
    }
}
