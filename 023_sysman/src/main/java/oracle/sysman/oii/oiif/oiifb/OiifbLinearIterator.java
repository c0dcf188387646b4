package oracle.sysman.oii.oiif.oiifb;

import java.util.Vector;

/**
 * Runs steps one after the other: each is set up and carried out in the order added. With
 * disposeWhenDone, each step is disposed of once it has run.
 */
public class OiifbLinearIterator
{
    private final boolean m_bDisposeWhenDone;
    private Vector<OiifbWizOperation> m_elements = new Vector<OiifbWizOperation>();

    public OiifbLinearIterator(boolean disposeWhenDone)
    {
        m_bDisposeWhenDone = disposeWhenDone;
    }

    public void addElement(OiifbWizOperation element)
    {
        m_elements.addElement(element);
    }

    /**
     * Runs the steps (forward, or back when isBack).
     * @return what the last step returned; 0 when there is none
     * @exception OiifbEndIterateException a step failed; the steps after it do not run
     */
    public int iterate(boolean isBack) throws OiifbEndIterateException
    {
        int ret = 0;
        // The loop runs over a copy, so steps added during a run wait for the next run and cause
        // no ConcurrentModificationException.
        for (OiifbWizOperation element : new Vector<OiifbWizOperation>(m_elements))
        {
            try
            {
                element.initialize();
                // The returned index is not used to jump: steps always run in the order added, and
                // only the last return is kept.
                ret = element.doOperation(isBack);
            }
            finally
            {
                // Disposal happens even when initialize or doOperation throws; the exception then
                // stops the remaining steps.
                if (m_bDisposeWhenDone)
                {
                    element.dispose();
                }
            }
        }
        return ret;
    }

    public void dispose()
    {
        // With disposeWhenDone, steps that already ran are disposed a second time here.
        for (OiifbWizOperation element : m_elements)
        {
            element.dispose();
        }
        m_elements.clear();
    }
}
