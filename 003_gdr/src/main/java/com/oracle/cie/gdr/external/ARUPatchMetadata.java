package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.Set;

/**
 * What the patch download service says of a patch it offers: its id and bug, what it is, the
 * file it comes in and its size, the components it needs, and whether it changes the installer.
 */
public class ARUPatchMetadata
{
    private final Long _patchId;
    private final Long _bug;
    private final String _description;
    private final String _fileName;
    private final long _size;
    private final Set<Reference> _components;
    private final boolean _bootstrap;

    /**
     * The components set is stored as given, not copied, so later changes by the caller show
     * through getComponents. Patch id and bug are boxed and can be null; size is primitive.
     */
    public ARUPatchMetadata(Long patchId, Long bug, String description, String fileName, long size,
                            Set<Reference> components, boolean bootstrap)
    {
        _patchId = patchId;
        _bug = bug;
        _description = description;
        _fileName = fileName;
        _size = size;
        _components = components;
        _bootstrap = bootstrap;
    }

    public Long getPatchId()
    {
        return _patchId;
    }

    public Long getBug()
    {
        return _bug;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public long getSize()
    {
        return _size;
    }

    public Set<Reference> getComponents()
    {
        return _components;
    }

    public boolean isBootstrap()
    {
        return _bootstrap;
    }
}
