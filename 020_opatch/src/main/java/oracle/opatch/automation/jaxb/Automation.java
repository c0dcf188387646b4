package oracle.opatch.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of an automation XML (element automation, see automation.xsd): its patching phases in
 * document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "automation", propOrder = { "patchingPhase" })
@XmlRootElement(name = "automation")
public class Automation {

    // Bound to the repeated patching_phase children. It stays null until a phase is unmarshalled
    // or the getter runs.
    @XmlElement(name = "patching_phase")
    protected List<PatchingPhase> patchingPhase;

    /**
     * The patching phases; never null.
     */
    public List<PatchingPhase> getPatchingPhase() {
        // Created on first use so callers can add phases to the returned live list; there is no
        // setter.
        if (patchingPhase == null) {
            patchingPhase = new ArrayList<PatchingPhase>();
        }
        return patchingPhase;
    }
}
