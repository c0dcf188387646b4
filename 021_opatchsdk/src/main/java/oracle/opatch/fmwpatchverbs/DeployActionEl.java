package oracle.opatch.fmwpatchverbs;

import oracle.opatch.patchverbs.AutomationElement;

/**
 * A deploy step of an automation file: the artifact deployFileName under deployPath, a path that
 * may start with %ORACLE_HOME%.
 */
public class DeployActionEl extends AutomationElement
{
    /**
     * Empty rather than null after the no-argument constructor, so toString then gives "deploy /".
     */
    private String deployFileName = "";

    private String deployPath = "";

    public DeployActionEl()
    {
    }

    public DeployActionEl(boolean preAction, String deployFileName, String deployPath)
    {
        super(preAction);
        this.deployFileName = deployFileName;
        this.deployPath = deployPath;
    }

    public String getDeployFileName()
    {
        return deployFileName;
    }

    public String getDeployPath()
    {
        return deployPath;
    }

    public String toString()
    {
        // Joined with "/" on every platform; %ORACLE_HOME% is left unresolved here.
        return "deploy " + deployPath + "/" + deployFileName;
    }
}
