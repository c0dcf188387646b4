package oracle.sysman.oii.oiii;

import java.util.Date;
import java.util.Vector;

/**
 * A component installed in a home: its id, the home, its languages and install time, and its
 * display name and description.
 */
public class OiiiInstallCompInvEntry
{
    private OiiiCompInstallID compInstallID;
    private OiiiOracleHomeInfo home;
    private Vector languages;
    private Date installTime;
    private String name;
    private String description;

    public OiiiInstallCompInvEntry(OiiiCompInstallID compInstallID, OiiiOracleHomeInfo home,
                                   Vector languages, Date installTime)
    {
        this.compInstallID = compInstallID;
        this.home = home;
        this.languages = (languages == null) ? new Vector() : languages;
        this.installTime = installTime;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return compInstallID;
    }

    public OiiiVersion getVersion()
    {
        return compInstallID.getVersion();
    }

    /**
     * The version including patch set updates; this inventory records none, so it is the
     * installed version.
     */
    public OiiiVersion getHighestCompVersion()
    {
        return compInstallID.getVersion();
    }

    /**
     * The patch set update that last changed this component; null, as none are recorded here.
     */
    public OiiiInstallOneoffInvEntry getPatchInvEntry()
    {
        return null;
    }

    /**
     * The installed languages (locales).
     */
    public Vector getLanguages()
    {
        return languages;
    }

    public OiiiOracleHomeInfo getHome()
    {
        return home;
    }

    public Date getInstallTime()
    {
        return installTime;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
