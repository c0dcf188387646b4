package oracle.sysman.oip.oipc.oipcu;

/**
 * Where a prerequisite checker finds its configuration and puts its results: the configuration
 * file (prerequisite.properties), the folder reference files are relative to, and the folder the
 * results are written to (null when no results are written).
 */
public class OipcuPrereqProps
{
    private String configFile;
    private String configLoc;
    private String resultsDir;

    /**
     * Values are kept as given. configLoc is used only to resolve relative reference files, and
     * resultsDir only by OipcpPrereqWriter.
     */
    public OipcuPrereqProps(String configFile, String configLoc, String resultsDir)
    {
        this.configFile = configFile;
        this.configLoc = configLoc;
        this.resultsDir = resultsDir;
    }

    public String getConfigFile()
    {
        return configFile;
    }

    public String getConfigLoc()
    {
        return configLoc;
    }

    public String getResultsDir()
    {
        return resultsDir;
    }
}
