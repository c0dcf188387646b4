package com.oracle.glcm.patch.auto.db.product.summary;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * What a target's summary says: the status of the action (0 success, else failure) and its text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Summary {
    @XmlAttribute
    private int status;
    private String summaryDetails;

    public Summary() {
    }

    public Summary(int status, String summaryDetails) {
        this.status = status;
        this.summaryDetails = summaryDetails;
    }

    public int getStatus() {
        return status;
    }

    public String getSummaryDetails() {
        return summaryDetails;
    }

    /**
     * A later summary of the same target adds its text (unless it is the text held, as each action
     * of a -generatesteps run stores); a failure stays a failure.
     */
    void add(int status, String details) {
        // The higher status is kept. 0 then 1 gives 1, and a later 0 leaves it at 1.
        this.status = Math.max(this.status, status);
        // Only the whole held text is compared. A then A stays A, but A, B, B gives three lines:
        // A, B, B.
        if (details != null && details.equals(summaryDetails)) {
            return;
        }
        this.summaryDetails = summaryDetails == null ? details : summaryDetails + "\n" + details;
    }
}
