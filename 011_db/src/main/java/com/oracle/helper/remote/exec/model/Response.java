package com.oracle.helper.remote.exec.model;

import java.io.Serializable;

/**
 * What the remote executor sends back: the request with the status of each operation set.
 */
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The same request objects, each operation's status now set.
     */
    private final Request request;

    public Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
