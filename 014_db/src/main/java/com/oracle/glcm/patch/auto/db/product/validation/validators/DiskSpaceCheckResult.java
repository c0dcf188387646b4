package com.oracle.glcm.patch.auto.db.product.validation.validators;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of a disk space check: status 0 when the check ran, with per host the clone homes
 * and for each ["true"|"false", detail]; another status with a message when it could not run.
 */
public class DiskSpaceCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, the same value as "the check ran".
     */
    private int resultStatus;
    private String resultMessage;
    /**
     * Insertion order keeps hosts and homes in the order they were checked. Values are the maps
     * addHomeStatus builds.
     */
    private final Map<String, Object> result = new LinkedHashMap<String, Object>();

    public int getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(int resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    /** host -> (clone home -> ["true"|"false", detail]). */
    public Map<String, Object> getResult() {
        return result;
    }

    public void addHomeStatus(String host, String cloneHome, List<String> status) {
        // The cast holds only while entries are added through addHomeStatus; another value put
        // through getResult fails here with a ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, List<String>> homes = (Map<String, List<String>>) result.get(host);
        if (homes == null) {
            homes = new LinkedHashMap<String, List<String>>();
            result.put(host, homes);
        }
        // A second status for the same clone home replaces the first.
        homes.put(cloneHome, status);
    }
}
