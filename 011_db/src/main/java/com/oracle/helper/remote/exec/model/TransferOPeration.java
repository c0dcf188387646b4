package com.oracle.helper.remote.exec.model;

/**
 * Moves a file between hosts: TRANSFER brings the remote source to the local destination, COPY
 * copies the source to the destination on the remote host.
 */
public class TransferOPeration extends OPeration {
    private static final long serialVersionUID = 1L;

    private final String source;
    private final String dest;

    public TransferOPeration(String source, String dest, OPerationType type) {
        super(type);
        this.source = source;
        this.dest = dest;
    }

    public String getSource() {
        return source;
    }

    public String getDest() {
        return dest;
    }
}
