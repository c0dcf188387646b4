package model.common;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean: what every patch record has, its id.
 */
@XmlType(name = "BasePatch", propOrder = { "patchID" })
public class BasePatch
{
    // Null until set; a null id is left out when written.
    protected String patchID;

    public String getPatchID()
    {
        return patchID;
    }

    public void setPatchID(String in)
    {
        patchID = in;
    }
}
