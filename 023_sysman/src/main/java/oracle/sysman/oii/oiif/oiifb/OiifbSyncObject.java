package oracle.sysman.oii.oiif.oiifb;

/**
 * Lets one thread wait until another signals it; a signal given before the wait is kept.
 */
public class OiifbSyncObject
{
    private boolean signalled;

    public synchronized void signal()
    {
        signalled = true;
        notifyAll();
    }

    /**
     * Waits for the signal, then takes it.
     */
    public synchronized void sync()
    {
        // The loop guards against spurious wakeups.
        while (!signalled)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored and the method returns without taking the signal;
                // the caller cannot tell this apart from a signal.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Several signals before one sync count as one.
        signalled = false;
    }

    /**
     * True, and the signal taken, when it came before any wait.
     */
    public synchronized boolean signalHappenedBeforeSync()
    {
        boolean result = signalled;
        signalled = false;
        return result;
    }
}
