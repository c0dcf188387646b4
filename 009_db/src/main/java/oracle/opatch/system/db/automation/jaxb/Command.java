package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A command of a command action: its source (the script or program) and its parameters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Command implements java.io.Serializable {
    private Source source;
    /**
     * Each repeated parameter element adds one string, in document order.
     */
    private List<String> parameter;

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * The parameters in their order; never null.
     */
    public List<String> getParameter() {
        // The list is created on first call because JAXB leaves the field null when no parameter
        // is given. Callers get the live list.
        if (parameter == null) {
            parameter = new ArrayList<String>();
        }
        return parameter;
    }

    /**
     * The source of a command: a path, relative to the patch or with placeholders such as
     * %OracleHome.path%.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Source implements java.io.Serializable {
        /**
         * This is the text of the source element itself, not an attribute.
         */
        @XmlValue
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
