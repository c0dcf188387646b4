package dbmodel.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A top-level component installed in an Oracle home, as its inventory lists it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OUIComponent extends AbstractBaseTarget {
}
