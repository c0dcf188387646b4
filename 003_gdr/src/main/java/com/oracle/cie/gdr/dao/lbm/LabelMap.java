package com.oracle.cie.gdr.dao.lbm;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The releases (labels) the components of plain metadata are taken from; ship homes and
 * repositories need none.
 */
@XmlRootElement(name = "label-map")
public class LabelMap
{
}
