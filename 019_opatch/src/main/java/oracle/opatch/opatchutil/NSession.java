package oracle.opatch.opatchutil;

/**
 * Base of the util sessions that work on several patches at once (napply, nrollback). Their work
 * is done by static methods; instances only identify the caller to OPatchACL.
 */
public abstract class NSession
{
    /**
     * Protected: only subclasses create instances.
     */
    protected NSession()
    {
    }
}
