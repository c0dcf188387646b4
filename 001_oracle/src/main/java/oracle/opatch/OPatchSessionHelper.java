package oracle.opatch;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OPatchSessionHelper {
    protected static URLClassLoader loader = null;

    /**
     * This method finds out the higher composite patch constituents for a
     * given <code>constituentID</code>. It loads the inventory to do so.
     * Returns a HashSet of Strings. If no higher composite is found then it
     * returns back empty HashSet.
     */
    public static HashSet getHigherConstituents (String constituentID,
                                                    String oracleHomePath)
    {
        IIPMReadServices readServices = null;
        try
        {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }
        catch (Throwable e)
        {
            // Any failure while loading the inventory, including an Error, is rethrown unchecked
            // with the original cause and stack trace, so the caller sees where loading failed.
            RuntimeException rt = new
                RuntimeException("Problem loading inventory in getHigherConstituents() function.", e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
        OneOffEntry [] installedPatches = readServices.getInstalledPatches ();

        HashSet higherConstituents = new HashSet();
        /**
         *  A higher composite can come in multiple ways.
         *  We use a HashSet to pick the unique one.
         */
        ArrayList nonUniqueHigherConstituents = new ArrayList();
        //  Check only the immediate parent
        for (int i=0; i<installedPatches.length; i++)
        {
            String [] overlays = installedPatches[i].getOverLayPatchIDs ();
            //  Check parent IDs, if any
            for (int j=0; j<overlays.length; j++)
            {
                if (installedPatches[i].getIsComposite () &&
                    overlays[j].equals (constituentID))
                {
                    nonUniqueHigherConstituents.add(installedPatches[i]);
                }
            }
        }
        int currentIndex = 0;
        // The list grows while it is walked. Each composite found here has its own composite
        // parents appended, so the loop climbs every level and not just the immediate parent.
        // Example: if A is an overlay of composite B and B is an overlay of composite C, the
        // result for A is {B, C}. This is also why the loop bound is read again on each pass.
        while (currentIndex < nonUniqueHigherConstituents.size ())
        {
            if (higherConstituents.contains
                (nonUniqueHigherConstituents.get(currentIndex)))
            {
                currentIndex++;
                continue;
            }
            higherConstituents.add
                (((OneOffEntry)nonUniqueHigherConstituents.get(currentIndex)).getID ());
            for (int i=0; i<installedPatches.length; i++)
            {
                String [] overlays = installedPatches[i].getOverLayPatchIDs ();
                //  Check parent IDs, if any
                for (int j=0; j<overlays.length; j++)
                {
                    if (installedPatches[i].getIsComposite () &&
                        overlays[j].equals
                        (((OneOffEntry)nonUniqueHigherConstituents.get(currentIndex)).getID ()))
                    {
                        nonUniqueHigherConstituents.add(installedPatches[i]);
                    }
                }
            }
            currentIndex++;
        }
        return higherConstituents;
    }

    /**
     * To write information to the history file this method is called.
     * <ul>
     * <li> <code> oracleHomePath </code>, Oracle Home Path
     * <li> <code> args </code>, Command Line Arguments
     * </ul>
     */
    public static void updateHistoryFile(String oracleHomePath, String [] args)
    {
        String historyFilename = OPatchEnv.getHistoryFile(oracleHomePath);
        // Each record starts with a newline and ends with one, so appended records are separated
        // by a blank line.
        StringBuffer buff = new StringBuffer("\n");
        // eventually write to the history file
        buff.append("Date & Time : " + new Date().toString());
        buff.append("\nOracle Home : " + oracleHomePath);
        buff.append("\nOPatch Ver." + " : " + OPatchSession.getVersion());
        buff.append("\nCurrent Dir : " +  System.getProperty("user.dir"));
        buff.append("\nCommand     : ");
        boolean ignoreFlag=false;
        for(int i=0; i < args.length; i++) {
            // While ignoreFlag is set, every argument lands in this first branch, and only
            // "-opatch_pre_end" clears it. Example: "-pre x -opatch_pre_end apply 123" is recorded
            // as "apply 123 ".
            if (args[i].equalsIgnoreCase("-pre") || ignoreFlag) {
                if (args[i].equalsIgnoreCase("-opatch_pre_end"))
                    ignoreFlag=false;
                else
                    ignoreFlag=true;
            } else if (args[i].equalsIgnoreCase("-post") || ignoreFlag) {
                if (args[i].equalsIgnoreCase("-opatch_post_end"))
                    ignoreFlag=false;
                else
                    ignoreFlag=true;
            } else if (args[i].equalsIgnoreCase("-init") || ignoreFlag) {
                if (args[i].equalsIgnoreCase("-opatch_init_end"))
                    ignoreFlag=false;
                else
                    ignoreFlag=true;
            } else {
                buff.append(args[i]);
                buff.append(" ");
            }
        }
        buff.append("\n");
        try{
            // Writing is skipped when the home cannot take logs or logging is disabled. Any I/O
            // failure is only logged at debug level, so a history problem never stops the command.
            if(OPatchEnv.canOhWriteLog() && !OPatchEnv.isLogDisabled()){
                // Existence is checked before opening because CREATE with APPEND makes the file.
                // Permissions 0640 (octal: owner read/write, group read) are set only on a file
                // this call created.
                boolean isFileExist = false;
                Path file = WrapperFactory.getNioServiceWrapper().getPath(historyFilename);
                if(Files.exists(file)){
                    isFileExist = true;
                }
                BufferedWriter historyFile = Files.newBufferedWriter(
                        WrapperFactory.getNioServiceWrapper().getPath(historyFilename),
                         Charset.forName("UTF-8"),
                        StandardOpenOption.CREATE,StandardOpenOption.APPEND);
                historyFile.write(buff.toString());
                historyFile.close();
                // set the permission of a newly created history file
                if(!isFileExist){
                    OUIReplacer.changePermission(historyFilename, 0640);
                }
            }else{
                OLogger.debug("OPatch could not create/open history file for writing.\n");
            }

        }
        catch(Exception e)
        {
            OLogger.debug("OPatch could not create/open history file for writing: "+historyFilename);
        }

    }

    /* This method computes the checksum of a given file <code>filePath</code>
     * and returns the checksum as <code>String</code>.
     */
	public static String computeChecksum(String filePath)throws IOException
    {
        Path f = WrapperFactory.getNioServiceWrapper().getPath(filePath);
        // A relative path resolves against the current working directory. Normalizing drops "."
        // and ".." segments before the checksum is taken.
        f = f.toAbsolutePath().normalize();
        String checksum = LsInventorySession.getCheckSum(f);
        return checksum;
    }


    /**
     * This method look for the checksum sections in the patch metadata XML
     * files and calculates the checksum of the files - as specified in the
     * checksum section of the XML file - and prepares another XML where it
     * keeps all the information.
     *
     * @throws RuntimeException
     */
	public static void commitChecksumXML (String checksumLoc, PatchObject pObject, String oracleHomePath)throws RuntimeException
    {
        StringBuffer buff = new StringBuffer ("OPatchSessionHelper::" +
                                              "commitChecksumXML()");
        OLogger.debug (buff);
        OutputStream fout = null;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(checksumLoc);
        try
        {
            ChecksumEntity [] cse = pObject.getChecksumList ();
            // With no checksum entries the method returns before any file is created.
            if (cse == null || cse.length == 0)
                return;
            OLogger.printlnOnLogAndVerbose
                ("Trying to compute checksum as specified in the patch");
            //  print the compute path information, so that user may realise
            //  what files OPatch is computing checksum for
            for (int i=0; i< cse.length; i++)
            {
                String comPath = cse [i].getComputeFilePath (oracleHomePath, pObject);
                Path computeObj = WrapperFactory.getNioServiceWrapper().getPath(comPath);
                if (Files.exists(computeObj))
                {
                    // "-1" marks a checksum still to be computed. Only those entries are filled
                    // in, and only when their file exists. If an existing file already carries a
                    // checksum, the method returns without writing any checksum file, even after
                    // earlier entries were computed.
                    if (cse [i].getChecksum ().equals ("-1"))
                    {
                        cse [i].setChecksum (oracleHomePath, pObject);
                    }
                    else
                    {
                        /**
                         * A checksum is already given; no checksum file
                         * is written in that case.
                         */
                        return;
                    }
                }
                else
                {
                    // A missing file is a warning outside CAS flow. In both flows the entry keeps
                    // whatever checksum it has and is still written to the XML below.
                    if (OPatchEnv.isCASFlow ())
                    {
                        /**
                         * In CAS flow, a missing file is only logged.
                         */
                        OLogger.printlnOnLogAndVerbose ("\nFile \"" + comPath +
                                                        "\" does not exist. So, checksum " +
                                                        "computation for this file is skipped.");
                    }
                    else
                    {
                        OLogger.warn ("OUI-67124",
                                      new Object []
                                      {"\nFile \"" + comPath +
                                       "\" does not exist. So, checksum " +
                                       "computation for this file is skipped."});
                    }
                }
                OLogger.printlnOnLogAndVerbose (cse [i].toString ());
            }
            // createFile fails if the checksum file already exists, and that failure goes to the
            // catch below, which deletes the existing file.
            Files.createFile(f);

            DocumentBuilderFactory factoryObj = DocumentBuilderFactory.newInstance ();
            DocumentBuilder builderObj = null;
            builderObj = factoryObj.newDocumentBuilder ();
            Document docObj = builderObj.newDocument ();
            //  create a root element node
            Element myElement = docObj.createElement ("checksum_info");
            //  set the root node
            docObj.appendChild (myElement);
            //  now use transformer to extract the root node
            Node root = docObj.getDocumentElement();
            DOMSource source = new DOMSource (root);
            if (root == null)
                throw new RuntimeException ("<root node> is null for checksum computation. " +
                                            "Failed to compute checksum");
            String next = "\n";
            Node txt = null;
            for (int i=0; i< cse.length; i++)
            {
                //  prepare the checksum information to put in the XML* file
                String path = cse [i].getComputeFilePath (oracleHomePath, pObject);
                WrapperFactory.getNioServiceWrapper().getPath(path);
                String checkSumObj = cse [i].getChecksum ();
                String appDir = cse [i].getAppDir ();
                Element child = docObj.createElement ("file");
                child.setAttribute ("path", path);
                child.setAttribute ("checksum", checkSumObj);
                // app_dir is written only for a non-empty value.
                if (!"".equals (appDir))
                {
                    child.setAttribute ("app_dir", appDir);
                }
                // A newline text node comes before each "file" element and after the last one, so
                // every element sits on its own line under "checksum_info".
                txt = docObj.createTextNode (next);
                root.appendChild (txt);
                root.appendChild (child);
            }
            txt = docObj.createTextNode (next);
            root.appendChild (txt);
            //  prepare to write into the checksum file
            TransformerFactory tFactory = TransformerFactory.newInstance ();
            Transformer transformer = null;
            transformer = tFactory.newTransformer ();
            fout = Files.newOutputStream(f);
            StreamResult output = new StreamResult (fout);
            //  The transformer escapes predefined entities such as "&"
            //  in attribute values while writing.
            //  Begin writing the checksum file.
            transformer.transform (source, output);
        }
        catch (Exception e)
        {
            // Any failure inside the try, from computing to writing, removes the checksum file so
            // no partial XML is left. Nothing caught here is rethrown.
            OLogger.printStackTrace (e);
            OLogger.warn ("OUI-67648");
            // To be safe we will delete the checksum file after printing warning.
            try
            {
                Files.deleteIfExists(f);
                OLogger.printlnOnLogAndVerbose ("Deleted the checksum file due to failure : "
                                          + checksumLoc);
            }
            catch(IOException e1)
            {
                OLogger.printlnOnLogAndVerbose ("Not able to remove the checksum file : "
                                          + checksumLoc + ". This file could be corrupted.");
            }
        }
        finally
        {
            try
            {
                // fout is opened only after the document is built, so it may still be null here.
                if (fout != null)
                    fout.close ();
            }
            catch (Exception e)
            {
                OLogger.printStackTrace (e);
            }
        }
    }


    /**
     *  Sets up the base - translation relationship in the oneoff entry of
     *  an oracle home ("oracleHomePath") and returns it in an array of
     *  BaseTransReln objects.
     *
     *  @param  oracleHomePath
     *  @param  oneoffs
     *  @return BaseTransReln[]
     */
    public static BaseTransReln[] getBaseTransRelationship(String   oracleHomePath,
                                                           OneOffEntry[]   oneoffs)
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getBaseTransRelationship()");
        OLogger.debug(buff);
        // A null or empty input yields an empty array, never null.
        BaseTransReln btreln[] = new BaseTransReln[0];

        if(oneoffs == null)  return btreln;
        if(oneoffs.length == 0) return btreln;

        ArrayList relation = new ArrayList();

        // iterate over the oneOffs to find base-trans relationships
        for (int i = 0; i < oneoffs.length ; i++)
        {
            //  only oneoffs that could be a translation are checked
            if(oneoffs[i].couldBeTranslation()){
                OLogger.debug(new StringBuffer("Checking if the patch \""+oneoffs[i].getPatchID()+"\" is really a translation patch?"));
                boolean anyBase=false;
                for (int j = 0; j < oneoffs.length ; j++)
                {
                    //  skip entries with the same triplet id
                    if((oneoffs[j].getTripletID()).equals(oneoffs[i].getTripletID()))
                    {
                        continue;
                    }
                    OLogger.debug(new StringBuffer("Check for the patch \""+oneoffs[j]+"\""));
                    //  OK. There should be a base patch..
                    OneOffEntry baseOneOff = null;
                    // A base is another entry with the same patch ID, a different triplet ID, and
                    // translation not suppressed. Each such base adds one relation, so a
                    // translation with two bases produces two rows.
                    if (oneoffs[j].getPatchID().equals(oneoffs[i].getPatchID ()))
                    {
                        baseOneOff = oneoffs[j];
                    }
                    //  we did not find any base one-off
                    if(baseOneOff == null) {
                        continue;
                    }
                    //  if translation is suppressed, skip
                    if(!baseOneOff.isTranslatable()){
                        continue;
                    }
                    OLogger.debug(new StringBuffer("Patch ID \""+baseOneOff.getPatchID()+"\" is translatable..."));

                    BaseTransReln btr =
                        new BaseTransReln(
                                oneoffs[j].getPatchID(),  // base
                                oneoffs[i].getPatchID(),  // trans
                                oneoffs[i].getID(),        //trans tripleid
                                oneoffs[i].getPatchLanguage(),
                                oneoffs[i].getAppliedDate(),
                                oneoffs[i].getPSENumber()
                                );
                    OLogger.debug(new StringBuffer("Added trans-base relation --> "+btr.toString()));
                    relation.add(btr);
                    anyBase = true;
                }
                //  in case of no-match, simply add the patch for display
                if(!anyBase){
                    BaseTransReln btr =
                        new BaseTransReln(
                                "n/a",                     // base
                                oneoffs[i].getPatchID(),   // trans
                                oneoffs[i].getID(),        // trans tripleid
                                oneoffs[i].getPatchLanguage(),
                                oneoffs[i].getAppliedDate(),
                                oneoffs[i].getPSENumber()
                                );
                    relation.add(btr);
                }
            }
        }
        // The output follows the input order of the translation entries.
        btreln = new BaseTransReln[relation.size()];
        relation.toArray(btreln);

        return btreln;
    }

    /**
     *  print the translation patches
     */
    public static void printTranslationPatches(PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::printTranslationPatches()");
        OLogger.debug(buff);
        boolean entered = false;
        // A null array is rejected with RuntimeException; an empty one prints nothing.
        if (patchObjects == null)
        {
            throw new RuntimeException ("Input Patch Object array is null");
        }
        for (int i=0; i<patchObjects.length; i++)
        {
            if (patchObjects[i].getPatchInventory ().mayBeTranslation ())
            {
                entered = true;
                OLogger.print
                    ("Patch \"" + patchObjects[i].getOriginalPatchID () +
                     "\" supports language \"" +
                     patchObjects[i].getPatchInventory ().getPatchLanguage () +
                     "\" and will be referred as \"" +
                     patchObjects[i].getPatchID () + "\".\n");
            }
        }
        // The trailing blank line is printed only if at least one translation was listed.
        if (entered)
        {
            OLogger.println ("");
        }
    }

    /**
     *  Returns the distinct file names of the delete actions of all
     *  installed and inactive patches.
     */
    public static List<String> getDeleteFileVer(IIPMReadServices readServices)
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer given Inventory");
        OLogger.debug(buff);

        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs  = readServices.getInactivePatches();

        // Installed patches come first, then inactive ones. A null array from the inventory counts
        // as empty.
        OneOffEntry[] totalOneOffs =
            new OneOffEntry[(installedOneOffs != null ? installedOneOffs.length : 0) +
                            (inactiveOneOffs  != null ? inactiveOneOffs.length  : 0)];

        int interimLength = 0;

        for(int i=0; installedOneOffs != null && i<installedOneOffs.length; i++){
            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }
        for(int i=0; inactiveOneOffs != null && i<inactiveOneOffs.length; i++){
            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }

        OneOffEntry myOneOff=null;
        PatchAction pa[]=null;
        PatchAction paIndiv=null;

        buff = new StringBuffer("Constructing HashTable of all installed Snowball Copy Actions filenames with their versions...");
        OLogger.debug(buff);
        List<String> deleteFileList = new ArrayList<String>();
        for(int i=0; totalOneOffs != null && i<totalOneOffs.length; i++){

            myOneOff = totalOneOffs[i];
            pa = myOneOff.getPatchActions();
            for(int j=0; pa!=null && j<pa.length; j++){
                paIndiv = pa[j];
                if(paIndiv instanceof DeleteAction){
                    DeleteAction da = (DeleteAction) paIndiv;

                    // Each file name is kept once, in first-seen order; the contains check makes
                    // this quadratic in the number of delete actions.
                    if(!(deleteFileList.contains(da.getFileName()))){
                        deleteFileList.add(da.getFileName());
                    }

                }
            }
        }
        return deleteFileList;
    }

    /**
     *  method to get a list copy action versions at the time patch was applied
     *
     */
    public static HashMap getCopyActionVer(IIPMReadServices readServices)
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyActionVer)");
        OLogger.debug(buff);

        HashMap copyActMap = new HashMap();
        HashMap copyFileMap = new HashMap();

        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs  = readServices.getInactivePatches();

        OneOffEntry[] totalOneOffs =
            new OneOffEntry[(installedOneOffs != null ? installedOneOffs.length : 0) +
                            (inactiveOneOffs  != null ? inactiveOneOffs.length  : 0)];


        int interimLength = 0;

        for(int i=0; installedOneOffs != null && i<installedOneOffs.length; i++){
            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }
        for(int i=0; inactiveOneOffs != null && i<inactiveOneOffs.length; i++){
            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }

        //Sort OneOffEntry based on AppliedDate
        Arrays.sort(totalOneOffs, new Comparator<OneOffEntry>() {
            public int compare(OneOffEntry o1, OneOffEntry o2) {
                if(o1.getAppliedDate().after(o2.getAppliedDate()))
                    return 1;
                else if(o1.getAppliedDate().before(o2.getAppliedDate()))
                    return -1;
                else
                    return 0;
            }
        });

        OneOffEntry myOneOff=null;
        List<OrderedPatchAction> paList=null;

        buff = new StringBuffer("Constructing HashTable of all installed Snowball Copy Actions with their versions...");
        OLogger.debug(buff);
        for(int i=0; totalOneOffs != null && i<totalOneOffs.length; i++){

            myOneOff = totalOneOffs[i];
            paList = myOneOff.getOrderedActions();
            for(int j=0; paList!=null && j<paList.size(); j++){
                PatchAction paIndiv = (PatchAction)paList.get(j);
                if(paIndiv instanceof CopyAction){
                    CopyAction key = (CopyAction) paIndiv;
                    String value = key.getFileVersion();

                    // Only snowball copies that carry a version are tracked. For a key already in
                    // the map, a comparison result of 0 or 1 keeps the stored version, and any
                    // other result replaces it in both maps.
                    if(key.isSnowBallCopyAction() && key.isHasFileVersion()){
                        if(copyActMap.containsKey(key)){
                            String presentValue = (String) copyActMap.get(key);
                            int retVal = OPatchSessionHelper.isGreaterDecimal(
                                    presentValue, value);

                            if((retVal == 0) ||
                                    (retVal == 1)){
                                buff = new StringBuffer("Copy Action "+key.toString()+" version is already greater --> "+presentValue+".");
                                buff.append("\nWe will no replace with this version "+value+".");
                                OLogger.debug(buff);
                                continue;
                            }
                            else {
                                buff = new StringBuffer("Replace this copy action's "+key.toString()+" with this version"+value);
                                OLogger.debug(buff);
                            }
                        }

                        copyActMap.put(key, value);
                        // copyFileMap keeps one version per file name, the last one put, while
                        // copyActMap keeps one entry per copy action key.
                        copyFileMap.put(key.getFilename(), value);
                        buff = new StringBuffer("Updated KEY "+ key.toString()+" with the version " +value+"...");
                        OLogger.debug(buff);

                    }

                }

                //Update copyFileMap with below cases:
                //  1) In case of Delete Actions, we remove copy action from map and keep only filename and version
                if(paIndiv instanceof DeleteAction){
                    DeleteAction key = (DeleteAction) paIndiv;
                    String value = key.getFileVersion();

                    //if no version is provided, the delete applies to any version
                    if (!key.isHasFileVersion()){
                        // A delete without a version gets the sentinel "lemax.version", which the
                        // "le" branch below lets through against any stored version.
                        value = "lemax.version";
                    }
                    if(key.isSnowBallDeleteAction())
                    {
                        if(copyFileMap.containsKey(key.getFileName()))
                        {
                            String presentValue = (String) copyFileMap.get(key.getFileName());
                            int retVal = -1;
                            // A "le" version compares the stored version against the text after
                            // "le", so "le12.2" is compared with "12.2", and the file goes on to
                            // removal only when the result is -1. "lemax.version" skips the
                            // comparison and leaves retVal at -1, so it always goes on to removal.
                            if (value.startsWith("le"))
                            {
                                if (!value.equals("lemax.version"))
                                {
                                    String updateValue= value.substring(2);
                                    retVal= OPatchSessionHelper.isGreaterDecimal(presentValue,updateValue);

                                }

                                if(retVal != -1)
                                {
                                    buff = new StringBuffer("Copy Action "+key.toString()+" version is lower than --> "+presentValue+" in the copy file map.");
                                    buff.append("\nWe will no replace with this version "+value+".");
                                    OLogger.debug(buff);
                                    continue;
                                }
                                else
                                {
                                    buff = new StringBuffer("Replace this copy action's "+key.toString()+" with this version"+value);
                                    OLogger.debug(buff);
                                }

                            }
                            else
                            {
                                 // Without the "le" prefix the delete is exact. The file is
                                 // removed only when the comparison of the stored version and the
                                 // delete's version returns 0.
                                 retVal = OPatchSessionHelper.isGreaterDecimal(
                                              presentValue, value);
                                if(retVal != 0){
                                    buff = new StringBuffer("Copy Action "+key.toString()+" version is not equal to --> "+presentValue+" in the copy file map.");
                                    buff.append("\nWe will no replace with this version "+value+".");
                                    OLogger.debug(buff);
                                    continue;
                                }
                                else {
                                    buff = new StringBuffer("Replace this copy action's "+key.toString()+" with this version"+value);
                                    OLogger.debug(buff);
                                }
                            }
                        }//copyFileMap.containsKey(key.getFileName()
                        if(copyFileMap.containsKey(key.getFileName())){

                            /**
                             * Now we know that this file is being deleted.
                             * Remove this file from our copy action hashmap and from our copy file hashmap.
                             */
                            String ver = (String) copyFileMap.get(key.getFileName());
                            // Removal goes through the iterator so the key set can shrink while it
                            // is walked; calling copyActMap.remove inside this loop would throw
                            // ConcurrentModificationException. Only copy actions for this file at
                            // the version last recorded in copyFileMap are dropped.
                            Iterator it = copyActMap.keySet().iterator();

                            while(it.hasNext()){
                                CopyAction ca = (CopyAction) it.next();
                                if((ca.getFilename().equals(key.getFileName()))&&
                                    (ca.getFileVersion().equals(ver))){
                                    it.remove();
                                }
                            }

                            /** Remove this file from our copyFileMap hashMap
                             * If we happen to see a copy action in future,
                             * code will still work properly
                             */
                            copyFileMap.remove(key.getFileName());

                            buff = new StringBuffer("Updated KEY "+ key.toString()+" with the version " +value+"...");
                            OLogger.debug(buff);
                        }
                    }
                }
            }
        }

        /**
         * Set the copyFileVerMap in delete action class
         * so that we know the file versions of those members
         * we are not going to copy.
         */
        DeleteAction.setCopyFileVer(copyFileMap);

        return copyActMap;
    }

    /*
     *
     *  This util is used to check whether a member is being deleted by a
     *  higher patch. Patches array must be sorted on applied date.
     */
    public static boolean isBeingIntraDeleted(PatchObject[]patches, int index, String cpFile, String cpVer){
        boolean res = false;
        // Only patches after index are checked, which is why the array must be in applied-date
        // order: "after" then means applied later.
        for(int i=index+1; i < patches.length; i++){
            for(PatchComponent pc : patches[i].getIncludedPatchComponents()){
                for(DeleteAction ai : (LinkedList<DeleteAction>) pc.getDeleteList()){
                    String file = ai.getFileName();
                    String ver = ai.getFileVersion();

                    // Only deletes of the same file name can match. The first match found in any
                    // later patch returns true at once.
                    if(cpFile.equals(file)){
                    	//A delete without a file version deletes any version.
                        if(!ai.isHasFileVersion()) {
                            return true;
                        }
                        // An "le" bound counts only when comparing the bound with cpVer returns 1.
                        // For example, "le12.2" compares "12.2" with cpVer. Any other versioned
                        // delete must equal cpVer exactly as text.
                        if(ver.startsWith("le"))
                        {
                            String deleteVer = ver.substring(2);
                            int retVal = OPatchSessionHelper.isGreaterDecimal(deleteVer, cpVer);
                            if(retVal == 1){
                                //it is being deleted by the higher version
                                return true;
                            }

                        }
                        else if(cpVer.equals(ver)) {
                            return true;
                        }
                    }
                }
            }
        }
        return res;
    }






}
