package oracle.sysman.oii.oiif.oiifb;

/**
 * One step of an installer session: set up, then carried out forward (or back).
 */
public interface OiifbWizOperation
{
    /**
     * OiifbLinearIterator calls this before every doOperation and may call dispose after either
     * one fails.
     */
    void initialize() throws OiifbEndIterateException;

    /**
     * Carries out the step; returns the index of the step to go on with.
     */
    int doOperation(boolean isBack) throws OiifbEndIterateException;

    void dispose();
}
