package oracle.sysman.oii.oiif.oiifm;

import javax.swing.JFrame;

/**
 * The main window of an interactive installer session.
 */
public class OiifmMainFrame extends JFrame
{
}
