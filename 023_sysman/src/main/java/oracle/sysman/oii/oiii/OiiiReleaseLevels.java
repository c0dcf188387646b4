package oracle.sysman.oii.oiii;

/**
 * The release level of a component (production unless stated otherwise).
 */
public class OiiiReleaseLevels
{
    private String level;

    private OiiiReleaseLevels(String level)
    {
        this.level = level;
    }

    /**
     * Each call returns a new object, so compare levels by toString, not by identity.
     */
    public static OiiiReleaseLevels DefaultReleaseLevel()
    {
        return new OiiiReleaseLevels("Production");
    }

    public String toString()
    {
        return level;
    }
}
