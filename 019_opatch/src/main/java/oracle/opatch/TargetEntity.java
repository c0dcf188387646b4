package oracle.opatch;

/**
 * A target (type and version) a patch applies to.
 */
public class TargetEntity
{
    private String targetType;
    private String targetVersion;

    /**
     * Both values are kept as given; null is not rejected.
     */
    public TargetEntity(String targetType, String targetVersion)
    {
        this.targetType = targetType;
        this.targetVersion = targetVersion;
    }

    public String getTargetType()
    {
        return targetType;
    }

    public String getTargetVersion()
    {
        return targetVersion;
    }
}
