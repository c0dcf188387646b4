package oracle.sysman.oii.oiif.oiifm;

import oracle.sysman.oii.oiic.OiicSessionInterfaceManager;
import oracle.sysman.oii.oiif.oiifw.OiifwWizDialog;

/**
 * The interface manager of an interactive session: its main window and wizard.
 */
public abstract class OiifmGraphicInterfaceManager extends OiicSessionInterfaceManager
{
    /**
     * Each subclass supplies its own main window and wizard; nothing here creates them.
     */
    public abstract OiifmMainFrame getMainFrame();

    public abstract OiifwWizDialog getWizardDialog();
}
