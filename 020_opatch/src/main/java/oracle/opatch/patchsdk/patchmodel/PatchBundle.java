package oracle.opatch.patchsdk.patchmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A patch made of sub patches listed in its bundle.xml, with the automation files and messages
 * it ships.
 */
public abstract class PatchBundle extends PatchPackage {
    /**
     * Starts as an empty list, so getSubPatches returns null only after setSubPatches(null).
     */
    private List<GenericPatch> subPatches = new ArrayList<GenericPatch>();
    private String bundleXmlLoc;
    private String bundleXml;
    private String resourceBundle;
    private String automationXmlLocation;
    /**
     * Unlike subPatches, starts null and stays so until setAutoXmls.
     */
    private List<String> autoXmls;

    /**
     * Returns the stored list itself, so additions by callers change this bundle.
     */
    public List<GenericPatch> getSubPatches() {
        return subPatches;
    }

    public void setSubPatches(List<GenericPatch> subPatches) {
        this.subPatches = subPatches;
    }

    public String getBundleXmlLoc() {
        return bundleXmlLoc;
    }

    public void setBundleXmlLoc(String bundleXmlLoc) {
        this.bundleXmlLoc = bundleXmlLoc;
    }

    /**
     * The text of the bundle.xml.
     */
    public String getBundleXml() {
        return bundleXml;
    }

    public void setBundleXml(String bundleXml) {
        this.bundleXml = bundleXml;
    }

    /**
     * The text of automation/messages.properties, or null.
     */
    public void setResourceBundle(String resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public String getResourceBundle() {
        return resourceBundle;
    }

    /**
     * A location, as against getAutoXmls, which holds the file texts.
     */
    public String getAutomationXmlLocation() {
        return automationXmlLocation;
    }

    public void setAutomationXmlLocation(String automationXmlLocation) {
        this.automationXmlLocation = automationXmlLocation;
    }

    /**
     * The texts of the automation files.
     */
    public List<String> getAutoXmls() {
        return autoXmls;
    }

    public void setAutoXmls(List<String> autoXmls) {
        this.autoXmls = autoXmls;
    }
}
