package oracle.opatch.opatchprereq;

/**
 * The run-time options of "opatch prereq": each public field names an option, taken by the
 * PQSession method of the same name (see StringResource.PREREQ_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME).
 */
public class CmdLineOptions
{
    /**
     * Each name must match a PQSession method, such as phbasedir, that takes the option.
     */
    public String phbasedir;
    public String phbasefile;
}
