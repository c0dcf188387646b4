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
 * <p>Java class for Home complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="Home">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Patch" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="path" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Home", propOrder =
        {
                "patch"
        })
public class Home
        implements Cloneable
{

    // Left unannotated, so under FIELD access JAXB binds this list as child elements named
    // "patch", in the position given by propOrder.
    protected List<Patch> patch;
    @XmlAttribute(name = "path", required = true)
    protected String path;
    @XmlAttribute(name = "type", required = true)
    protected String type;

    /**
     * Gets the value of the patch property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the patch property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPatch().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Patch }
     */
    public List<Patch> getPatch()
    {
        // The list is created lazily, so an unmarshalled Home with no Patch children keeps null
        // here until this getter is first called.
        if (this.patch == null)
        {
            this.patch = new ArrayList<Patch>();
        }
        return this.patch;
    }

    /**
     * Gets the value of the path property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPath()
    {
        return this.path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPath(String value)
    {
        this.path = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getType()
    {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setType(String value)
    {
        this.type = value;
    }

    // Makes a deep-ish copy: each declared field is copied through its own clone() where one is
    // reachable, and any other value is shared with the original.
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        final Object clone = super.clone();
        // Only fields declared in Home are visited; fields of a superclass keep the shallow values
        // that super.clone() gave them.
        Field[] fields = Home.class.getDeclaredFields();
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
                            // The getter is found by name, so "patch" maps to getPatch; renaming a
                            // collection field without its getter skips that field and leaves it
                            // shared with the original.
                            Method mtd = Home.class
                                    .getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
                            Collection thisCollection = (Collection) field.get(this);
                            if (thisCollection != null)
                            {
                                // The clone's field is nulled first so the lazy getter builds a
                                // fresh list; otherwise the copies would be added to the list
                                // shared with the original.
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
                                            // An element with no public clone(), or whose clone()
                                            // throws, falls back to the same reference, so that
                                            // element stays shared.
                                            collection.add(o.getClass().getMethod("clone").invoke(o));
                                        }
                                    } catch (Exception e)
                                    {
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
                            // Strings have no public clone(), so path and type stay shared
                            // references; this is harmless because strings cannot change.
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
                // Only a failure outside the per-field handlers gets here; per-field reflection
                // errors are swallowed, which leaves that field shallow.
                throw new CloneNotSupportedException(ex.getMessage());
            }
        }
        return clone;
    }
}
