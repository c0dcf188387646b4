package oracle.sysman.oii.oiif.oiifj;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import oracle.sysman.oii.oiif.oiifm.OiifmProgressCancelHandler;

/**
 * The window of an interactive removal; its progress can be cancelled.
 */
public class OiifjRemoveDlg extends JDialog
{
    private List<OiifmProgressCancelHandler> cancelHandlers = new ArrayList<OiifmProgressCancelHandler>();

    /**
     * Handlers are kept in the order added, and one added twice is kept twice.
     */
    public void addProgressUIListener(OiifmProgressCancelHandler handler)
    {
        cancelHandlers.add(handler);
    }
}
