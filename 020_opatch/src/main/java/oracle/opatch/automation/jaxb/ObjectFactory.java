/*
 * JAXB registry for the automation XML binding, with one creator per bound class plus
 * createAction. createAction wraps an ActionType in a JAXBElement named action with no namespace,
 * which is the element form PatchingPhase keeps in its action list.
 */
package oracle.opatch.automation.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the automation XML classes; declares the action element that patching phases hold.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Action_QNAME = new QName("", "action");

    public ObjectFactory() {
    }

    public Automation createAutomation() {
        return new Automation();
    }

    public PatchingPhase createPatchingPhase() {
        return new PatchingPhase();
    }

    public ActionType createActionType() {
        return new ActionType();
    }

    @XmlElementDecl(namespace = "", name = "action")
    public JAXBElement<ActionType> createAction(ActionType value) {
        return new JAXBElement<ActionType>(_Action_QNAME, ActionType.class, null, value);
    }
}
