/*
 * Turns one patch directory, or the inventory data of an installed patch, into an in-memory model.
 * createPatchObject resolves the metadata files under etc/config (etc_online for an online part),
 * parses them, and fills patchInventory and componentList. Nearly every query reads those two
 * fields, so a constructor must finish before any other call. Action queries merge the typed
 * action lists of each PatchComponent into sorted arrays or iterators. The backup methods and the
 * create* writers use those actions to prepare restore, rollback and the per-node DP, DR, FP, FR
 * and RC files. Static getInstance methods share instances through patchMaps.
 */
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
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.util.Iterator;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.wrappers.WrapperFactory;
import java.io.InputStream;
import java.util.Arrays;
import oracle.opatch.opatchactions.StringSubsAction;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.portalAction;
import oracle.opatch.opatchactions.sqlAction;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.ops.OPS;
import org.w3c.dom.Document;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccException;

/**
 * This class represents patch object under consideration
 * Patch object contains inventory file , actions file under the patch directory and
 * File mapping metadata, in case of  CBCC patches
 * and some interim info like whether patch contains sql, online or portal actions
 *
 * Holds the paths and parsed models of one patch's metadata files. It is filled by
 * createPatchObject, which the patch-location constructors call; the stream-based constructor
 * parses the inventory and actions from its streams instead.
 *
 * This class is a top level object for the patch information. Each patch has an associated PatchObject
 * that is used to store top level information for that patch.
 *
 * This class represents a Patch Object Model.
 *
Common Methods for OPatchObject's.
 *
 * Holds one patch's metadata and builds the inventory entry for it. In the snowball model,
 * instances are shared through the static patchMaps cache.
 */
public class PatchObject
{
    /*
    *   Metadata files of the patch
    */
    private Path actionFile;

    /**
     * Resolved to etc/config/inventory.xml, or to the extension-less inventory file when either
     * XML file is missing; loadInventoryFile parses it. Objects built from streams keep it null.
     */
    private Path inventoryFile;

    /**
     * Location of maintenance_alias.xml. loadMaintenanceAliasFile reads keys from it only when it
     * exists, and throws when a directory sits at this path.
     */
    private Path maintenanceAilasFilePath;

    /**
     * Path of patchdeploy.xml; createPatchObject stores it without checking whether the file
     * exists.
     */
    private Path padFile = null;

    /**
     * Path of deploy.xml. A missing file leaves deployDsObj as the empty array, while a directory
     * at this path makes loadDeployFile throw.
     */
    private Path deployFile;

    /**
     * Path of sequence.xml. loadInterviewFile parses it into interviewObj under the same rules as
     * the deploy file: missing is fine, a directory is an error.
     */
    private Path interviewFile;

    // path of the checksum file
    private Path checksumFile;

    /**
     * Reference to patch inventory
     *
     * Most getters dereference this without a null check, so it must be set before they are
     * called.
     */
    private PatchInventory patchInventory;

    /**
     * Path of file-mapping.xml. When that file parses, loadFileMapping marks the patch as CBCC and
     * fills patchFileMapping.
     */
    private Path fileMappingFilePath;

    /*
    * reference to the file mapping
    * will become null if patch is not cbcc
    */
    private FileMapping patchFileMapping = null;

    // patchLocation
    private String patchLocation;

    /**
     * Set only by the three-argument constructor when search is false, taking the patch ID as
     * given. While it is non-empty, getTripletPatchID returns it without deriving anything from
     * the inventory.
     */
    private String tripletPatchID = null;

    // Flag that helps determining pre/post/init actions need to be disabled or
    // enabled
    private boolean allPrePostDisabled = false;

    /**
     * The six readme and script actions start as fresh default objects. The set* methods replace
     * them and ignore null, and disablePrePostInit turns each of the six into a no-op.
     */
    private PreReadMeAction preReadMeAction = new PreReadMeAction();

    private PostReadMeAction postReadMeAction = new PostReadMeAction();

    private InitReadMeAction initReadMeAction = new InitReadMeAction();

    private InitScriptAction initScriptAction = new InitScriptAction();

    private PreScriptAction preScriptAction = new PreScriptAction();

    private PostScriptAction postScriptAction = new PostScriptAction();

    /**
     * Class loader over the patch's oext.jar, set by loadExternalJars or by the stream
     * constructor. It stays null when there is no such jar. It is passed to ActionsFileParser, so
     * it must be set before the actions file is parsed.
     */
    private JarClassLoader oextJarLoader = null;

    /**
     * True once a JarClassLoader for oext.jar was created; toString is the only reader shown here.
     */
    private boolean hasExternalJar = false;

    /**
     * ParserObjects from the apply, rollback and generic automation files, added in that order by
     * createPatchObject. A file that is absent or parses to null adds nothing, and setParserObject
     * can swap the whole list.
     */
    private ArrayList<ParserObject> parserObjects = new ArrayList<ParserObject>();

    protected HashMap clubbedJars = new HashMap();
    
    /**
     * File names whose CopyAction reported getIsSame during backupForRollback, each mapped to
     * true. When it is non-empty, the map is serialized to the unchanged-file location of the
     * cooked patch ID.
     */
    protected HashMap<String, Boolean> sameFileMap= new HashMap();
    
    // checksum entities
    /*
     * Empty arrays of checksum, deploy and interview data
     *
     * Starts as an empty array so callers get a zero-length result, not null, when no checksum
     * metadata was loaded.
     */
    private ChecksumEntity[] cke = new ChecksumEntity[0];

    /**
     * loadDeployFile or loadDeployStream replace this array wholesale; it stays the empty array
     * when neither runs.
     */
    private OPatchFmwDS.DeployDS[] deployDsObj = new OPatchFmwDS.DeployDS[0];

    /**
     * Replaced by loadInterviewFile when sequence.xml exists; otherwise it stays empty, so
     * getInterviewList never returns null on its account.
     */
    private InterviewContextVar[] interviewObj = new InterviewContextVar[0];

    /**
     * Stays null, not empty, when maintenance_alias.xml is absent, so callers of
     * getMaintenanceAliasKeys must allow for null.
     */
    private Set<String> maintenanceAliasKeys = null;
    
    /**
     * createPatchObject sets this when the inventory carries a constituent active field. A
     * composite patch may not also carry file-mapping metadata; loadFileMapping throws in that
     * case.
     */
    private boolean isComposite = false;
    
    /**
     * Turned on when the inventory lists application directories. It selects the sparse-copy
     * customized actions over the no-op ones.
     */
    private boolean isSparseCopy= false;
    
    /**
     * Raw list of directory name strings; getApplicationDirs overwrites it from the inventory
     * whenever one is loaded.
     */
    private ArrayList applicationDirs= new ArrayList();
    
    /**
     * Filled only for patches loaded from outside the Oracle home that have application
     * directories, copied from the environment's application version.
     */
    private String applicationVersion="";
    
    //set a hash map with application version and application directories
    private HashMap<String, String> currentAppVerDirs= new HashMap();
    
    boolean deleteOldDirectory= false;
    
    /**
     * Path text of composite.xml, filled only for composite patches and passed into the
     * OneOffEntry; it stays empty otherwise.
     */
    private String compositeFileLocation = "";

    /**
     * Created once when the class loads and shared by every instance, so getInitDateStr yields the
     * same text for every patch handled in one run.
     */
    private static Date initDate = new Date();

    /**
     * Starts true, and only disableFuserCheck changes it, to false.
     */
    private boolean checkFuser = true;

    /**
     * Starts true, and only disableSystemCommandCheck changes it, to false.
     */
    private boolean checkSystemCommand = true;

    /**
     * Indicates whether prompt for shutdown
     */
    private boolean promptForShutdown = true;

    /**
     * Indicates whether prompt for startup
     */
    private boolean promptForStartup = true;

    // Flag used for checking whether rollbackable files must be created
    private boolean createRestoreFile = true;

    // Flag used to decide if the make action should be invoked
    private boolean invokeMakeAction = true;

    // Flag used to decide if the library should be regenerated
    private boolean invokeRegenerateLibrary = true;

    /** true if actions.xml includes any SQL related actions.
     * Indicates whether the patch has sql actions
     */
    private boolean isSqlRelatedActions= false;

    // Flag to indicate online patch mode
    private boolean isOnlinePatch = false;
    // Flag to indicate patch is a portal extension
    private boolean isPortalPatch = false;
    
    /**
     * Set only when file-mapping.xml parses without error; a parse failure keeps it false and
     * patchFileMapping null.
     */
    private boolean isCbccPatch = false;

    public enum HybridPatchPart { ONLINE, OFFLINE }
     
    // Cbcc result. Used to record what is resolved by CBCC.
    private CbccResult cbccResult = null;
    
    /**
     * Leaves every field at its initializer, so patchInventory stays null until something else
     * fills it. The getters that dereference the inventory throw NullPointerException before then.
     */
    protected PatchObject()
    {
    }

    /**
     * Each current readme and script action is made a no-op in place. The setters replace these
     * objects, so an action set after this call is not disabled even though allPrePostDisabled
     * still reads true; call this after any set* call.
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
    
    /**
     * createPatchObject sets both this flag and the environment-wide OPatchEnv flag; this setter
     * changes only the instance.
     */
    public void setSparseCopy(boolean isSparseCopy) {
        this.isSparseCopy = isSparseCopy;
    }
    
    /**
     * A sparse-copy patch gets a SparseCopyPreCustomizedAction built from the contexts, the home
     * path, this patch and leftAppDirs. Every other patch gets a NoOpCustomizedAction, so callers
     * can run the result without checking the patch kind.
     */
    public ICustomizedActions getPreCustomizedAction(List<SparseCopyContext> sccs, String oh, Set<String> leftAppDirs)
    {
      if(isSparseCopy()){
        return new SparseCopyPreCustomizedAction(sccs, oh, this, leftAppDirs);
      } else {
        return new NoOpCustomizedAction();  
      }
    }
    
    /**
     * Post-step counterpart of getPreCustomizedAction; the sparse-copy action gets the contexts,
     * the home and this patch, but no left-over application directories.
     */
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
    
    /**
     * Null unless file-mapping.xml was present and parsed, in which case isCbccPatch is also true.
     */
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

    /**
     * False when there is no inventory or when its WebLogic prerequisite list is null or empty;
     * true only with at least one entry.
     */
    public boolean hasWlsPrereqOneOffs()
    {
        if (patchInventory != null && patchInventory.wlsPrereqOneOffs != null &&
            patchInventory.wlsPrereqOneOffs.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Snowball patches always get a new empty array and never load checksum.xml. For other patches
     * the file is read lazily, on a call that finds cke empty and a checksum path set. A file that
     * yields no entries is therefore read again on each later call. getPatchType needs the
     * inventory loaded.
     */
    public ChecksumEntity[] getChecksumList() throws Exception
    {
        if (getPatchType().equals("snowball"))
        {
            return new ChecksumEntity[0];
        }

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
        // The creation getters read inventory fields directly, so each needs patchInventory set;
        // equals relies on getCreationDay.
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
     * Opening and closing tags that actionsToXML wraps around the component entries; subclasses
     * can supply other tags by overriding getRawActionEntry.
     */
    private final String[] rawActionEntry = {"<oneoff_actions>", "</oneoff_actions>"};

    /*
     * Placeholders in the Components.xml entry templates.
     */
    private final String TO_BE_REPLACED_PATCH_ID = "TO_BE_REPLACED_PATCH_ID";
    /**
     * Each placeholder occurs once in each template, so one replaceFirst per placeholder fills it.
     * The placeholder text is letters and underscores only, so as a regular expression it matches
     * literally.
     */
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
    /**
     * Same attributes and lists as the one-off template, but with a PATCHSET_UPDATE root. It is
     * chosen when the inventory marks a mini patchset, whose component references carry FROM_VER
     * and TO_VER instead of VER.
     */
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
        // Joins the template pieces into one string and then substitutes each placeholder. Any
        // Throwable along the way, such as a missing inventory or a null install time, makes the
        // method return the literal n/a instead of a partial entry.
        try
        {
            String patchID= getPatchID();
            // T or F from the inventory's rollbackable flag, written into the ROLLBACK attribute.
            String rollback = (isRollBackable() == true?"T":"F");
            StringBuffer buff = new StringBuffer("oneoffs");
            buff.append(File.separator);
            // On Windows each separator is doubled because the text is later used as a
            // replaceFirst replacement, where a backslash escapes the next character. For patch
            // 12345 the buffer holds oneoffs, two backslashes, 12345 and two backslashes, and the
            // finished entry contains single backslashes. Other platforms use one separator.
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
            // The install time comes from OPatchACL.invokeOLogger with the name getOUIInstallTime.
            // Calling toString on a null result throws, and the catch then returns n/a.
            String installTime = 
                OPatchACL.invokeOLogger(this, 
                                         "getOUIInstallTime",null)
                              .toString();
            String ouiVer = OPatchSDK.getOUIVersion();
            Bug[] bugList = getBugsToFix();
            StringBuffer allBugXMLEntries = new StringBuffer();
            // One BUG line per entry of getBugsToFix, in inventory order. An inventory entry that
            // is not a Bug comes through as bug ID 0.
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
            // Excluded components are left out of the REF_LIST. This array is only used when the
            // patch is not a mini patchset.
            PatchComponent[] comps = getIncludedPatchComponents();
            ArrayList updateComps= getPatchInventory().getUpdateCompsList();
            StringBuffer allCompXMLEntries = new StringBuffer();
            // Every REF entry written by this method names home index 0.
            String homeIndex = "0";
            // A mini patchset lists its update components with a from and a to version, so a
            // component moving from 1.0 to 1.1 gets FROM_VER="1.0" and TO_VER="1.1". Otherwise
            // each included component contributes its single VER.
            boolean isMiniPatchset= getPatchInventory().isMiniPatchSet();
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
            // The template is chosen by the same mini-patchset test used for the component lines,
            // so the root element and the REF attributes always agree.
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
            String tmp = compsEntry.toString();
            // Single attribute values are substituted first, then the two multi-line lists; each
            // goes through the replacement escaping described where the inventory path is built.
            tmp = tmp.replaceFirst(TO_BE_REPLACED_PATCH_ID, patchID);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_ROLLBACK, rollback);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_XML_LOC, xmlInvLoc);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_ACT_INST_VER, ouiVer);
            tmp = tmp.replaceFirst(TO_BE_REPLACED_INSTALLED_TIME, installTime);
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
        // The storage area is named by the cooked ID, so copies of one patch that differ in
        // language or creation date map to different RAC areas.
        String cookedPatchID = getCookedPatchID();
        String path = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath,
                    cookedPatchID);
        return path;
    }
    
    /**
     * Hook for actionsToXML's outer tags; it returns the field's own array, so callers must not
     * modify it.
     */
    protected String[] getRawActionEntry()
    {
        return rawActionEntry;
    }    

    // complete component list
    // will be a list of PatchComponent
    /**
     * Raw list; the component getters skip entries that are not PatchComponent, but toString casts
     * every entry.
     *
     * Raw list; the collectors below skip any entry that is not a PatchComponent and any list
     * element of an unexpected action type.
     */
    LinkedList componentList = new LinkedList();

    //empty list to be used when no component is given
    LinkedList emptyList = new LinkedList();

    /*
     * returns the patch id which is present in the inventory,
     * without the translation suffix if the patch is a translation.
     */
    public String getOriginalPatchID()
    {
        // Unlike getPatchID, this never adds language or PSE suffixes. With no inventory it
        // returns an empty string; with an inventory whose patchID is null it throws
        // RuntimeException.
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
        // The inventory's PSE number serves as the unique patch ID; with no inventory the result
        // is an empty string.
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
        // Builds the ID used throughout sessions. For an inventory that may be a translation, the
        // language is appended, then the PSE number when present: patch 123 in language fr with
        // PSE 456 gives 123_fr_456, and without a PSE gives 123_fr. Other patches use the bare
        // inventory ID. With no inventory the result is empty, and a null ID throws.
        String patchID = "";
        if (patchInventory != null)
        {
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
        if (patchID == null)
        {
            throw new RuntimeException("Patch ID is null.");
        }
        return patchID;
    }

    /**
     * A non-empty tripletPatchID from the constructor wins. Otherwise any non-snowball patch, and
     * any snowball translation, uses getPatchID. For other snowball patches the language is
     * appended although the patch is not a translation, so 123 with language en and PSE 456 gives
     * 123_en_456. The patch-type test needs the inventory loaded.
     */
    public String getTripletPatchID()
    {

        if(tripletPatchID!=null && !tripletPatchID.equals("")) 
            return tripletPatchID;
        
        if(!getPatchType().equals("snowball"))
            return getPatchID();
            
        String patchID = "";
        if (patchInventory != null)
        {
            if(patchInventory.mayBeTranslation())
                return getPatchID();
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
            return patchID;
    }

    /**
     * returns the absolute location of the folder where the patch has been
     * unzipped.
     */
    public String getPatchLocation()
    {
        // Objects without a location, such as stream-built ones, report the bare file separator
        // rather than null.
        if (patchLocation != null)
        {
            return patchLocation;
        }
        else
        {
            return File.separator;
        }
    }

    /**
     * returns boolean value to tell whether the patch is rollbackable or not.
     */
    public boolean isRollBackable()
    {
        // The rollback and pre-script getters read inventory flags directly and throw
        // NullPointerException when no inventory is loaded.
        return patchInventory.rollbackable;
    }

    /**
     * loadInventoryFile forces this flag to true whenever OPatchEnv.isNonrollbackable() is set,
     * whatever the patch metadata says.
     */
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
        // Copies the inventory's bug list into an array of the same size. An entry that is not a
        // Bug becomes a Bug with ID 0 and an empty description, so array positions match list
        // positions. A fresh iterator has no previous element, so the first check below is simply
        // an emptiness test.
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
        // IDs come in the same order as getBugsToFix, so a non-Bug inventory entry shows up as 0.
        Bug[] b = getBugsToFix();
        String[] bStr = new String[b.length];
        for (int i = 0; i < bStr.length; i++)
        {
            bStr[i] = b[i].getBugID();
        }

        return bStr;
    }

    /**
     * Each executable name is filtered through PatchObjectUtil.filterString and then joined to the
     * given home with the platform separator. If anything throws, for example when no inventory is
     * loaded, the catch returns whatever array was assigned last: the empty array, or a partly
     * converted one when the failure came during the loop.
     */
    public String[] getExecutables(String oracleHomePath)
    {
        String[] executables = new String[0];
        try
        {
            executables = new String[patchInventory.executablesList.size()];
            patchInventory.executablesList.toArray(executables);
            for (int i = 0; i < executables.length; i++)
            {
                String tmpS = executables[i];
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

    /**
     * Same list as the other overload, but unfiltered and prefixed with the literal text
     * %ORACLE_HOME% instead of a real home path; the catch returns the last assigned array in the
     * same way.
     */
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

    /**
     * The prerequisite, co-requisite, overlay, e-Sys and target-entity getters delegate straight
     * to the inventory and need it loaded.
     */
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

    /**
     * Holds only bug ID strings. Unlike getBugsToFix, entries that are not Bug are dropped rather
     * than replaced by 0, so the vector can be shorter than the inventory list.
     */
    public Vector getBugsToFixVector()
    {
        Vector bugsToFix = new Vector();
        ListIterator li = patchInventory.bugsToFix.listIterator();
        // check if the list is empty
        if (!li.hasNext() && !li.hasPrevious())
        {
            return bugsToFix;
        }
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



    /**
     * Sized to the whole component list and filled in list order with the PatchComponent entries;
     * excluded, required and optional components are all returned.
     */
    public PatchComponent[] getPatchComponents()
    {
        int size = componentList.size();
        PatchComponent[] list = new PatchComponent[size];
        ListIterator listIter = componentList.listIterator();
        int i = 0;
        while (listIter.hasNext())
        {
            Object obj = listIter.next();
            if (obj instanceof PatchComponent)
            {
                PatchComponent c = (PatchComponent)obj;
                list[i++] = c;
            }
        }
        return list;
    }


    /**
     * Two passes over getPatchComponents: the first counts non-excluded components so the result
     * is sized exactly, the second copies them in the same order. For components A, B (excluded)
     * and C the result is A, C.
     */
    public PatchComponent[] getIncludedPatchComponents() {

    PatchComponent[] rawList = getPatchComponents();
    int count               = 0;

    for ( int i=0; i<rawList.length; i++ ) {
      PatchComponent pc = rawList[i];
      if ( ! pc.isExcluded() ) {
        count++;
      }
    }

    PatchComponent[] cookedList = new PatchComponent[count];
    int j                   = 0;
    for ( int i=0; i<rawList.length; i++ ) {
      PatchComponent pc = rawList[i];
      if ( ! pc.isExcluded() ) {
        cookedList[j++]=pc;
      }
    }

    return cookedList;
  }

  /**
   * A first pass counts required components so the array is sized exactly; a second pass with a
   * fresh iterator fills it in list order. Entries that are not PatchComponent are ignored in both
   * passes. Exclusion is not checked, so an excluded required component is still returned.
   */
  public PatchComponent[] getRequiredPatchComponents() {
    PatchComponent[] list = new PatchComponent[0];

    ListIterator listIter = componentList.listIterator();

    int count       = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();
      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( c.isRequired() )  {
          count += 1;
        }
      }
    }
    list = new PatchComponent[count];

    listIter = componentList.listIterator();
    int index = 0;
    int i = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();
      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( c.isRequired() )
          list[index++] = c;
      }
      i ++;
    }
    return list;
  }

  /**
   * Complement of getRequiredPatchComponents over the PatchComponent entries, so together the two
   * arrays hold every component once. Excluded optional components are returned too; isNoOp checks
   * exclusion itself.
   */
  public PatchComponent[] getOptionalPatchComponents() {
    PatchComponent[] list = new PatchComponent[0];

    ListIterator listIter = componentList.listIterator();

    int count       = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();
      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( ! c.isRequired() )  {
          count += 1;
        }
      }
    }

    list = new PatchComponent[count];

    listIter = componentList.listIterator();
    int index = 0;
    int i = 0;
    while ( listIter.hasNext() ) {
      Object obj = listIter.next();

      if ( obj instanceof PatchComponent ) {
        PatchComponent c = (PatchComponent) obj;
        if ( !c.isRequired() )
          list[index++] = c;
      }
      i ++;
    }

    return list;
  }

  /**
   * Every action of the component in sorted order, applied or not; a null component gives an empty
   * array.
   */
  public PatchAction[] getPatchActionsForComponent(
                                  PatchComponent c ) {
   return getAllActions(c);
  }

  /**
   * @return the actions of the component that are executed immediately
   */
  public PatchAction[] getImmediatePatchActionsToExecuteForComponent(
                                        PatchComponent c ) {
    // Drops the delayed actions from the component's sorted array and keeps the rest in that
    // order.
    return getAllImmediateExecutableActions(c);
  }

  /**
   * @return ArrayList all actions whose execution is delayed
   */
  public ArrayList getDelayedExecutionActions(){
      // Walks the sorted actions of all components and keeps each delayed one once. Duplicates are
      // found with contains, so PatchAction.equals decides what counts as the same action.
      PatchAction[] paArray = getAllActions();
      ArrayList delayedPatchActions = new ArrayList();
      for( int i = 0; i < paArray.length; i++ ){
          if ( paArray[i].isExecutionDelayed() &&
               ! delayedPatchActions.contains( paArray[i] ) ){
                delayedPatchActions.add( paArray[i] );
          }
      }
      return delayedPatchActions;
  }

  /**
   * Keeps duplicate make actions, unlike hasApplicableMakeActions. Each MakeAction decides
   * applicability itself from the home path and the patch location, which is the bare separator
   * for stream-built objects.
   */
  protected MakeAction[] getAplicableMakeActions(String oracleHomePath) {
    String patchLoc = getPatchLocation();
    ArrayList makes = new ArrayList();

    PatchAction[] pas = getAllActions();

    for ( int i=0; i<pas.length; i++ ) {
      PatchAction pa = pas[i];
      if ( pa instanceof MakeAction ) {
        MakeAction ma = (MakeAction) pa;
        if ( ma.applicable(oracleHomePath, patchLoc) ) {
          makes.add(ma);
        }
      }
    }

    int size = makes.size();
    MakeAction[] makeActions = new MakeAction[size];

    for ( int i=0; i<size; i++ ) {
      MakeAction ma = (MakeAction) makes.get(i);
      makeActions[i]=ma;
    }

    return makeActions;
  }

  public boolean isRolling() {
    return patchInventory.rollingPatch;
  }

  protected String getRollingString() {
    if ( patchInventory.rollingPatch ) {
      return "true";
    }
    return "false";
  }

  public boolean isSqlPatch()
  {
      return patchInventory.sqlPatch;
  }

  protected String getSqlPatchString()
  {
      if (patchInventory.sqlPatch){
          return "true";
      }
      return "false";
  }

  public String getSqlPatchDatabaseStartupMode(){
      return patchInventory.sqlPatchDatabaseStartupMode;
  }

  public boolean isFmwRolling() {
    return patchInventory.isFmwRolling;
  }

  public boolean isFmwFeatureBearing() {
      return patchInventory.isFmwFeatureBearing;
  }

  public boolean isSqlMigrate() {
     return patchInventory.isSqlMigrate();
   }

    /**
     * prompt for startup.
     */
    public void disablePromptForStartup() {
      this.promptForStartup = false;
    }

    /**
     * Logs the current value at debug level before returning it. The flag starts true, and only
     * disablePromptForStartup clears it.
     */
    protected boolean shouldPromptForStartup() {
      StringBuffer buff = new StringBuffer(100);
      buff.append("PatchObject::shouldPromptForStartup() = ");
      buff.append(this.promptForStartup);
      OLogger.debug(buff);

      return this.promptForStartup;
    }

    /**
     * prompt for shutdown.
     */
     public void disablePromptForShutdown() {
       this.promptForShutdown = false;
     }

     /**
      * Same logging pattern as shouldPromptForStartup; only disablePromptForShutdown clears this
      * flag.
      */
     protected boolean shouldPromptForShutdown() {
       StringBuffer buff = new StringBuffer(100);
       buff.append("PatchObject::shouldPromptForShutdown() = ");
       buff.append(this.promptForShutdown);
       OLogger.debug(buff);

       return this.promptForShutdown;
     }

  public boolean isShutdown() {
    return patchInventory.instanceShutdown;
  }

  protected String getShutdownString() {
    if ( patchInventory.instanceShutdown ) {
      return "true";
    }
    return "false";
  }

  /**
   * Walks the plugin and external plugin actions of every component, excluded ones included, and
   * answers true on the first whose action name is hotpatchAction. The match is by name, not by
   * class.
   */
  public boolean isSkipActiveFilesCheck() {
    ListIterator pa = getAllPluginActions();

    while ( pa.hasNext() ) {
      PatchAction p = (PatchAction) pa.next();
      if ( p.getActionName().equals("hotpatchAction") ) {

        StringBuffer buff = new StringBuffer(100);
        buff.append("PatchObject::isSkipActiveFilesCheck() = ");
        buff.append("true");
        OLogger.debug(buff);

        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same hotpatchAction name test as isSkipActiveFilesCheck, so the two always answer
   * alike for a given patch.
   */
  public boolean forceAllNodeMode() {
      ListIterator pa = getAllPluginActions();
      while ( pa.hasNext() ) {
         PatchAction p = (PatchAction) pa.next();
         if ( p.getActionName().equals("hotpatchAction") ) {
            StringBuffer buff = new StringBuffer(100);
            buff.append("PatchObject::isAllNodeMode() = ");
            buff.append("true");
            OLogger.debug(buff);
            return true;
         }
      }
      return false;
  }

  public String getShutdownMsg() {
    return patchInventory.instanceShutdownMessage;
  }

  /**
   * Read straight from the inventory, so it needs one loaded. createPatchObject and
   * doProductValidation compare the value with snowball and singleton.
   */
  public String getPatchType() {
    return patchInventory.patchType;
  }

  public String getPatchSubType() {
    return patchInventory.subType;
  }

  /**
   * Compares ignoring case, whereas getChecksumList, getTripletPatchID and createPatchObject
   * compare the type with equals.
   */
  protected boolean isSnowballPatch() {
    if ( patchInventory.patchType.equalsIgnoreCase("snowball") )
      return true;
    return false;
  }

  public String getProductFamily() {
    return patchInventory.productFamily;
  }

  /**
   * Set while parsing actions when any plugin action is a sqlAction or sqlprocAction; it is never
   * reset to false.
   */
  public boolean isSqlRelatedActions()
  {
      return this.isSqlRelatedActions;
  }

  public String getProductType() {
    return patchInventory.applicableProductType;
  }

  public ArrayList getSystemComponentList() {
       return patchInventory.systemComponentList;
  }

    public ArrayList getApplicationShutdownList() {
        return this.patchInventory.applicationShutdownList;
    }

    public ArrayList getProductsList() {
        return patchInventory.productsList;
    }

    /**
     * Replaces the whole inventory with a fresh PatchInventory that holds only this product list,
     * discarding everything loaded before.
     */
    protected void setProductsList( ArrayList pList ) {
        this.patchInventory = new PatchInventory();
        this.patchInventory.setProductsList( pList );
    }

  protected PatchAction[] getPatchActions() {
    return getAllActions();
  }

    public ArrayList<ParserObject> getParserObject(){
        return parserObjects;
      }

  public void setParserObject( ArrayList<ParserObject> parserObjects ){
        this.parserObjects = parserObjects;
      }

  /**
   * Whenever an inventory is loaded, the cached field is refreshed from it on each call. The
   * earlier field value is returned only while there is no inventory.
   */
  public ArrayList getApplicationDirs(){
      if( patchInventory != null ){
              this.applicationDirs = patchInventory.getApplicationDirs();
      }
      return this.applicationDirs;
  }

  /**
   * createPatchObject fills this map only outside apply and napply sessions. Each application
   * directory maps to the suffix of its latest latest-ptr- file, or to an empty string when there
   * is none.
   */
  public HashMap<String,String> getCurrentAppVerDirs(){
      return this.currentAppVerDirs;
  }

  public String getApplicationVersion(){
      return this.applicationVersion;
  }

  /**
   * Reads the flag from the inventory, not from the instance field of the same name, so it needs
   * the inventory loaded.
   */
  public boolean isDeleteOldDirectory(){
      return this.getPatchInventory().deleteOldDirectory;
  }

  /**
   * Debug text: location, patch ID, cooked ID, each component's toString on its own line, the
   * external-jar flag, then the inventory. A null entry in componentList raises the
   * NullPointerException branch, which logs OUI-67022 and keeps the component text built so far.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer(100);
    buff.append("[PatchObject: loc.= ");
    buff.append(patchLocation);

    buff.append(", ");

    buff.append(", patch ID= ");
    buff.append(getPatchID());

        buff.append(", cooked patch ID= ");
        buff.append(getCookedPatchID());

    buff.append(",  ");

    PatchComponent pc=null;
    LinkedList list = componentList;
    String returnString = "\n";
    try {
      for ( int i=0; i<list.size(); i++ ) {
          pc = (PatchComponent) list.get(i);
          returnString +=  pc.toString()+ "\n";
      }
    }
    catch( NullPointerException e ){
        OLogger.error("OUI-67022", new Object[]{"All of actions are empty !!!"});
    }
    buff.append(returnString);

        buff.append(" Plugin-actions=");

        buff.append(hasExternalJar);
        buff.append("\n");

    buff.append(patchInventory.toString());

    buff.append(" ]");
    return buff.toString();
  }

  /**
   * Parts recognized by OnlinePatchProcessor.isOnlinePart use etc_online; all others use etc. For
   * a patch at P the result is P, the separator, then etc. Every metadata path helper below builds
   * on this.
   */
  public static String getEtcPath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(File.separator);

    if ( OnlinePatchProcessor.isOnlinePart(patchLocation) ) {
      buff.append("etc_online");
    }
    else {
      buff.append("etc");
    }

    return buff.toString();
  }

  /**
   * Appends config to the etc directory; each metadata file helper appends its own file name to
   * this.
   */
  public static String getEtcConfigPath( String patchLocation ) {
    String etc = getEtcPath(patchLocation);
    StringBuffer buff = new StringBuffer(etc);
    buff.append(File.separator);
    buff.append("config");
    return buff.toString();
  }

  /**
   * With patch location P this yields P/etc/config/actions.xml with the platform separator, or the
   * etc_online form for an online part.
   */
  public static String getActionFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("actions.xml");
    return buff.toString();
  }

    //get the string of file-mapping.xml
    public static String getFileMappingPath(String patchLocation) {
        // file-mapping.xml marks a CBCC patch; loadFileMapping only reads it when it exists.
        String etcConfig = getEtcConfigPath(patchLocation);
        StringBuffer buff = new StringBuffer(etcConfig);
        buff.append(File.separator);
        buff.append("file-mapping.xml");
        return buff.toString();
    }

    //To get the file path maintenance_alias.xml
    public static String getMaintenanceAliasFilePath(String patchLocation) {
        String etcConfig = getEtcConfigPath(patchLocation);
        StringBuffer buff = new StringBuffer(etcConfig);
        buff.append(File.separator);
        buff.append("maintenance_alias.xml");
        return buff.toString();
    }

  /**
   * Returns the same path as getActionWithOutXMLFilePath: the extension-less actions file.
   */
  public static String getNonXMLActionFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("actions");
    return buff.toString();
  }

  /**
   * Read only when the inventory marks the patch composite; createFP reads the constituent list
   * from it.
   */
  public static String getCompositeFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("composite.xml");
    return buff.toString();
  }

    public static String getDeployFilePath( String patchLocation ) {
      String etcConfig = getEtcConfigPath(patchLocation);
      StringBuffer buff = new StringBuffer(etcConfig);
      buff.append(File.separator);
      buff.append("deploy.xml");
      return buff.toString();
    }

    public static String getInterviewFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("sequence.xml");
    return buff.toString();
  }

  public static String getEmXmlFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("em.xml");
    return buff.toString();
  }

  public static String getInventoryFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("inventory.xml");
    return buff.toString();
  }

  /**
   * Returns the same path as getInventoryWithOutXMLFilePath: the extension-less inventory file.
   */
  public static String getNonXMLInventoryFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("inventory");
    return buff.toString();
  }

  public static String getPADFilePath( String patchLocation )
  {
    String etcConfig = getEtcConfigPath( patchLocation );
    StringBuffer buff = new StringBuffer( etcConfig );
    buff.append( File.separator );
    buff.append( "patchdeploy.xml" );
    return buff.toString();
  }

  public static String getAutomationFilePath( String patchLocation )
  {
    String etcConfig = getEtcConfigPath( patchLocation );
    StringBuffer buff = new StringBuffer( etcConfig );
    buff.append( File.separator );
    buff.append( "automation.xml" );
    return buff.toString();
  }

   public static String getApplyAutomationFilePath(String patchLocation) {
     String etcConfig = getEtcConfigPath(patchLocation);
     StringBuffer buff = new StringBuffer(etcConfig);
     buff.append(File.separator);
     buff.append("apply_automation.xml");
     return buff.toString();
   }

   public static String getRollbackAutomationFilePath(String patchLocation) {
     String etcConfig = getEtcConfigPath(patchLocation);
     StringBuffer buff = new StringBuffer(etcConfig);
     buff.append(File.separator);
     buff.append("rollback_automation.xml");
     return buff.toString();
   }

   /**
    * createPatchObject stores this path through setChecksumFile, and getChecksumList loads it
    * lazily.
    */
   public static String getChecksumFilePath( String patchLocation )
   {
          String etcConfig = getEtcConfigPath( patchLocation );
          StringBuffer buff = new StringBuffer( etcConfig );
          buff.append( File.separator );
          buff.append( "checksum.xml" );
          return buff.toString();
   }

  public static String getActionWithOutXMLFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("actions");
    return buff.toString();
  }

  public static String getInventoryWithOutXMLFilePath( String patchLocation ) {
    String etcConfig = getEtcConfigPath(patchLocation);
    StringBuffer buff = new StringBuffer(etcConfig);
    buff.append(File.separator);
    buff.append("inventory");
    return buff.toString();
  }

  /**
   * Next-generation environments keep patch jars under modules, others under jlib; oext.jar is
   * looked up in this directory.
   */
  public static String getJlibPath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(File.separator);
    buff.append(OPatchEnv.isNextGen() ? "modules" : "jlib");
    return buff.toString();
  }

  /**
   * loadExternalJars creates a JarClassLoader only when a file exists at this path.
   */
  public static String getExternalJarFilePath( String patchLocation ) {
    String jlib = getJlibPath( patchLocation );

    StringBuffer buff = new StringBuffer(jlib);
    buff.append(File.separator);
    buff.append("oext.jar");

    return buff.toString();
  }

  /**
   * The StringResource suffixes are appended directly to the location, with no separator inserted
   * here.
   */
  public static String getInitReadMeFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(StringResource.PATCH_CUSTOM_README_INIT);

    return buff.toString();
  }

  /**
   * The init, pre and post script helpers pick the Windows or the Unix name from StringResource by
   * platform; the isThere* checks test these same paths.
   */
  public static String getInitScriptFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    if ( OPatchEnv.isWindows() )
      buff.append(StringResource.PATCH_CUSTOM_WINDOWS_INIT);
    else
      buff.append(StringResource.PATCH_CUSTOM_UNIX_INIT);

    return buff.toString();
  }

  public static String getPreReadMeFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(StringResource.PATCH_CUSTOM_README_PRE);
    return buff.toString();
  }

  public static String getPreScriptFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    if ( OPatchEnv.isWindows() )
      buff.append(StringResource.PATCH_CUSTOM_WINDOWS_PRE);
    else
      buff.append(StringResource.PATCH_CUSTOM_UNIX_PRE);

    return buff.toString();
  }

  public static String getPostReadMeFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(StringResource.PATCH_CUSTOM_README_POST);

    return buff.toString();
  }

  public static String getPostScriptFilePath( String patchLocation ) {
    StringBuffer buff = new StringBuffer(patchLocation);
    if ( OPatchEnv.isWindows() )
      buff.append(StringResource.PATCH_CUSTOM_WINDOWS_POST);
    else
      buff.append(StringResource.PATCH_CUSTOM_UNIX_POST);

    return buff.toString();
  }

  /**
   * Same as the three-argument form with search enabled.
   */
  @Deprecated
  public PatchObject( String oracleHomePath, String patchID)
                throws IllegalAccessException, Exception {
    this(oracleHomePath, patchID, true);
  }

  /**
   * Chooses how to find the patch. When Rules says the patch is read from the home's inventory,
   * its location comes from the read services or the filemap area. Otherwise a patch location set
   * in the environment is used, and it must hold the requested patch ID.
   */
  @Deprecated
  public PatchObject( String oracleHomePath, String patchID,boolean search)
                    throws IllegalAccessException, Exception {
    StringBuffer buff = new StringBuffer(100);
    buff.append("PatchObject(oracleHomePath,patchID)");
    OLogger.debug(buff);

    boolean insideOH = true;
    String patchLocation = "";
    String msg;

    if(Rules.shouldReadPatchFromInv(oracleHomePath, patchID))
    {
       /*
          the patchID may be in triplet form like 5260651_ILmL,
          or in legacy form like 5260651
       */

       boolean isTripletID = false;

       if ((patchID != null) && patchID.contains("_"))
       {
          isTripletID = true;
       }

       // Only a legacy ID with search enabled goes through the read services; they return an XML
       // inventory location relative to the home's inventory directory.
       if (!isTripletID
             // search = false means the patch location is not looked up
             // through the read services
          && search == true)
       {
          String xmlInvLocation = null;
          // ask the read services for the patch's inventory location
          IIPMReadServices readServices = null;
          try
          {
              // Any failure of the read services, checked or not, is rethrown as a
              // RuntimeException that keeps the original message and stack trace.
              readServices = PrereqSession.getReadServices(oracleHomePath);
              xmlInvLocation = readServices.getXMLInvLocation(patchID);
          } catch (Throwable t)
          {
              RuntimeException  re = new RuntimeException( t.getMessage() );
              re.setStackTrace(t.getStackTrace());
              throw re;
          }

          // For home H and a returned location L, the patch location becomes H/inventory/L with
          // the platform separator.
          StringBuffer buffLoc = new StringBuffer();
          buffLoc.append(oracleHomePath);
          buffLoc.append(File.separator);
          buffLoc.append("inventory");
          buffLoc.append(File.separator);
          buffLoc.append(xmlInvLocation);
          patchLocation = buffLoc.toString();
       }
       else
       {
          OLogger.debug("No need to search OUI to get the patch location, because the given patch Id " + patchID + " is already triplet or comes from OralceHomeInventory.load().");
          // Triplet IDs and calls without search use the patch's filemap information location in
          // the home.
          patchLocation = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID);
          if (search == false)
          {
              // the given patch ID is taken as the triplet ID
              tripletPatchID = patchID;
          }
       }
    }
    else
    {
        // A patch location taken from the environment has priority here. createPatchObject runs
        // with insideOH false, and the constructor returns right after the ID check.
        String envPatchLoc = OPatchEnv.getPatchloc();

        if( envPatchLoc != null && !envPatchLoc.equals("")){
           patchLocation = envPatchLoc;
           createPatchObject(patchLocation, false, oracleHomePath);
           String pID = getPatchID();

           // The loaded patch must carry exactly the requested ID, compared through getPatchID
           // including any language suffix; a mismatch prints OUI-67274 and throws.
           if( ! pID.equals(patchID)){
              msg = OLogger.getString("OUI-67274");
              OLogger.println(msg);
              throw new Exception(msg);
           }


           return;
        }
        insideOH = false;
    }

    // The inventory-based cases reach this with insideOH true, which makes createPatchObject take
    // patch files from the home's rollback directory.
    createPatchObject(patchLocation, insideOH, oracleHomePath);
  }

  @Deprecated
  public PatchObject(String patchLocation)
                        throws IllegalAccessException, Exception {

      OLogger.debug("PatchObject::PatchObject() Patch location is "+patchLocation);

      StringBuffer buff = new StringBuffer(100);
      buff.append("PatchObject(patchLocation)");
      OLogger.debug(buff);

      // Records the location in OPatchEnv before parsing, then builds the object as a patch
      // outside any Oracle home.
      OPatchEnv.setTempPatchLocation(patchLocation);

      createPatchObject(patchLocation, false, null);
  }

    /**
     * Creates a Patch Object which contains xml models of all patch files.
     * String patchLocation -- location of the patch
     * @param insideOH true if the patch object is to be created for the patch a
     *                 inside the Oracle home.
     */
    public void createPatchObject(String patchLocation, boolean insideOH,
                                  String oracleHomePath)
        throws IllegalAccessException, Exception {
        // Order matters here. All paths are fixed and checked first. The location is stored before
        // loadExternalJars builds the jar path from it, the jar loader exists before the actions
        // file is parsed, and the inventory is parsed before anything that reads patch IDs, types
        // or application directories. Every failure passes through the catch at the end.
        try {
            patchLocation = PatchObjectUtil.getPlatformDependentPath(patchLocation);
            OLogger.debug("PatchObject::createPatchObject() patch location is " +
                          patchLocation);
            // Normalizing removes . and .. segments, so the later startsWith test against the
            // home's inventory/oneoffs path sees a canonical form. A failure here is only logged,
            // and the platform-adjusted location is kept.
            try{
                patchLocation = WrapperFactory.getNioServiceWrapper()
                    .getPath(patchLocation).toAbsolutePath().normalize()
                    .toString();
            }catch(Exception e){
                OLogger.printStackTrace(e);
            }

            //pasing the actionFile
            String actionsFileName = getActionFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the actions file " +
                                 actionsFileName));

            //pasing the inventory file
            String inventoryFileName = getInventoryFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the inventory file " +
                                 inventoryFileName));

            // patchdeploy.xml is only recorded; no existence check is made for it.
            String padFileName = getPADFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the " +
                                 "patchdeploy file " + padFileName));

            // The three automation files are optional. A missing or unreadable one is only logged
            // at debug level, and only existing ones are parsed further below.
            String automationFileName = getAutomationFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the " +
                                 "automation.xml file " + automationFileName));

            Path automationFile = WrapperFactory.getNioServiceWrapper().getPath(automationFileName);

            String applyAutomationFileName = "";
            String rollbackAutomationFileName = "";
            Path applyAutomationFile = null;
            Path rollbackAutomationFile = null;

            applyAutomationFileName = getApplyAutomationFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer(
                    "PatchObject::createPatchObject() looks for the " +
                    "apply_automation.xml file " + applyAutomationFileName));

            applyAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(applyAutomationFileName);

            rollbackAutomationFileName =
                    getRollbackAutomationFilePath(patchLocation);
            OLogger.debug(new StringBuffer(
                "PatchObject::createPatchObject() looks for the " +
                "rollback_automation.xml file " + rollbackAutomationFileName));

            rollbackAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(rollbackAutomationFileName);

            String checksumFileName = getChecksumFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the " +
                                 "checksum.xml file " + checksumFileName));

            // Candidate XML names for the two required files; the extension-less pair is tried
            // when either one is missing.
            Path actionFile = WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
            Path inventoryFile = WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
            Path padFile = WrapperFactory.getNioServiceWrapper().getPath(padFileName);
            Path checksumFile = WrapperFactory.getNioServiceWrapper().getPath(checksumFileName);

            if (automationFile == null ||
                (!Files.exists(automationFile) || !Files.isReadable(automationFile))) {
                OLogger.debug("PatchObject::createPatchObject() automation file " +
                              automationFileName +
                              " does not exist or is not readable");
            }

            if (applyAutomationFile == null ||
                (!Files.exists(applyAutomationFile) || !Files.isReadable(applyAutomationFile))) {
                OLogger.debug("PatchObject::createPatchObject() apply_automation file " +
                              applyAutomationFileName +
                              " does not exist or is not readable");
            }

            if (rollbackAutomationFile == null ||
                (!Files.exists(rollbackAutomationFile) || !Files.isReadable(rollbackAutomationFile))) {
                OLogger.debug("PatchObject::createPatchObject() rollback_automation file " +
                              rollbackAutomationFileName +
                              " does not exist or is not readable");
            }

            // Both files switch to the extension-less names even if only one XML file is missing,
            // so an actions.xml is never paired with a plain inventory file.
            if ((actionFile == null || !Files.exists(actionFile)) ||
                (inventoryFile == null || !Files.exists(inventoryFile))) {
                actionsFileName = getActionWithOutXMLFilePath(patchLocation);
                inventoryFileName =
                        getInventoryWithOutXMLFilePath(patchLocation);
                OLogger.debug(
                    new StringBuffer("PatchObject::createPatchObject() now looks for the actions file " +
                                     actionsFileName));
                OLogger.debug(
                    new StringBuffer("PatchObject::createPatchObject() now looks for the inventory file " +
                                     inventoryFileName));

                actionFile =
                        WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
                inventoryFile =
                        WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
            }

            // From here a failure either loads an installed one-off from inventory/filemap and
            // returns, or builds a diagnostic message and throws IllegalAccessException.
            if (actionFile == null || !Files.exists(actionFile) ||
                !Files.isReadable(actionFile) ||
                inventoryFile == null || !Files.exists(inventoryFile) ||
                !Files.isReadable(inventoryFile)) {

                //patchLocation is from ORACLE_HOME/inventory/oneoffs/{PATCHID}
                StringBuffer buff = new StringBuffer(OPatchEnv.getOracleHome());
                buff.append(File.separator);
                buff.append("inventory");
                buff.append(File.separator);
                buff.append("oneoffs");
                // Applies when the location lies under the home's inventory/oneoffs area and an
                // inventory/filemap directory exists. The last path segment is then taken as the
                // patch ID, so a location ending in oneoffs/12345 gives 12345.
                if (patchLocation.startsWith(buff.toString())) {
                    buff = new StringBuffer(OPatchEnv.getOracleHome());
                    buff.append(File.separator);
                    buff.append("inventory");
                    buff.append(File.separator);
                    buff.append("filemap");
                    Path fMap =
                        WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
                    OLogger.log(OLogger.FINE,
                                "Loading the information from inventory/filemap.");
                    if ( Files.exists(fMap) &&
                        Files.isDirectory(fMap)){
                        // A trailing separator is removed first; otherwise the last segment would
                        // be empty.
                        if (patchLocation.endsWith(File.separator)) {
                            patchLocation =
                                    patchLocation.substring(0, patchLocation.length() -
                                                            1);
                        }
                        int index = patchLocation.lastIndexOf(File.separator);
                        String patchID = "";
                        if (index != -1) {
                            patchID = patchLocation.substring(index + 1);
                            // now we should load from filemap.
                            loadOneOffFromInv(patchID);
                            // loadOneOffFromInv fills only the inventory and the component list,
                            // so the fields set later in this method, patchLocation included, stay
                            // at their defaults.
                            return;
                        }
                        // Reached only when the location contains no separator at all.
                        throw new IllegalAccessException("Unable to load the " +
                                                         "patchObject from " +
                                                         "inventory/filemap");
                    }
                }
                // Check for Fusion Apps based patch
                boolean hasUw = false;
                // The directory listing looks for entries whose paths contain the patch
                // directory's name N in three forms: N_MW, objN.xml and uwN.xml. Only all three
                // together suggest a Fusion Applications layout.
                boolean hasObj = false;
                boolean hasSubMWDir = false;
                Path patchLocFile = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                String patchLocName =
                    patchLocFile.getFileName().toString();
                String subPatchLoc = "";
                try (
                DirectoryStream<Path> stream =
                    Files.newDirectoryStream(patchLocFile);) {
                    Iterator<Path> iterator = stream.iterator();
                    // An empty patch directory throws RuntimeException here. It is not an
                    // IOException, so it escapes the local catch, and the outer catch wraps it in
                    // a plain Exception.
                    if (!iterator.hasNext()) {
                        StringBuffer errorBuff =
                            new StringBuffer("No Patch exists,Please check. ");
                        RuntimeException er =
                            new RuntimeException(errorBuff.toString());
                        throw er;
                    }
                    while (iterator.hasNext()) {
                        String entry = iterator.next().toString();
                        if (entry.indexOf(patchLocName + "_MW") != -1) {
                            hasSubMWDir = true;
                            subPatchLoc = entry;
                        }
                        if (entry.indexOf("obj" + patchLocName + ".xml") !=
                            -1) {
                            hasObj = true;
                        }
                        if (entry.indexOf("uw" + patchLocName + ".xml") != -1) {
                            hasUw = true;
                        }
                    }
                } catch (IOException e) {
                    OLogger.debug(e.getMessage());
                }
                // Check whether we have one level down issue
                String parentDir = new File(patchLocation).getParent();
                // When the parent of the given location holds actions and inventory files, XML or
                // extension-less, the message points the user to the parent.
                boolean isOneLevelDown = false;
                if (parentDir != null) {
                    actionsFileName = getActionFilePath(parentDir);
                    inventoryFileName = getInventoryFilePath(parentDir);

                    Path pactionFile =
                        WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
                    Path pinventoryFile =
                        WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
                    if (Files.exists(pactionFile) &&
                        Files.exists(pinventoryFile)) {
                        isOneLevelDown = true;
                        parentDir =
                                WrapperFactory.getNioServiceWrapper().getPath(patchLocation).
                                getParent().toAbsolutePath().normalize().toString();
                    } else {
                        actionsFileName =
                                getActionWithOutXMLFilePath(parentDir);
                        inventoryFileName =
                                getInventoryWithOutXMLFilePath(parentDir);

                        pactionFile =
                                WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
                        pinventoryFile =
                                WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
                        if (Files.exists(pactionFile) && Files.exists(pinventoryFile)) {
                            isOneLevelDown = true;
                            parentDir =
                                    WrapperFactory.getNioServiceWrapper().getPath(patchLocation).
                                    getParent().toAbsolutePath().normalize().toString();
                        }
                    }
                }

                StringBuffer errorMsg =
                    new StringBuffer("PatchObject constructor: ");
                // Both files are named. If both exist, one of them is unreadable, and the message
                // says so. Otherwise the FA sub-directory hint comes first, then the
                // one-level-down hint, and finally a plain message that the files do not exist.
                if (actionFile != null && inventoryFile != null) {
                    if (Files.exists(actionFile) &&
                        Files.exists(inventoryFile)) {
                        if (!Files.isReadable(actionFile) ||
                            !Files.isReadable(inventoryFile)) {
                            errorMsg.append("Input file \"");
                            errorMsg.append(actionFile);
                            errorMsg.append("\" or \"");
                            errorMsg.append(inventoryFile);
                            errorMsg.append("\" is not readable.");
                        }
                    } else {
                        boolean isFAPatch = false;
                        // The FA hint is given only when all three markers were found and the _MW
                        // sub-directory holds both XML metadata files.
                        if (hasUw && hasObj && hasSubMWDir) {
                            String faActionFileName =
                                getActionFilePath(subPatchLoc);
                            String faInventoryFileName =
                                getInventoryFilePath(subPatchLoc);
                            Path faActionFile =
                                WrapperFactory.getNioServiceWrapper().getPath(faActionFileName);
                            Path faInventoryFile =
                                WrapperFactory.getNioServiceWrapper().getPath(faInventoryFileName);
                            if (Files.exists(faActionFile) &&
                                Files.exists(faInventoryFile)) {
                                isFAPatch = true;
                            }
                        }
                        if (isFAPatch) {
                            errorMsg.append("This is FA patch. " +
                                            "Please point patch location to " +
                                            "sub-dir \"");
                            errorMsg.append(subPatchLoc);
                            errorMsg.append("\" which is an patch " +
                                            "singleton.");
                        } else if (isOneLevelDown) {
                            errorMsg.append("Current patch location is one-level down. " +
                                            "Please point patch location to " +
                                            "\"");
                            errorMsg.append(parentDir);
                            errorMsg.append("\" and retry.");
                        } else {
                            errorMsg.append("Input file \"");
                            errorMsg.append(actionFile);
                            errorMsg.append("\" or \"");
                            errorMsg.append(inventoryFile);
                            errorMsg.append("\" does not exist.");
                        }
                    }
                } else {
                    errorMsg.append("Input file is null");
                }
                // Every diagnostic branch ends here; the outer catch rethrows this as a new
                // IllegalAccessException with the same message.
                throw new IllegalAccessException(errorMsg.toString());
            }

            // deploy.xml, sequence.xml, maintenance_alias.xml and file-mapping.xml are optional.
            // Missing or unreadable ones are only logged here, and each loader below skips a
            // missing file.
            String deployFilePath = getDeployFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the deploy file " +
                                 deployFilePath));

            String interviewFilePath = getInterviewFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the interview file " +
                                 interviewFilePath));


            String maintenanceAliasFileLocation =
                getMaintenanceAliasFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the maintenance alias file " +
                                 maintenanceAliasFileLocation));

            // A null Path from the wrapper is logged and stored as is; the loaders treat null like
            // a missing file.
            Path deployFile = WrapperFactory.getNioServiceWrapper().getPath(deployFilePath);
            if (deployFile != null) {
                if (!Files.exists(deployFile)){
                    OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                                  deployFilePath + " does not exist");
                }
                if (!Files.isReadable(deployFile)){
                    OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                                  deployFilePath + " unreadable");
                }

            } else {
                OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                              deployFilePath + " (File object null)");
            }

            Path interviewFile = WrapperFactory.getNioServiceWrapper().getPath(interviewFilePath);
            if (interviewFile != null) {
                if (!Files.exists(interviewFile)){
                    OLogger.debug("PatchObject::createPatchObject() interview file " +
                                  interviewFilePath +
                                  " does not exist or is not readable");
                }
                if (!Files.isReadable(interviewFile)){
                    OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                                  interviewFilePath + " unreadable");
                }

            } else {
                OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                              interviewFilePath + " (File object null)");
            }

            Path maintenanceAliasFilePath =
                WrapperFactory.getNioServiceWrapper().getPath(maintenanceAliasFileLocation);
            if (maintenanceAliasFilePath != null) {
                if (!Files.exists(maintenanceAliasFilePath)){
                    OLogger.debug("PatchObject::createPatchObject() maintenance alias file " +
                                  maintenanceAliasFilePath +
                                  " does not exist or is not readable");
                }

                if (!Files.isReadable(maintenanceAliasFilePath)) {
                    OLogger.debug("PatchObject::createPatchObject() maintenance alias file " +
                                  maintenanceAliasFilePath + " unreadable");
                }

            } else {
                OLogger.debug("PatchObject::createPatchObject() maintenance alias file " +
                              maintenanceAliasFilePath + " (File object null)");
            }

            String fileMappingFilePathStr =
                getFileMappingPath(patchLocation);
            OLogger.debug(
                "PatchObject::createPatchObject() looks for the file-mapping file: " +
                fileMappingFilePathStr);

            Path fileMappingFilePath = WrapperFactory.getNioServiceWrapper().getPath(fileMappingFilePathStr);

            if (fileMappingFilePath != null) {
                if (!Files.exists(fileMappingFilePath))
                    OLogger.debug("PatchObject::createPatchObject() file-mapping file: " +
                                  fileMappingFilePathStr + " does not exist");
                else if (!Files.isReadable(fileMappingFilePath))
                    OLogger.debug("file-mapping.xml exists but not readable: " +
                                  fileMappingFilePathStr);
            } else {
                OLogger.debug("file-mapping Path is null: " +
                              fileMappingFilePath);
            }

            // The resolved paths are stored only now, after the required files were found.
            this.deployFile = deployFile;
            this.interviewFile = interviewFile;
            this.maintenanceAilasFilePath = maintenanceAliasFilePath;
            this.fileMappingFilePath = fileMappingFilePath;
            this.actionFile = actionFile;
            this.inventoryFile = inventoryFile;
            this.padFile = padFile;

            // ParserObjects are appended in the order apply, rollback, generic automation; a null
            // parse result is skipped.
            if (applyAutomationFile != null &&
                Files.exists(applyAutomationFile)) {
                ParserObject applyParserObject =
                    OPatchVersionSpecific.loadAutomationFile(applyAutomationFile);
                if (applyParserObject != null)
                    parserObjects.add(applyParserObject);
            }

            if (rollbackAutomationFile != null &&
                Files.exists(rollbackAutomationFile)) {
                ParserObject rollbackParserObject =
                    OPatchVersionSpecific.loadAutomationFile(rollbackAutomationFile);
                if (rollbackParserObject != null)
                    parserObjects.add(rollbackParserObject);
            }

            if (automationFile != null && Files.exists(automationFile)) {
                ParserObject automationParser =
                    OPatchVersionSpecific.loadAutomationFile(automationFile);
                if (automationParser != null)
                    parserObjects.add(automationParser);
            }

            // Must come before loadExternalJars, which derives the oext.jar path from this field.
            this.patchLocation = patchLocation;


            loadExternalJars();
            // Parsed before the actions file and before every step below that reads the patch ID,
            // type, language or application directories.
            loadInventoryFile();
            loadDeployFile();
            loadInterviewFile();
            loadMaintenanceAliasFile();
            // For patches inside the home, Rules may skip recording checksum.xml. getChecksumList
            // then finds no file and returns the empty array.
            if (insideOH && Rules.shouldSkipLoadChecksumXmlForOHPatches()) {
                // note: checksumFile will not be used in this case
            } else {
                setChecksumFile(checksumFile);
            }
            // Application directories switch both this patch and the whole environment to sparse
            // copy.
            if (patchInventory.applicationDirs.size() > 0) {
                setSparseCopy(true);
                OPatchEnv.setSparseCopy(true);
                if (!insideOH) {
                    // The first such patch sets the environment's application version from its
                    // unique ID. A numeric ID is stored as its absolute value, so -42 becomes 42,
                    // and a non-numeric ID is stored as is. Once set, the value is reused for
                    // later patches.
                    if (OPatchEnv.getApplicationVersion() == null) {
                        String upi = getPatchUniqID();
                        try {
                            OPatchEnv.setApplicationVersion((Math.abs(Long.parseLong(upi)) +
                                                             ""));
                        } catch (NumberFormatException e) {
                            OPatchEnv.setApplicationVersion(upi);
                        }
                    }
                    applicationVersion = OPatchEnv.getApplicationVersion();
                }
                // Outside apply and napply sessions, each application directory's current version
                // is the suffix of its latest file whose name starts with latest-ptr-; a file
                // latest-ptr-7 gives 7.
                if (!OPatchEnv.isApplyOrNApplySession() &&
                    !OPatchEnv.isNApplySDKSession()) {
                    for (Object applicationDirObj : getApplicationDirs()) {
                        String applicationDir = (String)applicationDirObj;
                        Path latestPtrFile =
                            OPatchEnv.getLatestFileWtihStartString(oracleHomePath,
                                                                   applicationDir,
                                                                   "latest-ptr-");
                        String applicationVersion = "";
                        if (latestPtrFile != null) {
                            applicationVersion =
                                    latestPtrFile.getFileName().toString().substring("latest-ptr-".length());
                        }
                        currentAppVerDirs.put(applicationDir,
                                              applicationVersion);
                    }
                }
            }

            // Inside the home, patch files are taken from the rollback directory named by the
            // cooked ID; otherwise from the files directory of the patch location.
            // getCookedPatchID needs the inventory, which is loaded by now.
            String patchFilesLocation = null;
            if (insideOH) {
                String cookedID = getCookedPatchID();
                patchFilesLocation =
                        OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedID);
            } else {
                patchFilesLocation =
                        OPatchEnv.getPatchFilesDirectoryPath(patchLocation);
            }

            // Parsing uses oextJarLoader, so loadExternalJars has to have run first.
            loadActionFile(patchFilesLocation);


            // Must come before loadFileMapping, which rejects composite patches that also carry
            // file-mapping metadata.
            if (patchInventory.constituentActiveField != null) {
                isComposite = true;
            }

            loadFileMapping();

            if (isComposite) {
                compositeFileLocation =
                        getCompositeFilePath(this.patchLocation);
            }

            // Copies the inventory's language onto each included component; excluded components
            // keep whatever they had.
            PatchComponent[] pc = getIncludedPatchComponents();


                for ( int i = 0; i < pc.length; i++ )
                {
                    PatchComponent indivPC = pc[i];
                    indivPC.setLanguage(getPatchInventory().getPatchLanguage());
                }

            // Snowball patches flag every copy and delete action as a snowball action, those of
            // excluded components included.
            String patchType = getPatchType();
            if (patchType.equals("snowball")) {
                ListIterator cas = getAllCopyActions();
                while (cas.hasNext()) {
                    CopyAction copyAction = (CopyAction)cas.next();
                    copyAction.setSnowBallCopyAction(true);
                }

                ListIterator das = getAllDeleteActions();
                while (das.hasNext()) {
                    DeleteAction deleteAction = (DeleteAction)das.next();
                    deleteAction.setSnowBallDeleteAction(true);
                }
            }

            // Each action gets a back reference to this object.
            for (PatchAction action : getAllActions()){
                action.setPatchObject(this);
            }

            // A product validation failure is a plain RuntimeException and reaches the caller
            // wrapped in an Exception by the catch below. An in-house validation failure is
            // rethrown unchanged as PatchValidationException.
            doProductValidation();
            doInHousePatchValidation();
        } catch (Exception e) {
            // IllegalAccessException is recreated with its message only. SymbolFailureException
            // and PatchValidationException pass through unchanged. An exception with a cause
            // becomes an Exception whose message starts with Unexpected error and which carries
            // that cause. Anything else is wrapped with its own stack trace.
            if (e instanceof IllegalAccessException)
                throw new IllegalAccessException(e.getMessage());
            else if (e instanceof SymbolFailureException) {
                throw e;
            }else if (e instanceof PatchValidationException) {
                throw e;
            }else if (e.getCause() != null){
                throw new Exception("Unexpected error : \n" +
                    e.getCause().toString(), e.getCause());
            }else{
                Exception exception = new Exception(e);
                exception.setStackTrace(e.getStackTrace());
                throw exception;
            }
        }
    }

    /*
    Validation of Product family
    1. If Patch specified is for Fusion Apps
       a) Validate whether actions for each of the componnets is of type copy or delete only
       b) if patch is for tranlatable product it should not contain any other language other than EN
       c).Validate file versions for each file for each component of the patch
       d) Validate Patch Model, patch type
             */
    protected void doProductValidation() throws RuntimeException {
        // Only patches whose product family is fusionapps, in any case, are checked. All problems
        // are gathered first, so one RuntimeException, prefixed with the patch ID, lists every one
        // of them; the same text is printed.
        StringBuffer buff = new StringBuffer("PatchObject::doProductValidation()");
        OLogger.debug(buff);

        PatchInventory pInv = this.getPatchInventory();
        StringBuffer errBuff = new StringBuffer("");
        StringBuffer patchBuff = new StringBuffer("Patch \"" + this.getOriginalPatchID() + "\":\n");

        if (pInv.productFamily.equalsIgnoreCase("fusionapps")) {
            // For a fusionAap based Patch
            // check whether It has overlay or not
            String patchType = this.getPatchType();

            if (patchType.equals("snowball")) {
                //check whether there are ovelays for this patch or not
                String[] overlay = pInv.getOverLayOneOffs();
                if (overlay != null && overlay.length != 0) {
                    errBuff.append(
                            "Fusion Applications patch cannot have overlay definitions.\n");
                }

            }


            // Stops at the first action that is neither a copy nor a delete, so that message
            // appears at most once.
            PatchAction[] pActions = this.getPatchActions();
            for (int i = 0; i < pActions.length; i++) {
                if ((!(pActions[i] instanceof CopyAction)) &&
                        (!(pActions[i] instanceof DeleteAction))) {
                    errBuff.append(
                            "Patch cannot have any other actions apart from copy and delete action(s).\n");
                    break;
                }
            }

            // If product is Translatable , check for the patch language
            if (pInv.isTranslatable()) {
                // Only a translatable product is checked, and its patch language must be exactly
                // en.
                if (!pInv.getPatchLanguage().equals("en")) {
                    errBuff.append(
                            "Base patch cannot support any other language apart from \"en\".\n");

                }

            }

            // A loop for checking file version
            // if patch type is snowball , validate that every copy action
            // has a non-empty file version

            if (patchType.equals("snowball")) {
                // This message is appended once for each copy action without a version, so it can
                // repeat in the final text.
                ListIterator cas = getAllCopyActions();
                while (cas.hasNext()) {
                    CopyAction a = (CopyAction)cas.next();
                    String ver = a.getFileVersion();
                    if (ver == null || ver.equals("")) {
                        errBuff.append(
                                "Some (or) all copy actions of this patch do not have file versions.\n");
                    }
                }

            }
            // Now check its patchmodel
            String patchModel = pInv.getPatchModel();
            // Any patch model other than snowball is rejected, whatever the patch type.
            if (!patchModel.equals("snowball")) {
                errBuff.append("Patch does not have a valid patching model.\n");
            }

            // Check for the patch type
            if (!(patchType.equals("snowball") || patchType.equals("singleton"))) {
                // Only the snowball and singleton patch types pass.
                errBuff.append("Patch does not have a valid patch type.\n");
            }
        }

        // An empty buffer means every check passed.
        if (!(errBuff.toString().equals(""))) {
            String msg = (patchBuff.toString() + errBuff.toString());
            OLogger.println(msg);
            throw new RuntimeException(msg);
        }
    }

    protected void doInHousePatchValidation() throws PatchValidationException {
        // Asks the OPS support services whether this is an in-house testing patch with a UPI, and
        // stops the load with PatchValidationException if it is.
        if (OPS.INSTANCE.getSupportServices().isInHouseTestingPatchWithUPI(this)) {
            String msg = "Patch \"" + this.getOriginalPatchID() + "\" is an Oracle internal product development " +
                    "patch; it should not be installed on customer " +
                    "systems. Oracle customers should contact " +
                    "support for a replacement patch";
            throw new PatchValidationException(msg);
        }
    }

    /**
     *
     * This method will load the metadata information for the ChecksumEntity
     * from the given checksum stream.
     *
     */
    public void loadChecksumStream(InputStream checkStream) throws Exception {
        // Replaces any checksum entities loaded before; parse errors propagate unchanged.
        try {

            Document checksumDocument =
                PatchObjectUtil.parseXMLFile(checkStream);

            // Get checksum object
            ChecksumEntity[] ckObject =
                PatchObjectUtil.getContentChecksum(checksumDocument);

            // set the checksum object internally

            cke = ckObject;
        } catch (Exception e) {
            throw e;
        }


    }

    /**
     *
     * This method will load the metadata information for the Deploy
     * from the given deploy stream.
     *
     */
    public void loadDeployStream(InputStream deployStream) throws Exception {
        // Replaces the deploy data from the stream; parse errors propagate unchanged.
        try {

            Document deployDocument = PatchObjectUtil.parseXMLFile(deployStream);

            // Get deploy object
            OPatchFmwDS.DeployDS[] dsObject = PatchObjectUtil.getContentDeploy(deployDocument);

            // set the Deploy object internally

            deployDsObj = dsObject;

        } catch (Exception e) {
            throw e;
        }


    }

    /**
     *
     * @param inventoryStream - Inventory stream
     * @param actionsStream   - actions stream
     * @param oextJarStream   - oextJarstream
     * @throws Exception
     */
    public PatchObject(InputStream inventoryStream, InputStream actionsStream,
                       InputStream oextJarStream) throws Exception {
        // Builds a patch from streams, without a location: the file paths stay null,
        // getPatchLocation reports the bare separator, and the actions parser gets an empty patch
        // files location. Unlike createPatchObject, no deploy, interview, alias, checksum or
        // file-mapping data is read and no validation runs.
        try {
            actionFile = null;
            inventoryFile = null;
            patchLocation = null;

            Document iDocument = PatchObjectUtil.parseXMLFile(inventoryStream);

            // Get Inventory object
            patchInventory = PatchObjectUtil.getContentInventory(iDocument);

            // get oext jar

            if (oextJarStream != null) {
                // A JarClassLoader is built only when an oext.jar stream is given; it must exist
                // before the actions are parsed.
                JarClassLoader jarLoader = new JarClassLoader(oextJarStream);
                if (jarLoader != null) {
                    hasExternalJar = true;
                    oextJarLoader=jarLoader;
                }
            }

            // Parse action file
            ActionsFileParser afp =
                    new ActionsFileParser(actionsStream, oextJarLoader, "",
                                          this);
            // The parsed components replace componentList.
            componentList = afp.parseActionsContent();
            
            // set internal booleans
            ListIterator pluginInformation = getAllPluginActions();
            
            // Sets the SQL, online and portal flags from the plugin actions of every component;
            // the flags are only turned on, never off.
            while (pluginInformation.hasNext())
            {
                	Object ob=pluginInformation.next();
                	PatchAction pa=(PatchAction)ob;
                	if( pa instanceof sqlAction || pa instanceof sqlprocAction)
                		isSqlRelatedActions=true;
                	if( pa instanceof hotpatchAction )
                		isOnlinePatch=true;
                	if( pa instanceof portalAction )
                		isPortalPatch=true;
                	
            }
            
         
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Load inventory File for the patch
     *
     * @throws Exception
     */
    private void loadInventoryFile() throws Exception {
        try {
            Document document = PatchObjectUtil.parseXMLFile(inventoryFile);

            //Get PatchInventory Object
            patchInventory = PatchObjectUtil.getContentInventory(document);
            // The environment's non-rollbackable switch overrides the patch's own metadata.
            if (OPatchEnv.isNonrollbackable()) {
                patchInventory.setNotRollbackable(true);
            }

        } catch (Exception e) {

            OLogger.debug(new StringBuffer(
                    "PatchObject::loadInventoryFile() returns exception"));
            OLogger.error("OUI-67022", new Object[] { e.getMessage() });
            throw e;
        }

    }

    /**
     *
     *  @throws Exception
     */
    private void loadDeployFile() throws Exception {

        // A missing deploy.xml is normal and leaves the empty array. A directory at that path, or
        // a parse failure, is logged as OUI-67022 and thrown.
        if (deployFile != null && Files.exists(deployFile)) {
            if (Files.isDirectory(deployFile)) {
                OLogger.debug(new StringBuffer(
                        "PatchObject::loadDeployFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { "Deploy file of the patch is a directory." });
                throw new Exception("Deploy file of the patch is a directory.");
            }

            try {
                Document document = PatchObjectUtil.parseXMLFile(deployFile);

                // Get deploy object
                OPatchFmwDS.DeployDS[] dsObject = PatchObjectUtil.getContentDeploy(document);

                // set the deploy object internally

                deployDsObj = dsObject;

            } catch (Exception e) {

                OLogger.debug(new StringBuffer(
                        "PatchObject::loadDeployFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { e.getMessage() });
                throw e;
            }
        }

    }

    /**
     *
     *  @throws Exception
     */
    private void loadInterviewFile() throws Exception {

        // Same rules as loadDeployFile, applied to the interview context variables.
        if (interviewFile != null && Files.exists(interviewFile)) {
            if (Files.isDirectory(interviewFile)) {
                    OLogger.debug(new StringBuffer(
                            "PatchObject::loadInterviewFile() returns exception"));
                    OLogger.error("OUI-67022", new Object[] { "Interview file of the patch is a directory." });
                    throw new Exception("Interview file of the patch is a directory.");
            }

            try {
                Document document =
                        PatchObjectUtil.parseXMLFile(interviewFile);

                // Get Interview object
                InterviewContextVar[] icv =
                        PatchObjectUtil.getContentInterview(document);

                // set the interview object internally

                interviewObj = icv;

            } catch (Exception e) {

                OLogger.debug(new StringBuffer(
                        "PatchObject::loadInterviewFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { e.getMessage() });
                throw e;
            }
        }

    }

    /**
     *
     *  @throws Exception
     */
    private void loadMaintenanceAliasFile() throws Exception {

        // Same rules as loadDeployFile; when the file is absent, maintenanceAliasKeys stays null.
        if (maintenanceAilasFilePath != null && Files.exists(maintenanceAilasFilePath)) {
            if (Files.isDirectory(maintenanceAilasFilePath)) {
                    OLogger.debug(new StringBuffer(
                            "PatchObject::loadMaintenanceAliasFile() returns exception"));
                    OLogger.error("OUI-67022", new Object[] { "Maintenance alias file of the patch is a directory." });
                    throw new Exception("Maintenance alias file of the patch is a directory.");
            }

            try {
                maintenanceAliasKeys = 
                        PatchObjectUtil.getContentMaintenanceAlias(maintenanceAilasFilePath);

            } catch (Exception e) {

                OLogger.debug(new StringBuffer(
                        "PatchObject::loadMaintenanceAliasFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { e.getMessage() });
                throw e;
            }
        }

    }

    /**
     * Load the actions file content into the component list
     *
     * @exception Exception
     */
    private void loadActionFile(String patchFilesLocation) throws Exception {
        // Replaces componentList with the parsed components, then derives the SQL, online and
        // portal flags in the same way as the stream constructor.
        try {

            // Parse action file
            ActionsFileParser afp =
                new ActionsFileParser(actionFile, oextJarLoader, patchFilesLocation, this);
            componentList = afp.parseActionsContent();
            
            ListIterator pluginInformation = getAllPluginActions();
            
            while (pluginInformation.hasNext())
            {
                	Object ob=pluginInformation.next();
                	PatchAction pa=(PatchAction)ob;
                	if( pa instanceof sqlAction || pa instanceof sqlprocAction)
                		isSqlRelatedActions=true;
                	if( pa instanceof hotpatchAction )
                		isOnlinePatch=true;
                	if( pa instanceof portalAction )
                		isPortalPatch=true;
                	
            }
           
        } catch (Exception e) {
            OLogger.debug(new StringBuffer(
                    "PatchObject::loadActionFile() returns exception"));
            throw e;
        }

    }

    private ChecksumEntity [] loadChecksumFile(Path checksum) throws Exception
    {
    	// Stores the loaded entities in cke as well as returning them, so getChecksumList keeps
    	// the result.
    	cke = PatchObjectUtil.loadChecksumFile(checksum);
    	return cke;
    }

    /**
     * If there are any external jars ,
     * load them through classloader
     */
    private void loadExternalJars() {

        // Reads the patchLocation field, so it must run after createPatchObject stores the
        // location. An absent oext.jar leaves the loader and the flag untouched.
        String jarLocation = PatchObject.getExternalJarFilePath(patchLocation);


        // resolve the jar location to a Path
        Path jarFile = WrapperFactory.getNioServiceWrapper().getPath(jarLocation);

        // Check if the file exists in the given place
        if (Files.exists(jarFile)) {
            JarClassLoader jarLoader = new JarClassLoader(jarLocation);
            if (jarLoader != null) {
                hasExternalJar = true;
                oextJarLoader=jarLoader;
            }

        }


        return;

    }

    private void loadFileMapping() throws Exception{

        Path filemapPath = fileMappingFilePath;
        
        // Absent file-mapping metadata is normal and leaves the patch non-CBCC. A directory at
        // that path, or file-mapping on a composite patch, throws. A parse failure is only logged
        // as a warning, which leaves patchFileMapping null and isCbccPatch false.
        if( filemapPath != null && Files.exists(filemapPath )){
        	
               if (Files.isDirectory(filemapPath)) {
            	       OLogger.error("OUI-67022", new Object[] {
                            "file-mapping metadata is a directory."});
                       throw new Exception("file-mapping metadata is a directory.");
               }
              
               if ( this.isComposite ) {
                       throw new Exception("Invalid patch (" + this.getPatchID() + "): composite with file-mapping metadata.");
               }
               try {

                       Document document = PatchObjectUtil.parseXMLFile(filemapPath);

                       //Get FileMapping Object
                       patchFileMapping = PatchObjectUtil.getContentFileMapping(document,this);
                       isCbccPatch = true;
               }catch ( Exception e ) {
                       OLogger.justlog(OLogger.WARNING, "OUI-67022");
               }
               return;
       } else 
       {
               return;
       }

    }

    /**
     *
     * @return iterator over copy actions
     */
    private ListIterator getCopyActions(PatchComponent component) throws NullPointerException {
        // Each per-component helper returns an iterator over the component's own list, or over the
        // shared empty list for a null component.
        if (component == null)
            return emptyList.listIterator();
        return (component.getCopyList()).listIterator();
    }

    /**
     *
     * @return iterator over delete actions
     */
    private ListIterator getDeleteActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getDeleteList()).listIterator();
    }

    /**
     *
     * @return iterator over jar actions
     */
    private ListIterator getJarActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getJarList()).listIterator();
    }

    /**
     *
     * @return iterator over deletejar actions
     */
    private ListIterator getDeleteJarActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getDeleteJarList()).listIterator();
    }

    /**
     *
     * @return iterator over archive actions
     */
    private ListIterator getArchiveActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getArchiveList()).listIterator();
    }

    /**
     *
     * @return iterator over make actions
     */
    private ListIterator getMakeActions(PatchComponent component) {
        if (component == null)
            return emptyList.listIterator();
        return (component.getMakeList()).listIterator();
    }

    /**
     *
     * @return iterator over stringsubs actions
     */
    private ListIterator getStringSubsActions(PatchComponent component) {
        if (component == null)
            return emptyList.listIterator();
        return (component.getStringSubsList()).listIterator();
    }

    /**
     *
     * @return iterator over plugin and external plugin actions
     */
    private ListIterator getPluginActions(PatchComponent component) {
        if (component == null)
            return emptyList.listIterator();

        // Plugin actions first, then external plugin actions, copied into a new list so the
        // iterator does not change the component's own lists.
        LinkedList list = new LinkedList(component.getPluginList());
        list.addAll(component.getExternalPluginList());

        return list.listIterator();
    }

    /**
    *
    * @return array of immediate executable patch actions
    */
    private PatchAction[] getAllImmediateExecutableActions(PatchComponent patchComponent ) {

        PatchAction[] paArray = getAllActions(patchComponent);
        PatchAction[] paImmediateExecArr = null;

        ArrayList interPatchActions = new ArrayList();

        for (int i = 0; i < paArray.length; i++) {
            PatchAction pa = paArray[i];
            if (pa.isExecutionDelayed() == false) {
                interPatchActions.add(pa);
            }
        }
        paImmediateExecArr = new PatchAction[interPatchActions.size()];
        interPatchActions.toArray(paImmediateExecArr);
        return paImmediateExecArr;
    }

    /**
     * Concatenates the component's nine typed lists, copies the PatchAction entries into an array
     * sized by actionsSize, and sorts it by PatchAction's natural order. Arrays.sort on objects is
     * stable, so equal actions keep the order copy, jar, archive, make, plugin, delete,
     * delete-jar, string-subs, external plugin.
     */
    private PatchAction[] getAllActions(PatchComponent patchComponent) {

        int size = 0;

        if (patchComponent == null) return (PatchAction[]) (PatchAction[]) emptyList.toArray(new PatchAction[size]);

        size = patchComponent.actionsSize();

        PatchAction[] arrPatchAction = new PatchAction[size];

        LinkedList copyActions = patchComponent.getCopyList();
        LinkedList jarActions = patchComponent.getJarList();
        LinkedList archiveActions = patchComponent.getArchiveList();
        LinkedList makeActions = patchComponent.getMakeList();
        LinkedList pluginActions = patchComponent.getPluginList();
        LinkedList deleteActions = patchComponent.getDeleteList();
        LinkedList deleteJarActions = patchComponent.getDeleteJarList();
        LinkedList stringSubsActions = patchComponent.getStringSubsList();
        LinkedList externalPluginActions =
            patchComponent.getExternalPluginList();


        // combine list of different actions into internal list
        LinkedList allActions = new LinkedList();
        allActions.addAll(copyActions);
        allActions.addAll(jarActions);
        allActions.addAll(archiveActions);
        allActions.addAll(makeActions);
        allActions.addAll(pluginActions);
        allActions.addAll(deleteActions);
        allActions.addAll(deleteJarActions);
        allActions.addAll(stringSubsActions);
        allActions.addAll(externalPluginActions);

        ListIterator listIterator = allActions.listIterator();
        int index = 0;
        while (listIterator.hasNext()) {
            Object obj = listIterator.next();
            if (obj instanceof PatchAction) {
                PatchAction pa = (PatchAction)obj;
                arrPatchAction[index++] = (PatchAction)obj;
            }
        }
        Arrays.sort(arrPatchAction);
        return arrPatchAction;

    }

    /**
     * getAllActions collects the actions of all components of the patch
     * @return sorted array of patch actions
     */
    public PatchAction[] getAllActions() throws NullPointerException {

        // actions size is required to construct an array of patchActions of size n
        ListIterator iter=componentList.listIterator();
        // Counts the actions of every component to size the array, then collects them type by type
        // across all components, excluded ones included, and sorts them by PatchAction's natural
        // order. The plugin iterator also covers external plugin actions.
        int size=0;
        while (iter.hasNext())
        {
            Object obj= iter.next();
            if ( !(obj instanceof PatchComponent))
            {
                continue;
            }
            PatchComponent pc=(PatchComponent)obj;
            size +=pc.actionsSize();
        }
        PatchAction[] actions = new PatchAction[size];
        ListIterator copyList = getAllCopyActions();
        ListIterator archiveList = getAllArchiveActions();
        ListIterator jarList = getAllJarActions();
        ListIterator makeList = getAllMakeActions();
        ListIterator pluginList = getAllPluginActions();
        ListIterator deleteList = getAllDeleteActions();
        ListIterator deleteJarList = getAllDeleteJarActions();
        ListIterator stringSubsList = getAllStringSubsActions();

        int index = 0;
        while (copyList.hasNext()) {

            Object obj = copyList.next();
            if (obj instanceof CopyAction) {
                CopyAction ca = (CopyAction)obj;
                actions[index++] = ca;
            }


        }

        while (jarList.hasNext()) {

            Object obj = jarList.next();
            if (obj instanceof JarAction) {
                JarAction ja = (JarAction)obj;
                actions[index++] = ja;
            }
        }

        while (archiveList.hasNext()) {
            Object obj = archiveList.next();
            if (obj instanceof ArchiveAction) {
                ArchiveAction ar = (ArchiveAction)obj;
                actions[index++] = ar;
            }
        }

        while (makeList.hasNext()) {
            Object obj = makeList.next();
            if (obj instanceof MakeAction) {
                MakeAction ma = (MakeAction)obj;
                actions[index++] = ma;
            }
        }

        while (stringSubsList.hasNext()) {
            Object obj = stringSubsList.next();
            if (obj instanceof StringSubsAction) {
                StringSubsAction ssa = (StringSubsAction)obj;
                actions[index++] = ssa;
            }

        }

        while (pluginList.hasNext()) {
                Object obj = pluginList.next();
                actions[index++] = (PatchAction)obj;


        }

        while (deleteList.hasNext()) {
            Object obj = deleteList.next();
            if (obj instanceof DeleteAction) {
                DeleteAction da = (DeleteAction)obj;
                actions[index++] = da;
            }

        }

        while (deleteJarList.hasNext()) {
            Object obj = deleteJarList.next();
            if (obj instanceof DeleteJarAction) {
                DeleteJarAction dja = (DeleteJarAction)obj;
                actions[index++] = dja;
            }
        }
        
        // sort actions
        Arrays.sort(actions);

        return actions;
    }

    // get all applied actions of the included components
    public PatchAction[] getAllIncludedActions() {
    
    // loop across component list
        ListIterator iter=componentList.listIterator();
        // Skips excluded components and actions that were not applied successfully. It keeps
        // component order and does no final sort, unlike getAllActions.
        ArrayList actions=new ArrayList();
        while(iter.hasNext())
        {
            Object obj=iter.next();
            if (! (obj instanceof PatchComponent)) continue;

            PatchComponent pc=(PatchComponent)obj;
            if (pc.isExcluded()) continue;
            
            PatchAction[] pActions=pc.getAllActions();
            for(int i=0;i<pActions.length;i++)
            {
                if(pActions[i].isAppliedOK())
                {
                    actions.add(pActions[i]);
                }
            }
        }
        PatchAction[] actionsList=new PatchAction[actions.size()];
        actions.toArray(actionsList);

        return actionsList;
    }

    /**
     * Returns the copy actions of every component, excluded ones included;
     * getAllTruelyIncludedCopyActions is the variant that filters out exclusions.
     */
    public ListIterator getAllIncludedCopyActions() {
        // complete copyList
        return this.getAllCopyActions();
    }

    /**
     * Like getAllIncludedCopyActions, this returns the archive actions of all components.
     */
    public ListIterator getAllIncludedArchiveActions() {
        // complete archiveList
        return this.getAllArchiveActions();
    }

    /**
     * Collects the CopyAction entries of every component in list order. A NullPointerException,
     * such as from a component whose copy list is null, ends the walk and returns what was
     * gathered so far.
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
        // Walks getIncludedPatchComponents, so excluded components contribute nothing. The array
        // is rebuilt on each iteration with the same contents.
        LinkedList linkedList = new LinkedList();
        try
          {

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
     * Delete actions of non-excluded components only, with the same partial result on
     * NullPointerException.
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

    /**
     * Delete actions of all components, excluded ones included, in list order.
     */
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
     * Jar actions are not filtered by exclusion here, unlike the included delete and string-subs
     * variants.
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
        // As with jar actions, delete-jar actions of excluded components are included.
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
        // Archive actions of every component in list order, with the same partial result on
        // NullPointerException.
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
        // Collects every make action, then keeps one per group that MakeAction's compareTo treats
        // as equal by inserting into a TreeSet. The result comes out in that sort order, not in
        // the original order.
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

    /**
     * String substitution actions of every component, excluded ones included.
     */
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

    /**
     * String substitution actions of non-excluded components only, rebuilding the included array
     * on each iteration.
     */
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
     * Plugin then external plugin actions of each component, in component order, without type
     * checks or de-duplication.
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
        // Keeps only the plugin actions whose execution is not delayed; duplicates are kept.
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

    /**
     * Keeps delayed plugin actions once each, with contains, and so equals, deciding what counts
     * as a duplicate.
     */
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
     * Package-visible aliases that give other classes in this package the same all-component
     * iterators.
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

    /**
     * Copies the inventory's supported platforms in list order; an empty list gives an empty
     * array.
     */
    public Platform[] getPlatforms()
    {
        Platform[] platforms = new Platform[0];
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
        // Searches the sorted actions for the first one whose recorded line number matches, and
        // throws NoSuchElementException when none does.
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
        // Uses the first entry of getPatchComponents, excluded or not; a null first component or a
        // null name ends in RuntimeException.
        PatchComponent[] patchComps = this.getPatchComponents();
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
        // Same lookup as getTopLevelComponentName, for the version.
        PatchComponent[] patchComps = this.getPatchComponents();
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
     * A null argument is ignored and the current action kept; an accepted value is logged and
     * stored. The other five readme and script setters follow the same pattern.
     */
    public void setPostReadMeAction(PostReadMeAction postReadMeAction)
    {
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
     * The init script is optional, and existence is the whole test; readability is not checked.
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

        // Built from the raw inventory ID: the language is added for a translation, then the
        // formatted creation date when there is one. Patch 123 in language fr with formatted date
        // D gives 123_fr_D; a non-translation without a date gives 123. The PSE number never
        // appears, unlike in getPatchID.
        String formatTimeStamp = this.patchInventory.getFormatCreationDate();
        String patchID = this.patchInventory.patchID;

        String s = (formatTimeStamp != null) ? formatTimeStamp : "";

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
     * A patch is a no-op when it has no required components and every optional component is
     * excluded; a patch with no components at all counts as a no-op too.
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

    public void disableSystemCommandCheck()
    {
        checkSystemCommand = false;
    }

    // true when the given patch ID is one of the overlay one-offs of this patch
    protected boolean isOverlay(String patchID)
    {

        // Exact string match against the inventory's overlay one-offs; needs the inventory loaded.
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
     * True when the shared OracleHomeConflictMap's superset map has an entry for this patch ID
     * whose set contains the other patch's ID; a missing map or entry gives false.
     */
    protected boolean isSuperset(PatchObject po) 
    {
    	OracleHomeConflictMap oracleHomeCP = OracleHomeConflictMap.getInstance();
    	if (oracleHomeCP != null 
    			&& oracleHomeCP.getSupersetMap() != null
    			&& oracleHomeCP.getSupersetMap().containsKey(this.getPatchID())
    			&& ((Set) oracleHomeCP.getSupersetMap().get(this.getPatchID())).contains(po.getPatchID())) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Rebuilds the actions XML from raw entries: the outer tags, then for each included component
     * its own begin and end tags around the raw entries of its applied actions. A component
     * without a complete raw entry pair is left out entirely, tags included.
     */
    public String actionsToXML() {
        final StringBuffer buff = new StringBuffer();
        final String [] rawActionEntry = getRawActionEntry();
        final String beginOneoff = rawActionEntry[0];
        final String endOneoff   = rawActionEntry[1];
        final PatchComponent [] incComponents = getIncludedPatchComponents();
        buff.append(beginOneoff);
        buff.append("\n");
        for (int i = 0; i < incComponents.length; i++) {
            final PatchComponent incComponent = incComponents[i];
            final PatchAction [] appliedActions =
                getPatchActionsForComponent(incComponent);
            final String [] rawCmpEntry = incComponent.getRawActionEntry();
            String beginComp = "";
            String endComp   = "";
            if (rawCmpEntry != null) {
                if (rawCmpEntry[0] != null && rawCmpEntry[1] != null) {
                    beginComp = rawCmpEntry[0];
                    endComp   = rawCmpEntry[1];
                    buff.append("   ");
                    buff.append(beginComp);
                    buff.append("\n");
                    //keep track of list entries that we don't want to duplicate
                    TreeSet set = new TreeSet();
                    for (int j = 0; j < appliedActions.length; j++) {
                        final PatchAction action = appliedActions[j];
                        final boolean aOK = action.isAppliedOK();
                        if (aOK) {
                            // Make actions that compare equal are written once per component. The
                            // set is created anew for each component, so the same make can still
                            // appear under two components.
                            if (action instanceof MakeAction) {
                                MakeAction ma = (MakeAction)action;
                                if (set.contains(ma)) {
                                    continue;
                                }
                                set.add(ma);
                              } 
                              final String rawEntry =action.getRawActionEntry();
                              buff.append("      ");
                              buff.append(rawEntry);
                              buff.append("\n");
                            
                        }
                    }
                    buff.append("   ");
                    buff.append(endComp);
                    buff.append("\n");
                }
            }
        }
        buff.append(endOneoff);
        buff.append("\n");
        return buff.toString();
    }

    /**
     * True on the first de-duplicated make action that reports itself applicable for the home and
     * this patch's location.
     */
    public boolean hasApplicableMakeActions(String oracleHomePath) {
        String patchLocation = getPatchLocation();
        MakeAction [] makeActions = getAllMakeActionsNonDup();
        for (int i = 0; i < makeActions.length; i++) {
            MakeAction ma = makeActions[i];
            if (ma.applicable(oracleHomePath, patchLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One remote command per applicable de-duplicated make action, each followed by a newline; an
     * empty string when none applies.
     */
    protected  String getListOfMakeCmdsOnRemoteNodes(String oracleHomePath) {
        String patchLocation = getPatchLocation();
        MakeAction [] makeActions = getAllMakeActionsNonDup();
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < makeActions.length; i++) {
            MakeAction ma = makeActions[i];
            if (ma.applicable(oracleHomePath, patchLocation)) {
                buff.append(ma.getRemoteCommand(oracleHomePath, true));
                buff.append("\n");
            }
        }
        return buff.toString();
    }

    /**
     * Returns true when the patch includes Archive Actions
     * but none of its actions are MakeActions.
     */
    protected boolean hasArchiveButNoMakeActions() {
        // Counts archive actions across all components; true only when there is at least one and
        // there are no make actions.
        int nArchiveActions = 0;
        boolean hasMake     = false;
        final PatchAction [] pas = getAllActions();
        for (int i = 0; i < pas.length; i++) {
            final PatchAction pa = pas[i];
            if (pa instanceof ArchiveAction) {
                nArchiveActions++;
            } else if (pa instanceof MakeAction) {
                hasMake = true;
            }
        }
        return (nArchiveActions > 0 && !hasMake);
    }

    protected void backupForRestore(final String oracleHomePath,
                                    final String sessionName)
        throws RuntimeException {
        backupForRestore(oracleHomePath, sessionName, this);
    }

    /**
     * Works in phases. It classifies each applied Restorable action of the included components,
     * warns about actions that cannot be restored, and backs up the rest. Then it backs up the CUP
     * components and warns about failed backups. Outside napply and nrollback it also copies the
     * rollback script and the files area to the backup directory. The cooked ID comes from
     * patchObject, everything else from this object.
     */
    public void backupForRestore(final String oracleHomePath,
                                    final String sessionName,
                                 final PatchObject patchObject)
        throws RuntimeException {

        boolean rv = false;
        StringBuffer buff =
            new StringBuffer("PatchObject::backupForRestore()");
        OLogger.debug(buff);

        // Get path for backup
        final String cookedPatchID         = patchObject.getCookedPatchID();
        final String patchID               = getPatchID();
        final PatchComponent [] includedPatchComponents =
            getIncludedPatchComponents();
        final int nComps                   = includedPatchComponents.length;
        final int nActions                 =
            getPatchActions().length;

        // When the given patchObject's cooked ID differs from this object's, this object's cooked
        // ID is recorded as the auto-rollback ID; otherwise the recorded ID is cleared.
        if ( ! cookedPatchID.equals(getCookedPatchID()))
            OPatchEnv.setAutoRollbackPatchID(getCookedPatchID());
        else
            OPatchEnv.setAutoRollbackPatchID("");
        // If number of actions is greater than treshold
        if (Rules.shouldWarnAboutBackupForRestoreDelay(nActions)) {
            // The notice about a long backup for many actions is logged only outside napply and
            // nrollback.
            if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
                OLogger.onlyLogInfo("OUI-67117", new Object [] { patchID });
            }
        }

        // sanity check action duplication.
        final TreeSet set = new TreeSet();
        ArrayList backupList   = new ArrayList();
        ArrayList nonRestorableActions = new ArrayList();

        for (int i = 0; i < nComps; i++) {
            PatchComponent pc  = includedPatchComponents[i];
            final PatchAction [] includedPatchActions =
                getPatchActionsForComponent(pc);
            Restorable ra = null;

            for (int j = 0; j < includedPatchActions.length; j++) {
                PatchAction pa = includedPatchActions[j];
                final boolean ok   = pa.isAppliedOK();
                if (!ok) {
                    buff =
                        new StringBuffer("  Action is not applicable, will not ");
                    buff.append("try to back it up for restore: ");
                    OLogger.debug(buff);
                } else if (pa instanceof Restorable) {
                    try {
                        ra = (Restorable)pa;

                        buff = new StringBuffer("  Checking on Restorable action \"");
                        final String desc =
                            ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
                        buff.append(desc);
                        buff.append("\"");
                        OLogger.debug(buff);
                        // The action's backup description is the de-duplication key, so two
                        // actions that back up the same thing are checked only once.
                        final String key = desc;
                        if (!set.contains(key)) {
                            buff = new StringBuffer(" Checking if action is Restorable");
                            OLogger.debug(buff);
                            rv = ra.restorable(oracleHomePath, cookedPatchID);
                            if (rv) {
                                buff = new StringBuffer("  Add Restorable action ");
                                buff.append("to a list to be backed up.");
                                OLogger.debug(buff);
                                backupList.add(ra);
                            } else {
                                buff = new StringBuffer("  Add non-Restorable action ");
                                buff.append("to error list.");
                                OLogger.debug(buff);
                                nonRestorableActions.add(ra);
                            }
                            set.add(key);
                        } else {
                            buff = new StringBuffer("  Skip duplicate Restorable action");
                            OLogger.debug(buff);
                        }
                    } catch (RuntimeException e) {
                        // In plain apply and rollback, a RuntimeException marks the action
                        // non-restorable; during napply or nrollback only sqlprocAction failures
                        // count.
                        OLogger.printStackTrace(e);
                        if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
                            nonRestorableActions.add(ra);
                        } else {
                             // During napply/nrollback fail only if the
                             // action is of type sqlprocAction
                            if (pa instanceof sqlprocAction)
                                nonRestorableActions.add(ra);
                        }
                    }
                }
            }
        }

        // The warning may throw when the user declines to continue, and then no backup at all is
        // made.
        int nonRes = nonRestorableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRestoreFailure(oracleHomePath, sessionName, patchID,
                                                 cookedPatchID, nonRestorableActions,
                                                 "OUI-67084");
        }

        // A fresh list now gathers the actions whose backup itself failed, under the same napply
        // and nrollback rule.
        nonRestorableActions = new ArrayList();
        for (int i = 0; i < backupList.size(); i++) {
            Object obj = backupList.get(i);
            PatchAction dummy = (PatchAction) obj;
            if (obj instanceof Restorable) {
                Restorable restoreAction = (Restorable) obj;
                try {
                    restoreAction.backupForRestore(oracleHomePath, cookedPatchID);
                } catch (RuntimeException e) {
                    OLogger.printStackTrace(e);
                    if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
                        nonRestorableActions.add(restoreAction);
                    } else {
                         // During napply/nrollback fail only if the
                         // action is of type sqlprocAction
                        if (dummy instanceof sqlprocAction)
                            nonRestorableActions.add(restoreAction);
                    }
                }
            }
        }

        // CUP components are backed up after the actions; their failures are not caught here.
        CUPAdapter cupAdapter = new CUPAdapter(this);
        java.util.List cupComponentList = cupAdapter.getCUPPatchComponentList();
        Iterator cupIterator = cupComponentList.iterator();

        while (cupIterator.hasNext()) {
          CUPPatchComponent cupComponent = (CUPPatchComponent) cupIterator.next();
          cupComponent.backupForRestore();
        }

        nonRes = nonRestorableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRestoreFailure(oracleHomePath, sessionName, patchID,
                                                 cookedPatchID, nonRestorableActions,
                                                 "OUI-67159");
        }

        // Skipped during napply and nrollback. The rollback script, rollback.bat on Windows and
        // rollback.sh elsewhere, is copied from patch storage to the backup area under the storage
        // name and cooked ID; a missing source is only logged.
        if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
            // Back up the rollback script to the backup directory.
            StringBuffer srcScriptLoc =  new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID));
            if (OPatchEnv.isWindows()) {
              srcScriptLoc.append(File.separator);
              srcScriptLoc.append("rollback.bat");
            } else {
              srcScriptLoc.append(File.separator);
              srcScriptLoc.append("rollback.sh");
            }

            StringBuffer dstScriptLoc = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID));
            dstScriptLoc.append(File.separator);
            dstScriptLoc.append(OPatchEnv.getPatchStorageName());
            dstScriptLoc.append(File.separator);
            dstScriptLoc.append(cookedPatchID);
            if (OPatchEnv.isWindows()) {
              dstScriptLoc.append(File.separator);
              dstScriptLoc.append("rollback.bat");
            } else {
              dstScriptLoc.append(File.separator);
              dstScriptLoc.append("rollback.sh");
            }

            final Path srcScriptFile = WrapperFactory.getNioServiceWrapper().getPath(srcScriptLoc.toString());
            final Path dstScriptFile = WrapperFactory.getNioServiceWrapper().getPath(dstScriptLoc.toString());
            if (Files.exists(srcScriptFile) && Files.isReadable(srcScriptFile)) {
                SystemCall.backupFile(srcScriptFile, dstScriptFile);
            } else {
                buff = new StringBuffer("PatchObject::backupForRestore() source file \"");
                buff.append(srcScriptLoc.toString());
                buff.append("\" not exist, do not back up");
                OLogger.debug(buff);
            }

            // Back up the rollback dir to the backup directory.
            final String srcRollbackLocation =
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID);
            // The rollback files directory goes to a files directory inside the same backup area.
            final StringBuffer dstRollbackLocation_sb =
                new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID));
            dstRollbackLocation_sb.append(File.separator);
            dstRollbackLocation_sb.append(OPatchEnv.getPatchStorageName());
            dstRollbackLocation_sb.append(File.separator);
            dstRollbackLocation_sb.append(cookedPatchID);
            dstRollbackLocation_sb.append(File.separator);
            dstRollbackLocation_sb.append("files");
            final String dstRollbackLocation = dstRollbackLocation_sb.toString();
            final Path srcRollback =  WrapperFactory.getNioServiceWrapper().getPath(srcRollbackLocation);
            final Path dstRollback =  WrapperFactory.getNioServiceWrapper().getPath(dstRollbackLocation);

            buff = new StringBuffer("PatchObject::backupForRestore(): Backing up ");
            buff.append(srcRollbackLocation);
            buff.append(" to ");
            buff.append(dstRollbackLocation);
            OLogger.debug(buff);

            if (Files.isDirectory(srcRollback) && Files.isReadable(srcRollback)) {
                 final Path parentDstRollback = dstRollback;
                 // A regular file in the target's place is deleted so the directory can be
                 // created; delete and create failures are only logged.
                 if (Files.exists(parentDstRollback)) {
                     if (Files.isRegularFile(parentDstRollback)) {
                         try {
                              Files.delete(parentDstRollback);
                         } catch (IOException e) {
                              OLogger.debug(e.getMessage());
                         }
                     }
                 }
                 if (!Files.exists(dstRollback)) {
                     try {
                         Files.createDirectories(dstRollback);
                     } catch (IOException e) { 
                         OLogger.debug(e.getMessage()); 
                     }
                 }
                 final boolean res =
                   SystemCall.copyRecurse(srcRollback, dstRollback, true, true);
                 if (res) {
                    throw new RuntimeException
                        ("Could not backup for restore 'files' area under .patch_storage");
                 }
            }
        } // end - if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {

        buff = new StringBuffer("PatchObject::backupForRestore() done");
        OLogger.debug(buff);

    }

    /**
     * Code 1 makes the warning list Restorable backup descriptions.
     */
    private void warnUserAboutBackupForRestoreFailure(final String oracleHomePath,
                                                      final String sessionName,
                                                      final String patchID,
                                                      final String cookedPatchID,
                                                      final ArrayList nonRestorableActions,
                                                      final String resourceKey)
                                                      throws RuntimeException {
        warnUserAboutBackupFailure(1, oracleHomePath, sessionName, patchID, cookedPatchID,
                                   nonRestorableActions, resourceKey);
    }

    /**
     * Code 2 makes the warning list Rollbackable backup descriptions.
     */
    private void warnUserAboutBackupForRollbackFailure(final String oracleHomePath,
                                                       final String sessionName,
                                                       final String patchID,
                                                       final String cookedPatchID,
                                                       final ArrayList nonRollbackableActions,
                                                       final String resourceKey)
                                                      throws RuntimeException {
        warnUserAboutBackupFailure(2, oracleHomePath, sessionName, patchID, cookedPatchID,
                                   nonRollbackableActions, resourceKey);
    }

    /**
     * Lists the problem actions numbered from 1, warns under the resource key, then asks the user
     * with a default of no. Declining throws RuntimeException. Continuing clears the SQL database
     * error and run-SQL flags when a SQL error was pending. The prompt text is OUI-67262 during a
     * pending SQL error and an empty buffer otherwise.
     */
    private void warnUserAboutBackupFailure(final int code,
                                            final String oracleHomePath,
                                            final String sessionName,
                                            final String patchID,
                                            final String cookedPatchID,
                                            final ArrayList problemActions,
                                            final String resourceKey)
                                            throws RuntimeException {

       StringBuffer buff = new StringBuffer("PatchObject::warnUserAboutBackupFailure()");
       OLogger.debug(buff);

       // A null list counts as empty, so only the warning and the prompt follow.
       final int nonRes = (problemActions != null) ? problemActions.size() : 0;
       StringBuffer outputBuff = new StringBuffer();
       // Numbers follow list positions, so an entry of the wrong type for the code leaves a gap:
       // for entries A and B where only A matches, the text is 1) A.
       for (int i = 0; i < nonRes; i++) {
           Object obj = problemActions.get(i);
           if (code == 1) {
             if (obj instanceof Restorable) {
               final Restorable ra = (Restorable)obj;
               final String desc = ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
               outputBuff.append(i+1); outputBuff.append(") "); outputBuff.append(desc); outputBuff.append("\n");
             }
           } else if (code == 2) {
             if (obj instanceof Rollbackable) {
               final Rollbackable rb = (Rollbackable)obj;
               final String desc = rb.getBackupForRollbackDesc(oracleHomePath);
               outputBuff.append(i+1); outputBuff.append(") "); outputBuff.append(desc); outputBuff.append("\n");
             }
           }
       }

       OLogger.printlnOnConsole("  ");

       OLogger.warn(resourceKey, new Object[] {
                        sessionName, patchID, outputBuff.toString()});

       buff = new StringBuffer();
       if (OPatchEnv.isSqlDBError()) {
         buff = new StringBuffer(OLogger.getString("OUI-67262"));
       }
       boolean ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(buff);
       if (!ignoreBackupError) {
           buff = new StringBuffer("User requested not to continue.");
           OLogger.debug(buff);
           throw new RuntimeException(buff.toString());
       } else {
           // User wants to continue though they were SQL Backup issues.
           // Lets set dbError to false again.
           if (OPatchEnv.isSqlDBError()) {
             OPatchEnv.setSqlDBError(false);
             OPatchEnv.setRunSql(false);
           }
       }
    }

    /**
     * Mirrors backupForRestore for rollback. Each applied Rollbackable action of the included
     * components joins the backup list once per description; only an exception while getting that
     * description marks it non-rollbackable. Jar and delete-jar actions report failures in a map,
     * copy actions record same-file results, and any other backup failure is rethrown at once.
     */
    public void backupForRollback(final String oracleHomePath, 
                                  final String sessionName)
        throws RuntimeException {
        StringBuffer buff =
            new StringBuffer("PatchObject::backupForRollback()");
        OLogger.debug(buff);

        // Get path for backup
        final String cookedPatchID         = getCookedPatchID();
        final String patchID               = getPatchID();
        final PatchComponent [] includedPatchComponents =
            getIncludedPatchComponents();
        final int nComps                   = includedPatchComponents.length;
        final int nActions                 =
            getPatchActions().length;
        // If number of actions is greater than treshold
        if (Rules.shouldWarnAboutBackupForRollbackDelay(nActions)) {
            // Many actions only produce an informational log line; unlike the restore path, the
            // napply state is not checked here.
            OLogger.justlog(OLogger.INFO,
                            OLogger.getString("OUI-67161", new Object []{patchID}));
        }

        // sanity check action duplication.
        final TreeSet set = new TreeSet();
        ArrayList backupList   = new ArrayList();
        ArrayList nonRollbackableActions = new ArrayList();

        for (int i = 0; i < nComps; i++) {
            PatchComponent pc  = includedPatchComponents[i];
            final PatchAction [] includedPatchActions =
                getPatchActionsForComponent(pc);
            Rollbackable ra = null;

            for (int j = 0; j < includedPatchActions.length; j++) {
                final PatchAction pa = includedPatchActions[j];
                final boolean ok     = pa.isAppliedOK();
                if (!ok) {
                    buff =
                        new StringBuffer("  Action is not applicable, will not ");
                    buff.append("try to back it up for roll-back: ");
                    OLogger.debug(buff);
                } else if (pa instanceof Rollbackable) {
                    try {
                        ra = (Rollbackable)pa;

                        buff = new StringBuffer("  Checking on Rollbackable action \"");
                        String desc = ra.getRollbackableDesc(oracleHomePath, cookedPatchID);
                        buff.append(desc);
                        buff.append("\"");
                        OLogger.debug(buff);
                        final String key = desc;
                        if (!set.contains(key)) {
                            buff = new StringBuffer(" Checking if action is Rollbackable");
                            OLogger.debug(buff);
                                buff = new StringBuffer("  Add action to a list to be backed up for rollback.");
                                OLogger.debug(buff);
                                backupList.add(ra);
                            set.add(key);
                        } else {
                            buff = new StringBuffer("  Skip duplicate Rollbackable action");
                            OLogger.debug(buff);
                        }
                    } catch (RuntimeException e) {
                        nonRollbackableActions.add(ra);
                    }
                }
            }
        }

        int nonRes = nonRollbackableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRollbackFailure(oracleHomePath, sessionName, patchID, cookedPatchID,
                                                  nonRollbackableActions, "OUI-67088");
        }

        nonRollbackableActions = new ArrayList();
        for (int i = 0; i < backupList.size(); i++) {
            Object obj = backupList.get(i);
            if (obj instanceof Rollbackable) {
                final Rollbackable rollbackAction = (Rollbackable) obj;
                try {
                  if ((obj instanceof JarAction) || (obj instanceof DeleteJarAction)) {
                    final JarActionEntity jae = (JarActionEntity)obj;
                    HashMap failedObj = new HashMap();
                    // A jar entity that already tried its backup is not tried again and reports no
                    // failures; otherwise every entity in the returned failure map is added as
                    // non-rollbackable.
                    if (jae.isTriedToBackUp()) {
                        failedObj = new HashMap();
                    } else {
                        failedObj = jae.backupForRollback(oracleHomePath, cookedPatchID, this);
                    }
                    Iterator keys = failedObj.keySet().iterator();
                    while (keys.hasNext()) {
                        final String key = (String)keys.next();
                        final JarActionEntity jarActionEntity = (JarActionEntity)failedObj.get(key);
                        if (jarActionEntity instanceof JarAction) {
                            final JarAction jarAction = (JarAction)jarActionEntity;
                            nonRollbackableActions.add(jarAction);
                        } else if (jarActionEntity instanceof DeleteJarAction) {
                            final DeleteJarAction deleteJarAction = (DeleteJarAction)jarActionEntity;
                            nonRollbackableActions.add(deleteJarAction);
                        }
                    }
                  } else if (obj instanceof CopyAction) {
                    CopyAction ca = (CopyAction)obj;
                    ca.backupForRollback(oracleHomePath, cookedPatchID);
                    // Copies reported as the same file are remembered by file name for the
                    // serialization below.
                    if (ca.getIsSame()) {
                      sameFileMap.put(ca.getFilename(), true);
                    }
                  } else {
                    rollbackAction.backupForRollback(oracleHomePath, cookedPatchID);
                  }
                } catch (RuntimeException e) {
                    throw e;
                }
            }
        }

        //backup CUPAction for rollback
        CUPAdapter cupAdapter = new CUPAdapter(this);
        java.util.List cupComponentList = cupAdapter.getCUPPatchComponentList();
        Iterator cupIterator = cupComponentList.iterator();

        while (cupIterator.hasNext()) {
          CUPPatchComponent cupComponent = (CUPPatchComponent) cupIterator.next();
          cupComponent.backupForRollback();
        }

        // Written only when at least one same-file copy was seen; an IOException is printed and
        // the backup continues.
        if (sameFileMap != null && !sameFileMap.isEmpty()) {
          NApplyDataSerializer serializer = new NApplyDataSerializer();
          String fileLoc = OPatchEnv.getUnchangedFilePath(oracleHomePath, cookedPatchID);
          try {
            serializer.serializeUnchangedFile(fileLoc, sameFileMap);
          } catch (IOException e) {
            e.printStackTrace();
          }
         }

        nonRes = nonRollbackableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRollbackFailure(oracleHomePath, sessionName, patchID, cookedPatchID,
                                                  nonRollbackableActions, "OUI-67160");
        }

        buff = new StringBuffer("PatchObject::backupForRollback() done");
        OLogger.debug(buff);
    }

  // writes the oneoffs and patch storage locations into the DP file
  protected void createDP(ApplySession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String ofsDirToRemoveLoc, String patchDirToRemoveLoc)
                          throws IOException
  {

    // Creates the DP file through RacFileCreator and writes the two given directory locations as
    // separate lines. The first is written only when Rules.OUIWrite_continue allows it.
    StringBuffer buff = new StringBuffer("PatchObject::createDP()");
    OLogger.debug(buff);

    try
    {
      Path file = RacFileCreator.createDP(oracleHomePath, cookedPatchID, 
                                          patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      // bw wraps fw, so closing bw also closes fw, and the later fw.close has no further effect.
      BufferedWriter bw = new BufferedWriter(fw);

      if (Rules.OUIWrite_continue())
      {
        bw.write(ofsDirToRemoveLoc);
        bw.write("\n");
      }

      bw.write(patchDirToRemoveLoc);
      bw.write("\n");

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // creates an empty DP file for rollback
  protected void createDP(RollbackSession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String ofsDirToRemoveLoc)
                          throws IOException
  {

    // The rollback form creates the DP file and writes nothing, leaving it empty.
    StringBuffer buff = new StringBuffer("PatchObject::createDP()");
    OLogger.debug(buff);

    try
    {
      Path file = RacFileCreator.createDP(oracleHomePath, cookedPatchID, 
                                          patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // writes the directories to remove into the DR file
  protected void createDR(RollbackSession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String ofsDirToRemoveLoc,
                          String patchDirToRemoveLoc)
                          throws IOException
  {

    // Both directories are written only when Rules.OUIWrite_continue allows it. A newline is
    // written either way, so a refused write leaves a file with one empty line.
    StringBuffer buff = new StringBuffer("PatchObject::createDR()");
    OLogger.debug(buff);

    try
    {
      Path file = RacFileCreator.createDR(oracleHomePath, cookedPatchID, 
                                          patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      if (Rules.OUIWrite_continue())
      {
        bw.write(ofsDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + ofsDirToRemoveLoc +
                        " to remove dirs file list");
        bw.write("\n");
        bw.write(patchDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + patchDirToRemoveLoc +
                        " to remove dirs file list");
      }

      bw.write("\n");

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // creates the auto-rollback DR file; it is only filled when there is an auto-rollback
  protected void createAutoDR(ApplySession session, String oracleHomePath,
                              String cookedPatchID, String patchID,
                              String ofsDirToRemoveLoc,
                              String patchDirToRemoveLoc, 
                              boolean hasAutoRollback)
                              throws IOException
  {

    // The auto-DR file is always created, but it is filled only when there is an auto-rollback. In
    // that case a null oneoffs location throws IOException before anything is written.
    StringBuffer buff = new StringBuffer("PatchObject::createAutoDR()");
    OLogger.debug(buff);

    try
    {
      buff = new StringBuffer("  calling createAutoDR()");
      OLogger.debug(buff);
      Path file = RacFileCreator.createAutoDR(oracleHomePath, cookedPatchID, 
                                              patchID);

      if (hasAutoRollback == false)
      {
        buff = new StringBuffer(" there is no auto-rollback.  " +
                                "Do not write anything to the file.");
        OLogger.debug(buff);
        return;
      }
        
      //auto-rollback patches need to write to DR file
      buff = null;
      if (ofsDirToRemoveLoc == null)
        buff = new StringBuffer("Null oneoffs/<ID> location");

      if (buff != null)
      {
        OLogger.debug(buff);
        throw new IOException(buff.toString());
      }

      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      if (Rules.OUIWrite_continue())
      {
        bw.write(ofsDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + ofsDirToRemoveLoc +
                        " to remove dirs file list");
        bw.write("\n");
        bw.write(patchDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + patchDirToRemoveLoc +
                        " to remove dirs file list");
      }

      bw.write("\n");

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // writes the file paths of the applied patch actions into the FP file
  protected void createFP(OPatchSession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String compsXML)
                          throws IOException
  {

    // Writes one line per file to propagate. First the interim inventory file under the literal
    // Oracle home and the patch storage name, then the paths of applied copy, delete, archive,
    // jar, delete-jar and remote-shell-propagate actions, each once. Then the Components.xml
    // entry, and for a composite patch the constituents' inventory paths.
    Path file = null;

    try
    {
      StringBuffer buff = new StringBuffer("PatchObject::createFP()");
      OLogger.debug(buff);

      // Sorted actions of all components; only actions with isAppliedOK true are written.
      PatchAction[] patchActions = getPatchActions();

      file = RacFileCreator.createFP(oracleHomePath, cookedPatchID, 
                                     patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      StringBuffer interimLine = new StringBuffer();
      interimLine.append(StringResource.getLiteralOracleHome());
      interimLine.append(File.separator);
      interimLine.append(OPatchEnv.getPatchStorageName());
      interimLine.append(File.separator);

      interimLine.append("interim_inventory.txt");
      interimLine.append("\n");
      bw.write(interimLine.toString());
      
      // a ordered list with O(logn) search time; used to remove duplicates to be serialized
      TreeSet set = new TreeSet();

      boolean write; // toggled on a per-Patch Action basis
      
      PatchAction pa;
      
      for (int i = 0; i < patchActions.length; i++)
      {
        pa = patchActions[i];
        write = false;
        StringBuffer filePath = new StringBuffer("");
        
        buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
        OLogger.debug(buff);
        
        if (!pa.isAppliedOK())
           {
            buff = new StringBuffer(" Skip non-applicable PatchAction \"");
            buff.append(pa.getRawActionEntry());
            buff.append("\"");
            OLogger.debug(buff);
            continue;
           }
        
        if (pa instanceof CopyAction)
        {
          CopyAction ca = (CopyAction)pa;
          
          buff = new StringBuffer(" serialize Copy Action");
          OLogger.debug(buff);
          //full path name
          filePath = new StringBuffer(ca.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          // if caller is from rollback, check if this is a newfile.
          if (session instanceof RollbackSession)
          {
            buff = new StringBuffer(" caller is RollbackSession: checking \"");
            buff.append(filePath.toString());
            buff.append("\" if this is a file (new file will not be copied to remote nodes).");
            OLogger.debug(buff);
            // In a rollback session a copy that created a new file is skipped; new files are not
            // copied to remote nodes.
            boolean newFile = ca.isNewFile(oracleHomePath, cookedPatchID, false);
            if (newFile)
            {
              buff = new StringBuffer(" skip new file");
              continue;
            }
          } // if (session instanceof RollbackSession)

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);
          
          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Copy Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof DeleteAction)
        {
          DeleteAction da = (DeleteAction)pa;
          
          buff = new StringBuffer("  serialize Delete Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(da.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Delete Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof ArchiveAction)
        {
          ArchiveAction aa = (ArchiveAction)pa;
          
          buff = new StringBuffer(" serialize Archive Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(aa.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Archive Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof JarAction)
        {
          JarAction ja = (JarAction)pa;

          buff = new StringBuffer(" serialize Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof DeleteJarAction)
        {
          DeleteJarAction dja = (DeleteJarAction)pa;

          buff = new StringBuffer(" serialize Delete Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(dja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Delete Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }        
        else if (pa instanceof RemoteShellPropagate)
        {
          // Plugin actions that can propagate a file use the same path de-duplication as the
          // built-in types; actions of any other type are never written.
          RemoteShellPropagate ra = (RemoteShellPropagate) pa;
          
          buff = new StringBuffer(" serialize plugin patch Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate plugin patch Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        
        // A path enters the de-duplication set only when it is written, so after
        // Rules.SystemWrite_continue refuses a write the same path is checked again for later
        // actions.
        if (write && Rules.SystemWrite_continue())
        {
          // add into the set
          set.add(filePath.toString());

          buff = new StringBuffer(" - write Patch Action entry \"");
          buff.append(filePath.toString());
          buff.append("\" to file");
          OLogger.debug(buff);
          
          filePath.append("\n");
          bw.write(filePath.toString());
          bw.flush();
          
          write = false;
        }
      }

      // The Components.xml entry is appended when it is non-empty and Rules.OUIWrite_continue
      // allows it.
      if (compsXML != null && !compsXML.equals("")
          && Rules.OUIWrite_continue())
      {
        bw.write(compsXML);
        bw.write("\n");
      }

      // write out the inventory files of each constituent
      // if this is a composite patch
      if (getIsComposite())
      {
        String compositePatchLocation = getCompositeFilePath(getPatchLocation());

        if (compositePatchLocation != null && !compositePatchLocation.equals(""))
        {
          // Each constituent of a composite patch adds the path of its inventory.xml under its
          // filemap information location in the home.
          String patchIDs[] =
            CompositePatchObject.getConstituentList(compositePatchLocation);

          if (patchIDs != null)
          {
            for (int i = 0; i < patchIDs.length; i++)
            {
              String fileMapLoc = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchIDs[i]);
              String inventoryXMLLocation = getInventoryFilePath(fileMapLoc);
              
              // write constituent inventory to the file
              bw.write(inventoryXMLLocation);
              bw.write("\n");
            }
          }
        }
      }

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // writes the file paths of the applied patch actions into the auto-rollback FP file
  protected void createAutoFP(ApplySession session, String oracleHomePath,
                              String cookedPatchID, String patchID,
                              String patchBeingRollbackWithTimeStamp,
                              boolean hasAutoRollback)
                              throws IOException
  {
    // Same entries as createFP for the auto-rollback list, but without the interim inventory line,
    // the Components.xml entry or the composite constituents. The file is created even without an
    // auto-rollback, and is then left empty.
    try
    {
      StringBuffer buff = new StringBuffer("PatchObject::createAutoFP()");
      OLogger.debug(buff);

      PatchAction[] patchActions = getPatchActions();
      
      Path file = RacFileCreator.createAutoFP(oracleHomePath, cookedPatchID, 
        patchID);

      if (hasAutoRollback == false)
      {
        buff = new StringBuffer(" there is no auto-rollback.  " +
                                "Do not write anything to the file.");
        OLogger.debug(buff);
        return;
      }

      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      // a ordered list with O(logn) search time; used to remove duplicates to be serialized
      TreeSet set = new TreeSet();

      boolean write; // toggled on a per-Patch Action basis
      
      PatchAction pa;
      
      for (int i = 0; i < patchActions.length; i++)
      {
        pa = patchActions[i];
        write = false;
        StringBuffer filePath = new StringBuffer("");
        
        buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
        OLogger.debug(buff);
        
        if (!pa.isAppliedOK())
           {
            buff = new StringBuffer(" Skip non-applicable PatchAction \"");
            buff.append(pa.getRawActionEntry());
            buff.append("\"");
            OLogger.debug(buff);
            continue;
           }
        
        if (pa instanceof CopyAction)
        {
          CopyAction ca = (CopyAction)pa;
          buff = new StringBuffer(" serialize Copy Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ca.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" if this is a file (new file will not be copied to remote nodes).");
          OLogger.debug(buff);
          
          boolean newFile;
          // New-file detection uses the timestamped ID of the patch being rolled back, and here it
          // applies to every copy, not only in rollback sessions.
          newFile = ca.isNewFile(oracleHomePath, patchBeingRollbackWithTimeStamp, false);
          
          if (newFile)
          {
            buff = new StringBuffer(" skip new file");
            continue;
          }
          else
          {
            buff = new StringBuffer(" checking \"");
            buff.append(filePath.toString());
            buff.append("\" for duplicate.");
            OLogger.debug(buff);
            
            // check if it's duplicate?
            if (set.contains(filePath.toString()))
            {
              buff = new StringBuffer(" skip duplicate Copy Action \"");
              buff.append(filePath.toString());
              buff.append("\"");
              OLogger.debug(buff);
              write = false; // don't write it
            }
            else
            {
              write = true;
            } // if (set.contains(filePath.toString()))
          } // if (newFile)
        } // else if (pa instanceof CopyAction)
        else if (pa instanceof DeleteAction)
        {
          DeleteAction da = (DeleteAction)pa;
          
          buff = new StringBuffer(" serialize Delete Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(da.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" if this is a file (new file will not be copied to remote nodes).");
          OLogger.debug(buff);
            
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Copy Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof ArchiveAction)
        {
          ArchiveAction aa = (ArchiveAction)pa;
          
          buff = new StringBuffer(" serialize Archive Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(aa.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Archive Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof JarAction)
        {
          JarAction ja = (JarAction)pa;
          
          buff = new StringBuffer(" serialize Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof DeleteJarAction)
        {
          DeleteJarAction dja = (DeleteJarAction)pa;

          buff = new StringBuffer(" serialize Delete Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(dja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Delete Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof RemoteShellPropagate)
        {
          RemoteShellPropagate ra = (RemoteShellPropagate) pa;
          
          buff = new StringBuffer(" serialize plugin patch Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate plugin patch Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        
        // Same rule as in createFP: a path is remembered only once it has actually been written.
        if (write && Rules.SystemWrite_continue())
        {
          // add into the set
          set.add(filePath.toString());
          
          buff = new StringBuffer(" - write Patch Action entry \"");
          buff.append(filePath.toString());
          buff.append("\" to file");
          OLogger.debug(buff);
          
          filePath.append("\n");
          bw.write(filePath.toString());
          bw.flush();
          
          write = false;
        }
      }

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

    /**
     * Writes the remote commands of applied RemoteShellRunCommand actions in their rollback form,
     * once each, and then the patchgen command; make actions are skipped. The file is created but
     * left empty when there is no auto-rollback.
     */
    protected void createAutoRC(ApplySession session, 
                                String oracleHomePath,
                                String cookedPatchID,
                                String patchID,
                                String patchBeingRollbackWithTimeStamp,
                                boolean autoRB) throws IOException
    {
        StringBuffer buff = new StringBuffer("PatchObject::createAutoRC()");
        OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        java.nio.file.Path file =
            RacFileCreator.createAutoRC(oracleHomePath, cookedPatchID, patchID);

        if (!autoRB) {
            buff = new StringBuffer(
                " there is no auto-rollback.  Do not write anything to the file.");
            OLogger.debug(buff);
            return;
        }

        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;

        java.util.Set set = new java.util.TreeSet();
        StringBuffer cmd = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i]; 
            write = false;
            cmd = new StringBuffer("");
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            { 
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                if (pa instanceof MakeAction)
                {
                    buff = new StringBuffer(" nothing to do for make Action");
                    OLogger.debug(buff);
                }
                else 
                {
                    // Other action types produce no line here; write stays false for them.
                    if (pa instanceof RemoteShellRunCommand)
                    {
                        RemoteShellRunCommand rc = (RemoteShellRunCommand)pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        cmd = new StringBuffer(
                            rc.getRemoteCommand(
                                StringResource.getLiteralOracleHome(), 
                                false));

                        buff = new StringBuffer(" checking \"");
                        buff.append(cmd.toString());
                        buff.append("\" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(cmd.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                   .append("\"").append(cmd.toString()).append("\"");
                            OLogger.debug(buff);
                            write = false;
                            continue;
                        }

                        write = true;
                    }

                    if (write && Rules.SystemWrite_continue())
                    {
                        set.add(cmd.toString());
                        buff = new StringBuffer(" - write Patch Action entry ")
                               .append("\"").append(cmd.toString()).append("\"")
                               .append(" to file");
                        OLogger.debug(buff);
                        cmd.append("\n");
                        bw.write(cmd.toString());
                        bw.flush();
                        write = false;
                    }
                }
            }
        }
        // The patchgen command is requested in its rollback form; when it comes back empty nothing
        // more is written.
        String patchgenCmd = "";
        try
        {
            patchgenCmd = OPatchSessionHelper.getPatchgenCommand(
                oracleHomePath, 
                patchID,
                false,
                false);
        } 
        catch (NoSuchMethodException e)
        {
        	RuntimeException re = new RuntimeException(e.getMessage());
	        re.setStackTrace(e.getStackTrace());
	    }
            
        buff = new StringBuffer("Get patchgen command line is as " + patchgenCmd);
        OLogger.debug(buff);
	        
        if (!patchgenCmd.equals(""))
        {
           // On Windows the command is prefixed with set ORACLE_HOME=<home>&& so it runs against
           // this home; no newline follows it.
           if (OPatchEnv.isWindows())
           {
                  bw.write("set ORACLE_HOME=" + oracleHomePath + "&&");
           }
           bw.write(patchgenCmd);
           bw.flush();
        }
            
        bw.flush();
        bw.close();
        fw.close();
    }

    /**
     * Lists, for rollback, the files the patch added. First the interim inventory line, then the
     * paths of applied copy and propagating plugin actions that report a new file, then every file
     * named by hot patch actions. Each path is written once.
     */
    protected void createFR(RollbackSession session, 
                            String oracleHomePath,
                            String cookedPatchID,
                            String patchID) throws IOException
    {
        StringBuffer buff = new StringBuffer("PatchObject::createFR()");
        OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        java.nio.file.Path file =
            RacFileCreator.createFR(oracleHomePath, cookedPatchID, patchID);
        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;
            
        StringBuffer interimLine = new StringBuffer();
        interimLine.append(StringResource.getLiteralOracleHome())
            .append(File.separator);
        interimLine.append(OPatchEnv.getPatchStorageName())
            .append(File.separator);
        interimLine.append("interim_inventory.txt");
        interimLine.append("\n");
        bw.write(interimLine.toString());
        java.util.Set set = new java.util.TreeSet();
        StringBuffer filePath = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i];
            write = false;
            filePath = new StringBuffer("");
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            {
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                // get file path from copy action
                if (pa instanceof CopyAction) 
                {
                    CopyAction ca = (CopyAction) pa;
                    buff = new StringBuffer(" serialize Copy Action");
                    OLogger.debug(buff);
                    // Only new files are listed; copies over existing files are left out.
                    boolean newFile = ca.isNewFile(oracleHomePath, 
                        cookedPatchID,
                        false);
                    buff = new StringBuffer(" checking if ")
                           .append("\"").append(filePath.toString()).append("\"")
                           .append(" to see if it's a new file.");
                    write = false; 
                    if(newFile)
                    {
                        filePath = new StringBuffer(
                            ca.getFilePathToPropagate(
                                StringResource.getLiteralOracleHome()));
                        buff = new StringBuffer(" checking ")
                               .append("\"").append(filePath).append("\"")
                               .append(" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(filePath.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate Copy Action ")
                                   .append("\"").append(filePath).append("\"");
                            OLogger.debug(buff);
                            continue;
                        }
                        write = true;
                    }
                }
                else if (pa instanceof hotpatchAction)
                {
                	// Hot patch files are written directly, without the Rules.SystemWrite_continue
                	// check, and share the same de-duplication set.
                	hotpatchAction ha = (hotpatchAction) pa;
                	// list the files of the hot patch
                	List<String> files = ha.getFilesFromHpatch(oracleHomePath, patchID, true);
                	for(String f:files)
                	{
                		if(set.contains(f))
                			continue;
                		else
                		{ 	
                			set.add(f);
                			f = f + "\n";
                			bw.write(f);
                			OLogger.justlog(OLogger.INFO, "HotAction in rollback: Put file:" + f + " to remove files list in remote node");
                		}
                	}
                	bw.flush();
                	continue; // no do others	
                }
                else 
                {
                    if (pa instanceof RemoteShellPropagate)
                    {
                        RemoteShellPropagate ra = (RemoteShellPropagate) pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        boolean newFile = pa.isNewFile(oracleHomePath,
                                                       cookedPatchID,
                                                       false);
                        buff = new StringBuffer(" checking if ")
                               .append("\"").append(filePath.toString()).append("\"")
                               .append(" to see if it's a new file.");
                        write = false; 
                        if(newFile)
                        {
                            filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

                            buff = new StringBuffer(" checking ")
                                   .append("\"").append(filePath).append("\"")
                                   .append(" for duplicate.");
                            OLogger.debug(buff);
                            if (set.contains(filePath.toString()))
                            {
                                buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                       .append("\"").append(filePath).append("\"");
                                OLogger.debug(buff);
                                continue;
                            }
                            write = true;
                        }
                    }
                }
                if (write && Rules.SystemWrite_continue())
                {
                   set.add(filePath.toString());
                   buff = new StringBuffer(" - write Patch Action entry ")
                          .append("\"").append(filePath.toString()).append("\"")
                          .append(" to file");
                   OLogger.debug(buff);
                   filePath.append("\n");
                   bw.write(filePath.toString());
                   bw.flush();
                   write = false;
                }
            }
        }
            
        bw.flush();
        bw.close();
        fw.close();
        set.clear();
    }

    /**
     * Auto-rollback form of createFR without the interim inventory line. New-file checks use the
     * timestamped ID of the patch being rolled back, and the file stays empty when there is no
     * auto-rollback.
     */
    protected void createAutoFR(ApplySession session, 
                                String oracleHomePath,
                                String cookedPatchID,
                                String patchID,
                                String patchBeingRollbackWithTimeStamp,
                                boolean autoRB) throws IOException
    {
        StringBuffer buff = new StringBuffer("PatchObject::createAutoFR()");
        OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        java.nio.file.Path file =
            RacFileCreator.createAutoFR(oracleHomePath, cookedPatchID, patchID);

        if (!autoRB) {
            buff = new StringBuffer(
                " there is no auto-rollback.  Do not write anything to the file.");
            OLogger.debug(buff);
            return;
        }

        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;

        java.util.Set set = new java.util.TreeSet();

        StringBuffer filePath = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i];
            write = false;
            filePath = new StringBuffer("");
            /* get file path from propagate shell run and copy actions */ 
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            {
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                if (pa instanceof CopyAction) 
                {
                    CopyAction ca = (CopyAction) pa;
                    buff = new StringBuffer(" serialize Copy Action");
                    OLogger.debug(buff);
                    boolean newFile = ca.isNewFile(oracleHomePath,
                                                   patchBeingRollbackWithTimeStamp,
                                                   false);
                    buff = new StringBuffer(" checking if ")
                           .append("\"").append(filePath.toString()).append("\"")
                           .append(" to see if it's a new file.");
                    write = false; 
                    if(newFile)
                    {
                        filePath = new StringBuffer(
                            ca.getFilePathToPropagate(
                                StringResource.getLiteralOracleHome()));
                        buff = new StringBuffer(" checking ")
                               .append("\"").append(filePath).append("\"")
                               .append(" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(filePath.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate Copy Action ")
                                   .append("\"").append(filePath).append("\"");
                            OLogger.debug(buff);
                            continue;
                        }
                        write = true;
                    }
                }
                else if (pa instanceof hotpatchAction)
                {
                	// Like createFR, hot patch files are looked up with this patch's own ID and
                	// written without the Rules check.
                	hotpatchAction ha = (hotpatchAction) pa;
                	// list the files of the hot patch
                	List<String> files = ha.getFilesFromHpatch(oracleHomePath, patchID, true);
                	for(String f:files)
                	{
                		if(set.contains(f))
                			continue;
                		else
                		{ 	
                			set.add(f);
                			f = f + "\n";
                			bw.write(f);
                			OLogger.justlog(OLogger.INFO, "HotAction in rollback: Put file:" + f + " to remove files list in remote node");
                		}
                	}
                	bw.flush();
                	continue; // no do others	
                }
                else 
                {
                    if (pa instanceof RemoteShellPropagate)
                    {
                        RemoteShellPropagate ra = (RemoteShellPropagate) pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        boolean newFile = pa.isNewFile(oracleHomePath,
                                                       patchBeingRollbackWithTimeStamp,
                                                       false);
                        buff = new StringBuffer(" checking if ")
                               .append("\"").append(filePath.toString()).append("\"")
                               .append(" to see if it's a new file.");
                        write = false; 
                        if(newFile)
                        {
                            filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

                            buff = new StringBuffer(" checking ")
                                   .append("\"").append(filePath).append("\"")
                                   .append(" for duplicate.");
                            OLogger.debug(buff);
                            if (set.contains(filePath.toString()))
                            {
                                buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                       .append("\"").append(filePath).append("\"");
                                OLogger.debug(buff);
                                continue;
                            }
                            write = true;
                        }
                    }
                }
                if (write && Rules.SystemWrite_continue())
                {
                   set.add(filePath.toString());
                   buff = new StringBuffer(" - write Patch Action entry ")
                          .append("\"").append(filePath.toString()).append("\"")
                          .append(" to file");
                   OLogger.debug(buff);
                   filePath.append("\n");
                   bw.write(filePath.toString());
                   bw.flush();
                   write = false;
                }
            }
        }
        bw.flush();
        bw.close();
        fw.close();
        set.clear();
    }

    /**
     * Writes the remote run commands of applied RemoteShellRunCommand actions, once each, then the
     * patchgen command. The boolean passed to both is true for an ApplySession and false
     * otherwise. Make actions are left out.
     */
    protected void createRC(OPatchSession session, 
                            String oracleHomePath,
                            String cookedPatchID,
                            String patchID) throws IOException
    {

        java.nio.file.Path file = null;
        try {
            StringBuffer buff = new StringBuffer("PatchObject::createRC()");
            OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        file =
            RacFileCreator.createRC(oracleHomePath, cookedPatchID, patchID);

        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;

        java.util.Set set = new java.util.TreeSet();
        StringBuffer cmd = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i];
            write = false;
            cmd = new StringBuffer(""); 
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            { 
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                /* 
                 * "make" actions are left out here as they are tracked 
                 * separately. 
                 */
                if (pa instanceof MakeAction)
                {
                    buff = new StringBuffer(" make actions are tracked separately.");
                    OLogger.debug(buff);
                }
                else 
                {
                    if (pa instanceof RemoteShellRunCommand)
                    {
                        RemoteShellRunCommand rc = (RemoteShellRunCommand)pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        // For a session that is neither apply nor rollback the command stays empty
                        // and is written once, as an empty line.
                        if (session instanceof ApplySession)
                        {
                            cmd = new StringBuffer(
                                rc.getRemoteCommand(StringResource.getLiteralOracleHome(), true));
                        } 
                        else if (session instanceof RollbackSession)
                        {
                            cmd = new StringBuffer(
                                rc.getRemoteCommand(StringResource.getLiteralOracleHome(), false));
                        }

                        buff = new StringBuffer(" checking \"");
                        buff.append(cmd.toString());
                        buff.append("\" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(cmd.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                   .append("\"").append(cmd.toString()).append("\"");
                            OLogger.debug(buff);
                            write = false;
                            continue;
                        }

                        write = true;
                    }

                    if (write && Rules.SystemWrite_continue())
                    {
                        set.add(cmd.toString());
                        buff = new StringBuffer(" - write Patch Action entry ")
                               .append("\"").append(cmd.toString()).append("\"")
                               .append(" to file");
                        OLogger.debug(buff);
                        cmd.append("\n");
                        bw.write(cmd.toString());
                        bw.flush();
                        write = false;
                    }
                }
            }
        }

        // The same apply flag selects the patchgen command's form; on Windows it gets the
        // ORACLE_HOME prefix as in createAutoRC.
        boolean apply = (session instanceof ApplySession) ? true:false;
        String patchgenCmd = "";
        try
        {
            patchgenCmd = OPatchSessionHelper.getPatchgenCommand(oracleHomePath, 
                patchID,
                apply,
                false);
        } 
        catch (NoSuchMethodException e)
        {
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
        }
        buff = new StringBuffer("Got command line is " + patchgenCmd);
        OLogger.debug(buff);
        if (!patchgenCmd.equals(""))
        {
           if (OPatchEnv.isWindows())
           {
              bw.write("set ORACLE_HOME=" + oracleHomePath + "&&");
           }
           bw.write(patchgenCmd);
           bw.flush();
        }
        bw.flush();
        bw.close();
        fw.close();
        } 
        catch (IOException e) 
        { 
            throw e;
        }
        catch (RuntimeException e) 
        { 
            throw e;
        }
    }

    /**
     * Builds the inventory record for this patch, or reuses a cached one. A cached entry is
     * returned after only its Oracle home is updated, so later changes to this object do not reach
     * it. A missing inventory or bug list throws RuntimeException.
     */
    public OneOffEntry toOneOffEntry(String oracleHomePath)
    {
        if (patchInventory != null && patchInventory.bugsToFix != null) {
	        if (this.oneOffEntry != null)
	        {
	            OLogger.debug("Returning and existing OneOffEnrty for patch id " +
                        this.getPatchID());

	            // Even if we are returning an existing OneOffEntry, we need
	            // to change the oracleHome.
	            this.oneOffEntry.setOracleHome(oracleHomePath);
	            return this.oneOffEntry;
	        }

	        OneOffEntry dummyOneOff = new OneOffEntry();
	        String id             = getPatchID();
	        String patchID        = getOriginalPatchID();
	        String tripletID      = getTripletPatchID();
	        String pse            = patchInventory.getPSENumber();
	        String tpse            = patchInventory.getTmpPSENumber();

	        boolean auto          = patchInventory.isAuto();
	        boolean translatable = patchInventory.isTranslatable();
	        boolean mayBeTranslation = patchInventory.mayBeTranslation();
	        boolean exitIfPreScriptError = patchInventory.isExitIfPreScriptError();
	        String patchDesc      = patchInventory.getPatchDescription();
	        String bundleDesc     = patchInventory.getBundleDescription();
	        String patchModel        = patchInventory.getPatchModel();
	        String minOPatchVersion = patchInventory.getMinOPatchVersion();
            boolean isRu = patchInventory.getRu();
            String ruVersion = patchInventory.getRUVersion();

	        // Every entry built in one run gets the same init date text, derived from the
	        // class-wide initDate.
	        String initDateStr = getInitDateStr();
	        ChecksumEntity [] cke = this.cke;

	        /* set default value if not set */
	        if (patchModel == null || patchModel.equals(""))
	        {
	        	// An empty patch model defaults to one-off; an empty patch type likewise defaults
	        	// to singleton below.
	        	patchModel = "one-off";
	        }
	        String patchLanguage = patchInventory.getPatchLanguage();
	        // These arrays are sized from the inventory lists and filled by toArray or loops
	        // below, in list order.
	        UpdateComponent [] updateCompsList = new UpdateComponent[patchInventory.updateComps.size()];
	        if(pse==null)
				pse="";

	        String cookedID = getCookedPatchID();
	        Date appliedDate=new Date();

	        // Sorted actions of all components, plus required and optional components split by
	        // isRequired.
	        PatchAction [] patchActions        = this.getPatchActions();
	        PatchComponent [] reqdComponents   = this.getRequiredPatchComponents();
	        PatchComponent []optComponents     =this.getOptionalPatchComponents();
	        String creationZone=patchInventory.creationZone;
	        String creationDate=patchInventory.getRawCreationDate();
	        boolean rollbackable = patchInventory.rollbackable;
	        Bug [] bugsFixed = new Bug[patchInventory.bugsToFix.size()];
	        String []prereqOneOffs = patchInventory.getPrereqOneOffs();
	        WLSPatch []wlsPrereqOneOffs = patchInventory.getWlsPrereqOneOffs();
	        String esysPatchID = patchInventory.getESysPatchID();
	        TargetEntity [] targetEntities = patchInventory.getTargetEntities();
	        String regressedOneOff= patchInventory.getRegressedPatchId();
	        String []coreqOneOffs = patchInventory.getCoreqOneOffs();
	        String []overLayOneOffs = patchInventory.getOverLayOneOffs();
	        String []prereqBugs = patchInventory.getPrereqBugList();
	        String []executables = new String[patchInventory.executablesList.size()];
	        Platform [] suppPlatforms = new Platform[patchInventory.supportedPlatforms.size()];
	        boolean instanceShutdown = patchInventory.instanceShutdown;
	        String instanceShutdownMsg = patchInventory.instanceShutdownMessage;
	        boolean rolling = patchInventory.rollingPatch;
	        boolean isSqlPatch = patchInventory.sqlPatch;
	        String sqlPatchDatabaseStartupMode = patchInventory.sqlPatchDatabaseStartupMode;
	        boolean isFmwRolling = patchInventory.isFmwRolling;
	        boolean isFmwFeatureBearing = patchInventory.isFmwFeatureBearing;
	        boolean isMiniPatchSet = patchInventory.isMiniPatchSet();
	        String patchType = patchInventory.patchType;
	        boolean cannotAutoRollback = patchInventory.cannotAutoRollback;

	        String []applicationDirs = new String[patchInventory.applicationDirs.size()];

	        /* set default value if not set */
	        if (patchType == null || patchType.equals(""))
	        {
	        	patchType = "singleton";
	        }

	        String subType = patchInventory.subType;
	        String productFamily = patchInventory.productFamily;

	        String productType = patchInventory.applicableProductType;

	        String patchLocation = getPatchLocation();

	        OPatchFmwDS.DeployDS[] deployList = this.getDeployList();

	        InterviewContextVar [] interviewList = this.getInterviewList();


	        OneOffEntry.NameVersionPair[] systemComponentList = new OneOffEntry.NameVersionPair[patchInventory.systemComponentList.size()];
	        OneOffEntry.NameVersionPair[] applicationList = new OneOffEntry.NameVersionPair[patchInventory.applicationShutdownList.size()];
	        OneOffEntry.NameVersionPair[] productsList = new OneOffEntry.NameVersionPair[patchInventory.productsList.size()];

	        patchInventory.bugsToFix.toArray(bugsFixed);
	        patchInventory.supportedPlatforms.toArray(suppPlatforms);
	        patchInventory.updateComps.toArray(updateCompsList);

	        for (int i=0; i<executables.length; i++) {
	            String exec = (String)patchInventory.executablesList.get(i);
	            // Executables are stored relative to a literal ORACLE_HOME prefix, so bin/x
	            // becomes ORACLE_HOME/bin/x with the platform separator.
	            exec = "ORACLE_HOME" + File.separator + exec;
	            executables[i] = exec;
	        }

	        // Name-version pairs are converted through dummyOneOff's factory; application and
	        // system component pairs keep their shutdown flag, product pairs do not.
	        for (int j=0; j<applicationList.length; j++) {
	            PatchInventory.NameVersionPair obj = (PatchInventory.NameVersionPair) patchInventory.applicationShutdownList.get(j);
	            OneOffEntry.NameVersionPair oObj = dummyOneOff.getNameVersionPairObject(obj.getName(), obj.getVersions(),obj.isShutdown());
	            applicationList[j] = oObj;
	        }

	        for (int k=0; k<systemComponentList.length; k++) {
	            PatchInventory.NameVersionPair obj = (PatchInventory.NameVersionPair) patchInventory.systemComponentList.get(k);
	            OneOffEntry.NameVersionPair oObj = dummyOneOff.getNameVersionPairObject(obj.getName(), obj.getVersions(),obj.isShutdown());
	            systemComponentList[k] = oObj;
	        }

	        for (int l=0; l<productsList.length; l++) {
	            PatchInventory.NameVersionPair obj = (PatchInventory.NameVersionPair) patchInventory.productsList.get(l);
	            OneOffEntry.NameVersionPair oObj = dummyOneOff.getNameVersionPairObject(obj.getName(), obj.getVersions());
	            productsList[l] = oObj;
	        }

	        for (int i=0; i<applicationDirs.length; i++) {
	            String appDir = (String)patchInventory.applicationDirs.get(i);
	            applicationDirs[i] = appDir;
	        }

	        String constituentActiveField = patchInventory.constituentActiveField;
	        boolean isComposite = this.isComposite;
	        String compositeFileLocation = this.compositeFileLocation;

	        boolean deleteOldDirectory = patchInventory.deleteOldDirectory;

	        LinkedList componentList = this.componentList;

	        HashMap currentAppVerDirs = this.currentAppVerDirs;

	        OneOffEntry oneOffEntry = new OneOffEntry(constituentActiveField, isComposite,
	                patchID, id, pse, cookedID, appliedDate, bugsFixed,
	                (String[][]) null, patchActions,
	                creationZone, creationDate,rollbackable,
	                prereqOneOffs, wlsPrereqOneOffs, coreqOneOffs, overLayOneOffs, executables, suppPlatforms,
	                instanceShutdown, instanceShutdownMsg,rolling, isSqlPatch, sqlPatchDatabaseStartupMode,
	                isFmwRolling, isFmwFeatureBearing, patchType, productFamily, reqdComponents, optComponents,
	                systemComponentList, applicationList,
	                productType, productsList, patchLocation,
	                this.isOnlinePatch(), this.isPortalPatch(), isMiniPatchSet,
	                updateCompsList,
	                deployList,
	                interviewList,
	                auto, translatable, patchDesc, bundleDesc,
	                patchModel, patchLanguage, prereqBugs,
	                mayBeTranslation, null, minOPatchVersion,
	                this.getChecksumFile(),
	                cannotAutoRollback,exitIfPreScriptError,
	                initDateStr,compositeFileLocation,targetEntities,
	                esysPatchID, tpse,tripletID,applicationDirs,deleteOldDirectory,componentList,currentAppVerDirs,
                    isRu,ruVersion,regressedOneOff);

	        // The entry keeps a back reference to this object until destroyObject clears it.
	        oneOffEntry.setPatchObject(this);
	        oneOffEntry.setOracleHome(oracleHomePath);

	        if (subType != null && !subType.equals("")){
	        	oneOffEntry.setSubType(subType);
	        }

	        // Cached for later calls and for getOneOffEntryObj.
	        this.oneOffEntry = oneOffEntry;
	        return oneOffEntry;
		}
		else
			{
	        	RuntimeException e =  new RuntimeException("Null member " + "PatchInventory");
	        	throw e;
			}
    }

	/**
	 * Tests for equality between PatchObject objects.
	 *
	 * @param obj
	 *            PatchObject
	 * @return boolean
	 */
    public boolean equals(Object obj)
    {
        // Equal when the patch IDs and the creation days match; both values come from the
        // inventories, so both objects need one loaded.
        if (obj instanceof PatchObject)
        {
            String myPatchID = this.getPatchID();
            String myCreationDate = this.getCreationDay();
            PatchObject it = (PatchObject) obj;
            String itPatchID = it.getPatchID();
            String itCreationDate = it.getCreationDay();
            // Both patch id and creation day have to match
            if (myPatchID.equals(itPatchID) &&
                myCreationDate.equals(itCreationDate))
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns hashcode for this PatchObject object.
	 *
	 * @return int
	 */
    public int hashCode()
    {
        // Combines three counts with the 17 and 37 scheme: 2 bugs, 5 actions and 1 component give
        // ((17*37+2)*37+5)*37+1 = 864025.
        int result = 17;
        result = 37 * result + this.getBugsToFix().length;
        result = 37 * result + this.getAllActions().length;
        result = 37 * result + this.getPatchComponents().length;
        return result;
    }

	/**
	 * Disables the creation rollbackable files
	 */
    public void disableRestoreFileCreation()
    {
        this .createRestoreFile = false;
    }

	/**
	 * Method which checks wheather to create rollbackable files or not.
	 *
	 * @return boolean
	 */
    protected boolean shouldCreateRestoreFile()
    {
        StringBuffer buff = new StringBuffer(
            "PatchObject::shouldCreateRestoreFile() = ");
        buff.append(this.createRestoreFile);
        OLogger.debug(buff);
        return this.createRestoreFile;
    }

	/**
	 * Disables the make action execution
	 */
    public void disableMakeAction()
    {
        this .invokeMakeAction = false;
    }

    /**
     * Do not invoke Regenerate makefile Action.
     */
    public void disableRegenerateLibrary()
    {
        this .invokeRegenerateLibrary = false;
    }

	/**
	 * Loads the patch inventory and the component list of the given patch
	 * from the inventory of the current Oracle home.
	 *
	 * @param patchID
	 *            String
	 * @throws RuntimeException
	 */
    protected void loadOneOffFromInv(String patchID) throws
        RuntimeException
    {
        // Fills a new inventory and component list from the home's read services and assigns both
        // only after the read succeeds, so a failure leaves the previous values. Any Throwable
        // becomes a RuntimeException with the same message and stack trace.
        String oracleHome = OPatchEnv.getOracleHome();

        IIPMReadServices readServices = null;
        try
        {
            readServices = PrereqSession.getReadServices(oracleHome);

            PatchInventory patchInventory = new PatchInventory();
            LinkedList compsList = new LinkedList();

            readServices.populatePatchInventoryAndComps(
                oracleHome, patchID, patchInventory, compsList);

            this.componentList      = compsList;
            this.patchInventory         = patchInventory;
        }
        catch (Throwable t)
        {
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
    }

	/**
	 * Returns true if the patch is active composite, else false
	 *
	 * @return boolean
	 */
	public boolean isActiveCompositeSubPatch()
	{
		// True when this patch's ID equals the constituent active field recorded in its own
		// inventory.
		if(getPatchID()!=null && getPatchID().equals(patchInventory.constituentActiveField))
			return true;
		 else return false;
	}

	/**
	 * Returns true if should invoke Make Action, else false
	 *
	 * @return boolean
	 */
    protected boolean shouldInvokeMakeAction()
    {
        return this . invokeMakeAction;
    }

    /**
     * Return invokeRegenerateLibrary.
     *
     * @return boolean
     */
    protected boolean shouldInvokeRegenerateLibrary()
    {
        return this . invokeRegenerateLibrary;
    }

    protected static String getInitDateStr()
    {
         // Month abbreviation, day, year, hour, minute and second joined by underscores, with
         // English month names whatever the default locale.
         DateFormat dateFormat =
             new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH);
         return dateFormat.format(initDate);
    }

    /**
     * Parses the session's invoke timestamp, a date, an underscore, hour-minute-second and an
     * AM/PM marker, and reformats it as fourteen digits from year to second. Any failure returns
     * an empty string.
     */
    protected static String getInitDateTimestamp()
    {
        try
        {
            SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);


            SimpleDateFormat dateFormatterLogFile =
                new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa", Locale.ENGLISH);

            String invokedTS = OPatchEnv.getInvokeTimeStamp();
            Date dateForLogFile = dateFormatterLogFile.parse(invokedTS);
            return dateFormatter.format(dateForLogFile);
        }
        catch(Throwable t)
        {

        }
        return "";
    }

    private boolean scriptsForCAS = false;

    public void setScriptsFlagForOPatchOverCAS(boolean b)
    {
        scriptsForCAS = b;
    }

    public boolean getScriptsFlagForOPatchOverCAS()
    {
        return scriptsForCAS;
    }

	public Path getChecksumFile()
	{
		return checksumFile;
	}

	public void setChecksumFile(Path checksumFile)
	{
		this.checksumFile = checksumFile;
	}

	/**
	 * Cache for toOneOffEntry; setOneOffEntryObj can replace it and destroyObject clears it.
	 */
	private OneOffEntry oneOffEntry = null;

    // add for snowball
    // key is patch location, or Oracle home path + "_" + patchID
    static Map<String, PatchObject> patchMaps = new HashMap<String, PatchObject>();

    // key is oracle home path, value is patchingModel
    static Map<String, Integer> ohToModelMap = new HashMap<String, Integer>();

    // keys of patchMaps that are kept by destroyObject()
    static List<String> starredPatchObjects = new ArrayList<String>();

    public void setOneOffEntryObj(OneOffEntry obj)
    {
        this.oneOffEntry = obj;
    }

    public OneOffEntry getOneOffEntryObj()
    {
        return oneOffEntry;
    }

    /**
     * Looks up the patching model of the current Oracle home once per home and caches the code.
     * Any failure, or no home set, means not snowball.
     */
    private static boolean isSnowBall()
    {
        try
        {
            if (OPatchEnv.getOracleHome() == null)
            {
                // no Oracle home is set
                return false;
            }
            String oh = OPatchEnv.getOracleHome();
            int modelCode = -1;
            if (ohToModelMap.containsKey(oh))
            {
                modelCode = ohToModelMap.get(oh);
            }
            else
            {
                modelCode = PatchingModel.returnModelCode(OPatchEnv.getOracleHome());
                ohToModelMap.put(oh, modelCode);
            }
            // model code 2 is the snowball model
            if (modelCode != 2)
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    /**
     * In the snowball model an instance cached under the same location is returned. Otherwise a
     * new object is built and stored in patchMaps, replacing any earlier one under that key, so
     * non-snowball homes never reuse instances.
     */
    public static PatchObject getInstance(String patchLocation) throws IllegalAccessException, Exception
    {
        if (isSnowBall())
        {
            if (patchMaps.containsKey(patchLocation))
            {
                PatchObject potmp = patchMaps.get(patchLocation);
                return potmp;
            }
        }
        PatchObject object = new PatchObject(patchLocation);
        patchMaps.put(patchLocation, object);
        return object;
    }

    public static PatchObject getInstance(String oracleHomePath, String patchID, boolean needSearchTripletID) throws IllegalAccessException, Exception
    {
        // The key is the home path, an underscore and the patch ID, so home H and patch 123 give
        // H_123.
        String key = oracleHomePath + "_" + patchID;
        if (isSnowBall())
        {
            if (patchMaps.containsKey(key))
            {
                return patchMaps.get(key);
            }
        }

        PatchObject object = new PatchObject(oracleHomePath, patchID, needSearchTripletID);
        patchMaps.put(key, object);
        return object;
    }

    public static PatchObject getInstance(String oracleHomePath, String patchID) throws IllegalAccessException, Exception
    {
        return getInstance(oracleHomePath, patchID, true);
    }

    /**
     * Starred keys survive destroyObject.
     */
    public static void markPatchObjectAsStarred(String patchLocation)
    {
        starredPatchObjects.add(patchLocation);
    }

    /**
     * Releases every cached object whose key is not starred. Its component list is cleared, and
     * when it has a cached OneOffEntry, the entry's back reference, the entry and the inventory
     * are dropped. Keys are collected first and removed after the loop, which avoids a
     * ConcurrentModificationException on the map.
     */
    public static void destroyObject()
    {
        if (patchMaps.size() > 0)
        {
            List<String> keyToBeRemoved = new ArrayList<String>();
            for (String key : patchMaps.keySet())
            {
                if (starredPatchObjects.contains(key))
                {
                    continue;
                }
                PatchObject pa = patchMaps.get(key);
                if (pa != null)
                {
                    pa.componentList.clear();

                    if (pa.oneOffEntry != null)
                    {
                        pa.oneOffEntry.setPatchObject(null);
                        pa.oneOffEntry = null;
                        pa.patchInventory = null;
                    }
                    keyToBeRemoved.add(key);
                }
            }
            for (String key : keyToBeRemoved)
            {
                patchMaps.remove(key);
            }
        }
    }

    /**
     * Inventory component infos handed in by callers; this class only stores and returns them.
     */
    Set<InventoryComponentInfo> compsInfoInInventoryApply = null;

    public void setApplyInventoryComponents(Set<InventoryComponentInfo> comps)
    {
        compsInfoInInventoryApply = comps;
    }

    public Set<InventoryComponentInfo> getApplyInventoryComponents()
    {
        return compsInfoInInventoryApply;
    }

    // method to check if filename has been resolved by cbcc.
    public boolean hasCbccResolved(String filename)
    {
        // No CBCC result means nothing was resolved; a CbccException during the check also counts
        // as not resolved.
        if (cbccResult == null)
            return false;

        try
        {
            return cbccResult.hasResolvedSameFile(filename);
        }
        catch (CbccException e)
        {
            return false;
        }
    }

    public CbccResult getCbccResult()
    {
        return cbccResult;
    }

    public void setCbccResult(CbccResult result)
    {
        cbccResult = result;
    }

    /**
     * Uses the environment's current Oracle home, not necessarily the home this patch was loaded
     * for.
     */
    public String getRollbackFilesDirectoryPath()
    {
        return OPatchEnv.getRollbackDirectoryPath(OPatchEnv.getOracleHome(),  getCookedPatchID());
    }
}

// end of PatchObject
