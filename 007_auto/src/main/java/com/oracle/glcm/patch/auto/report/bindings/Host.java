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
 * <p>Java class for Host complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="Host">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Home" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Host", propOrder =
        {
                "homes"
        })
public class Host
        implements Cloneable
{

    // The field is named "homes" with no element annotation, so JAXB uses "homes" as the element
    // name even though the schema refers to Home.
    protected List<Home> homes;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the homes property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the homes property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHomes().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Home }
     */
    public List<Home> getHomes()
    {
        // Created lazily; null until first requested.
        if (this.homes == null)
        {
            this.homes = new ArrayList<Home>();
        }
        return this.homes;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value)
    {
        this.name = value;
    }

    // Reflection-based copy of the declared fields; elements and values that cannot be cloned are
    // shared.
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        final Object clone = super.clone();
        Field[] fields = Host.class.getDeclaredFields();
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
                            // "homes" resolves to getHomes; a name and getter mismatch skips the
                            // field silently and leaves it shallow.
                            Method mtd = Host.class
                                    .getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
                            Collection thisCollection = (Collection) field.get(this);
                            if (thisCollection != null)
                            {
                                // Cleared so the lazy getter gives the clone its own list.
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
                                            // Each Home is cloned through Home.clone, so the
                                            // patches are copied as well.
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
                            // The name string stays the same reference.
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
                // Only errors outside the per-field handlers become CloneNotSupportedException.
                throw new CloneNotSupportedException(ex.getMessage());
            }
        }
        return clone;
    }
}
