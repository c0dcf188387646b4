package oracle.sysman.oii.oiil;

import java.util.Vector;

/**
 * A named input of an action. Implicit inputs (the session, the component, the progress listener
 * ...) are supplied by the installer, not by the component, and are not logged; secure ones are
 * logged without their value. An element equals another of its name, and the name itself.
 */
public class OiilActionInputElement implements Cloneable
{
    private final String m_name;
    private Object m_value;
    private boolean m_bImplicit;
    private boolean m_bSecure;

    public OiilActionInputElement(String name, Object value)
    {
        m_name = name;
        m_value = value;
    }

    /** an implicit input, filled in when the action runs */
    public OiilActionInputElement(String name)
    {
        this(name, null);
        m_bImplicit = true;
    }

    public String getParamName()
    {
        return m_name;
    }

    public Object getObject()
    {
        return m_value;
    }

    public void setObject(Object value)
    {
        m_value = value;
    }

    public boolean isImplicit()
    {
        return m_bImplicit;
    }

    public void setImplicit(boolean implicit)
    {
        m_bImplicit = implicit;
    }

    public boolean isSecure()
    {
        return m_bSecure;
    }

    public void setSecure(boolean secure)
    {
        m_bSecure = secure;
    }

    /** the value as it is logged */
    public String getLogValue()
    {
        return String.valueOf(m_value);
    }

    /**
     * The value of the input of that name; null when there is none.
     */
    public static Object getNamedParam(Vector inputs, String name)
    {
        // The search uses an element, not the bare name: Vector.indexOf calls equals on its
        // argument, and String.equals never matches an element.
        int i = inputs.indexOf(new OiilActionInputElement(name, null));
        return i < 0 ? null : ((OiilActionInputElement) inputs.elementAt(i)).getObject();
    }

    /**
     * Gives the implicit input of that name the value, adding it when it is not there.
     */
    public static Vector addImplicitArg(Vector inputs, Object value, String name)
    {
        int i = inputs.indexOf(new OiilActionInputElement(name, null));
        if (i < 0)
        {
            OiilActionInputElement e = new OiilActionInputElement(name, value);
            e.setImplicit(true);
            // Only a new element is marked implicit; an existing one keeps its flag and just gets
            // the value. The vector given is changed and also returned.
            inputs.addElement(e);
        }
        else
        {
            ((OiilActionInputElement) inputs.elementAt(i)).setObject(value);
        }
        return inputs;
    }

    /**
     * The inputs with the values of the implicit ones taken out (they are not logged).
     */
    public static Vector nullImplicitArg(Vector inputs)
    {
        Vector out = new Vector(inputs.size());
        for (Object o : inputs)
        {
            OiilActionInputElement e = (OiilActionInputElement) o;
            if (e.isImplicit())
            {
                // Copied before clearing, so the caller's elements keep their values; only the
                // copy in the returned vector is nulled.
                e = (OiilActionInputElement) e.clone();
                e.setObject(null);
            }
            out.addElement(e);
        }
        return out;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e);
        }
    }

    public boolean equals(Object o)
    {
        if (o instanceof String)
        {
            // An element matches its plain name, but not the other way round, as String.equals
            // never matches an element.
            return m_name.equals(o);
        }
        return o instanceof OiilActionInputElement && m_name.equals(((OiilActionInputElement) o).m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        // Secure values never reach the text; a null value shows as "null".
        return m_name + "=" + (m_bSecure ? "****" : getLogValue());
    }
}
