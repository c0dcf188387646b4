/*
 * Holds the metadata of one patch as a JAXB-bound bean. Each property is a field with a getter and
 * setter, and the annotations on the getters decide how it is written to or read from XML. The
 * propOrder list fixes the order of child elements in the output, so a property added here must
 * also be named there, or JAXB rejects the type. List properties are written inside a wrapper
 * element, for example bugs holding repeated bug elements, while scalar properties map to one
 * element each. Setters only assign, so nothing is validated or copied, and callers share the
 * lists they pass in.
 */
package model.common;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Each name here must match a getter/setter property. This order, not the field order below, is
 * the element order in marshalled XML; for example appliedDate is written first.
 */
@XmlType(name = "Patch", propOrder = {
    "appliedDate",
    "bug",
    "constituent",
    "coreqPatch",
    "creationDate",
    "executable",
    "file",
    "minimumOPatchVersion",
    "optionalComponent",
    "osPlatform",
    "overlayPatch",
    "patchAction",
    "patchDescription",
    "patchLanguage",
    "patchType",
    "patchingModel",
    "prereqBug",
    "prereqPatch",
    "productId",
    "release",
    "requiredComponent",
    "rollbackable",
    "sqlPatch",
    "sqlPatchDatabaseStartupMode",
    "uniquePatchID",
    "wlsPrereqPatch",
    "onlinePatch",
    "instancesPatched",
    "ru",
    "ruVersion"
})
public class Patch extends BasePatch
{
    // The fields are package-private or protected and carry no annotations. JAXB binds public
    // getter/setter pairs by default, so mapping changes belong on the getters.
    List<FlexibleDataType> bug;
    List<String> prereqPatch;
    String creationDate;
    // JAXB writes a Date as an xsd:dateTime value, while creationDate is a String and is written
    // exactly as stored.
    Date appliedDate;
    // A primitive boolean defaults to false, so an unset flag is still written as false rather
    // than left out. The same holds for sqlPatch, onlinePatch and ru.
    boolean rollbackable;
    String uniquePatchID;
    String productId;
    String release;
    // Private, unlike its neighbours, so subclasses and the rest of the package reach
    // patchDescription and wlsPrereqPatch only through the accessors.
    private String patchDescription;
    private List<String> wlsPrereqPatch;
    protected String constituent;
    String minimumOPatchVersion;
    String patchLanguage;
    String patchingModel;
    List<FlexibleDataType> osPlatform;
    List<FlexibleDataType> requiredComponent;
    List<FlexibleDataType> optionalComponent;
    List<String> executable;
    List<String> prereqBug;
    List<String> coreqPatch;
    List<String> overlayPatch;
    List<String> patchAction;
    List<String> file;

    // These protected properties and constituent are all marked required = false on their getters.
    protected String patchType;
    protected boolean sqlPatch;
    protected String sqlPatchDatabaseStartupMode;
    protected boolean onlinePatch;
    protected String instancesPatched;
    protected boolean ru;
    protected String ruVersion;

    // With the wrapper, the list marshals as bugs containing one bug element per entry. A null
    // list writes no wrapper at all, while an empty list writes an empty bugs element.
    @XmlElement(name = "bug", required = false)
    @XmlElementWrapper(name = "bugs")
    public List<FlexibleDataType> getBug()
    {
        return bug;
    }
    // Stores the caller's list itself, so later changes to that list show up in this object and in
    // its XML.
    public void setBug(List<FlexibleDataType> in )
    {
        this.bug = in;
    }

    @XmlElement(name = "prereqPatch", required = false)
    @XmlElementWrapper(name = "prereqPatches")
    public List<String> getPrereqPatch()
    {
        return prereqPatch;
    }

    public void setPrereqPatch(List<String> in )
    {
        this.prereqPatch = in;
    }

    // required = true only affects the generated schema. The getter can still return null, and
    // JAXB then leaves the element out.
    @XmlElement(required = true)
    public String getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(String in )
    {
        this.creationDate = in;
    }

    @XmlElement(required = true)
    public Date getAppliedDate()
    {
        return appliedDate;
    }

    public void setAppliedDate(Date in )
    {
        this.appliedDate = in;
    }

    // Uses the get prefix rather than is. JAXB still pairs getRollbackable with setRollbackable as
    // the property rollbackable.
    @XmlElement(required = true)
    public boolean getRollbackable()
    {
        return rollbackable;
    }

    public void setRollbackable(boolean in )
    {
        this.rollbackable = in;
    }

    @XmlElement(required = true)
    public String getUniquePatchID()
    {
        return uniquePatchID;
    }

    public void setUniquePatchID(String in )
    {
        this.uniquePatchID = in;
    }

    @XmlElement(required = true)
    public String getProductId()
    {
        return productId;
    }

    public void setProductId(String in )
    {
        this.productId = in;
    }

    @XmlElement(required = true)
    public String getRelease()
    {
        return release;
    }

    public void setRelease(String in )
    {
        this.release = in;
    }

    @XmlElement(required = true)
    public String getPatchDescription()
    {
        return patchDescription;
    }

    public void setPatchDescription(String in )
    {
        this.patchDescription = in;
    }

    // Unlike prereqPatch, this wrapped list is marked required, but a null value still produces no
    // wrapper when marshalling.
    @XmlElement(name = "wlsPrereqPatch", required = true)
    @XmlElementWrapper(name = "wlsPrereqPatches")
    public List<String> getWlsPrereqPatch()
    {
        return wlsPrereqPatch;
    }

    public void setWlsPrereqPatch(List<String> in)
    {
        this.wlsPrereqPatch = in;
    }

    @XmlElement(required = false)
    public String getConstituent()
    {
       return constituent;
    }
    public void setConstituent(String in)
    {
       this.constituent = in;
    }

    @XmlElement(required = true)
    public String getMinimumOPatchVersion()
    {
       return minimumOPatchVersion;
    }
    public void setMinimumOPatchVersion(String in)
    {
       this.minimumOPatchVersion = in;
    }

    @XmlElement(required = true)
    public String getPatchLanguage()
    {
       return patchLanguage;
    }
    public void setPatchLanguage(String in)
    {
       this.patchLanguage = in;
    }

    @XmlElement(required = true)
    public String getPatchingModel()
    {
       return patchingModel;
    }
    public void setPatchingModel(String in)
    {
       this.patchingModel = in;
    }

    // Each entry is written as an osPlatform element inside osPlatforms, with its content shaped
    // by FlexibleDataType's own mapping.
    @XmlElement(name = "osPlatform", required = true)
    @XmlElementWrapper(name = "osPlatforms")
    public List<FlexibleDataType> getOsPlatform()
    {
       return osPlatform;
    }
    public void setOsPlatform(List<FlexibleDataType> in)
    {
       this.osPlatform = in;
    }

    @XmlElement(name = "requiredComponent", required = true)
    @XmlElementWrapper(name = "requiredComponents")
    public List<FlexibleDataType> getRequiredComponent()
    {
       return requiredComponent;
    }

    public void setRequiredComponent(List<FlexibleDataType> in)
    {
       this.requiredComponent = in;
    }

    @XmlElement(name = "optionalComponent", required = false)
    @XmlElementWrapper(name = "optionalComponents")
    public List<FlexibleDataType> getOptionalComponent()
    {
       return optionalComponent;
    }
    public void setOptionalComponent(List<FlexibleDataType> in)
    {
       this.optionalComponent = in;
    }

    @XmlElement(name = "executable", required = true)
    @XmlElementWrapper(name = "executables")
    public List<String> getExecutable()
    {
       return executable;
    }
    public void setExecutable(List<String> in)
    {
       this.executable = in;
    }

    @XmlElement(name = "prereqBug", required = true)
    @XmlElementWrapper(name = "prereqBugs")
    public List<String> getPrereqBug()
    {
       return prereqBug;
    }
    public void setPrereqBug(List<String> in)
    {
       this.prereqBug = in;
    }

    @XmlElement(name = "coreqPatch", required = true)
    @XmlElementWrapper(name = "coreqPatches")
    public List<String> getCoreqPatch()
    {
       return coreqPatch;
    }
    public void setCoreqPatch(List<String> in)
    {
       this.coreqPatch = in;
    }

    @XmlElement(name = "overlayPatch", required = true)
    @XmlElementWrapper(name = "overlayPatches")
    public List<String> getOverlayPatch()
    {
       return overlayPatch;
    }
    public void setOverlayPatch(List<String> in)
    {
       this.overlayPatch = in;
    }

    @XmlElement(name = "patchAction", required = true)
    @XmlElementWrapper(name = "patchActions")
    public List<String> getPatchAction()
    {
       return patchAction;
    }
    public void setPatchAction(List<String> in)
    {
       this.patchAction = in;
    }

    @XmlElement(name = "file", required = true)
    @XmlElementWrapper(name = "files")
    public List<String> getFile()
    {
       return file;
    }
    public void setFile(List<String> in)
    {
       this.file = in;
    }

    @XmlElement(required = false)
    public String getPatchType()
    {
       return patchType;
    }
    public void setPatchType(String in)
    {
       this.patchType = in;
    }

    // sqlPatch and sqlPatchDatabaseStartupMode are stored independently, and no code here ties the
    // mode to the flag.
    @XmlElement(required = false)
    public boolean getSqlPatch()
    {
       return sqlPatch;
    }
    public void setSqlPatch(boolean in)
    {
       this.sqlPatch = in;
    }

    @XmlElement(required = false)
    public String getSqlPatchDatabaseStartupMode()
    {
       return sqlPatchDatabaseStartupMode;
    }
    public void setSqlPatchDatabaseStartupMode(String in)
    {
       this.sqlPatchDatabaseStartupMode = in;
    }

    @XmlElement(required = false)
    public boolean getOnlinePatch()
    {
       return onlinePatch;
    }
    public void setOnlinePatch(boolean in)
    {
       this.onlinePatch = in;
    }

    @XmlElement(required = false)
    public String getInstancesPatched()
    {
       return instancesPatched;
    }
    public void setInstancesPatched(String in)
    {
       this.instancesPatched = in;
    }

    // ru and ruVersion are set independently; nothing here clears ruVersion when ru is false.
    @XmlElement(required = false)
    public boolean getRu()
    {
       return ru;
    }
    public void setRu(boolean in)
    {
       this.ru = in;
    }

    @XmlElement(required = false)
    public String getRuVersion()
    {
       return ruVersion;
    }
    public void setRuVersion(String in)
    {
       this.ruVersion = in;
    }
}
