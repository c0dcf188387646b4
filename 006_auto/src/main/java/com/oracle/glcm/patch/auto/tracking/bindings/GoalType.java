package com.oracle.glcm.patch.auto.tracking.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for goalType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="goalType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://xmlns.oracle.com/glcm/patch/tracking}action" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "goalType", propOrder = { "action" })
public class GoalType implements Cloneable {

    // Bound to the repeated action child elements. propOrder names this field, so a rename must be
    // made there too.
    protected List<ActionType> action;

    // Required by the schema but null until set or unmarshalled.
    @XmlAttribute(name = "name", required = true)
    protected String           name;

    /**
     * Gets the value of the action property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the action property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAction().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ActionType }
     * 
     */
    public List<ActionType> getAction() {
        // Lazy creation means callers never see null. An empty list marshals as no action
        // elements, which the schema allows.
        if (action == null) {
            action = new ArrayList<ActionType>();
        }
        return this.action;
    }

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

    // Deep-copies this goal. The action list is rebuilt with cloned ActionType items. The String
    // name has no public clone, so the copy shares it; Strings are immutable, so sharing has the
    // same effect as copying.
    @Override
    public Object clone() throws CloneNotSupportedException {
        // call parent clone to create instance of current class
        Object obj = super.clone();
        // Both action and name are visited, and the field type decides the branch.
        Field[] fields = GoalType.class.getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return obj;
        }
        try {
            // Check each data member and clone objects
            for (Field field : fields) {
                if (Collection.class.isAssignableFrom(field.getType())) {
                    String name = field.getName();
                    Method met = null;
                    try {
                        // The getter name is built from the field name, so action gives getAction.
                        // The local name here is the field's name, not the name attribute.
                        met = GoalType.class.getMethod("get"
                                + name.substring(0, 1).toUpperCase() + name.substring(1));
                    } catch (NoSuchMethodException e) {
                        // no method found, move to next
                        continue;
                    }
                    // get value from current objects
                    Collection thisColl = (Collection) field.get(this);
                    // A list never created on the original stays null on the copy. Otherwise the
                    // copy's reference, still shared after super.clone, is nulled so getAction
                    // creates a new list; without this the items would be appended to the
                    // original's own list.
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
                        // An item without a public clone, or whose clone throws, is added by
                        // reference.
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
                    // Reached for name. The failed clone lookup is ignored, keeping the shared
                    // String.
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
