/*
 * Adapts a stored patch record to the Patch interface. The id, the install date and the text are
 * read from the record on every call.
 */
package com.oracle.cie.gdr.external.impl;

import java.util.Calendar;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.Patch;

/**
 * A patch installed in a home, for inventory readers.
 */
class PatchImpl implements Patch
{
    private final com.oracle.cie.gdr.dao.pch.Patch _patch;

    /**
     * Only the patch record is kept, and every answer comes from it.
     */
    PatchImpl(com.oracle.cie.gdr.dao.pch.Patch patch, MetaDataHome metaDataHome, Mode mode)
    {
        _patch = patch;
    }

    public String getPatchId()
    {
        return _patch.getPatchId();
    }

    public Calendar getInstallDate()
    {
        // Returns whatever Calendar the record gives, which may be null.
        return _patch.getInstallDate();
    }

    @Override
    public String toString()
    {
        return _patch.toString();
    }
}
