package oracle.opatch.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * A patching_phase element of an automation XML: its action elements in the order they run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patchingPhase", propOrder = { "action" })
public class PatchingPhase {

    // An element reference keeps each entry's element name and resolves it through createAction.
    // required = false allows a phase with no actions.
    @XmlElementRef(name = "action", type = JAXBElement.class, required = false)
    protected List<JAXBElement<? extends ActionType>> action;

    /**
     * The action elements as JAXB elements; never null.
     */
    public List<JAXBElement<? extends ActionType>> getAction() {
        // Created on first use so callers can add actions to the returned live list; there is no
        // setter.
        if (action == null) {
            action = new ArrayList<JAXBElement<? extends ActionType>>();
        }
        return action;
    }
}
