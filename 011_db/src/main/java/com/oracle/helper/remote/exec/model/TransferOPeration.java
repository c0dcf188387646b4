package com.oracle.helper.remote.exec.model;

/**
 * Moves a file between hosts; the first path is on the remote host, the second on this one: COPY
 * brings the remote file here, TRANSFER puts the local file at the remote path.
 */
public class TransferOPeration extends OPeration {
    private static final long serialVersionUID = 1L;

    /**
     * Always the remote path, in either direction; dest is always the local path.
     */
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
