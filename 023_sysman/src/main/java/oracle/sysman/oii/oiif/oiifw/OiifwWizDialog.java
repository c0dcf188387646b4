package oracle.sysman.oii.oiif.oiifw;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * The wizard window of an interactive installer session, with its buttons by number.
 */
public class OiifwWizDialog extends JDialog
{
    private Map<Integer, JButton> buttons = new HashMap<Integer, JButton>();
    private JDialog splash;

    public void setEnabledButton(int button, boolean enabled)
    {
        // An unknown button number is ignored.
        JButton b = buttons.get(button);
        if (b != null)
        {
            b.setEnabled(enabled);
        }
    }

    public void hideSplashScr()
    {
        // Without a splash window nothing happens.
        if (splash != null)
        {
            splash.setVisible(false);
        }
    }
}
