package oracle.sysman.oii.oiil;

/**
 * The failure is ignored and the installation goes on.
 */
public class OiilExceptionContinue extends OiilExceptionHandler
{
    /**
     * name is the failure name this handler is chosen for; nothing else is kept.
     */
    public OiilExceptionContinue(String name)
    {
        super(name);
    }
}
