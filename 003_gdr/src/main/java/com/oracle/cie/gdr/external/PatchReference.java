package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.Collection;

/**
 * A patch an installation may apply: its id, bug and description, the folder it is unpacked in
 * (or the file it comes in), and the components it needs.
 */
public interface PatchReference
{
    String getPatchID();

    void setPatchID(String patchID);

    String getBug();

    void setBug(String bug);

    /**
     * Spelled "Desciption" in both accessors; implementations must keep that spelling.
     */
    String getDesciption();

    void setDesciption(String description);

    String getFileName();

    void setFileName(String fileName);

    /** the folder of the unpacked patch */
    String getLocation();

    void setLocation(String location);

    /**
     * References by name and version; PatchReferenceImpl keeps them as an ordered set.
     */
    Collection<Reference> getComponents();

    void setComponents(Collection<Reference> components);

    /** true when the patch changes a component the installer itself runs on */
    boolean appliesForBootstrapComp();

    void setAppliesForBootstrapComp(boolean bootstrap);
}
