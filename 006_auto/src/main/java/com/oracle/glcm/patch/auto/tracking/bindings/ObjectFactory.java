package com.oracle.glcm.patch.auto.tracking.bindings;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.oracle.glcm.patch.auto.tracking.bindings package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _PatchTracking_QNAME = new QName("http://xmlns.oracle.com/glcm/patch/tracking", "patch-tracking");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.oracle.glcm.patch.auto.tracking.bindings
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PatchTrackingType }
     * 
     */
    public PatchTrackingType createPatchTrackingType() {
        // Each create method returns an empty instance. Required attributes are still null and
        // must be set before the result is schema-valid.
        return new PatchTrackingType();
    }

    /**
     * Create an instance of {@link ExecutionsType }
     * 
     */
    public ExecutionsType createExecutionsType() {
        // The execution list is created on first getExecution call, not here.
        return new ExecutionsType();
    }

    /**
     * Create an instance of {@link ExecutionType }
     * 
     */
    public ExecutionType createExecutionType() {
        return new ExecutionType();
    }

    /**
     * Create an instance of {@link OptionsType }
     * 
     */
    public OptionsType createOptionsType() {
        return new OptionsType();
    }

    /**
     * Create an instance of {@link OptionType }
     * 
     */
    public OptionType createOptionType() {
        return new OptionType();
    }

    /**
     * Create an instance of {@link TargetsType }
     * 
     */
    public TargetsType createTargetsType() {
        return new TargetsType();
    }

    /**
     * Create an instance of {@link TargetType }
     * 
     */
    public TargetType createTargetType() {
        return new TargetType();
    }

    /**
     * Create an instance of {@link ActionsType }
     * 
     */
    public ActionsType createActionsType() {
        return new ActionsType();
    }

    /**
     * Create an instance of {@link GoalType }
     * 
     */
    public GoalType createGoalType() {
        return new GoalType();
    }

    /**
     * Create an instance of {@link ActionType }
     * 
     */
    public ActionType createActionType() {
        return new ActionType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PatchTrackingType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://xmlns.oracle.com/glcm/patch/tracking", name = "patch-tracking")
    public JAXBElement<PatchTrackingType> createPatchTracking(PatchTrackingType value) {
        // PatchTrackingType has no @XmlRootElement, so a document root is marshalled through this
        // JAXBElement wrapper, which supplies the element name. The null scope marks a global
        // declaration.
        return new JAXBElement<PatchTrackingType>(_PatchTracking_QNAME, PatchTrackingType.class, null, value);
    }

}
