package oracle.sysman.oii.oiii;

import com.oracle.cie.gdr.dao.cpd.Component;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.oii.oiis.OiisFileSizeInfo;

/**
 * A component offered by a stage, with what its installed entry is made from: description,
 * resources, flags, sizes, dependencies and the next-gen component it stands for.
 */
public class OiiiStageCompInvEntry
{
    private OiiiCompInstallID compInstallID;
    private String descResourceId;
    private String resourceBundle;
    private boolean clonable;
    private boolean noPreReq;
    private boolean noProdHome;
    private Properties compProperties;
    private OiisFileSizeInfo fileSizeInfo;
    private Map<String, Integer> platIndexMapping;
    private Map<String, Integer> langIndexMapping;
    private String updateSiteLoc;
    private Vector deps;
    private Vector depInfo;
    private String jarName;
    private OiiiVersion stageVersion;
    private boolean hasActionsToPerform;
    private Component component;

    public OiiiStageCompInvEntry(OiiiCompInstallID compInstallID, OiiiVersion stageVersion, Component component)
    {
        this.compInstallID = compInstallID;
        this.stageVersion = stageVersion;
        // getName and getVersion read through compInstallID, so it must not be null.
        this.component = component;
    }

    /**
     * True when the stage was built for an installer older than the version given.
     */
    public boolean isStageVersionPreX(String version)
    {
        // A stage of unknown version never counts as older. Stage 11.2 with "12.1" gives true;
        // with "11.2.0" it gives false, since missing parts are 0. A version that is not a dotted
        // number always gives false.
        return stageVersion != null && stageVersion.compareTo(new OiiiVersion(version)) < 0;
    }

    /**
     * The disk of the stage holding the component's files: the first, the stages here having one.
     */
    public int getDiskNumber()
    {
        return 1;
    }

    /**
     * Which platforms the stage keeps archived; null when it says nothing (all are).
     */
    public OiiiStageArchiveInfo getStageArchiveInfo()
    {
        return null;
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return compInstallID;
    }

    public String getName()
    {
        return compInstallID.getName();
    }

    public OiiiVersion getVersion()
    {
        return compInstallID.getVersion();
    }

    public String getDescResourceId()
    {
        return descResourceId;
    }

    public String getResourceBundle()
    {
        return resourceBundle;
    }

    public boolean isClonable()
    {
        return clonable;
    }

    public boolean isNoPreReq()
    {
        return noPreReq;
    }

    public boolean isNoProdHome()
    {
        return noProdHome;
    }

    public Properties getCompProperties()
    {
        return compProperties;
    }

    public OiisFileSizeInfo getFileSizeInfoEx()
    {
        return fileSizeInfo;
    }

    public Map<String, Integer> getPlatIndexMapping()
    {
        return platIndexMapping;
    }

    public Map<String, Integer> getLangIndexMapping()
    {
        return langIndexMapping;
    }

    public String getUpdateSiteLoc()
    {
        return updateSiteLoc;
    }

    public Vector getDeps()
    {
        return deps;
    }

    public Vector getDepInfo()
    {
        return depInfo;
    }

    public String getJarName()
    {
        return jarName;
    }

    public OiiiVersion getStageVersion()
    {
        return stageVersion;
    }

    public boolean getHasActionsToPerform()
    {
        return hasActionsToPerform;
    }

    public void setHasActionsToPerform(boolean hasActionsToPerform)
    {
        this.hasActionsToPerform = hasActionsToPerform;
    }

    public Component getComponent()
    {
        return component;
    }
}
