package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.Version;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A range of versions: from min (included unless min-inclusive="false") to max (excluded unless
 * max-inclusive="true"); a missing bound is open.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionRange
{
    @XmlAttribute(name = "min")
    protected String min;
    @XmlAttribute(name = "max")
    protected String max;
    @XmlAttribute(name = "min-inclusive")
    protected Boolean minInclusive;
    @XmlAttribute(name = "max-inclusive")
    protected Boolean maxInclusive;

    public VersionRange()
    {
    }

    /**
     * A new range made for a document (the handler of its element).
     */
    public VersionRange(Object dataHandler)
    {
    }

    public void setMin(String min)
    {
        this.min = min;
    }

    public void setMax(String max)
    {
        this.max = max;
    }

    public void setMinInclusive(boolean minInclusive)
    {
        this.minInclusive = minInclusive;
    }

    public void setMaxInclusive(boolean maxInclusive)
    {
        this.maxInclusive = maxInclusive;
    }

    public boolean contains(Version version)
    {
        // An empty bound is open, the same as a missing one.
        if (min != null && !min.isEmpty())
        {
            int c = version.compareTo(new Version(min));
            // The min is inclusive unless min-inclusive is explicitly false. With min 1.0 and max
            // 2.0, both 1.0 and 1.5 are inside.
            if (c < 0 || c == 0 && Boolean.FALSE.equals(minInclusive))
            {
                return false;
            }
        }
        if (max != null && !max.isEmpty())
        {
            int c = version.compareTo(new Version(max));
            // The max is exclusive unless max-inclusive is explicitly true, so with max 2.0 the
            // version 2.0 is outside by default.
            if (c > 0 || c == 0 && !Boolean.TRUE.equals(maxInclusive))
            {
                return false;
            }
        }
        return true;
    }
}
