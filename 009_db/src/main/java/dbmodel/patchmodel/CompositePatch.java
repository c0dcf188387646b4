/*
 * Models a composite patch as a GenericSingletonPatch that also holds its single patches and the
 * text and locations of its metadata and automation files. It only stores values: the model's
 * builder fills the fields through the setters, and every field but subPatches stays null until
 * set.
 */
package dbmodel.patchmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite patch: single patches applied as one, with its patchmd.xml and automation files.
 */
public class CompositePatch extends GenericSingletonPatch {
    /**
     * Starts empty and is returned as is, so sub patches can be added to the list that
     * getSubPatches gives; setSubPatches replaces the list.
     */
    private List<GenericSingletonPatch> subPatches = new ArrayList<GenericSingletonPatch>();
    private String patchMDxml;
    /**
     * Held as a String, not as the PatchingTool enum that EngineeredSystemPatch uses.
     */
    private String patchTool;
    private String automationXmlLocation;
    /**
     * Null until setAutoXmls is called, unlike subPatches.
     */
    private List<String> autoXmls;
    // the text of automation/messages.properties, or null
    private String resourceBundle;

    public List<GenericSingletonPatch> getSubPatches() {
        return subPatches;
    }

    public void setSubPatches(List<GenericSingletonPatch> subPatches) {
        this.subPatches = subPatches;
    }

    public String getPatchMDxml() {
        return patchMDxml;
    }

    public void setPatchMDxml(String patchMDxml) {
        this.patchMDxml = patchMDxml;
    }

    public String getPatchTool() {
        return patchTool;
    }

    public void setPatchTool(String patchTool) {
        this.patchTool = patchTool;
    }

    public String getAutomationXmlLocation() {
        return automationXmlLocation;
    }

    public void setAutomationXmlLocation(String automationXmlLocation) {
        this.automationXmlLocation = automationXmlLocation;
    }

    public List<String> getAutoXmls() {
        return autoXmls;
    }

    public void setAutoXmls(List<String> autoXmls) {
        this.autoXmls = autoXmls;
    }

    public String getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(String resourceBundle) {
        this.resourceBundle = resourceBundle;
    }
}
