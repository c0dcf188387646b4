package oracle.sysman.oii.oiii;

import java.util.Date;
import java.util.Vector;

/**
 * A patch set update installed in a home: the PATCHSET_UPDATE entry of its comps.xml, a patch
 * record whose REF_LIST moves each component it names from one version (FROM_VER) to a later one
 * (TO_VER).
 */
public class OiiiInstallMiniPatchsetInvEntry extends OiiiInstallOneoffInvEntry
{
    public OiiiInstallMiniPatchsetInvEntry(String id, Vector bugs, boolean rollbackable, int ohIndex,
                                           Date timestamp)
    {
        // Everything, including the default metadata folder oneoffs/<id>/, is set up as for a
        // one-off; a patch set update adds no state of its own.
        super(id, bugs, rollbackable, ohIndex, timestamp);
    }
}
