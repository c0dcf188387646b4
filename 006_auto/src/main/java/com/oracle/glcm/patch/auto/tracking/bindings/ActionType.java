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
 * Java class for actionType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="actionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://xmlns.oracle.com/glcm/patch/tracking}stringType" />
 *       &lt;attribute name="status" type="{http://xmlns.oracle.com/glcm/patch/tracking}statusType" />
 *       &lt;attribute name="execution" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "actionType")
public class ActionType implements Cloneable {

    /**
     * Bound as the name attribute. JAXB reads and writes the fields directly (FIELD access), so
     * the getters and setters below play no part in marshalling.
     */
    @XmlAttribute(name = "name", required = true)
    protected String             name;

    /**
     * Left null when the attribute is absent. The getter reports that as INCOMPLETE, but
     * marshalling reads the field, so an absent status stays absent on output.
     */
    @XmlAttribute(name = "status")
    protected StatusType         status;

    /**
     * Required by the schema, yet primitive. If the attribute is missing on input the field keeps
     * 0, which looks the same as an explicit 0.
     */
    @XmlAttribute(name = "execution", required = true)
    protected int                execution;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link StatusType }
     * 
     */
    public StatusType getStatus() {
        // The default applies only on read. The field is not changed, so a later setStatus(null)
        // again yields INCOMPLETE.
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

    /**
     * Gets the value of the execution property.
     * 
     */
    public int getExecution() {
        return execution;
    }

    /**
     * Sets the value of the execution property.
     * 
     */
    public void setExecution(int value) {
        this.execution = value;
    }

    /**
     * Starts from the shallow copy made by super.clone. Each non-null field value is then replaced
     * with its own public clone, if it has one. The String name has no public clone, so the copy
     * shares it. The int is already copied by value.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // call parent clone to create instance of current class
        Object obj = super.clone();
        // Only fields declared in this class are visited. Inherited fields keep the shallow copy.
        Field[] fields = ActionType.class.getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return obj;
        }
        try {
            // Check each data member and clone objects
            for (Field field : fields) {
                // ActionType declares no collection field, so for this class every field takes the
                // else branch.
                if (Collection.class.isAssignableFrom(field.getType())) {
                    String name = field.getName();
                    Method met = null;
                    try {
                        met = ActionType.class.getMethod("get"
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
                    // Any failure here, such as a missing public clone, keeps the value
                    // super.clone already copied.
                    try {
                        Object item = field.get(this);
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
