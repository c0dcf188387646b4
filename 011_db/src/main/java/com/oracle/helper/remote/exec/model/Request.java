package com.oracle.helper.remote.exec.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The operations to run on one host, serialized to a file the remote executor reads.
 */
public class Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String host;
    /**
     * getOperations hands out this list itself, so a caller's changes reach the request and the
     * handler's order.
     */
    private final List<OPeration> operations = new ArrayList<OPeration>();

    public Request(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void addOperation(OPeration operation) {
        operations.add(operation);
    }

    public List<OPeration> getOperations() {
        return operations;
    }
}
