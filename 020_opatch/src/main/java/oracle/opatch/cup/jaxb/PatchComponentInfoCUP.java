/*
 * JAXB root bound to the element patchComponentInfo; fields are read directly and written as
 * patchID, UPI, then each component, in that order.
 */
package oracle.opatch.cup.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of files_changed_by_oui.xml: the files a component update patch changed, per component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "patchID", "upi", "component" })
@XmlRootElement(name = "patchComponentInfo")
public class PatchComponentInfoCUP {
    @XmlElement(required = true)
    protected String patchID;
    // Bound to the element UPI, not upi, and reached through getUPI and setUPI.
    @XmlElement(name = "UPI", required = true)
    protected String upi;
    // Without @XmlElement this is an optional, repeated component element, one per list entry.
    protected List<ComponentInfo> component;

    public String getPatchID() {
        return patchID;
    }

    public void setPatchID(String value) {
        this.patchID = value;
    }

    public String getUPI() {
        return upi;
    }

    public void setUPI(String value) {
        this.upi = value;
    }

    /**
     * The live list of components; add to it to add components.
     */
    public List<ComponentInfo> getComponent() {
        // Created on the first call, so callers never get null and they add to the same list the
        // marshaller reads.
        if (component == null) {
            component = new ArrayList<ComponentInfo>();
        }
        return component;
    }
}
