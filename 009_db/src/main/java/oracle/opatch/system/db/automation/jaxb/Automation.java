package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An automation XML of a patch (automation/*.xml, root element automation): the operation it
 * serves and its patching phases in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "automation")
public class Automation {
    @XmlAttribute
    private Operation operation;
    /**
     * Each patching_phase element becomes one entry, in document order.
     */
    @XmlElement(name = "patching_phase")
    private List<PatchingPhase> patchingPhase;

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * The patching phases; never null.
     */
    public List<PatchingPhase> getPatchingPhase() {
        // JAXB leaves the field null when the XML has no patching_phase, so the list is created
        // here. Callers get the live list, and adding to it changes this automation.
        if (patchingPhase == null) {
            patchingPhase = new ArrayList<PatchingPhase>();
        }
        return patchingPhase;
    }
}
