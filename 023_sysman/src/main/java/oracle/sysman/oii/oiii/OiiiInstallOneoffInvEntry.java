package oracle.sysman.oii.oiii;

import java.util.Date;
import java.util.Vector;

import oracle.sysman.oii.oiic.OiicInstVersion;

/**
 * A one-off installed in a home: besides the patch record, the home, the install time, where the
 * patch metadata is kept below the home's inventory folder, the components it applies to, the
 * files it patched and the one-offs it supersedes (by id).
 */
public class OiiiInstallOneoffInvEntry extends OiiiOneoffInvEntry
{
    private int ohIndex;
    private Date timestamp;
    private String xmlInvLocation;
    /**
     * Set from the running installer when the entry is built, and kept until setActInstVer
     * replaces it.
     */
    private String actInstVer = OiicInstVersion.getInstallerVersion().getVerString();
    private Vector<OiiiCompIdOhPair> baseComps = new Vector<OiiiCompIdOhPair>();
    private Vector<OiiiFileMapFileEntry> filesPatched = new Vector<OiiiFileMapFileEntry>();
    private Vector<String> superseded = new Vector<String>();

    public OiiiInstallOneoffInvEntry(String id, Vector bugs, boolean rollbackable, int ohIndex,
                                     Date timestamp)
    {
        super(id, bugs, rollbackable);
        this.ohIndex = ohIndex;
        this.timestamp = timestamp;
        // The default metadata folder ends in a slash: id 12345 gives "oneoffs/12345/".
        // setXmlInventoryLocation overrides it.
        this.xmlInvLocation = "oneoffs/" + id + "/";
    }

    public int getOHIndex()
    {
        return ohIndex;
    }

    /**
     * When the one-off was installed.
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * The metadata folder of the patch, relative to the home's inventory folder.
     */
    public String getXMLInvLocation()
    {
        return xmlInvLocation;
    }

    public void setXmlInventoryLocation(String location)
    {
        xmlInvLocation = location;
    }

    /**
     * The installer version that recorded the one-off.
     */
    public String getActInstVer()
    {
        return actInstVer;
    }

    public void setActInstVer(String version)
    {
        // Null becomes "", so getActInstVer never returns null.
        actInstVer = (version == null) ? "" : version;
    }

    public void addBaseComp(OiiiCompIdOhPair comp)
    {
        baseComps.add(comp);
    }

    public Vector<OiiiCompIdOhPair> getBaseComps()
    {
        // This is the live vector, so changes made through it change this entry.
        return baseComps;
    }

    /**
     * The OiiiFileMapFileEntry records of the patched files.
     */
    public Vector getFilesPatched()
    {
        return filesPatched;
    }

    /**
     * Records the one-offs this one supersedes; the vector holds one-off entries or ids.
     */
    public void setSupersededOneOffsList(Vector oneoffs)
    {
        // Replaces the earlier list rather than adding to it. An entry is reduced to its id;
        // anything else is kept as its toString.
        superseded = new Vector<String>();
        for (Object o : oneoffs)
        {
            superseded.add((o instanceof OiiiOneoffInvEntry) ? ((OiiiOneoffInvEntry) o).getID() : o.toString());
        }
    }

    /**
     * The ids of the one-offs this one supersedes.
     */
    /**
     * The patches this one requires; this inventory does not record them, so none.
     */
    public Vector<String> getPrereqs()
    {
        return new Vector<String>();
    }

    public Vector<String> getSupersededOneOffsList()
    {
        return superseded;
    }
}
