package com.oracle.glcm.patch.auto.tracking.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for targetsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="targetsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="target" type="{http://xmlns.oracle.com/glcm/patch/tracking}targetType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "targetsType", propOrder = {
    "target"
})
public class TargetsType
    implements Cloneable
{

    protected List<TargetType> target;

    /**
     * Gets the value of the target property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the target property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTarget().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TargetType }
     * 
     * 
     */
    public List<TargetType> getTarget() {
        // Created lazily, so a freshly unmarshalled or cloned object with no target elements still
        // returns an empty live list rather than null.
        if (target == null) {
            target = new ArrayList<TargetType>();
        }
        return this.target;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // The shallow copy shares the target list with this object until the loop below replaces
        // it.
        Object clone = super.clone();

        Field[] fields = TargetsType.class.getDeclaredFields();

        if ((fields != null) && (fields.length > 0))
        {

            try
            {
                for (Field f : fields)
                {

                    // Collection fields are rebuilt element by element; any other field is
                    // replaced by the result of its own public clone method, if it has one.
                    if (Collection.class.isAssignableFrom(f.getType()))
                    {
                        String fieldName = f.getName();
                        try
                        {
                            // The getter name comes from the field name, so target maps to
                            // getTarget; a collection field without such a getter is left shared
                            // and skipped.
                            Method getter =
                                TargetsType.class.getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));

                            Collection thisCollection = (Collection)f.get(this);

                            if (thisCollection != null)
                            {
                                // Nulling the clone's field first makes the lazy getter allocate a
                                // fresh list for the clone instead of returning the shared one.
                                f.set(clone, null);

                                Collection newCollection = (Collection)getter.invoke(clone);


                                for (Object collectionElement : thisCollection)
                                {
                                    try
                                    {
                                        // An element without a public clone method, or whose clone
                                        // throws, is added as the same reference, so the copy can
                                        // be partly shallow.
                                        java.lang.reflect.Method cloneMethod =
                                            collectionElement.getClass().getMethod("clone");
                                        newCollection.add(cloneMethod.invoke(collectionElement));
                                    }
                                    catch (Exception e)
                                    {
                                        newCollection.add(collectionElement);
                                    }
                                }
                            }
                        }
                        catch (NoSuchMethodException e)
                        {
                            continue;
                        }
                    }
                    else
                    {
                        try
                        {
                            Object element = f.get(this);
                            if (element != null)
                            {
                                java.lang.reflect.Method cloneMethod =
                                    element.getClass().getMethod("clone");
                                f.set(clone, cloneMethod.invoke(element));
                            }
                        }
                        catch (Exception e)
                        {
                            // Non-collection fields that cannot be cloned keep the reference
                            // copied by super.clone.
                            continue;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Only reflection failures outside the per-field handlers get here, and only the
                // message is kept, not the cause.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }

        return clone;
    }
}
