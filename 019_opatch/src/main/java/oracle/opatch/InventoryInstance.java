/*
 * Builds a JAXB-annotated snapshot of one Oracle home's inventory: the home's path, patching model
 * and inventory location, the platform and host, and lists of patches, components, patchsets and
 * cluster nodes. The String constructor reads patches and components through read services, then
 * passes them to populate. populate converts each entry into a model object and appends it to the
 * shared lists, and it also appends the local node followed by any remote nodes. The getters give
 * back the raw lists or HashMaps keyed by id, and they treat a null list as empty. populate
 * appends without clearing, so calling it again duplicates every entry.
 */
package oracle.opatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import model.common.FlexibleDataType;
import model.common.Host;
import model.common.OUIComponent;
import model.common.OracleHome;
import model.common.Patch;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchlogger.OLogger;

@XmlRootElement(name = "InventoryInstance")
public class InventoryInstance
{
    /**
     * populate looks up read services by this object's path, so the path must be set before
     * populate runs. The no-arg and array constructors leave it at the default OracleHome.
     */
    public OracleHome oracleHome = new OracleHome();
    /**
     * Only the String constructor fills this; every other constructor leaves it null.
     */
    @XmlElement(required = true)
    public FlexibleDataType osPlatform = null;

    /**
     * Holds Patch objects. populate appends to it in the order the inventory array supplies them.
     */
    @XmlElementWrapper(name = "patches")
    public List patch = new ArrayList();
    @XmlElementWrapper(name = "components")
    public List component = new ArrayList();
    /**
     * Holds the same OUIComponent objects that are in component, limited to those with component
     * install type 4, so changing an entry here also changes it in component.
     */
    @XmlElementWrapper(name = "patchsets")
    public List patchset = new ArrayList();
    /**
     * Holds Host objects, with the local node first and remote nodes after it.
     */
    @XmlElementWrapper(name = "nodelist")
    public List node = new ArrayList();

    public InventoryInstance()
    {
    }

    /**
     * The given lists are stored by reference, not copied, so later changes made by the caller
     * show up here. A null list is accepted, and the getters treat it as empty.
     */
    public InventoryInstance(List installedPatches, List installedComponents, List installedPatchsets, List nodeList,
                             OracleHome OH)
    {
        this.patch = installedPatches;
        this.component = installedComponents;
        this.patchset = installedPatchsets;
        this.node = nodeList;
        this.oracleHome = OH;
    }

    /**
     * oracleHome is still the default object here, so populate looks up read services by whatever
     * path that default carries.
     */
    public InventoryInstance(OneOffEntry[] installedPatches, InstalledComponent[] installedComponents)
    {
        populate(installedPatches, installedComponents);
    }

    public InventoryInstance(String oracleHomePath)
    {
        try
        {
            this.oracleHome = new OracleHome();
            oracleHome.setPath(oracleHomePath);
            // Model code 1 maps to "oneoff" and 2 maps to "snowball". Any other value is recorded
            // as "invalid" rather than rejected.
            int modelCode = PatchingModel.returnModelCode(oracleHomePath);
            if (modelCode == 1)
            {
                oracleHome.setPatchingModel("oneoff");
            }
            else if (modelCode == 2)
            {
                oracleHome.setPatchingModel("snowball");
            }
            else
            {
                oracleHome.setPatchingModel("invalid");
            }
            oracleHome.setInventoryLocation(OPatchEnv.getCentralInvLoc());

            IIPMReadServices readServices = null;
            try
            {
                // A failure here is wrapped in a RuntimeException, which the outer catch below
                // takes. The constructor therefore returns normally, with only the path and
                // patching model filled in.
                readServices = oracle.opatch.PrereqSession.getReadServices(oracleHomePath);
            }
            catch (Throwable e)
            {
                throw new RuntimeException("Problem loading inventory in isAutoRollbackable() function." , e);
            }
            OneOffEntry[] installedPatches = null;
            // When the inactive-listing flag is set, inactive patches take the place of installed
            // ones, so the patch list shows only one of the two sets.
            if (OPatchEnv.isLsinv_inactive())
    installedPatches = readServices.getInactivePatches();
            else
                installedPatches = readServices.getInstalledPatches();
            InstalledComponent[] installedComponents =
                readServices.getInstalledComponents();

            populate(installedPatches, installedComponents);
            osPlatform = new FlexibleDataType();
            String hostName =IPMUtil.getLocalHostName(true);
            // Falls back to the inventory's local node name when the local host name comes back
            // null or empty.
            if (hostName == null || "".equals(hostName))
               hostName = readServices.getLocalNode();    
                
            osPlatform.setHostName(hostName);
            // The ARU id number is stored as a string in the id field, and its description goes
            // into the version field.
            int pi = readServices.getARUID();
            String desc = readServices.getARUIDDescription();
            osPlatform.setId(String.valueOf(pi));
            osPlatform.setVersion(desc);
        }
        catch (Exception e)
        {
            // Errors are printed and logged but not rethrown. Callers get an instance holding
            // whatever was set before the failure, and osPlatform may still be null.
            System.out.println(" Exception = " + e.getMessage());
            OLogger.printStackTrace(e);
        }
    }

    public void populate(OneOffEntry[] installedPatches,
                         InstalledComponent[] installedComponents)
    {
        // The RAC type obtained from read services supplies the node names. If the read services
        // lookup fails, the wrapped RuntimeException propagates out of populate.
        Rac rac = OPatchExternalFactory.getRac(null);
        IIPMReadServices readServices = null;
        try
        {
            readServices = oracle.opatch.PrereqSession.getReadServices(oracleHome.getPath());
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Problem loading inventory in isAutoRollbackable() function." , e);
        }
        Rac.RacType racType = rac.getInstance(readServices);
        String localNode = racType.getLocalNode();
        String[] remoteNodes = racType.getRemoteNodes();

        Host local = new Host();
        local.setNodeName(localNode);
        // The local node is added before the loop, which keeps it at index 0 ahead of the remote
        // nodes.
        node.add(local);

        for (int i =0; i < remoteNodes.length; i++)
        {
            Host host = new Host();
            host.setNodeName(remoteNodes[i]);
            node.add(host);
        }
        // iterate over each component entry
        for (int k = 0; k < installedComponents.length; k++)
        {
            // Initialize
            OUIComponent instance = new OUIComponent();
            // Set value
            instance.setId(installedComponents[k].getID());
            instance.setName(installedComponents[k].getName());
            instance.setVersion(installedComponents[k].getVersion());
            instance.setDescription(installedComponents[k].getDesc());
            // Each Locale is reduced to its language code, so for example en_US becomes "en".
            Vector languages = installedComponents[k].getLanguages();
            List instanceLangs = new ArrayList();
            for (int i = 0; i<languages.size(); i++)
                instanceLangs.add(((Locale)languages.get(i)).getLanguage());
            instance.setInstalledLanguage(instanceLangs);
            component.add(instance);

            // Components of install type 4 are also recorded as patchsets, so the same object sits
            // in both lists.
            if (installedComponents[k].getCompInstallID().getCompType() ==
                4)
            {
                patchset.add(instance);
            }
        }

        // iterate over each patch entry
        for (int k = 0; k < installedPatches.length; k++)
        {
            // Initialize
            Patch instance = new Patch();
            boolean isSqlPatch = installedPatches[k].isSqlPatch();
            instance.setSqlPatch(isSqlPatch);
            if( isSqlPatch )
            {
                // Startup mode is recorded only for SQL patches, so non-SQL patches keep whatever
                // default Patch has.
                instance.setSqlPatchDatabaseStartupMode(installedPatches[k].getSqlPatchDatabaseStartupMode());
            }
            // The unique patch id comes from the PSE number, not from the patch id set below.
            instance.setUniquePatchID(installedPatches[k].getPSENumber());
            instance.setAppliedDate(installedPatches[k].getAppliedDate());
            instance.setPatchLanguage(installedPatches[k].getPatchLanguage());
            instance.setCreationDate(installedPatches[k].getCreationDate());
            instance.setRollbackable(installedPatches[k].isRollbackable());
            instance.setPatchID(installedPatches[k].getID());
            instance.setPatchDescription(installedPatches[k].getPatchDesc());
            instance.setMinimumOPatchVersion(installedPatches[k].getMinOPatchVersion());
            instance.setRu(installedPatches[k].getRu());
            instance.setRuVersion(installedPatches[k].getRuVersion());
            instance.setPatchType(installedPatches[k].getPatchType());
            PatchAction[] patchActions = installedPatches[k].getPatchActions();
            ArrayList actionsList = new ArrayList();
            for (int i = 0; i<patchActions.length; i++)
                actionsList.add(patchActions[i].getRawActionEntry());
            instance.setPatchAction(actionsList);

            if (installedPatches[k].getIsComposite())
            {
                // Constituents are set only for composite patches.
                instance.setConstituent(installedPatches[k].getConstituentActiveField());
            }
            List bugsList = new ArrayList();
            Bug[] bugsFixed = installedPatches[k].getBugsFixed();
            for (int j = 0; j<bugsFixed.length; j++)
            {
                FlexibleDataType currentEntry = new FlexibleDataType();
                currentEntry.setDescription(bugsFixed[j].getDesc());
                currentEntry.setId(bugsFixed[j].getBugID());
                bugsList.add(currentEntry);
            }
            instance.setBug(bugsList);

            List prereqPatches = new ArrayList();
            String[] prereqOneoffs = installedPatches[k].getPrereqPatchIDs();
            // Arrays.asList yields a fixed-size list backed by the returned array, so adding to or
            // removing from it later throws UnsupportedOperationException.
            prereqPatches = Arrays.asList(prereqOneoffs);
            instance.setPrereqPatch(prereqPatches);

            List wlsPrereqPatches = new ArrayList();
            WLSPatch[] wlsPrereqOneoffs = installedPatches[k].getWlsPrereqPatchIDs();      
            for (int j = 0; j<wlsPrereqOneoffs.length; j++)
            {
                wlsPrereqPatches.add(wlsPrereqOneoffs[j].getPatchID());
            }
            instance.setWlsPrereqPatch(wlsPrereqPatches);

            List prereqBugs = new ArrayList();
            // This is filled from the same prerequisite patch id array as prereqPatch above.
            String[] prereqBugIDs = installedPatches[k].getPrereqPatchIDs();
            prereqBugs = Arrays.asList(prereqBugIDs);
            instance.setPrereqBug(prereqBugs);

            List overlayPatches = new ArrayList();
            String[] overlayOneoffs =
                installedPatches[k].getOverLayPatchIDs();
            overlayPatches = Arrays.asList(overlayOneoffs);
            instance.setOverlayPatch(overlayPatches);

            List coreqPatches = new ArrayList();
            String[] coreqOneoffs = installedPatches[k].getCoreqPatchIDs();
            coreqPatches = Arrays.asList(coreqOneoffs);
            instance.setCoreqPatch(coreqPatches);

            List executables = new ArrayList();
            String[] patchExecutables = installedPatches[k].getExecutables();
            executables = Arrays.asList(patchExecutables);
            instance.setExecutable(executables);

            List filesModified = new ArrayList();
            String[][] filesTouched = installedPatches[k].getFilesTouched();
            for (int j = 0; j<filesTouched.length; j++)
            {
                // Only the first column of each row is kept as the modified file entry.
                filesModified.add(filesTouched[j][0]);
            }
            instance.setFile(filesModified);

            List requiredComps = new ArrayList();
            PatchComponent[] requiredComponents =
                installedPatches[k].getRequiredComponents();
            for (int j = 0; j<requiredComponents.length; j++)
            {
                FlexibleDataType currentEntry = new FlexibleDataType();
                currentEntry.setId(requiredComponents[j].getID());
                currentEntry.setVersion(requiredComponents[j].getVersion());
                requiredComps.add(currentEntry);
            }
            instance.setRequiredComponent(requiredComps);

            List optionalComps = new ArrayList();
            PatchComponent[] optionalComponents =
                installedPatches[k].getOptionalComponents();
            for (int j = 0; j<optionalComponents.length; j++)
            {
                FlexibleDataType currentEntry = new FlexibleDataType();
                currentEntry.setId(optionalComponents[j].getID());
                currentEntry.setVersion(optionalComponents[j].getVersion());
                optionalComps.add(currentEntry);
            }
            instance.setOptionalComponent(optionalComps);

            List platforms = new ArrayList();
            Platform[] patchPlatforms =
                installedPatches[k].getSupportedPlatforms();
            for (int j = 0; j<patchPlatforms.length; j++)
            {
                FlexibleDataType currentEntry = new FlexibleDataType();
                // The platform description is stored in the version field and the platform id in
                // the id field, the same pairing osPlatform uses.
                currentEntry.setVersion(patchPlatforms[j].getDesc());
                currentEntry.setId(patchPlatforms[j].getID());
                platforms.add(currentEntry);
            }
            instance.setOsPlatform(platforms);

            // for online sql patch, add the ORACLE_SID information
            instance.setOnlinePatch(installedPatches[k].isOnlinePatch());
            if( installedPatches[k].isOnlinePatch() )
            {
                // The patched instances are looked up by the environment's Oracle home and this
                // patch's id, not by this object's oracleHome path.
                String sidList = OPatchSessionHelper.getInstancesPatched(OPatchEnv.getOracleHome(), installedPatches[k].getID(),
                        true, "");
                instance.setInstancesPatched(sidList);
            }
            // Set the current object to the InventoryInstance List entry
            patch.add(instance);
        }
    }

    /**
     * Logs each patch id in list order. A null list produces a single message instead.
     */
    public void printPatches()
    {
        if (this.patch==null)
        {
            OLogger.println("The InventoryInstance is null");
            return;
        }
        for (int i=0; i<this.patch.size(); i++)
            OLogger.println("patch id is: " +((Patch)this.patch.get(i)).getPatchID());
    }

    /**
     * Keys each patch by its patch id. If two patches share an id, the later one in the list
     * replaces the earlier.
     */
    public HashMap getPatchesHashMap()
    {
        HashMap hashMapPatches = new HashMap();
        if (this.patch == null)
            return hashMapPatches;
        for (int i=0; i < this.patch.size(); i++)
        {
            Patch p = (Patch)this.patch.get(i);
            hashMapPatches.put(p.getPatchID(), p);
        }
        return hashMapPatches;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this instance.
     */
    public List getPatchesList()
    {
        if (this.patch == null)
            return new ArrayList();
        return this.patch;
    }

    public HashMap getComponentsHashMap()
    {
        HashMap hashMapComponents = new HashMap();
        if (this.component == null)
            return hashMapComponents;
        for (int i=0; i<this.component.size(); i++)
        {
            OUIComponent c = (OUIComponent) this.component.get(i);
            hashMapComponents.put(c.getId(), c);
        }
        return hashMapComponents;
    }

    public List getComponentsList()
    {
        if (this.component == null)
            return new ArrayList();
        return this.component;
    }

    /**
     * Despite returning a map keyed by component id, HashMap gives no defined iteration order. Use
     * getPatchSetsListInOrder for an id-sorted result.
     */
    public HashMap getPatchSetsInOrder()
    {
        HashMap hashMapPatchsets = new HashMap();
        if (this.patchset == null)
            return hashMapPatchsets;
        for (int i=0; i<this.patchset.size(); i++)
        {
            OUIComponent c = (OUIComponent) this.patchset.get(i);
            hashMapPatchsets.put(c.getId(), c);
        }
        return hashMapPatchsets;
    }

    /**
     * Builds a new list sorted by id through repeated insertion. The patchset field itself is left
     * untouched.
     */
    public List getPatchSetsListInOrder()
    {
        List sortedPatchsets = new ArrayList();
        if (this.patchset == null)
            return sortedPatchsets;
        for (int i=0; i<this.patchset.size(); i++)
            insertIntoList((OUIComponent)this.patchset.get(i), sortedPatchsets);
        return sortedPatchsets;
    }

    /**
     * Inserts comp before the first entry whose id compares greater, which keeps the list
     * ascending. With ids a, c in the list, b lands between them. Equal ids go after the existing
     * ones, so inserting c into a, c gives a, c, c.
     */
    public static void insertIntoList(OUIComponent comp, List list)
    {
        if (list.size()==0)
        {
            list.add(comp);
            return;
        }
        for (int i= 0; i<list.size(); i++)
        {
            OUIComponent currentEntry = (OUIComponent) list.get(i);
            if (comp.getId().compareTo(currentEntry.getId()) < 0)
            {
                list.add(i, comp);
                return;
            }
        }
        // not smaller than any entry: goes at the end
        list.add(comp);
    }

}
