package oracle.opatch;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccResult;
import oracle.opatch.conflicttextualinterpreter.cbcc.FileMapping;
import oracle.opatch.opatchfafmw.OPatchFmwDS;
import oracle.opatch.patchverbs.ParserObject;

public class PatchObject
{
    private Path actionFile;

    private Path inventoryFile;

    private Path maintenanceAilasFilePath;

    private Path padFile = null;

    private Path deployFile;

    private Path interviewFile;

    private Path checksumFile;

    private PatchInventory patchInventory;

    private Path fileMappingFilePath;

    private FileMapping patchFileMapping = null;

    private String patchLocation;

    private String tripletPatchID = null;

    // Flag that helps determining pre/post/init actions need to be disabled or
    // enabled
    private boolean allPrePostDisabled = false;

    private PreReadMeAction preReadMeAction = new PreReadMeAction();

    private PostReadMeAction postReadMeAction = new PostReadMeAction();

    private InitReadMeAction initReadMeAction = new InitReadMeAction();

    private InitScriptAction initScriptAction = new InitScriptAction();

    private PreScriptAction preScriptAction = new PreScriptAction();

    private PostScriptAction postScriptAction = new PostScriptAction();

    private JarClassLoader oextJarLoader = null;

    private boolean hasExternalJar = false;

    private ArrayList<ParserObject> parserObjects = new ArrayList<ParserObject>();

    protected HashMap clubbedJars = new HashMap();
    
    protected HashMap<String, Boolean> sameFileMap= new HashMap();
    
    /*
     * Empty arrays of checksum, deploy and interview data
     */
    private ChecksumEntity[] cke = new ChecksumEntity[0];

    private OPatchFmwDS.DeployDS[] deployDsObj = new OPatchFmwDS.DeployDS[0];

    private InterviewContextVar[] interviewObj = new InterviewContextVar[0];

    private Set<String> maintenanceAliasKeys = null;
    
    private boolean isComposite = false;
    
    private boolean isSparseCopy= false;
    
    private ArrayList applicationDirs= new ArrayList();
    
    private String applicationVersion="";
    
    private HashMap<String, String> currentAppVerDirs= new HashMap();
    
    boolean deleteOldDirectory= false;
    
    private String compositeFileLocation = "";

    private static Date initDate = new Date();

    private boolean checkFuser = true;

    private boolean checkSystemCommand = true;

    private boolean promptForShutdown = true;

    private boolean promptForStartup = true;

    private boolean createRestoreFile = true;

    private boolean invokeMakeAction = true;

    private boolean invokeRegenerateLibrary = true;

    /** true if actions.xml includes any SQL related actions.  */
    private boolean isSqlRelatedActions= false;

    private boolean isOnlinePatch = false;
    private boolean isPortalPatch = false;
    
    private boolean isCbccPatch = false;

    public enum HybridPatchPart { ONLINE, OFFLINE }
     
    private CbccResult cbccResult = null;
    
    protected PatchObject()
    {
    }

    /**
     * Turns all six pre, post and init actions, both readme and script, into no-ops. The flag is
     * set only after that, so isAllPrePostDisabled reflects completed work.
     */
    public void disablePrePostInit()
    {
        preReadMeAction.makeNoOp();
        preScriptAction.makeNoOp();
        postReadMeAction.makeNoOp();
        postScriptAction.makeNoOp();
        initScriptAction.makeNoOp();
        initReadMeAction.makeNoOp();
        allPrePostDisabled = true;
    }

    public boolean isAllPrePostDisabled()
    {
        return allPrePostDisabled;
    }
    
    /**
     * Return true if the patch is composite
     */
    public boolean getIsComposite()
    {
      return isComposite;
    }
    
    public void setIsComposite(boolean compositeFlag)
    {
      isComposite= compositeFlag;
    }
    
    public boolean isSparseCopy()
    {
      return isSparseCopy;
    }
    
    public void setSparseCopy(boolean isSparseCopy) {
        this.isSparseCopy = isSparseCopy;
    }
    
    public ICustomizedActions getPreCustomizedAction(List<SparseCopyContext> sccs, String oh, Set<String> leftAppDirs)
    {
      // Customized actions apply only to sparse copies. Other patches get a no-op action, so
      // callers never need a null check.
      if(isSparseCopy()){
        return new SparseCopyPreCustomizedAction(sccs, oh, this, leftAppDirs);
      } else {
        return new NoOpCustomizedAction();  
      }
    }
    
    public ICustomizedActions getPostCustomizedAction(List<SparseCopyContext> sccs, String oh)
    {
      if(isSparseCopy()){
        return new SparseCopyPostCustomizedAction(sccs, oh,this);
      } else {
        return new NoOpCustomizedAction(); 
      }
    }

    public PatchInventory getPatchInventory()
    {
        return patchInventory;
    }

    public boolean isOnlinePatch()
    {
        return isOnlinePatch;
    }

    public boolean isCbccPatch()
    {
        return isCbccPatch;
    }
    
    protected boolean isPortalPatch()
    {
        return isPortalPatch;
    }
    
    public FileMapping getFileMappingList()
    {
        return patchFileMapping;
    }

    public OPatchFmwDS.DeployDS[] getDeployList()
    {
        return deployDsObj;
    }

    public InterviewContextVar[] getInterviewList()
    {
        return interviewObj;
    }

    public Set<String> getMaintenanceAliasKeys()
    {
        return maintenanceAliasKeys;
    }

    public boolean hasWlsPrereqOneOffs()
    {
        // Null-safe: a missing inventory or list counts as having no prerequisites.
        if (patchInventory != null && patchInventory.wlsPrereqOneOffs != null &&
            patchInventory.wlsPrereqOneOffs.size() > 0)
        {
            return true;
        }
        return false;
    }

    public ChecksumEntity[] getChecksumList() throws Exception
    {
        // Snowball patches never report checksums, even when a checksum file is set.
        if (getPatchType().equals("snowball"))
        {
            return new ChecksumEntity[0];
        }

        // Loads lazily on the first call. The empty array acts as the "not loaded" marker, so a
        // file that yields no entries is read again on every call. With no checksum file set, the
        // empty array is returned.
        if (null != cke && cke.length == 0 && null != getChecksumFile())
        {
            cke = loadChecksumFile(getChecksumFile());
        }

        return cke;
    }

    /*
     * hasTargetEntities()
     * Check if the patch has any target entities
     */
    public boolean hasTargetEntities( )
    {
        // Null-safe: a missing inventory or list counts as having no target entities.
        if (patchInventory != null && patchInventory.targetEntities != null && 
             patchInventory.targetEntities.size() > 0)
        {
            return true;
        }
        return false;
    }
   
    /*
     * Returns the patch creation year.
     */
    protected String getCreationYear()
    {
        return patchInventory.creationYear;
    }
   
    /*
     * Returns the patch creation month.
     */
    protected String getCreationMonth()
    {
        return patchInventory.creationMonth;
    }

    /*
     * Returns the patch creation day.
     */
    protected String getCreationDay()
    {
        return patchInventory.creationDay;
    }

    /*
     * Returns the patch creation time.
     */
    protected String getCreationTime()
    {
        return patchInventory.creationTime;
    }

    /*
     * Returns the patch creation zone.
     */
    protected String getCreationZone()
    {
        return patchInventory.creationZone;
    }

    /**
     * Opening and closing tags of the one-off actions section, returned by getRawActionEntry.
     */
    private final String[] rawActionEntry = {"<oneoff_actions>", "</oneoff_actions>"};

    /*
     * Placeholders in the Components.xml entry templates.
     */
    private final String TO_BE_REPLACED_PATCH_ID = "TO_BE_REPLACED_PATCH_ID";
    private final String TO_BE_REPLACED_ROLLBACK = "TO_BE_REPLACED_ROLLBACK";
    private final String TO_BE_REPLACED_XML_LOC = "TO_BE_REPLACED_XML_LOC";
    private final String TO_BE_REPLACED_ACT_INST_VER = 
        "TO_BE_REPLACED_ACT_INST_VER";
    private final String TO_BE_REPLACED_INSTALLED_TIME = 
        "TO_BE_REPLACED_INSTALLED_TIME";
    private final String TO_BE_REPLACED_COMP_NAME_LIST = 
        "TO_BE_REPLACED_COMP_NAME_LIST";
    private final String TO_BE_REPLACED_BUG_LIST = "TO_BE_REPLACED_BUG_LIST";

    /*
     * Templates of the Components.xml entry for one-offs and patchset updates.
     */
    private final String[] COMPS_XML_ONE_OFF = {"<ONEOFF REF_ID=\"", "TO_BE_REPLACED_PATCH_ID", "\" ", "ROLLBACK=\"",
            "TO_BE_REPLACED_ROLLBACK", "\" ", "XML_INV_LOC=\"", "TO_BE_REPLACED_XML_LOC", "\" ", "ACT_INST_VER=\"",
            "TO_BE_REPLACED_ACT_INST_VER", "\" ", "INSTALL_TIME=\"", "TO_BE_REPLACED_INSTALLED_TIME", "\">", "\n",
            "   <DESC></DESC>", "\n", "   <REF_LIST>", "\n", "TO_BE_REPLACED_COMP_NAME_LIST", "   </REF_LIST>", "\n",
            "   <BUG_LIST>", "\n", "TO_BE_REPLACED_BUG_LIST", "   </BUG_LIST>", "\n", "   <FILE_LIST/>", "\n",
            "</ONEOFF>", "\n"};
    private final String[] COMPS_XML_PATCHSET_UPDATE = {"<PATCHSET_UPDATE REF_ID=\"", "TO_BE_REPLACED_PATCH_ID", "\" ",
            "ROLLBACK=\"", "TO_BE_REPLACED_ROLLBACK", "\" ", "XML_INV_LOC=\"", "TO_BE_REPLACED_XML_LOC", "\" ",
            "ACT_INST_VER=\"", "TO_BE_REPLACED_ACT_INST_VER", "\" ", "INSTALL_TIME=\"", "TO_BE_REPLACED_INSTALLED_TIME",
            "\">", "\n", "   <DESC></DESC>", "\n", "   <REF_LIST>", "\n", "TO_BE_REPLACED_COMP_NAME_LIST",
            "   </REF_LIST>", "\n", "   <BUG_LIST>", "\n", "TO_BE_REPLACED_BUG_LIST", "   </BUG_LIST>", "\n",
            "   <FILE_LIST/>", "\n", "</PATCHSET_UPDATE>", "\n"};

    /*
     * Returns one-off entry in the Central Inventory Components.xml
     * file.
     */
    protected String getOneOffEntryInCompsXML()
    {
        // Any failure while building the entry, including a missing inventory, yields "n/a" rather
        // than an exception.
        try
        {
            String patchID= getPatchID();
            // Components.xml expects "T" or "F" here, not "true" or "false".
            String rollback = (isRollBackable() == true?"T":"F");
            StringBuffer buff = new StringBuffer("oneoffs");
            // On Windows each separator is appended twice because the string is later passed as a
            // replacement to replaceFirst, which treats a backslash as an escape. Each doubled
            // backslash then collapses to one in the result, e.g. "oneoffs\\123\\" becomes
            // oneoffs\123\.
            buff.append(File.separator);
            if (OPatchEnv.isWindows())
            {
                buff.append(File.separator);
            }
            buff.append(patchID);
            buff.append(File.separator);
            if (OPatchEnv.isWindows())
            {
                buff.append(File.separator);
            }
            String xmlInvLoc = buff.toString();
            String installTime = 
                OPatchACL.invokeOLogger(this, 
                                         "getOUIInstallTime",null)
                              .toString();
            String ouiVer = OPatchSDK.getOUIVersion();
            Bug[] bugList = getBugsToFix();
            StringBuffer allBugXMLEntries = new StringBuffer();
            for (int i = 0; i < bugList.length; ++i)
            {
                StringBuffer bugXMLEntry = new StringBuffer("     <BUG>");
                Bug bug = bugList[i];
                String bugID = bug.getBugID();
                bugXMLEntry.append(bugID);
                bugXMLEntry.append("</BUG>");
                bugXMLEntry.append("\n");
                allBugXMLEntries.append(bugXMLEntry.toString());
            }
            PatchComponent[] comps = getIncludedPatchComponents();
            ArrayList updateComps= getPatchInventory().getUpdateCompsList();
            StringBuffer allCompXMLEntries = new StringBuffer();
            // Every REF is written with home index 0.
            String homeIndex = "0";
            boolean isMiniPatchset= getPatchInventory().isMiniPatchSet();
            // Mini patchsets list update components with FROM_VER and TO_VER and use the
            // PATCHSET_UPDATE template. Other patches list included components with a single VER
            // and use the ONEOFF template.
            if(isMiniPatchset)
            {
              for(int i=0;i<updateComps.size();i++)
              {
                UpdateComponent uc= (UpdateComponent)updateComps.get(i);
                String compName= uc.getCompName();
                String fromVersion = uc.getFromVersion();
                String toVersion= uc.getToVersion();
                StringBuffer compXMLEntry = new StringBuffer("      <REF NAME=\"");
                compXMLEntry.append(compName);
                compXMLEntry.append("\" FROM_VER=\"");
                compXMLEntry.append(fromVersion);
                compXMLEntry.append("\" TO_VER=\"");
                compXMLEntry.append(toVersion);
                compXMLEntry.append("\" HOME_IDX=\"");
                compXMLEntry.append(homeIndex);
                compXMLEntry.append("\"/>\n");
                allCompXMLEntries.append(compXMLEntry.toString());
              }
            } 
            else
            {
            for (int i = 0; i < comps.length; ++i)
            {
                PatchComponent pc = comps[i];
                String compName = pc.getName();
                String compVer = pc.getVersion();
                StringBuffer compXMLEntry = new StringBuffer("      <REF NAME=\"");
                compXMLEntry.append(compName);
                compXMLEntry.append("\" VER=\"");
                compXMLEntry.append(compVer);
                compXMLEntry.append("\" HOME_IDX=\"");
                compXMLEntry.append(homeIndex);
                compXMLEntry.append("\"/>\n");
                allCompXMLEntries.append(compXMLEntry.toString());
            }
            }
            StringBuffer compsEntry = new StringBuffer();
            if(isMiniPatchset)
            {
              for (int i = 0; i < COMPS_XML_PATCHSET_UPDATE.length; ++i)
              {
                compsEntry.append(COMPS_XML_PATCHSET_UPDATE[i]);
              }
            } else
            {
            for (int i = 0; i < COMPS_XML_ONE_OFF.length; ++i)
            {
                compsEntry.append(COMPS_XML_ONE_OFF[i]);
            }
            }
            // Each placeholder occurs exactly once in either template, so replaceFirst fills every
            // slot. The placeholder names contain no regex metacharacters, so they match
            // literally.
            String tmp = compsEntry.toString();
            tmp = tmp.replaceFirst(TO_BE_REPLACED_PATCH_ID, patchID);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_ROLLBACK, rollback);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_XML_LOC, xmlInvLoc);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_ACT_INST_VER, ouiVer);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_INSTALLED_TIME, installTime);
            // The bug and component lists are filled in last, after the single-valued attributes.
            tmp = tmp.replaceFirst(TO_BE_REPLACED_BUG_LIST, 
                                   allBugXMLEntries.toString());
            tmp = tmp.replaceFirst(TO_BE_REPLACED_COMP_NAME_LIST, 
                                   allCompXMLEntries.toString());
            return tmp;
        }

        catch (Throwable t)
        {
            return "n/a";
        }
    }

    /*
     * Returns the area where the patch content is stored
     * in an ORACLE_HOME for Oracle RAC environment.
     */
    public String getRacFileArea(String oracleHomePath)
    {
        String cookedPatchID = getCookedPatchID();
        String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath,
                    cookedPatchID);
        return path;
    }
    
    protected String[] getRawActionEntry()
    {
        return rawActionEntry;
    }    

    LinkedList componentList = new LinkedList();

    LinkedList emptyList = new LinkedList();

    /*
     * returns the patch id which is present in the inventory,
     * without the translation suffix if the patch is a translation.
     */
    public String getOriginalPatchID()
    {
        String patchID = "";
        if (patchInventory != null)
        {
            patchID = patchInventory.patchID;
        }
        if (patchID == null)
        {
            throw new RuntimeException("Patch ID is null.");
        }
        return patchID;
    }
    
    /*
     * returns the uniq identifier for the patch from inventory
     */
    public String getPatchUniqID()
    {
        String uniqID="";
        if (patchInventory != null)
        {
            uniqID= patchInventory.getPSENumber();
        }
        return uniqID;
    }
    /*
     * returns the language of the patch from inventory
     */
    public String getPatchLanguage()
    {
        String patchLanguage="";
        if (patchInventory != null)
        {
            patchLanguage= patchInventory.getPatchLanguage();
        }
        return patchLanguage;
    }
    /*
     * returns the patch id
     */
    public String getPatchID()
    {
        String patchID = "";
        if (patchInventory != null)
        {
            // A translation ID gets the language and, if present, the unique ID as suffixes. For
            // example, patch "123", language "fr" and unique ID "9" give "123_fr_9", and with no
            // unique ID they give "123_fr".
            if(patchInventory.mayBeTranslation())
            {
                String uniqID= patchInventory.getPSENumber();
                if(uniqID!=null && !uniqID.equals(""))
                    patchID = patchInventory.patchID 
                        + "_" 
                        + patchInventory.getPatchLanguage() 
                        + "_" + uniqID;
                else
                    patchID = patchInventory.patchID 
                        + "_" 
                        + patchInventory.getPatchLanguage();
            }
            else
                patchID = patchInventory.patchID;
        }
        // Only reachable when the inventory holds a null patch ID on the non-translation path,
        // because string concatenation never yields null. A missing inventory gives "" instead.
        if (patchID == null)
        {
            throw new RuntimeException("Patch ID is null.");
        }
        return patchID;
    }

    public String getTripletPatchID()
    {

        // An explicitly set triplet ID takes precedence over anything derived from the inventory.
        if(tripletPatchID!=null && !tripletPatchID.equals("")) 
            return tripletPatchID;
        
        // Only snowball patches get a different ID from getPatchID. Translations fall back to it
        // as well.
        if(!getPatchType().equals("snowball"))
            return getPatchID();
            
        String patchID = "";
        if (patchInventory != null)
        {
            if(patchInventory.mayBeTranslation())
                return getPatchID();
            // Snowball patches that are not translations still get the language suffix, plus the
            // unique ID when it is non-empty.
            String uniqID= patchInventory.getPSENumber();
            if(uniqID!=null && !uniqID.equals(""))
                patchID = patchInventory.patchID 
                    + "_" 
                    + patchInventory.getPatchLanguage() 
                    + "_" + uniqID;
            else
            patchID = patchInventory.patchID
                                  + "_" 
                                  + patchInventory.getPatchLanguage();
        }
            // Returns "" when there is no inventory, without the null check done by getPatchID.
            return patchID;
    }

    /**
     * returns the absolute location of the folder where the patch has been
     * unzipped.
     */
    public String getPatchLocation()
    {
        if (patchLocation != null)
        {
            return patchLocation;
        }
        else
        {
            // An unset location falls back to the file separator, so callers never receive null.
            return File.separator;
        }
    }

    /**
     * returns boolean value to tell whether the patch is rollbackable or not.
     */
    public boolean isRollBackable()
    {
        return patchInventory.rollbackable;
    }

    public boolean isNotRollBackable()
    {
        return patchInventory.notRollbackable;
    }

    public boolean isCannotAutoRollback()
    {
        return patchInventory.cannotAutoRollback;
    }

    public boolean isExitIfPreScriptError()
    {
        return patchInventory.exitIfPreScriptError;
    }

    /**
     * Returns an array of bugs to fix
     */
    public Bug[] getBugsToFix()
    {
        Bug[] bugsToFix = new Bug[0];
        ListIterator li = patchInventory.bugsToFix.listIterator();
        // check if the list is empty
        if (!li.hasNext() && !li.hasPrevious())
        {
            return bugsToFix;
        }
        int size = patchInventory.bugsToFix.size();
        bugsToFix = new Bug[size];
        int i = 0;
        while (li.hasNext())
        {
            Object obj = li.next();
            if (obj instanceof Bug)
            {
                Bug bug = (Bug)obj;
                bugsToFix[i] = bug;
            }
            else
            {
                // Non-Bug entries become placeholder bugs with ID "0", so the array length always
                // equals the list size and holds no null slots.
                bugsToFix[i] = new Bug("0", "");
            }
            i++;
        }
        return bugsToFix;

    }

    /**
     * @return the bugs to fix in a string array.
     */
    public String[] getBugsToFixAsString()
    {
        Bug[] b = getBugsToFix();
        String[] bStr = new String[b.length];
        for (int i = 0; i < bStr.length; i++)
        {
            bStr[i] = b[i].getBugID();
        }

        return bStr;
    }

    public String[] getExecutables(String oracleHomePath)
    {
        String[] executables = new String[0];
        try
        {
            // A missing inventory makes this throw, which is swallowed, so the empty array is
            // returned. A failure later in the loop returns the array with only the earlier
            // entries prefixed.
            executables = new String[patchInventory.executablesList.size()];
            patchInventory.executablesList.toArray(executables);
            for (int i = 0; i < executables.length; i++)
            {
                String tmpS = executables[i];
                // Names are filtered before being joined to the home path, e.g. home /u01/oh and
                // "bin/x" give /u01/oh/bin/x.
                tmpS = PatchObjectUtil.filterString(tmpS);
                StringBuffer tmpSb = new StringBuffer(oracleHomePath);
                tmpSb.append(File.separator);
                tmpSb.append(tmpS);
                executables[i] = tmpSb.toString();
            }
        }
        catch (Exception e)
        {
        }
        return executables;
    }

    public String[] getExecutables()
    {
        String[] executables = new String[0];
        try
        {
            executables = new String[patchInventory.executablesList.size()];
            patchInventory.executablesList.toArray(executables);
            for (int i = 0; i < executables.length; i++)
            {
                String tmpS = executables[i];
                // This variant keeps the literal %ORACLE_HOME% token as the prefix and does not
                // filter the names.
                StringBuffer tmpSb =
                    new StringBuffer("%ORACLE_HOME%");
                tmpSb.append(File.separator);
                tmpSb.append(tmpS);
                executables[i] = tmpSb.toString();
            }
        }
        catch (Exception e)
        {
        }
        return executables;
    }

    public void disableFuserCheck()
    {
        checkFuser = false;
    }

    public String[] getPrereqOneOffs()
    {
        return patchInventory.getPrereqOneOffs();
    }

    /*
     * Returns the WebLogic prerequisite one-offs as WLSPatch objects
     */
    public WLSPatch[] getWlsPrereqOneOffs()
    {
        return patchInventory.getWlsPrereqOneOffs();
    }
    /*
     * Returns the e-Sys patch ID for this patch object
     */
    public String getESysPatchID()
    {
        return patchInventory.getESysPatchID();
    }
    /*
     * Returns the target entities which are enabled for this Patch
     */
    public TargetEntity[] getTargetEntities()
    {
        return patchInventory.getTargetEntities();
    }

    public String[] getCoreqOneOffs()
    {
        return patchInventory.getCoreqOneOffs();
    }

    public String[] getOverLayOneOffs()
    {
        return patchInventory.getOverLayOneOffs();
    }

    public Vector getBugsToFixVector()
    {
        Vector bugsToFix = new Vector();
        ListIterator li = patchInventory.bugsToFix.listIterator();
        // check if the list is empty
        if (!li.hasNext() && !li.hasPrevious())
        {
            return bugsToFix;
        }
        // Unlike getBugsToFix, non-Bug entries are skipped here, so the vector can be shorter than
        // the bug list.
        while (li.hasNext())
        {
            Object obj = li.next();
            if (obj instanceof Bug)
            {
                Bug bug = (Bug)obj;
                bugsToFix.add(bug.getBugID());
            }
        }
        return bugsToFix;
    }



    public PatchComponent[] getPatchComponents()
    {
        int size = componentList.size();
        PatchComponent[] list = new PatchComponent[size];
        ListIterator listIter = componentList.listIterator();
        int i = 0;
        while (listIter.hasNext())
        {
            Object obj = listIter.next();
            // Non-PatchComponent entries are skipped, which leaves null slots at the end of the
            // array because it is sized to the whole list.
            if (obj instanceof PatchComponent)
            {
                PatchComponent c = (PatchComponent)obj;
                list[i++] = c;
            }
        }
        return list;
    }

}
