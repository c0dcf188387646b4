package oracle.sysman.oii.oiil;

/**
 * How a component handles a failure of one of its actions, chosen by the name of the failure.
 */
public abstract class OiilExceptionHandler
{
    /**
     * A handler is chosen by this name, so it has to equal the name of the failure it answers.
     */
    private final String m_name;

    protected OiilExceptionHandler(String name)
    {
        m_name = name;
    }

    /** the name of the failures this handler is for */
    public String getHandlerIntlName()
    {
        return m_name;
    }
}
