package com.oracle.helper.remote.exec.model;

/**
 * An operation on one file of the remote host, e.g. whether it exists (FILEEXIST).
 */
public class FileOPeration extends OPeration {
    private static final long serialVersionUID = 1L;

    /**
     * A path on the remote host; the handler takes this class only for FILEEXIST.
     */
    private final String fileLoc;

    public FileOPeration(String fileLoc, OPerationType type) {
        super(type);
        this.fileLoc = fileLoc;
    }

    public String getFileLoc() {
        return fileLoc;
    }
}
