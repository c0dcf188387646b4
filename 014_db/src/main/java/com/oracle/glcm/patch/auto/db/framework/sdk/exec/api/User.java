/*
 * Holds the operating-system user name an execution step runs as; JAXB writes it as element text,
 * and toString gives the bare name for ExecutionStep's "user@host" form.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The operating-system user an execution step runs as.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class User implements java.io.Serializable {
    /**
     * The name is written as the element's own text, not as a child element or attribute.
     */
    @XmlValue
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
