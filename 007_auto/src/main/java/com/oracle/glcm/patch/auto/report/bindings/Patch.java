/*
 * Binds a patch entry of the report XML, held entirely as three required attributes: an integer
 * id, a SQL-patch flag and an integer unique patch id. Its clone method starts from Object's
 * shallow copy, then walks this class's declared fields by reflection and tries to replace each
 * non-null value with its own copy. Collections are rebuilt element by element through their
 * getter, and other values are copied through XMLGregorianCalendar.clone or a public clone method;
 * the shallow value stays when copying fails.
 */
package com.oracle.glcm.patch.auto.report.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for Patch complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="Patch">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Patch")
public class Patch
        implements Cloneable
{

    /**
     * Being a primitive, an id never set reads as 0 rather than null.
     */
    @XmlAttribute(name = "id", required = true)
    protected int id;
    @XmlAttribute(name = "isSqlpatch", required = true)
    protected boolean isSqlpatch;
    /**
     * The XML name unique_patch_id differs from the Java field name, so this annotation fixes the
     * attribute name.
     */
    @XmlAttribute(name = "unique_patch_id", required = true)
    protected int uniquePatchId;

    /**
     * Gets the value of the id property.
     */
    public int getId()
    {
        return this.id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(int value)
    {
        this.id = value;
    }

    /**
     * Gets the value of the isSqlpatch property.
     */
    public boolean isIsSqlpatch()
    {
        return this.isSqlpatch;
    }

    /**
     * Sets the value of the isSqlpatch property.
     */
    public void setIsSqlpatch(boolean value)
    {
        this.isSqlpatch = value;
    }

    /**
     * Gets the value of the uniquePatchId property.
     */
    public int getUniquePatchId()
    {
        return this.uniquePatchId;
    }

    /**
     * Sets the value of the uniquePatchId property.
     */
    public void setUniquePatchId(int value)
    {
        this.uniquePatchId = value;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        // Object.clone already copies all three primitive values, so the clone is complete before
        // the reflective loop runs.
        final Object clone = super.clone();
        Field[] fields = Patch.class.getDeclaredFields();
        if (fields != null && fields.length > 0)
        {
            try
            {
                for (Field field : fields)
                {
                    Class tCls = field.getType();
                    if (Collection.class.isAssignableFrom(tCls))
                    {
                        String fieldName = field.getName();
                        try
                        {
                            // The getter name is built from the field name, e.g. field homes gives
                            // getHomes; a missing public getter is skipped by the catch below,
                            // leaving the collection shared.
                            Method mtd = Patch.class
                                    .getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
                            Collection thisCollection = (Collection) field.get(this);
                            if (thisCollection != null)
                            {
                                // Clearing the clone's field drops the collection it shares with
                                // this object after the shallow copy, so the getter call on the
                                // clone supplies the collection filled below.
                                field.set(clone, null);
                                Collection collection = (Collection) mtd.invoke(clone);
                                for (Object o : thisCollection)
                                {
                                    try
                                    {
                                        if (o instanceof XMLGregorianCalendar)
                                        {
                                            collection.add(((XMLGregorianCalendar) o).clone());
                                        } else
                                        {
                                            collection.add(o.getClass().getMethod("clone").invoke(o));
                                        }
                                    } catch (Exception e)
                                    {
                                        // An element without a reachable public clone is added as
                                        // the same reference, so the copy is only partly deep.
                                        collection.add(o);
                                    }
                                }
                            }
                        } catch (NoSuchMethodException ignored)
                        {
                        }
                    } else
                    {
                        try
                        {
                            Object o = field.get(this);
                            if (o != null)
                            {
                                if (o instanceof XMLGregorianCalendar)
                                {
                                    field.set(clone, ((XMLGregorianCalendar) o).clone());
                                } else
                                {
                                    // For the fields here, field.get returns an Integer or
                                    // Boolean, which have no public clone; getMethod throws, the
                                    // empty catch swallows it, and the shallow value stays, e.g.
                                    // id 5 remains 5.
                                    field.set(clone, o.getClass().getMethod("clone").invoke(o));
                                }
                            }
                        } catch (Exception e)
                        {
                        }
                    }

                }
            } catch (Exception ex)
            {
                // Only failures not caught inside the loop get here, such as a failing getter
                // call; the message is kept but not the cause.
                throw new CloneNotSupportedException(ex.getMessage());
            }
        }
        return clone;
    }
}
