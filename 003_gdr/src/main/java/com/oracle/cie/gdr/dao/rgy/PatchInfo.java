/*
 * Registry entry for one patch on a component, storing the patch id as the inherited name with no
 * version, plus an install date.
 */
package com.oracle.cie.gdr.dao.rgy;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A registry entry for a patch applied to a component, named by the patch id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchInfo extends BaseInfoReference
{
    @XmlAttribute(name = "install-date")
    protected Calendar installDate;

    protected PatchInfo()
    {
    }

    public PatchInfo(ClassLoader classLoader, String patchId)
    {
        super(classLoader, patchId, null);
    }

    public String getPatchId()
    {
        // The id is kept in name, so two entries with the same patch id are equal.
        return name;
    }

    public Calendar getInstallDate()
    {
        return installDate;
    }

    public void setInstallDate(Calendar installDate)
    {
        this.installDate = installDate;
    }
}
