package com.oracle.helper.remote.exec.model;

import java.io.Serializable;

/**
 * One operation of a request run on a remote host: its kind and, once run, its status.
 */
public abstract class OPeration implements Serializable {
    /**
     * Fixed so the request and response files read back between the writing and reading sides.
     */
    private static final long serialVersionUID = 1L;

    public enum OPerationType {
        FILEEXIST,
        TRANSFER,
        COPY
    }

    public enum Status {
        NOTRUN,
        EXISTS,
        NOTEXISTS,
        SUCCESS,
        FAILED
    }

    private final OPerationType type;
    /**
     * NOTRUN until the handler sets a result; a response still showing it means the operation
     * never ran.
     */
    private Status status = Status.NOTRUN;

    protected OPeration(OPerationType type) {
        this.type = type;
    }

    public OPerationType getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
