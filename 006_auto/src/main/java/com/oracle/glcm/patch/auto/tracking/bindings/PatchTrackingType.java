package com.oracle.glcm.patch.auto.tracking.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for patch-trackingType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="patch-trackingType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://xmlns.oracle.com/glcm/patch/tracking}executions"/>
 *         &lt;element ref="{http://xmlns.oracle.com/glcm/patch/tracking}options" minOccurs="0"/>
 *         &lt;element ref="{http://xmlns.oracle.com/glcm/patch/tracking}targets"/>
 *       &lt;/sequence>
 *       &lt;attribute name="session-id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="host" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="home" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="command" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="status" type="{http://xmlns.oracle.com/glcm/patch/tracking}statusType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patch-trackingType", propOrder = { "executions", "options", "targets" })
public class PatchTrackingType implements Cloneable {

    // Child element, required by the schema. It is null until set, and clone replaces it with its
    // own deep copy.
    protected ExecutionsType executions;

    // Optional child element (minOccurs 0), so callers must allow null. When null, no options
    // element is written.
    protected OptionsType    options;

    // Required child element holding the targets. It is null until set.
    protected TargetsType    targets;

    // Java name sessionId, XML name session-id. Only the annotation ties the two together.
    @XmlAttribute(name = "session-id", required = true)
    protected String         sessionId;

    @XmlAttribute(name = "host", required = true)
    protected String         host;

    @XmlAttribute(name = "home", required = true)
    protected String         home;

    @XmlAttribute(name = "command", required = true)
    protected String         command;

    // Left null when the attribute is absent. The getter reports that as INCOMPLETE, but
    // marshalling reads the field, so an absent status stays absent on output.
    @XmlAttribute(name = "status")
    protected StatusType     status;

    /**
     * Gets the value of the executions property.
     * 
     * @return possible object is {@link ExecutionsType }
     * 
     */
    public ExecutionsType getExecutions() {
        // Returns the live object, not a copy. Changes made through it show up in this tracking
        // record.
        return executions;
    }

    /**
     * Sets the value of the executions property.
     * 
     * @param value
     *            allowed object is {@link ExecutionsType }
     * 
     */
    public void setExecutions(ExecutionsType value) {
        // Replaces the whole child. Passing null removes the element on output.
        this.executions = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * @return possible object is {@link OptionsType }
     * 
     */
    public OptionsType getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *            allowed object is {@link OptionsType }
     * 
     */
    public void setOptions(OptionsType value) {
        this.options = value;
    }

    /**
     * Gets the value of the targets property.
     * 
     * @return possible object is {@link TargetsType }
     * 
     */
    public TargetsType getTargets() {
        return targets;
    }

    /**
     * Sets the value of the targets property.
     * 
     * @param value
     *            allowed object is {@link TargetsType }
     * 
     */
    public void setTargets(TargetsType value) {
        this.targets = value;
    }

    /**
     * Gets the value of the sessionId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the home property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHome() {
        return home;
    }

    /**
     * Sets the value of the home property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHome(String value) {
        this.home = value;
    }

    /**
     * Gets the value of the command property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the value of the command property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCommand(String value) {
        this.command = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link StatusType }
     * 
     */
    public StatusType getStatus() {
        // The default applies only on read. The field itself is not changed here.
        if (status == null) {
            return StatusType.INCOMPLETE;
        }
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *            allowed object is {@link StatusType }
     * 
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

    // Copies the tracking record. executions, options and targets each expose a public clone, so
    // each is replaced with its own deep copy, down to the lists inside them. The String
    // attributes have no public clone and stay shared; Strings are immutable, so that has the same
    // effect as copying. status is replaced only if its type exposes a public clone; otherwise the
    // copy shares it.
    @Override
    public Object clone() throws CloneNotSupportedException {
        // call parent clone to create instance of current class
        Object obj = super.clone();
        // Only fields declared in this class are visited. The order of the fields does not matter,
        // since each is handled on its own.
        Field[] fields = PatchTrackingType.class.getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return obj;
        }
        try {
            // Check each data member and clone objects
            for (Field field : fields) {
                // No collection fields here, so every field takes the else branch.
                if (Collection.class.isAssignableFrom(field.getType())) {
                    String name = field.getName();
                    Method met = null;
                    try {
                        met = PatchTrackingType.class.getMethod("get"
                                + name.substring(0, 1).toUpperCase() + name.substring(1));
                    } catch (NoSuchMethodException e) {
                        // no method found, move to next
                        continue;
                    }
                    // get value from current objects
                    Collection thisColl = (Collection) field.get(this);
                    if (thisColl == null) {
                        // no value, nothing to copy
                        continue;
                    }
                    // need to clean new object for this list
                    field.set(obj, null);
                    // now get clean collection list from new object
                    Collection objColl = (Collection) met.invoke(obj);
                    // traverse items and add it to new collection with cloned objects
                    for (Object item : thisColl) {
                        try {
                            Method clone = item.getClass().getMethod("clone");
                            Object clonedItem = clone.invoke(item);
                            objColl.add(clonedItem);
                        } catch (Exception e) {
                            // can't clone, so just copy reference
                            objColl.add(item);
                        }
                    }
                } else {
                    // A child whose clone throws, like a String field with no public clone, keeps
                    // the reference from super.clone.
                    try {
                        Object item = field.get(this);
                        // A null child, such as absent options, stays null on the copy.
                        if (item != null) {
                            Method clone = item.getClass().getMethod("clone");
                            Object newItem = clone.invoke(item);
                            field.set(obj, newItem);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

            }
        } catch (Exception e) {
            // Only the message is carried into the CloneNotSupportedException.
            throw new CloneNotSupportedException(e.getMessage());
        }
        return obj;
    }

}
