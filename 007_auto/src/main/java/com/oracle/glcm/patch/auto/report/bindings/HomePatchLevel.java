package com.oracle.glcm.patch.auto.report.bindings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for HomePatchLevel complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="HomePatchLevel">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Host" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HomePatchLevel", propOrder =
        {
                "host"
        })
public class HomePatchLevel
        implements Cloneable
{

    // The schema requires at least one Host, but nothing here enforces it; an empty or null list
    // is accepted.
    protected List<Host> host;
    @XmlAttribute(name = "version", required = true)
    protected String version;

    /**
     * Gets the value of the host property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the host property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHost().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Host }
     */
    public List<Host> getHost()
    {
        // Stays null after unmarshalling when no Host elements were present, until this getter
        // runs.
        if (this.host == null)
        {
            this.host = new ArrayList<Host>();
        }
        return this.host;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getVersion()
    {
        return this.version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersion(String value)
    {
        this.version = value;
    }

    // Copies each declared field through its clone() where possible; values that cannot be cloned
    // stay shared with this object.
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        final Object clone = super.clone();
        Field[] fields = HomePatchLevel.class.getDeclaredFields();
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
                            // Depends on the field name "host" matching getHost; when no such
                            // getter exists, the list is left shared.
                            Method mtd = HomePatchLevel.class
                                    .getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
                            Collection thisCollection = (Collection) field.get(this);
                            if (thisCollection != null)
                            {
                                // Nulling the field first makes getHost allocate a new list for
                                // the clone instead of returning the original's.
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
                                            // Host elements are cloned through Host.clone, so the
                                            // copy goes down through homes and patches.
                                            collection.add(o.getClass().getMethod("clone").invoke(o));
                                        }
                                    } catch (Exception e)
                                    {
                                        // Falls back to a shared reference when cloning fails.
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
                            // The version string is left as the same reference, since String has
                            // no public clone().
                            Object o = field.get(this);
                            if (o != null)
                            {
                                if (o instanceof XMLGregorianCalendar)
                                {
                                    field.set(clone, ((XMLGregorianCalendar) o).clone());
                                } else
                                {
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
                // Wraps only errors that escape the per-field handlers.
                throw new CloneNotSupportedException(ex.getMessage());
            }
        }
        return clone;
    }
}
