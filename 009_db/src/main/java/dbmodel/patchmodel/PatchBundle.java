package dbmodel.patchmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A patch made of sub patches listed in its bundle.xml, with the automation files and messages it ships.
 */
public abstract class PatchBundle extends GenericPatch {
    /**
     * Starts empty, so callers can add without a null check.
     */
    private List<GenericPatch> subPatches = new ArrayList<GenericPatch>();
    // the text of the bundle.xml
    private String bundleXml;
    private String automationXmlLocation;
    /**
     * Null until set, unlike subPatches.
     */
    private List<String> autoXmls;
    // the text of automation/messages.properties, or null
    private String resourceBundle;

    public List<GenericPatch> getSubPatches() {
        return subPatches;
    }

    public void setSubPatches(List<GenericPatch> subPatches) {
        this.subPatches = subPatches;
    }

    public String getBundleXml() {
        return bundleXml;
    }

    public void setBundleXml(String bundleXml) {
        this.bundleXml = bundleXml;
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
