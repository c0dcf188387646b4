package oracle.opatch;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.StringSubsAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This class is a top level object for the patch information. Each patch has an associated PatchObject
 * that is used to store top level information for that patch.
 */
public class PatchObject {
    private PatchInventory patchInventory;

    private PreReadMeAction preReadMeAction = new PreReadMeAction();
    private PostReadMeAction postReadMeAction = new PostReadMeAction();
    private InitReadMeAction initReadMeAction = new InitReadMeAction();

    private InitScriptAction initScriptAction = new InitScriptAction();
    private PreScriptAction preScriptAction = new PreScriptAction();

    private PostScriptAction postScriptAction = new PostScriptAction();
    private boolean checkSystemCommand = true;

    /**
     * Raw list; the collectors below skip any entry that is not a PatchComponent and any list
     * element of an unexpected action type.
     */
    LinkedList componentList = new LinkedList();

    /**
     * Walks components in list order and keeps each component's copy-list order, keeping only
     * CopyAction instances.
     */
    private ListIterator getAllCopyActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {

            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getCopyList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof CopyAction)
                        {
                            CopyAction ca = (CopyAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * Collects the CopyActions of the included components.
     * @return ListIterator of CopyAction
     */
    public ListIterator getAllTruelyIncludedCopyActions()
    {
        LinkedList linkedList = new LinkedList();
        try
          {

              // The array is fetched again for every index, so it must keep the same length and
              // order across calls. A null array ends in the catch and yields an empty iterator.
              int length = getIncludedPatchComponents().length;
              Object object = null;
              for (int i = 0; i < length; i++)
              {
                  Object obj = getIncludedPatchComponents()[i];
                  if(obj instanceof PatchComponent)
                  {
                      PatchComponent pc = (PatchComponent) obj;
                      ListIterator iter = pc.getCopyList().listIterator();                
                      while (iter.hasNext())
                      {
                          object = iter.next();
                          if (object instanceof CopyAction)
                          {
                              CopyAction ca = (CopyAction) object;
                              linkedList.add(ca);
                          }
                      }
                  }
              }
          } catch (NullPointerException npe)
          {
              // return what was collected so far
          }
          return linkedList.listIterator(); 
    }

    /**
     * Same walk as getAllDeleteActions, but over getIncludedPatchComponents() instead of the whole
     * componentList.
     */
    public ListIterator getAllIncludedDeleteActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {

            int length = getIncludedPatchComponents().length;
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = getIncludedPatchComponents()[i];
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getDeleteList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof DeleteAction)
                        {
                            DeleteAction ca = (DeleteAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    private ListIterator getAllDeleteActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {

            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getDeleteList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof DeleteAction)
                        {
                            DeleteAction ca = (DeleteAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * This iterates every entry of componentList and applies no inclusion filter, unlike
     * getAllTruelyIncludedCopyActions.
     */
    public ListIterator getAllIncludedJarActions()
    {
        // delegating to getAllJarActions
        return getAllJarActions();
    }

    private ListIterator getAllJarActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {

            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getJarList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof JarAction)
                        {
                            JarAction ca = (JarAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    // delegating to getAllDeleteJarActions
    public ListIterator getAllIncludedDeleteJarActions()
    {
        return getAllDeleteJarActions();
    }

    private ListIterator getAllDeleteJarActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {

            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getDeleteJarList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof DeleteJarAction)
                        {
                            DeleteJarAction ca = (DeleteJarAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * Collects the ArchiveActions of all components.
     * @return ListIterator of ArchiveAction
     */
    private ListIterator getAllArchiveActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {
            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getArchiveList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof ArchiveAction)
                        {
                            ArchiveAction ca = (ArchiveAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * Collects the MakeActions of all components.
     * @return ListIterator
     */
    private ListIterator getAllMakeActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {
            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getMakeList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof MakeAction)
                        {
                            MakeAction ca = (MakeAction) object;
                            linkedList.add(ca);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * The major difference between this function and above is, this function returns
     * a non-dup MakeActions array.
     * @return MakeAction[]
     */
    private MakeAction[] getAllMakeActionsNonDup()
    {
        // get all MakeActions firstly
        MakeAction[] makes = new MakeAction[0];
        ArrayList array = new ArrayList();
        ListIterator listIter = getAllMakeActions();
        while (listIter.hasNext())
        {
            Object object = listIter.next();

            if (object instanceof MakeAction)
            {
                MakeAction ma = (MakeAction) object;
                array.add(ma);
            }
        }

        // remove dup
        if (array.size() > 0)
        {
            // The set keeps the first MakeAction of each equal-comparing group, because a later
            // equal one is never added.
            TreeSet makeSet = new TreeSet();
            for (int i = 0; i < array.size(); i++)
            {
                MakeAction ma = (MakeAction) array.get(i);
                if (makeSet.contains(ma))
                {
                    // yes, this is dup
                } else
                {
                    // no, this is not dup
                    makeSet.add(ma);
                }
            }

            int setSize = makeSet.size();
            makes = new MakeAction[setSize];
            Iterator iter = makeSet.iterator();
            int i = 0;
            while (iter.hasNext())
            {
                MakeAction ma = (MakeAction) iter.next();
                makes[i] = ma;
                i++;
            }
        }
        return makes;
    }

    private ListIterator getAllStringSubsActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {
            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getStringSubsList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof StringSubsAction)
                        {
                            StringSubsAction cp = (StringSubsAction) object;
                            linkedList.add(cp);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    public ListIterator getAllIncludedStringSubsActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {

            int length = getIncludedPatchComponents().length;
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = getIncludedPatchComponents()[i];
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    ListIterator iter = pc.getStringSubsList().listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        if (object instanceof StringSubsAction)
                        {
                            StringSubsAction cp = (StringSubsAction) object;
                            linkedList.add(cp);
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();

    }

    /**
     * For each component, plugin actions come before external plugin actions. No type filter or
     * duplicate removal is applied.
     */
    public ListIterator getAllPluginActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {
            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    LinkedList list = new LinkedList();
                    list.addAll(pc.getPluginList());
                    list.addAll(pc.getExternalPluginList());
                    ListIterator iter = list.listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        linkedList.add(object);
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * Get all normal plugin actions
    */
    protected ListIterator getAllNormalPluginActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {
            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    LinkedList list = new LinkedList();
                    list.addAll(pc.getPluginList());
                    list.addAll(pc.getExternalPluginList());
                    ListIterator iter = list.listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        // This cast runs before the instanceof check, so a non-PatchAction element
                        // throws ClassCastException, which the catch below does not handle. A null
                        // element passes the cast and is then skipped by instanceof.
                        PatchAction pa = (PatchAction) object;
                        if (pa instanceof PatchAction)
                        {
                            if (pa.isExecutionDelayed())
                            {

                            } else
                            {
                                linkedList.add(object);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    public ListIterator getAllDelayedPluginActions()
    {
        LinkedList linkedList = new LinkedList();
        try
        {
            int length = componentList.size();
            Object object = null;
            for (int i = 0; i < length; i++)
            {
                Object obj = componentList.get(i);
                if (obj instanceof PatchComponent)
                {
                    PatchComponent pc = (PatchComponent) obj;
                    LinkedList list = new LinkedList();
                    list.addAll(pc.getPluginList());
                    list.addAll(pc.getExternalPluginList());
                    ListIterator iter = list.listIterator();
                    while (iter.hasNext())
                    {
                        object = iter.next();
                        PatchAction pa = (PatchAction) object;
                        if (pa instanceof PatchAction)
                        {
                            if (pa.isExecutionDelayed())
                            {
                                // Delayed actions are deduplicated with equals, so the same plugin
                                // reached through two components is returned once.
                                // getAllNormalPluginActions and getAllPluginActions keep such
                                // repeats.
                                if (!linkedList.contains(pa))
                                {
                                    linkedList.add(object);
                                }
                            } else
                            {

                            }
                        }
                    }
                }
            }
        } catch (NullPointerException npe)
        {
            // return what was collected so far
        }
        return linkedList.listIterator();
    }

    /**
     * Package-level access to the private collectors. These cover all components, not only
     * included ones.
     */
    ListIterator getAllJarActionForRLib()
    {
        return getAllJarActions();
    }

    ListIterator getAllDeleteJarActionForRLib()
    {
        return getAllDeleteJarActions();
    }

    ListIterator getAllCopyActionForRLib()
    {
        return getAllCopyActions();
    }

    ListIterator getAllDeleteActionForRLib()
    {
        return getAllDeleteActions();
    }

    ListIterator getAllStringSubsActionForRLib()
    {
        return getAllStringSubsActions();
    }

    private ListIterator getComponents()
    {
        return this.componentList.listIterator();
    }

    public Platform[] getPlatforms()
    {
        Platform[] platforms = new Platform[0];
        // Throws NullPointerException if patchInventory or its supportedPlatforms list is null. An
        // empty list gives a zero-length array.
        LinkedList plist = this.patchInventory.supportedPlatforms;
        if (plist.size() == 0)
            return platforms;

        platforms = new Platform[plist.size()];
        plist.toArray(platforms);
        return platforms;
    }

    /**
     * Get the PatchAction objects with the line number.
     * @param line int line number
     * @return PatchAction the required action or throw a NoSuchElementException
     */
    protected PatchAction getPatchAction(int line) throws NoSuchElementException
    {
        // Returns the first action whose line number matches, so if two actions share a line, the
        // earlier one in getAllActions() order hides the later one.
        PatchAction[] patchActions = getAllActions();
        for (int i = 0; i < patchActions.length; i++)
        {
            PatchAction p = patchActions[i];
            if (p.getLineNumber() == line)
                return p;
        }
        throw new NoSuchElementException(
                "PatchObject::getPatchAction(line) cannot find such action");

    }

    /**
     * This is used to get the first component's name.
     * @return String
     * @throws RuntimeException when we cannot get the name
     */
    protected String getTopLevelComponentName() throws RuntimeException
    {
        PatchComponent[] patchComps = this.getPatchComponents();
        // An empty component array throws ArrayIndexOutOfBoundsException here, not the
        // RuntimeException with the message below. A null array or null first entry falls through
        // to that message.
        if ((patchComps != null) && (patchComps[0] != null))
        {
            PatchComponent pc = patchComps[0];
            String name = pc.getName();
            if (name == null)
            {
                // let's it fails
            } else
            {
                return name;
            }
        }

        String msg = "PatchObject::getTopLevelComponentName() cannot get the name of the 1st component in actions file.";
        throw new RuntimeException(msg);
    }

    /**
     * This is used to get the first component's version.
     * @return String
     * @throws RuntimeException when we cannot get version
     */
    protected String getTopLevelComponentVersion() throws RuntimeException
    {
        PatchComponent[] patchComps = this.getPatchComponents();
        // Same rule as getTopLevelComponentName: an empty array fails on index 0 before any
        // message is built.
        if ((patchComps != null) && (patchComps[0] != null))
        {
            PatchComponent pc = patchComps[0];
            String ver = pc.getVersion();
            if (ver == null)
            {
                // let's it fails
            } else
            {
                return ver;
            }
        }

        String msg = "PatchObject::getTopLevelComponentVersion() cannot get the version of the 1st component in actions file.";
        throw new RuntimeException(msg);
    }

    protected String getFormatCreationTimeString()
    {
        return this.patchInventory.getFormatCreationDate();
    }

    protected String getRawCreationTimeString()
    {
        return this.patchInventory.getRawCreationDate();
    }

    // getter and setter
    public PostReadMeAction getPostReadMeAction()
    {
        return postReadMeAction;
    }

    /**
     * A null argument is logged and ignored, so the field keeps its previous value. Because every
     * such field starts non-null and no setter stores null, the getters never return null.
     */
    public void setPostReadMeAction(PostReadMeAction postReadMeAction)
    {
        // The debug text is built before the null check so that both outcomes are logged under the
        // same prefix.
        StringBuffer tmp = new StringBuffer(
                "PatchObject::setPostReadMeAction: ");
        if (postReadMeAction == null)
        {
            tmp.append(" got a null postReadMeAction, will be no-op.");
            OLogger.debug(tmp);
            return;
        }
        tmp.append(postReadMeAction.toString());
        OLogger.debug(tmp);
        this.postReadMeAction = postReadMeAction;
    }

    // getter and setter
    public PostScriptAction getPostScriptAction()
    {
        return postScriptAction;
    }

    public void setPostScriptAction(PostScriptAction postScriptAction)
    {
        StringBuffer tmp = new StringBuffer(
                "PatchObject::setPostScriptAction: ");
        if (postScriptAction == null)
        {
            tmp.append("get a null postScriptAction, will be no-op.");
            OLogger.debug(tmp);
            return;
        }
        tmp.append(postScriptAction.toString());
        OLogger.debug(tmp);
        this.postScriptAction = postScriptAction;
    }

    // getter and setter
    public PreReadMeAction getPreReadMeAction()
    {
        return preReadMeAction;
    }

    public void setPreReadMeAction(PreReadMeAction preReadMeAction)
    {
        StringBuffer tmp = new StringBuffer("PatchObject::setPreReadMeAction: ");
        if (preReadMeAction == null)
        {
            tmp.append("get a null preReadMeAction, will be no-op.");
            OLogger.debug(tmp);
            return;
        }
        tmp.append(preReadMeAction.toString());
        OLogger.debug(tmp);
        this.preReadMeAction = preReadMeAction;
    }

    // getter and setter
    public PreScriptAction getPreScriptAction()
    {
        return preScriptAction;
    }

    public void setPreScriptAction(PreScriptAction preScriptAction)
    {
        StringBuffer tmp = new StringBuffer("PatchObject::setPreScriptAction: ");
        if (preScriptAction == null)
        {
            tmp.append("get a null preScriptAction, will be no-op.");
            OLogger.debug(tmp);
            return;
        }
        tmp.append(preScriptAction.toString());
        OLogger.debug(tmp);
        this.preScriptAction = preScriptAction;
    }

    // getter and setter
    public InitReadMeAction getInitReadMeAction()
    {
        return initReadMeAction;
    }

    public void setInitReadMeAction(InitReadMeAction initReadMeAction)
    {
        StringBuffer tmp = new StringBuffer(
                "PatchObject::setInitReadMeAction: ");
        if (initReadMeAction == null)
        {
            tmp.append("get a null initReadMeAction, will be no-op.");
            OLogger.debug(tmp);
            return;
        }
        tmp.append(initReadMeAction.toString());
        OLogger.debug(tmp);
        this.initReadMeAction = initReadMeAction;
    }

    // getter and setter
    public InitScriptAction getInitScriptAction()
    {
        return initScriptAction;
    }

    public void setInitScriptAction(InitScriptAction initScriptAction)
    {
        StringBuffer tmp = new StringBuffer(
                "PatchObject::setInitScriptAction: ");
        if (initScriptAction == null)
        {
            tmp.append("get a null initScriptAction, will be no-op.");
            OLogger.debug(tmp);
            return;
        }
        tmp.append(initScriptAction.toString());
        OLogger.debug(tmp);
        this.initScriptAction = initScriptAction;
    }

    /**
     * A missing init script is not an error; this only reports existence. Files.exists also
     * returns false when existence cannot be determined.
     */
    protected static boolean isThereInitScript(String patchLoc)
    {
        String fileName = getInitScriptFilePath(patchLoc);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(fileName);

        // the init script does not need to be there        
        return Files.exists(f);
    }

    protected static boolean isTherePreScript(String patchLoc)
    {
        String fileName = getPreScriptFilePath(patchLoc);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(fileName);
        return Files.exists(f);
    }

    protected static boolean isTherePostScript(String patchLoc)
    {
        String fileName = getPostScriptFilePath(patchLoc);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(fileName);
        return Files.exists(f);
    }

    /**
     * Get the patchID, followed by the patch language for translation patches
     * and by the formatted creation date when there is one.
     */
    public String getCookedPatchID()
    {

        String formatTimeStamp = this.patchInventory.getFormatCreationDate();
        String patchID = this.patchInventory.patchID;

        // A null formatted date is treated as empty, so no trailing underscore is added.
        String s = (formatTimeStamp != null) ? formatTimeStamp : "";

        // A null patchID throws NullPointerException here.
        StringBuffer buff = new StringBuffer(patchID);

        // add the language information for translation patches
        if (this.patchInventory.mayBeTranslation())
        {
            buff.append("_");
            buff.append(this.patchInventory.getPatchLanguage());
        }


        if (!s.equals(""))
        {
            buff.append("_");
            buff.append(s);
        }
        return buff.toString();
    }

    /**
     * Any required component makes the patch not a no-op. Otherwise it is a no-op only when every
     * optional component is excluded, which includes the case of no optional components at all.
     */
    protected boolean isNoOp()
    {
        PatchComponent[] reqComps = this.getRequiredPatchComponents();
        if (reqComps.length != 0)
        {
            return false;
        }

        PatchComponent[] optComps = this.getOptionalPatchComponents();
        boolean noOp = true;
        for (int i = 0; i < optComps.length; i++)
        {
            PatchComponent pc = optComps[i];
            boolean included = (!pc.excluded);
            if (included)
                noOp = false;
        }
        return noOp;
    }


    /**
     * One-way switch: checkSystemCommand starts true, and no code in this class sets it back.
     */
    public void disableSystemCommandCheck()
    {
        checkSystemCommand = false;
    }

    // true when the given patch ID is one of the overlay one-offs of this patch
    protected boolean isOverlay(String patchID)
    {

        // Matching is exact and case-sensitive. A null patchID throws NullPointerException once
        // there is at least one overlay ID, and an empty overlay list always gives false.
        String[] overlayIDs = this.getOverLayOneOffs();

        for (int i = 0; i < overlayIDs.length; i++)
        {
            if (patchID.equals(overlayIDs[i]))
            {
                return true;
            }
        }
        return false;

    }
    
    
    /**
     * The relation is directional: it is true only when po's ID is listed in this patch's own
     * superset entry, not the reverse. Each map value is expected to be a Set of patch IDs; any
     * other type throws ClassCastException.
     */
    protected boolean isSuperset(PatchObject po) 
    {
    	OracleHomeConflictMap oracleHomeCP = OracleHomeConflictMap.getInstance();
    	// Each step guards the next, so a missing instance, map or entry yields false instead of
    	// an exception.
    	if (oracleHomeCP != null 
    			&& oracleHomeCP.getSupersetMap() != null
    			&& oracleHomeCP.getSupersetMap().containsKey(this.getPatchID())
    			&& ((Set) oracleHomeCP.getSupersetMap().get(this.getPatchID())).contains(po.getPatchID())) {
    		return true;
    	} else {
    		return false;
    	}
    }
}

// end of PatchObject
