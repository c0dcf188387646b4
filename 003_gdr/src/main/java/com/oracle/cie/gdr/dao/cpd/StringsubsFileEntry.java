package com.oracle.cie.gdr.dao.cpd;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A file whose variables are substituted; the name may itself hold variables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StringsubsFileEntry
{
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public String getName()
    {
        // Returned as written, with any variables in it still unsubstituted.
        return name;
    }
}
