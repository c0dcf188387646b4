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
 * Java class for targetType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="targetType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://xmlns.oracle.com/glcm/patch/tracking}actions"/>
 *       &lt;/sequence>
 *       &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="product-type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="home" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="instance" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="host" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="homeclone" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="usingclone" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "targetType", propOrder = { "actions" })
public class TargetType implements Cloneable {

    // Required child element. It is null until set, and clone replaces it with a deep copy of the
    // goal and action tree.
    protected ActionsType actions;

    // Required by the schema but null until set or unmarshalled, like the other required
    // attributes here.
    @XmlAttribute(name = "type", required = true)
    protected String      type;

    // Java name productType, XML name product-type. Only the annotation ties the two together.
    @XmlAttribute(name = "product-type", required = true)
    protected String      productType;

    @XmlAttribute(name = "home", required = true)
    protected String      home;

    // Optional attribute. Null means it is absent, and it is then not written on output.
    @XmlAttribute(name = "instance")
    protected String      instance;

    @XmlAttribute(name = "host", required = true)
    protected String      host;

    // Optional attribute, so null when absent. Unrelated to the clone method below.
    @XmlAttribute(name = "homeclone")
    protected String      homeclone;

    // A Boolean, not a boolean, so that an absent attribute stays distinguishable from false.
    @XmlAttribute(name = "usingclone")
    protected Boolean     usingclone;

    /**
     * Gets the value of the actions property.
     * 
     * @return possible object is {@link ActionsType }
     * 
     */
    public ActionsType getActions() {
        return actions;
    }

    /**
     * Sets the value of the actions property.
     * 
     * @param value
     *            allowed object is {@link ActionsType }
     * 
     */
    public void setActions(ActionsType value) {
        this.actions = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the productType property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProductType() {
        return productType;
    }

    /**
     * Sets the value of the productType property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProductType(String value) {
        this.productType = value;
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
     * Gets the value of the instance property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInstance() {
        return instance;
    }

    /**
     * Sets the value of the instance property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setInstance(String value) {
        this.instance = value;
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
     * Gets the value of the homeclone property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHomeclone() {
        return homeclone;
    }

    /**
     * Sets the value of the homeclone property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHomeclone(String value) {
        this.homeclone = value;
    }

    /**
     * Gets the value of the usingclone property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isUsingclone() {
        // Returns null when the attribute is absent. Unboxing the result straight into a boolean
        // then throws NullPointerException.
        return usingclone;
    }

    /**
     * Sets the value of the usingclone property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setUsingclone(Boolean value) {
        this.usingclone = value;
    }

    // Copies this target. actions exposes a public clone, so the copy gets its own ActionsType
    // with cloned goals and actions. The String fields and the Boolean usingclone have no public
    // clone and stay shared; both types are immutable, so changing a field on the copy still
    // leaves the original alone.
    @Override
    public Object clone() throws CloneNotSupportedException {
        // call parent clone to create instance of current class
        Object obj = super.clone();
        // Only fields declared in this class are visited.
        Field[] fields = TargetType.class.getDeclaredFields();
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
                        met = TargetType.class.getMethod("get"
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
                    // For String and Boolean the clone lookup throws, and the exception is
                    // ignored, keeping the value super.clone copied.
                    try {
                        Object item = field.get(this);
                        if (item != null) {
                            // Only a public clone is found here. Classes that merely inherit the
                            // protected Object.clone fail this lookup.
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
