package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.gdr.dao.cmn.Reference;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A reference to a distribution installed in a home.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributionReference extends Reference
{
    /**
     * The no-argument constructor lets XML binding create instances.
     */
    public DistributionReference()
    {
    }

    public DistributionReference(String name, String version)
    {
        super(name, version);
    }
}
