/*
 * Holds an Oracle home target of the system model as plain fields with getters and setters. The
 * original home, the hosts and the installed software components are written as references
 * (XmlIDREF) to objects identified elsewhere in the model, not as nested copies. topLevelOUI
 * starts as an empty list and installedSWComponents is created on first read, while hosts stays
 * null until set.
 */
package dbmodel.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * An Oracle home: its path, kind (crs, siha, rac, sidb ...), inventory, hosts and what runs from it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OracleHome extends AbstractBaseTarget {
    private String path;
    private String homeType;
    private String homeName;
    private String centralInvPtr;
    private String inventoryLocation;
    private String oracleBaseLocation;
    private String ARUId;
    private String uniqueId;
    // the home this one was cloned from (out-of-place patching)
    @XmlIDREF
    private OracleHome originalOracleHome;
    /**
     * Primitive, so it defaults to false; getIsShared returns a boolean and is therefore always
     * left out by AbstractBaseTarget.getRequestedGetters, which skips getters of primitive values.
     */
    private boolean isShared;
    @XmlIDREF
    private List<Host> hosts;
    /**
     * Starts as an empty list, so getTopLevelOUI gives null only after setTopLevelOUI(null); while
     * the list is empty, getRequestedGetters does not count getTopLevelOUI as requested.
     */
    private List<OUIComponent> topLevelOUI = new ArrayList<OUIComponent>();
    /**
     * Typed Object, so the list can hold components of any class; as an IDREF list its elements
     * are written by reference.
     */
    @XmlIDREF
    private List<Object> installedSWComponents;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public String getHomeName() {
        return homeName;
    }

    public void setHomeName(String homeName) {
        this.homeName = homeName;
    }

    public String getCentralInvPtr() {
        return centralInvPtr;
    }

    public void setCentralInvPtr(String centralInvPtr) {
        this.centralInvPtr = centralInvPtr;
    }

    public String getInventoryLocation() {
        return inventoryLocation;
    }

    public void setInventoryLocation(String inventoryLocation) {
        this.inventoryLocation = inventoryLocation;
    }

    public String getOracleBaseLocation() {
        return oracleBaseLocation;
    }

    public void setOracleBaseLocation(String oracleBaseLocation) {
        this.oracleBaseLocation = oracleBaseLocation;
    }

    public String getARUId() {
        return ARUId;
    }

    public void setARUId(String ARUId) {
        this.ARUId = ARUId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public OracleHome getOriginalOracleHome() {
        return originalOracleHome;
    }

    public void setOriginalOracleHome(OracleHome originalOracleHome) {
        this.originalOracleHome = originalOracleHome;
    }

    public boolean getIsShared() {
        return isShared;
    }

    public void setIsShared(boolean isShared) {
        this.isShared = isShared;
    }

    /**
     * Returns the stored list itself, which is null until setHosts is called.
     */
    public List<Host> getHosts() {
        return hosts;
    }

    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;
    }

    public List<OUIComponent> getTopLevelOUI() {
        return topLevelOUI;
    }

    public void setTopLevelOUI(List<OUIComponent> topLevelOUI) {
        this.topLevelOUI = topLevelOUI;
    }

    public List<Object> getInstalledSWComponents() {
        // created when first asked for: the drivers add the databases and instances a home runs
        if (installedSWComponents == null) {
            installedSWComponents = new ArrayList<Object>();
        }
        return installedSWComponents;
    }

    /**
     * Setting null makes the next getInstalledSWComponents create a fresh empty list instead of
     * returning null.
     */
    public void setInstalledSWComponents(List<Object> installedSWComponents) {
        this.installedSWComponents = installedSWComponents;
    }
}
