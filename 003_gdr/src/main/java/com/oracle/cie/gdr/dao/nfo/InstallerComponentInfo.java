package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.gdr.dao.cmn.Reference;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What the installer knows of a component of a feature set: whether the distribution carries it
 * (packaged="false" when it does not).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallerComponentInfo extends Reference
{
    @javax.xml.bind.annotation.XmlAttribute(name = "packaged")
    protected Boolean packagedFlag;

    @Override
    public boolean isPackaged()
    {
        // An absent packaged attribute means the distribution carries the component. Only an
        // explicit false says otherwise.
        return packagedFlag == null || packagedFlag;
    }
}
