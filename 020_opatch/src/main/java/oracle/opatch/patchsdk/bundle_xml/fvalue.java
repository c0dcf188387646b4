package oracle.opatch.patchsdk.bundle_xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The fvalue element of a bundle.xml: the hash over the patch's metadata files as text, and in
 * its function attribute the number of the hash function that computed it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fvalue")
public class fvalue {

    /**
     * The element's text content, taken as is.
     */
    @XmlValue
    protected String value;

    /**
     * Kept as text, so any value unmarshals; turning it into a number is left to the reader.
     */
    @XmlAttribute(name = "function", required = true)
    protected String function;

    public String getValue() {
        return value;
    }

    public String getFunction() {
        return function;
    }
}
