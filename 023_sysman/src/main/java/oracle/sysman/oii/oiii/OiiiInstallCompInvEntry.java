package oracle.sysman.oii.oiii;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.oii.oiic.OiicInstVersion;
import oracle.sysman.oii.oiis.OiisFileSizeInfo;

/**
 * A component installed in a home: its id, the home, its languages and install time, its
 * display name and description, and the patch set updates recorded for it.
 */
public class OiiiInstallCompInvEntry
{
    private OiiiCompInstallID compInstallID;
    private OiiiOracleHomeInfo home;
    private Vector languages;
    private Date installTime;
    private String name;
    private String description;
    private String location;
    private Vector dependencies;
    private Vector dependents;
    private String prodHome;
    private int ohIndex;
    private String descResourceId;
    private OiiiVersion installerVersion;
    private OiiiVersion deinstallVersion;
    private String resourceBundle;
    private boolean clonable;
    private boolean noPreReq;
    private boolean noProdHome;
    private Properties compProperties;
    private OiisFileSizeInfo fileSizeInfo;
    private Map<String, Integer> platIndexMapping;
    private Map<String, Integer> langIndexMapping;
    private Map<String, Integer> destIndexMapping;
    private String updateSiteLoc;
    private String locationInXMLInventory;
    private Vector deps;
    private Vector depInfo;
    private String jarName;
    private OiiiVersion stageVersion;
    private boolean hasActionsToPerform;
    private Object component;
    private OiiiInstallOneoffInvEntry patchInvEntry;
    private OiiiVersion highestCompVersion;

    public OiiiInstallCompInvEntry(OiiiCompInstallID compInstallID, OiiiOracleHomeInfo home,
                                   Vector languages, Date installTime)
    {
        this.compInstallID = compInstallID;
        this.home = home;
        // Null languages become an empty vector.
        this.languages = (languages == null) ? new Vector() : languages;
        this.installTime = installTime;
    }

    /**
     * An entry being installed from a stage: the component, its installation area, the components
     * it depends on and those depending on it, and its product home.
     */
    public OiiiInstallCompInvEntry(OiiiCompInstallID compInstallID, String location, Vector dependencies,
                                   Vector dependents, String prodHome)
    {
        // A stage entry has no home and no languages, and its install time is the moment it was
        // built.
        this(compInstallID, null, null, new Date());
        this.location = location;
        this.dependencies = dependencies;
        this.dependents = dependents;
        this.prodHome = prodHome;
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
     * The version including the patch set updates the home's inventory records for the component
     * (the highest TO_VER they move it to); the installed version when there are none.
     */
    public OiiiVersion getHighestCompVersion()
    {
        // Until updatedBy raises it, this equals the installed version.
        return highestCompVersion != null ? highestCompVersion : compInstallID.getVersion();
    }

    /**
     * The patch set update this entry is the version of (its TO_VER is the entry's version); null
     * for an entry installed otherwise.
     */
    public OiiiInstallOneoffInvEntry getPatchInvEntry()
    {
        return patchInvEntry;
    }

    /**
     * Notes a patch set update that moves the component to the given version: the entry at that
     * version is the patch set's own, an older entry is raised to it.
     */
    void updatedBy(OiiiInstallOneoffInvEntry patchSet, OiiiVersion toVersion)
    {
        // A patch set whose TO_VER equals the entry's version becomes its patch entry, and a later
        // one replaces an earlier one.
        if (getVersion().equals(toVersion))
        {
            patchInvEntry = patchSet;
        }
        else if (toVersion.laterThan(getHighestCompVersion()))
        {
            highestCompVersion = toVersion;
        }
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

    /**
     * The oldest installer that can remove the component; this inventory does not record it, so
     * it is the one of this installer unless set.
     */
    public OiiiVersion getDeinstallVersion()
    {
        // The fallback is taken at each call, so it always reflects this installer.
        return deinstallVersion != null ? deinstallVersion : OiicInstVersion.getInstallerVersionForDeInstall();
    }

    public String getFullDisplayName()
    {
        // With no display name, the component id's name is used.
        return (name == null ? compInstallID.getName() : name) + " " + compInstallID.getVersion();
    }

    public void setDescResourceId(String id) { descResourceId = id; }
    /**
     * Setting the index does not change the home this entry holds.
     */
    public void setOHIndex(int index) { ohIndex = index; }
    public void setInstallerVersion(OiiiVersion version) { installerVersion = version; }
    public void setDeinstallVersion(OiiiVersion version) { deinstallVersion = version; }
    public void setResourceBundle(String bundle) { resourceBundle = bundle; }
    public void setClonable(boolean b) { clonable = b; }
    public void setNoPreReq(boolean b) { noPreReq = b; }
    public void setNoProdHome(boolean b) { noProdHome = b; }
    public void setCompProperties(Properties props) { compProperties = props; }
    public void setFileSizeInfoEx(OiisFileSizeInfo info) { fileSizeInfo = info; }
    public void setPlatIndexMapping(Map<String, Integer> map) { platIndexMapping = map; }
    public void setLangIndexMapping(Map<String, Integer> map) { langIndexMapping = map; }
    public void setDestIndexMapping(Map<String, Integer> map) { destIndexMapping = map; }
    public void setUpdateSiteLoc(String loc) { updateSiteLoc = loc; }
    public void setLocationInXMLInventory(String loc) { locationInXMLInventory = loc; }
    public void setDeps(Vector v) { deps = v; }
    public void setDepInfo(Vector v) { depInfo = v; }
    public void setJarName(String jar) { jarName = jar; }
    public void setStageVersion(OiiiVersion version) { stageVersion = version; }
    public void setHasActionsToPerform(boolean b) { hasActionsToPerform = b; }
    /** The next-gen component the entry stands for. */
    public void setComponent(Object comp) { component = comp; }
}
