/*
 * Holds everything known about one patch: its identifiers, flags for rolling, rollback, SQL and
 * translation behaviour, the parts of its creation date, and lists of bugs, platforms,
 * executables, prerequisite, corequisite and overlay patches, components and target entities.
 * Callers fill fields directly or through setters, and the constructor gives each collection field
 * an empty list so the array getters and toString can iterate without null checks. Identity
 * depends on the date fields: when no unique identifier was set, getPSENumber derives one by
 * parsing the raw creation date in the stored zone. The inner NameVersionPair type pairs a name
 * with a version list and a shutdown flag.
 */
package oracle.opatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import oracle.opatch.opatchlogger.OLogger;

// -------------------------------------------------------------------------
/**
 * This file is the descriptive patch information object. <br>
 * An object of the PatchInventory class contains all information regarding
 * a particular patch. It also holds various read-only and read-write accessors
 * for these pieces.
 */
public class PatchInventory {

    // ------- Patch info List --------
    public String patchID;
    //unique  patch identifier (pse number)
    private String pseNumber = "";
    //temporary pse unique identifier
    private String tmpPseNumber = "";
    /**
     * Expected to hold Bug objects; toString prints only elements that are Bug and silently skips
     * anything else.
     */
    public LinkedList bugsToFix;
    /**
     * Expected to hold Platform objects; toString skips other element types.
     */
    public LinkedList supportedPlatforms;
    /**
     * Expected to hold executable names as String; toString skips non-String elements.
     */
    LinkedList executablesList;
    boolean instanceShutdown = false;
    boolean rollingPatch = false;
    /**
     * The only flag in this group that starts as true; a patch counts as rollbackable until told
     * otherwise.
     */
    boolean rollbackable = true;
    boolean auto = false;
    boolean cannotAutoRollback = false;
    boolean sqlPatch = false;
    /**
     * Empty until set and printed unchanged by toString.
     */
    String sqlPatchDatabaseStartupMode = "";
    boolean isFmwRolling = false;
    boolean isFmwFeatureBearing = false;
    boolean inHouseTestingPatch = false;
    private String patchLanguage = "en"; // default = English
    private String patchModel = "one-off"; // default = one-off
    boolean translatable = false;
    /**
     * Set through couldBeTranslation and read through mayBeTranslation, separate from the
     * translatable flag.
     */
    boolean translation = false;
    boolean notRollbackable = false;
    boolean exitIfPreScriptError = false;
    // describes the patch
    private String patchDescription = "";
    /**
     * Kept apart from patchDescription and not included in toString.
     */
    private String bundleDescription = "";

    //creation date information
    private String rawCreationDate; // unparsed cpom creation date string 
    /**
     * Only stored and displayed; the generated identifier is derived from rawCreationDate instead.
     */
    private String formatCreationDate;
    /**
     * The five date parts are written together by setCreationTime; of them only creationZone is
     * read here, as the time zone for parsing rawCreationDate.
     */
    protected String creationYear = "";
    protected String creationMonth = "";
    protected String creationDay = "";
    protected String creationTime = "";
    protected String creationZone = "";

    /**
     * Must contain only String values, because getPrereqOneOffs copies it into a String array and
     * a non-String element makes toArray throw ArrayStoreException.
     */
    protected ArrayList prereqOneOffs;
    protected ArrayList coreqOneOffs;
    protected ArrayList overLayOneOffs;
    /**
     * Holds WLSPatch objects; getWlsPrereqOneOffs casts each element, so another type causes a
     * ClassCastException.
     */
    protected ArrayList wlsPrereqOneOffs;
    /**
     * Same String-only rule as prereqOneOffs, enforced by getPrereqBugList.
     */
    protected ArrayList prereqBugsList;
    protected String eSysPatchID = "";
    protected String minOPatchVersion = "";
    protected String instanceShutdownMessage = "";

    //combo patches
    protected String patchType = "singleton";      
    /**
     * Defaults to "unknown" and is not printed by toString.
     */
    protected String subType = "unknown";
    protected String applicableProductType = "";
    protected String productFamily = "";
    /** used for various characteristics of the patch */
    protected String patchCharateristic = "";

    /**
     * Holds NameVersionPair objects; toString casts every element without checking, so any other
     * type throws ClassCastException there.
     */
    protected ArrayList systemComponentList;
    /**
     * Same NameVersionPair-only rule as systemComponentList, but toString does not print the
     * shutdown flag for these entries.
     */
    protected ArrayList applicationShutdownList;
    protected ArrayList productsList;
    protected boolean sqlMigrate = false;
    protected boolean isMiniPatchSet = false; // make it true when patchInventory represents a minipatch
    /**
     * Holds UpdateComponent objects, cast without a type check in toString.
     */
    protected ArrayList updateComps;
    /**
     * Null until assigned; nothing here reads it.
     */
    public String constituentActiveField = null;
    
    // Used to identify applicable target entities
    protected ArrayList targetEntities;

    boolean deleteOldDirectory = false;
    /**
     * Replaced wholesale by setApplicationDirs; the constructor starts it empty.
     */
    protected ArrayList applicationDirs;

    /**
     * A list of component groups; the null initializer is overwritten with an empty list by the
     * constructor.
     */
    protected List<ArrayList<PatchComponent>> atLeastOneComponents = null;
    
    boolean customStringsubsPropertyFile = false;
	
    private boolean isOjvmPatch = false;
    private boolean isRhpPatch = false;  // patch is in the RHP format
    private boolean isRrpRollingPatch = false; // rolling patch is in RRP format
    private boolean isRu = false;
    private boolean isRur = false;
    private String ruVersion = "";
    private String rurVersion = "";
    /**
     * Empty until set through setRegressedPatchId.
     */
    private String regressedPatchId = "";
    
    /**
     * Returns the stored list itself, so changes the caller makes are seen by this inventory.
     */
    public List<ArrayList<PatchComponent>> getAtLeastOneComponents() {
    	return atLeastOneComponents;
    }

    /**
     * Stores the reference as given; passing null replaces the empty list built by the
     * constructor.
     */
    public void setAtLeastOneComponents(List<ArrayList<PatchComponent>> atLeastOneComponents) {
    	this.atLeastOneComponents = atLeastOneComponents;
    }
   

    /**
     * Stores the five parts exactly as given, with no parsing or validation.
     */
    public void setCreationTime(String year, String month, String day, String time, String zone) {
        creationYear = year;
        creationMonth = month;
        creationDay = day;
        creationTime = time;
        creationZone = zone;
    }

    protected void setProductsList(ArrayList pList) {
        productsList = pList;
    }

    protected void setAuto(boolean in) {
        auto = in;
    }

    protected void setTranslatable(boolean in) {
        translatable = in;
    }

    protected void setNotRollbackable(boolean in) {
        notRollbackable = in;
    }

    protected void setExitIfPreScriptError(boolean in) {
        exitIfPreScriptError = in;
    }

    /**
     * Sets the flag that mayBeTranslation reports.
     */
    protected void couldBeTranslation(boolean in) {
        translation = in;
    }
    
    protected void setPatchModel(String patchModel) {
      this.patchModel = patchModel;
    }

    protected void setPatchLanguage(String patchLanguage) {
      this.patchLanguage = patchLanguage;
    }

    protected void setUpdateCompsList(ArrayList compList) {
        updateComps = compList;
    }

    protected void setPatchDescription(String desc) {
      patchDescription = desc;
    }

    protected void setBundleDescription(String desc) {
      bundleDescription = desc;
    }

    protected void setPSENumber(String inNumber) {
      pseNumber = inNumber;
    }

    protected void setTmpPSENumber(String inNumber) {
      tmpPseNumber = inNumber;
    }

    public void setFormatCreationDate(String s) {
        formatCreationDate = s;
    }

    public void setRawCreationDate(String s) {
        rawCreationDate = s;
    }

    protected String getMinOPatchVersion() {
        return minOPatchVersion;
    }

    protected void setMinOPatchVersion(String s) {
        minOPatchVersion = s;
    }

    protected String getPatchCharateristic() {
        return patchCharateristic;
    }

    protected void setPatchCharateristic(String patchCharateristic) {
        this.patchCharateristic = patchCharateristic;
    }

    protected String getFormatCreationDate() {
        return formatCreationDate;
    }

    protected String getRawCreationDate() {
        return rawCreationDate;
    }

    protected String getCreationZone() {
        return creationZone;
    }

    /**
     * Tried in order by parseDateTime. The first needs the literal "hrs" suffix; the second has
     * none. Because SimpleDateFormat.parse stops reading once the pattern is matched and ignores
     * the rest of the string, the second pattern also accepts strings ending in "hrs".
     */
    protected String[] dateTimeFormatStrings = { "dd MMM yyyy, HH:mm:ss 'hrs'",
    "dd MMM yyyy, HH:mm:ss" };

    /**
     * Returns the first successful parse, or null if no pattern matches. A new formatter is built
     * for each attempt, and Locale.ENGLISH fixes the month abbreviations so the default locale
     * does not affect parsing.
     */
    protected Date parseDateTime(String dateString, String zone) {
        Date result;

        for (String formatString : dateTimeFormatStrings) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(formatString,
                            Locale.ENGLISH);
                // The zone is applied before parsing so the wall-clock time is read in the patch's
                // own zone rather than the machine's zone.
                df.setTimeZone(TimeZone.getTimeZone(zone));
                result = df.parse(dateString);
                return result;
            } catch (ParseException e) {
                // ignore
            } catch (Exception e) {
               // Any other failure is logged, and the loop still goes on to the next pattern.
               OLogger.printStackTrace(e);
            }
        }

        return null;
    }

    /**
     * Despite the name, the result is milliseconds since the epoch, taken from Date.getTime. It is
     * 0 when the string cannot be parsed.
     */
    public long convertToUnixTime(String time, String zone) {
        long unixtime = 0;
        Date date = parseDateTime(time, zone);
        if (date != null) {
            unixtime = date.getTime();
        }
        return unixtime;
    }

    /**
     * An explicitly set identifier wins; an empty one falls back to getTmpPSENumber.
     */
    public String getPSENumber() {
        if ("".equals(pseNumber)) {
          return getTmpPSENumber();
        }
        return pseNumber;
    }

    // get an internally generated pse number based on creation date
    protected String getTmpPSENumber() {
        // A temporary identifier that was set explicitly is returned as is. Otherwise one is
        // computed on every call and not cached: the parsed creation time in milliseconds is
        // negated, so a time of 1000 ms gives "-1000". An unparseable date gives "0".
        if ("".equals(tmpPseNumber)) {
          long unix = convertToUnixTime(getRawCreationDate(),getCreationZone());
          return Long.toString(unix * -1);
        }
        return tmpPseNumber;
    }

    public String getPatchLanguage() {
      return patchLanguage;
    }

    public String getPatchDescription() {
      return patchDescription;
    }

    protected String getBundleDescription() {
      return bundleDescription;
    }

    public String getPatchModel() {
      return patchModel;
    }

    public ArrayList getUpdateCompsList() {
        return updateComps;
    }

    public boolean isMiniPatchSet() {
        return isMiniPatchSet;
    }

    public boolean isAuto() {
        return auto;
    }

    protected boolean isTranslatable() {
        return translatable;
    }

    protected boolean isNotRollbackable() {
        return notRollbackable;

    }
    
    protected boolean isExitIfPreScriptError() {
        return exitIfPreScriptError;

    }
    public boolean mayBeTranslation() {
        return translation;
    }

    protected void setMiniPatchSet(boolean in) {
        isMiniPatchSet = in;
    }


    /**
     * Copies the list into a new String array sized to match, so changing the array does not
     * change the stored list.
     */
    protected String[] getPrereqOneOffs() {
        String oneOffs[] = new String[prereqOneOffs.size()];
        prereqOneOffs.toArray(oneOffs);
        return oneOffs;
    }  
    
    /**
     * Builds a new array by casting each element in list order.
     */
    protected WLSPatch[] getWlsPrereqOneOffs() {
        WLSPatch wp[] = new WLSPatch[wlsPrereqOneOffs.size()];
        for (int i = 0; i < wp.length; i++) {
            wp[i]=(WLSPatch)wlsPrereqOneOffs.get(i);
        }
        return wp;
    }


    protected String getESysPatchID() {
        return eSysPatchID;
    }

    protected void setESysPatchID(String eSysPatchID) {
        this.eSysPatchID = eSysPatchID;
    }

    // Returns an array of all target entities applicable
    protected TargetEntity[] getTargetEntities() {
       // Same copy-and-cast pattern as getWlsPrereqOneOffs; each element must be a TargetEntity.
       TargetEntity te[] = new TargetEntity[targetEntities.size()];
       for (int i = 0; i < te.length; i++) {
            te[i]=(TargetEntity)targetEntities.get(i);
        }
        return te;
    }

    protected String[] getPrereqBugList() {
        String bugList[] = new String[prereqBugsList.size()];
        prereqBugsList.toArray(bugList);
        return bugList;
    }

    protected String[] getCoreqOneOffs() {
        String oneOffs[] = new String[coreqOneOffs.size()];
        coreqOneOffs.toArray(oneOffs);
        return oneOffs;
    }

    protected String[] getOverLayOneOffs() {
        String oneOffs[] = new String[overLayOneOffs.size()];
        overLayOneOffs.toArray(oneOffs);
        return oneOffs;
    }

    public boolean isSqlMigrate() {
        return sqlMigrate;
    }
	

    /**
         * @return the applicationDirs
         */
    public ArrayList getApplicationDirs() {
        return applicationDirs;
    }

    /**
         * @param applicationDirs the applicationDirs to set
         */
    public void setApplicationDirs(ArrayList applicationDirs) {
        this.applicationDirs = applicationDirs;
    }

    /**
         * @return the deleteOldDirectory
         */
    public boolean isDeleteOldDirectory() {
        return deleteOldDirectory;
    }

    /**
         * @param deleteOldDirectory the deleteOldDirectory to set
         */
    public void setDeleteOldDirectory(boolean deleteOldDirectory) {
        this.deleteOldDirectory = deleteOldDirectory;
    }

      /**
       * @return the customStringsubsPropertyFile
       */
    public boolean isCustomStringsubsPropertyFile() {
        return customStringsubsPropertyFile;
    }

    /**
       * @param customStringsubsPropertyFile the customStringsubsPropertyFile to set
       */
    public void setCustomStringsubsPropertyFile(boolean customStringsubsPropertyFile) {
        this.customStringsubsPropertyFile = customStringsubsPropertyFile;
    }
    

    /**
     * Each collection field gets an empty list here, so every getter and toString can rely on
     * non-null lists unless a setter later stores null.
     */
    public PatchInventory() {
        bugsToFix = new LinkedList();
        supportedPlatforms = new LinkedList();
        executablesList = new LinkedList();
        prereqOneOffs = new ArrayList();
        wlsPrereqOneOffs = new ArrayList();
        prereqBugsList = new ArrayList();
        coreqOneOffs = new ArrayList();
        overLayOneOffs = new ArrayList();
        systemComponentList = new ArrayList();
        applicationShutdownList = new ArrayList();
        productsList = new ArrayList();
        updateComps = new ArrayList();
        // Add target entity list
        targetEntities = new ArrayList();
        applicationDirs = new ArrayList();
        atLeastOneComponents = new ArrayList<ArrayList<PatchComponent>>();
    }

    /**
     * Builds a single-line summary of the patch. Bugs, platforms, executables and the
     * prerequisite, corequisite and overlay lists print only elements of the expected type. The
     * NameVersionPair and UpdateComponent lists are cast without a check, so a wrong element type
     * makes this method throw.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[PatchInventory: PatchID= ");
        sb.append(patchID);
        sb.append(", isMiniPatchSet = ");
        sb.append(isMiniPatchSet);
        sb.append(", CreationDate = ");
        sb.append(formatCreationDate);
        sb.append(", [ Bug = ");
        ListIterator iter = bugsToFix.listIterator();
        // On a new iterator hasPrevious is false, so this test is true exactly when the list is
        // empty and the placeholder text is printed.
        if (!iter.hasNext() && !iter.hasPrevious()) {
            sb.append(" No bug ");
        }

        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof Bug) {
                Bug bug = (Bug) obj;

                sb.append(bug.toString());
                sb.append(", ");

            }

        }

        sb.append("], [ Platform = ");
        iter = supportedPlatforms.listIterator();
        if (!iter.hasNext() && !iter.hasPrevious()) {
            sb.append(" No platform ");
        }
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof Platform) {
                Platform plf = (Platform) obj;

                sb.append(plf.toString());

                sb.append(", ");

            }

        }
        
        sb.append(", [ Executables = ");
        iter = executablesList.listIterator();
        if (!iter.hasNext() && !iter.hasPrevious()) {
            sb.append(" No executables ");
        }
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof String) {
                String exe = (String) obj;

                sb.append(" (");
                sb.append(exe);
                sb.append("), ");

            }

        }

        sb.append("], Instance_shutdown = ");
        sb.append(Boolean.toString(instanceShutdown));
        sb.append("], Instance shutdown message = ");
        sb.append(instanceShutdownMessage);
        sb.append(", Online_rac_installable= ");
        sb.append(Boolean.toString(rollingPatch));
        sb.append(", sql_patch= ");
        sb.append(Boolean.toString(sqlPatch));
        sb.append(", sql_patch_database_startup_mode= ");
        sb.append(sqlPatchDatabaseStartupMode);
        sb.append(", fmw_rolling= ");
        sb.append(Boolean.toString(isFmwRolling));
        sb.append(", fmw_feature_bearing= ");
        sb.append(Boolean.toString(isFmwFeatureBearing));
        sb.append(", SQl_migrate= ");
        sb.append(Boolean.toString(sqlMigrate));        
        sb.append("], Patch Type : ");
        sb.append(patchType);
        sb.append("], Product Family : ");
        sb.append(productFamily);
        sb.append("], Patching Model : ");
        sb.append(patchModel);
        sb.append("], Language Supported by the Patch : ");
        sb.append(patchLanguage);
        sb.append("], Translatable? : ");
        sb.append(translatable);
        sb.append("], Not Rollbackable? : ");
        sb.append(notRollbackable);
        sb.append("], Patch Description : ");
        sb.append(patchDescription);
        sb.append("}, Unique Patch Identifier : ");
        // Prints the raw field, not getPSENumber, so an unset identifier shows as empty instead of
        // the generated fallback.
        sb.append(pseNumber);
        sb.append("], Applicable Product Type : ");
        sb.append(applicableProductType);
        sb.append("]");

        // Build the prereq bugs, prereq oneoffs, coreq oneoffs and
        // overlay oneoffs strings, keeping the list order.

        sb.append(", [ Prereq Bugs = ");
        // Unlike bugs and platforms, the requisite lists print nothing between the brackets when
        // they are empty.
        iter = prereqBugsList.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof String) {
                String oneoff = (String) obj;
                sb.append(oneoff);
                sb.append(" ");
            }
        }
        sb.append("]");                


        sb.append(", [ Prereq Oneoffs = ");
        iter = prereqOneOffs.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof String) {
                String oneoff = (String) obj;
                sb.append(oneoff);
                sb.append(" ");
            }
        }
        sb.append("]");
        
        sb.append(", [ WLS Prereq Oneoffs = ");
        iter = wlsPrereqOneOffs.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof WLSPatch) {
                WLSPatch oneoff = (WLSPatch) obj;
                sb.append("[");
                // Each WLS prerequisite is shown as its id plus its required flag.
                sb.append(oneoff.getPatchID());
                sb.append(" Required=" + oneoff.isRequired());
                sb.append("] ");
            }
        }
        sb.append("]");
        

        sb.append(", [ Coreq Oneoffs = ");
        iter = coreqOneOffs.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof String) {
                String oneoff = (String) obj;
                sb.append(oneoff);
                sb.append(" ");
            }
        }
        sb.append("]");

        sb.append(", [ Overlay Oneoffs = ");
        iter = overLayOneOffs.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof String) {
                String oneoff = (String) obj;
                sb.append(oneoff);
                sb.append(" ");
            }
        }
        sb.append("]");

        sb.append(", [ System component List = ");
        iter = systemComponentList.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            // No instanceof guard here; every element must be a NameVersionPair.
            NameVersionPair p = (NameVersionPair) obj;
            sb.append(" [ Name : ");
            sb.append(p.getName());
            sb.append(" ] , [ Version : ");
            // The version list prints in ArrayList form, for example "[1.0, 2.0]".
            sb.append(p.getVersions().toString());
            sb.append(" ] , [Shutdown : ");
            sb.append(p.isShutdown());
            sb.append(" ] ");
        }
        sb.append("]");


        sb.append(", [ Application shutdown List = ");
        iter = applicationShutdownList.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            NameVersionPair p = (NameVersionPair) obj;
            sb.append(" [ Name : ");
            sb.append(p.getName());
            sb.append(" ] , [ Version : ");
            sb.append(p.getVersions().toString());
            sb.append(" ] ");
        }
        sb.append("]");


        sb.append(", [ Products = ");
        iter = productsList.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            NameVersionPair p = (NameVersionPair) obj;
            sb.append(" [ Name : ");
            sb.append(p.getName());
            sb.append(" ] , [ Version : ");
            sb.append(p.getVersions().toString());
            sb.append(" ] ");
        }
        sb.append("]");
        
        sb.append(", [ Components to be upgraded = ");
        iter = updateComps.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            // Cast without a check; every element must be an UpdateComponent.
            UpdateComponent uc = (UpdateComponent)obj;
            sb.append("[ upgrade " + uc.getCompName());
            sb.append(" from  " + uc.getFromVersion());
            sb.append(" to " + uc.getToVersion() +" ] ");
        }
        sb.append("]");
        // Add Target Entities
        sb.append(", [ Applicable Target Entities = ");
        iter = targetEntities.listIterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            // Elements that are not TargetEntity are skipped.
            if (obj instanceof TargetEntity) {
                TargetEntity te = (TargetEntity) obj;
                sb.append("[TargeType = ");
                sb.append(te.getTargetType());
                sb.append(" TargetVersion = " + te.getTargetVersion());
                sb.append("] ");
            }
        }
        sb.append("]");             
        
            

        return sb.toString();

    }

    // ********************************************************************
    public NameVersionPair getNameVersionPairObject(String name, String ver) {
        return new NameVersionPair(name, ver);
    }

    public NameVersionPair getNameVersionPairObject(String name, ArrayList ver) {
        return new NameVersionPair(name, ver);
    }


    public NameVersionPair getNameVersionPairObject(String name, String ver, boolean shutdown) {
        return new NameVersionPair(name, ver, shutdown);
    }

    public NameVersionPair getNameVersionPairObject(String name, ArrayList ver, boolean shutdown) {
    return new NameVersionPair(name, ver, shutdown);
    }

    // ********************************************************************
    public class NameVersionPair {

        /** either a bug, Component Name etc */
        private String          name;
        /** versions supported */
        private ArrayList version;

        /** wether the component/appication is supposed to be  down
         *  during patching operation 
         */
        private boolean shutdown;

        /**
         * Wraps a single version in a new list owned by the pair, with shutdown false.
         */
        public NameVersionPair(String name, String ver) {
            this.name = name;
            this.version = new ArrayList();
            this.version.add(ver);
            shutdown = false;
        }

        public NameVersionPair(String name, String ver, boolean shutdown) {
            this.name = name;
            this.version = new ArrayList();
            this.version.add(ver);
            this.shutdown = shutdown;
        }

        /**
         * Stores the caller's list itself, so later addVersion calls also change that caller's
         * list.
         */
        public NameVersionPair(String name, ArrayList  ver)  {
            this.name = name;
            this.version = ver;
            shutdown=false;           
        }

        public NameVersionPair(String name, ArrayList ver, boolean shutdown) {
            this.name = name;
            this.version = ver;
            this.shutdown = shutdown;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the list of versions
         */
        public ArrayList getVersions() {
            return version;
        }

        protected void setName(String val) {
            name = val;
        }

        protected void setVersions(ArrayList ver) {
            version = ver;
        }

        /**
         * Adds to whatever list is stored, including a list shared through the ArrayList
         * constructors.
         */
        protected void addVersion(String ver) {
            version.add(ver);
        }


        public boolean isShutdown() {
            return shutdown;
        }

        /**
         * Names must be equal, the other pair must hold exactly one version, and the two version
         * lists must be equal, which forces this pair to hold that same single version too. For
         * example, ["1.0"] against ["1.0"] gives true, while ["1.0","2.0"] against ["1.0","2.0"]
         * gives false. The shutdown flag is ignored, and an argument that is not a NameVersionPair
         * throws ClassCastException.
         */
        @Override
        public boolean equals(Object nv) {
            NameVersionPair check = (NameVersionPair)nv;
            if (!this.getName().equals(check.getName()))
                return false;
            else if ( check.getVersions().size() == 1){
                if (this.getVersions().equals(check.getVersions()))
                    return true;
                else
                    return false;
            }
            else // only single-version pairs can match
                return false;
            }                
    }
    
    public boolean isInHouseTestingPatch()
    {
        return inHouseTestingPatch;
    }
    
    public boolean isOjvmPatch()
    {
        return isOjvmPatch;
    }
    
    public void setOjvmPatch(boolean isOjvmPatch)
    {
        this.isOjvmPatch = isOjvmPatch;
    }
    
    public boolean isRhpPatch()
    {
        return isRhpPatch;
    }
    
    public void setRhpPatch(boolean isRhpPatch)
    {
        this.isRhpPatch = isRhpPatch;
    }
    
    public boolean isRrpRollingPatch()
    {
        return isRrpRollingPatch;
    }
    
    public void setRrpRollingPatch(boolean isRrpRollingPatch)
    {
        this.isRrpRollingPatch = isRrpRollingPatch;
    }
    
    /**
     * The RU flag and the RU version are stored independently; setting one does not change the
     * other.
     */
    public void setRu(boolean isRu)
    {
    	this.isRu = isRu;
    }
    
    public boolean getRu()
    {
    	return isRu;
    }
    
    public void setRUVersion(String ver)
    {
    	this.ruVersion = ver;
    }
    
    public String getRUVersion()
    {
    	return ruVersion;
    }
    
    /**
     * Same independent flag and version pattern as the RU pair, for RUR.
     */
    public void setRur(boolean isRur)
    {
    	this.isRur = isRur;
    }
    
    public boolean getRur()
    {
    	return isRur;
    }
    
    public void setRURVersion(String ver)
    {
    	this.rurVersion = ver;
    }
    
    public String getRURVersion()
    {
    	return rurVersion;
    }
    
/**
 * Stores the value exactly as given; getRegressedPatchId returns "" until this is called.
 */
protected void setRegressedPatchId(String regressedPid) {
    this.regressedPatchId = regressedPid;
}
    

public String getRegressedPatchId() {
    return regressedPatchId;
}    
    
}
