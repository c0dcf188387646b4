/*
 * A value type naming a home of some type on a host. Equality and the hash cover all three fields,
 * with nulls allowed, so SummaryTargetList can find an earlier entry and it can serve as a map
 * key.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The target a summary is about: a home of a type on a host.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SummaryTarget {
    @XmlAttribute
    private String host;
    @XmlAttribute
    private String home;
    @XmlAttribute
    private String type;

    /**
     * JAXB needs this no-argument constructor to create instances when reading the XML.
     */
    public SummaryTarget() {
    }

    public SummaryTarget(String host, String home, String type) {
        this.host = host;
        this.home = home;
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public String getHome() {
        return home;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SummaryTarget)) {
            return false;
        }
        SummaryTarget t = (SummaryTarget) o;
        return Objects.equals(host, t.host) && Objects.equals(home, t.home) && Objects.equals(type, t.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal targets fall on one map key.
        return Objects.hash(host, home, type);
    }
}
