/*
 * A mutable value describing one patch. The setters store values as given, except setComponents,
 * which copies. Equality and the hash use only the patch id, so two references with the same id
 * but different bugs or locations count as one in a set, and two with null ids are equal.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.external.PatchReference;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * A patch an installation may apply; two are equal when their ids are.
 */
public class PatchReferenceImpl implements PatchReference
{
    private String _patchID;
    private String _bug;
    private String _description;
    private String _fileName;
    private String _location;
    /**
     * Starts as an empty set and is never left null by either setter.
     */
    private Collection<Reference> _components = new LinkedHashSet<Reference>();
    private boolean _bootstrap;

    public String getPatchID()
    {
        return _patchID;
    }

    public void setPatchID(String patchID)
    {
        _patchID = patchID;
    }

    public String getBug()
    {
        return _bug;
    }

    public void setBug(String bug)
    {
        _bug = bug;
    }

    public String getDesciption()
    {
        return _description;
    }

    public void setDesciption(String description)
    {
        _description = description;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }

    public String getLocation()
    {
        return _location;
    }

    public void setLocation(String location)
    {
        _location = location;
    }

    public Collection<Reference> getComponents()
    {
        // Returns the live set, so changes made through it alter this object.
        return _components;
    }

    public void setComponents(Collection<Reference> components)
    {
        // Null resets the field to an empty set. Otherwise a copy keeps the given order and drops
        // duplicates, so later changes to the caller's collection do not reach here.
        _components = components == null ? new LinkedHashSet<Reference>() : new LinkedHashSet<Reference>(components);
    }

    public boolean appliesForBootstrapComp()
    {
        return _bootstrap;
    }

    public void setAppliesForBootstrapComp(boolean bootstrap)
    {
        _bootstrap = bootstrap;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares with any PatchReference implementation through getPatchID; Objects.equals makes
        // a null id safe.
        return o instanceof PatchReference && Objects.equals(_patchID, ((PatchReference) o).getPatchID());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(_patchID);
    }

    @Override
    public String toString()
    {
        // For example, id P with description d gives P (d), and with no description just P.
        return _patchID + (_description != null ? " (" + _description + ")" : "");
    }
}
