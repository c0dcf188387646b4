package oracle.sysman.oii.oiif.oiifj;

import javax.swing.JDialog;

import oracle.sysman.oii.oiic.OiicDelSession;
import oracle.sysman.oii.oiif.oiifm.OiifmMainFrame;

/**
 * The inventory window of an interactive session, from which homes are removed; it can ask for
 * confirmation and show progress.
 */
public class OiifjInventoryDialog extends JDialog
{
    private OiicDelSession delSession;
    private boolean showConfirmation;
    private boolean showProgress;

    /**
     * installMode is not stored, and only the confirmation and progress flags are kept.
     */
    public OiifjInventoryDialog(OiifmMainFrame owner, boolean installMode, boolean modal, boolean showConfirmation,
                                boolean showProgress)
    {
        super(owner, modal);
        this.showConfirmation = showConfirmation;
        this.showProgress = showProgress;
    }

    public void setDelSession(OiicDelSession delSession)
    {
        this.delSession = delSession;
    }

    /**
     * Modality is set before showing because a modal dialog's setVisible(true) blocks until the
     * window is hidden.
     */
    public void doModal(boolean modal)
    {
        setModal(modal);
        setVisible(true);
    }
}
