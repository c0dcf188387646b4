package oracle.sysman.oii.oiic;

import oracle.sysman.oii.oiif.oiifj.OiifjRemoveDlg;

/**
 * A session that removes homes, components or patches, from the removal window of an
 * interactive run or without one.
 */
public abstract class OiicDelSession extends OiicPullSession
{
    protected OiifjRemoveDlg m_remDlg;

    public OiicDelSession(OiifjRemoveDlg remDlg)
    {
        // Subclasses use the window given here directly.
        m_remDlg = remDlg;
    }
}
