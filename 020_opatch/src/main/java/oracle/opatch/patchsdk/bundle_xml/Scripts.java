package oracle.opatch.patchsdk.bundle_xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The scripts element of a bundle.xml: the scripts the patch ships, one script element each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scripts")
public class Scripts {

    @XmlElement(name = "script")
    protected List<String> script;

    /**
     * The script entries; never null.
     */
    public List<String> getScript() {
        // JAXB leaves the field null when the element has no script child; the list made here is
        // returned live, so callers may add to it.
        if (script == null) {
            script = new ArrayList<String>();
        }
        return script;
    }
}
