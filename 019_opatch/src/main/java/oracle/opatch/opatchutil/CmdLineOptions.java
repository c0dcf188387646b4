package oracle.opatch.opatchutil;

/**
 * The run-time options of "opatch util": each public field names an option, taken by the
 * OUSession method of the same name (see StringResource.UTIL_PACKAGE_CLASS_CMDLINEOPTIONS_CLASSNAME).
 */
public class CmdLineOptions
{
    /**
     * Field names must match OUSession method names, so renaming a field breaks that link.
     */
    public String xmlinput;
    public String cmd;
    public String cmd_end;
    public String ps;
    public String fp;
    public String dp;
    public String fr;
    public String dr;
    public String mp;
}
