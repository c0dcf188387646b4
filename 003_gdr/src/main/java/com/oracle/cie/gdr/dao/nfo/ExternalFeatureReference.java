package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A feature set from outside the distribution, with the distributions that can deliver it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalFeatureReference extends Reference
{
    /**
     * Each entry is a distribution that can deliver this feature set. The list is empty when the
     * XML names none.
     */
    @XmlElement(name = "distribution")
    protected List<Reference> distributions = new ArrayList<Reference>();

    public List<Reference> getDistributions()
    {
        return distributions;
    }
}
