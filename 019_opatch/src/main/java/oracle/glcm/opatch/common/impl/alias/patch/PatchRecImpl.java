/*
 * Holds one patch record of the maintenance alias patch file as five fields set once in the
 * constructor.
 */
package oracle.glcm.opatch.common.impl.alias.patch;

import java.util.Date;

import oracle.glcm.opatch.common.api.alias.patch.PatchRec;

/**
 * A patch record of the maintenance alias patch file.
 */
public class PatchRecImpl implements PatchRec {
    private final String patchUpi;
    private final String id;
    private final String patchLocation;
    /**
     * The Date fields are stored and returned as the very objects given, so changing such a Date
     * changes this record.
     */
    private final Date creationTime;
    private final Date applicationTime;

    /**
     * Any argument may be null; the service writes null values as empty attributes.
     */
    public PatchRecImpl(String patchUpi, String id, String patchLocation, Date creationTime, Date applicationTime) {
        this.patchUpi = patchUpi;
        this.id = id;
        this.patchLocation = patchLocation;
        this.creationTime = creationTime;
        this.applicationTime = applicationTime;
    }

    public String getPatchUpi() {
        return patchUpi;
    }

    public String getId() {
        return id;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public Date getApplicationTime() {
        return applicationTime;
    }
}
