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
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.ipm.IPMUtil;
import java.util.Properties;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchext.SecurePrompter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.opatch.opatchprereq.PrereqAPI;
import java.io.FileReader;
import java.io.InputStream;
import java.util.StringTokenizer;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchprereq.PrereqResult;
import java.nio.file.DirectoryStream;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchTarget;
import java.util.Queue;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.TreeSet;
import java.util.logging.Level;
import oracle.opatch.opatchutil.ClassPathAdder;
import oracle.opatch.opatchsdk.OPatchPatchFactory;
import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.patchsdk.PatchPackageException;

/**
 *
 * This is opatch session helper.
 *
 * Static helpers for an OPatch session: loading RAC and CRS jars into the running JVM, library
 * regeneration on next-gen homes, platform-aware write checks and patch-format checks.
 *
 * Helper for patch sessions that runs the prerequisite checks before an apply and records each
 * result for the session report.
 */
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







    /**
     * Keeps the highest version per filename over snowball copy actions that carry a file version,
     * from installed and inactive patches alike. Deletes are not applied here, so order does not
     * matter, and on a tie the first version seen stays.
     */
    public static Map<String, String> getAllCopyFileVer(IIPMReadServices readServices) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVerWODelete "
                                             + "given Inventory");
        OLogger.debug(buff);
      
        OneOffEntry[] totalOneOffs = null;
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();
        totalOneOffs = new OneOffEntry[
                        ((installedOneOffs == null) ? (0) : installedOneOffs.length) 
                        + ((inactiveOneOffs == null) ? (0) : inactiveOneOffs.length)];
        // interimLength ends equal to the installed count, so inactive patches go right after
        // them. A null array from either call counts as empty.
        int interimLength = 0;
        for( int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++) {

            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }
        for(int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++) {

            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }
		
        
        Map<String, String> copyFileMap = new HashMap<String, String>();
        for( int i = 0; totalOneOffs != null && i < totalOneOffs.length; i++) {

        	OneOffEntry myOneOff = totalOneOffs[i];
            PatchAction[] paList = myOneOff.getPatchActions();
            for( int j = 0; paList != null && j < paList.length; j++) {

                PatchAction paIndiv = paList[j];

                if (paIndiv instanceof CopyAction) {

                    CopyAction act = (CopyAction)paIndiv;
                    String file = act.getFilename();
                    String value = act.getFileVersion();

                    if (act.isSnowBallCopyAction() && act.isHasFileVersion()) {
                        if (copyFileMap.containsKey(file)) {
                            String presentValue = (String) copyFileMap.get(file);
                            int retVal = isGreaterDecimal(presentValue, value);
                            if(retVal == 0 || retVal == 1) {
                                continue;
                            }
                        }
                        copyFileMap.put(file, value);
                    }
                }
            }
        }

        return copyFileMap;
    }

    /**
     * Inactive patches are merged with installed ones, so their copies and deletes count the same.
     */
    public static HashMap getCopyFileVer(IIPMReadServices readServices) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer "
                                             + "given Inventory");
        OLogger.debug(buff);
      
        OneOffEntry[] totalOneOffs = null;
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();
        totalOneOffs = new OneOffEntry[
                        ((installedOneOffs == null) ? (0) : installedOneOffs.length) 
                        + ((inactiveOneOffs == null) ? (0) : inactiveOneOffs.length)];
        int interimLength = 0;
        for( int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++) {

            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }
        for(int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++) {

            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }
        
        // Oldest applied patches first, so later ones take precedence
        Arrays.sort(totalOneOffs, new Comparator<OneOffEntry>() {

            // Every entry needs an applied date, since after and before are called on it. Entries
            // with equal dates keep their merged order, because Arrays.sort on objects is stable.
            @Override public int compare(OneOffEntry o1, OneOffEntry o2) {
                if(o1.getAppliedDate().after(o2.getAppliedDate()))
                    return 1;
                else if(o1.getAppliedDate().before(o2.getAppliedDate()))
                    return -1;
                else
                    return 0;
            }
        });


        buff = new StringBuffer("Constructing HashTable of all installed Snowball Copy Actions "
                + "filenames with their versions...");
        OLogger.debug(buff);
        
        return getCopyFileVer(totalOneOffs);
    }

    /**
     * Walks each oneoff's ordered actions in array order and returns filename to version for
     * snowball copies still in effect. The same map is also handed to DeleteAction.setCopyFileVer.
     * Order matters for deletes: a delete removes what earlier copies recorded, and a later copy
     * can record the file again at any version.
     */
    public static HashMap getCopyFileVer(OneOffEntry[] oneoffs) {

    	 StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer "
                 + "given oneoffs");
    	 OLogger.debug(buff);

         HashMap copyFileMap = new HashMap();

         buff = new StringBuffer("Constructing HashTable of all incoming Snowball Copy Actions "
                 + "Filenames with their versions...");
         OLogger.debug(buff);
         for( int i = 0; oneoffs != null && i < oneoffs.length; i++) {

        	 OneOffEntry myOneOff = oneoffs[i];
             List<OrderedPatchAction> paList = myOneOff.getOrderedActions();
             for( int j = 0; paList != null && j < paList.size(); j++) {

                 PatchAction paIndiv = paList.get(j);

                 if (paIndiv instanceof CopyAction) {

                     CopyAction act = (CopyAction)paIndiv;
                     String file = act.getFilename();
                     String value = act.getFileVersion();

                     if (!act.isSnowBallCopyAction() || 
                          !act.isHasFileVersion()) continue;
                    
                     // A copy replaces a recorded version only when it is strictly higher, so with
                     // equal versions the first one stays.
                     if (copyFileMap.containsKey(file)) {
                         String presentValue = (String) copyFileMap.get(file);
                         int retVal = isGreaterDecimal(presentValue, value);
                         if(retVal == 0 || retVal == 1) {
                             buff = new StringBuffer("Copy Action "+act.toString()+" version is "
                                                     + "already greater --> "+ presentValue+".");
                             buff.append("\nWe will no replace with this version " + 
                                         value + ".");
                             OLogger.debug(buff);
                             continue;
                         } else {
                             buff = new StringBuffer("Replace this copy action's "
                                                    + act.toString()
                                                    + " with this version"
                                                    + value);
                             OLogger.debug(buff);
                         }
                     }  
                     copyFileMap.put(file,value);
                     buff = new StringBuffer("Updated KEY(filename of this copyAction) " + file
                                            + " with the version " + value + "...");
                     OLogger.debug(buff);
                 }
                 if (paIndiv instanceof DeleteAction) {

                     DeleteAction act = (DeleteAction)paIndiv;
                     String file = act.getFileName();
                     String value = act.getFileVersion();

                     if (act.isSnowBallDeleteAction()) {
                         // A delete without a file version gets "lemax.version", which skips both
                         // comparisons below and always removes the recorded entry.
                         if(!act.isHasFileVersion()) {
                             value = "lemax.version";
                         } 

                         if (copyFileMap.containsKey(file)) {
                             String presentValue = (String) copyFileMap.get(file);
                             
                             // A value starting with "le" is a bound. The two letters are
                             // stripped, and the recorded entry is removed only if its version is
                             // strictly lower, so "le2.0" removes "1.9" but keeps "2.0".
                             if(value.startsWith("le")) {
                                 if(value.equals("lemax.version")) {
                                     
                                 } else {
                                     String updateValue = value.substring(2);
                                     int retVal = isGreaterDecimal(presentValue,updateValue);
                                     if(retVal == -1) {
                                     } else {
                                         buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                 + "version is less than --> "+ presentValue+".");
                                         buff.append("\nWe will not delete this version " + value 
                                                     + ".");
                                         OLogger.debug(buff);
                                         continue; 
                                     }
                                 }
                             } else {
                                 // Any other delete version must equal the recorded one under
                                 // isGreaterDecimal, so "1.5" removes "1.50" but not "1.6".
                                 int retVal = isGreaterDecimal(presentValue, value);
                                 if (retVal == 0) {
                                     
                                 } else {
                                     buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                             + "version is not equal to --> "
                                                             + presentValue + ".");
                                     buff.append("\nWe will skip this version " + value + ".");
                                     OLogger.debug(buff);
                                     continue;
                                 }
                             }                             
                         }
                         // A delete for a file with no recorded copy changes nothing.
                         if (copyFileMap.containsKey(file)) {
                            copyFileMap.remove(file);
                            buff = new StringBuffer("Remove this copy action's "
                                                     + act.toString()
                                                     + " with this version"
                                                     + value);
                            OLogger.debug(buff);
                         }
                     }
                 }
             }
         }
         DeleteAction.setCopyFileVer(copyFileMap);
         return copyFileMap;
    }

    /**
     * Builds both the copy map and the delete map. The caller's oneoffs array is sorted in place
     * by relative patch location first, so it must not be null. Processing order, which decides
     * what deletes remove, then does not depend on input order. Only actions from
     * getSnowballOrderedActions of each included component are read.
     */
    public static FVData getCopyFileVerForPi(OneOffEntry[] oneoffs) {
        
        final Comparator<OneOffEntry> oneoffComparator = new Comparator<OneOffEntry>() {
            
            @Override
            public int compare(OneOffEntry o1, OneOffEntry o2) {
                return o1.getRelativePatchLocation().compareTo(o2.getRelativePatchLocation());
            }
        };
        
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer "
                + "given incoming oneoffs");
        OLogger.debug(buff);
        
        Arrays.sort(oneoffs, oneoffComparator);
        FVData data = new FVData();
        Map<String, String> copyFileMap = new HashMap<String, String>();
        // Maps a path to the delete versions kept for it: the "le" prefix stays on bounds, and an
        // unversioned delete is stored as "lemax.version".
        Map<String, List<String>> deleteFileMap = new HashMap<String, List<String>>();
        
        buff = new StringBuffer("Constructing HashTable of all incoming Snowball Copy and Delete Actions "
                + "Filenames with their versions...");
        OLogger.debug(buff);
        for( int i = 0; oneoffs != null && i < oneoffs.length; i++) {
        
            OneOffEntry myOneOff = oneoffs[i];
            
                    
            List<PatchComponent> pCompList = myOneOff.getIncludedPatchComponents();
            Iterator<PatchComponent> iter = pCompList.iterator();
            while (iter.hasNext()) {
                PatchComponent pComp = iter.next();
                List< OrderedPatchAction > paList = pComp.getSnowballOrderedActions();
                for( int j = 0; paList != null && j < paList.size(); j++) {
            
                    PatchAction paIndiv = paList.get(j);
            
                    if (paIndiv instanceof CopyAction) {
            
                        CopyAction act = (CopyAction)paIndiv;
                        String file = act.getFilename();
                        String value = act.getFileVersion();
            
                        if (!act.isSnowBallCopyAction() || !act.isHasFileVersion()) continue;
                       
                        if (copyFileMap.containsKey(file)) {
                            String presentValue = copyFileMap.get(file);
                            int retVal = isGreaterDecimal(presentValue, value);
                            if(retVal == 0 || retVal == 1) {
                                buff = new StringBuffer("Copy Action "+act.toString()+" version is "
                                                        + "already greater --> "+ presentValue+".");
                                buff.append("\nWe will no replace with this version " + value + ".");
                                OLogger.debug(buff);
                                continue;
                            } else {
                                buff = new StringBuffer("Replace this copy action's "
                                                       + act.toString()
                                                       + " with this version"
                                                       + value);
                                OLogger.debug(buff);
                            }
                        }  
                        copyFileMap.put(file, value);
                        buff = new StringBuffer("Updated KEY(filename of this copyAction) " + file
                                               + " with the version " + value + "...");
                        OLogger.debug(buff);
                    }
                    if (paIndiv instanceof DeleteAction) {
            
                        DeleteAction act = (DeleteAction)paIndiv;
                        String file = act.getFileName();
                        String value = act.getFileVersion();
                        
                        if(act.isSnowBallDeleteAction()) {
                            String presentValueInCopy = copyFileMap.get(file);
                            // Collecting into a separate map lets the removal loops below walk
                            // this map while removing from copyFileMap.
                            Map<String, String> presentValueInCopies = new HashMap<String, String>();
                           
                            if (presentValueInCopy != null) {
                                presentValueInCopies.put(file, presentValueInCopy);
                            }
                            
                            // A directory delete also covers every copied file beneath it
                            if (act.getIsDir()) {
                                // The separator makes a delete of "lib" match "lib" + separator +
                                // "a" but not a sibling such as "libx".
                                String preFix = file + File.separator;
                                Set<String> allFileSet = copyFileMap.keySet();
                                Iterator<String> iterAll = allFileSet.iterator();
                                while(iterAll.hasNext()) {
                                    String possibleFile = iterAll.next();
                                    if (possibleFile.startsWith(preFix)) {
                                        presentValueInCopies.put(possibleFile, copyFileMap.get(possibleFile));
                                    }
                                }
                            }
                            
                            List<String> presentValueInDeleteList = deleteFileMap.get(file);
                            boolean isPut = true;
                            
                            
                            
                            // Versioned deletes are merged with earlier deletes on the same path
                            // and trim the matching copies. Unversioned ones remove every gathered
                            // copy.
                            if (act.isHasFileVersion()) {
                                if(value.startsWith("le")) {
                                    String updateValue = value.substring(2);
                                    // An earlier "le" bound lower than this one is dropped from
                                    // the list as superseded. An equal or higher one keeps this
                                    // delete out of the list. An earlier exact version strictly
                                    // below this bound is dropped as covered.
                                    if(presentValueInDeleteList != null) {
                                        Iterator<String> iterPresentInDelete = 
                                                presentValueInDeleteList.iterator();
                                        while(iterPresentInDelete.hasNext()) {
                                            String presentValueInDelete = 
                                                    iterPresentInDelete.next(); 
                                            if(presentValueInDelete.startsWith("le")) {
                                                String updatePresentValueInDelete = 
                                                        presentValueInDelete.substring(2);
                                                int retVal = 
                                                        isGreaterDecimal(updatePresentValueInDelete, 
                                                                         updateValue);
                                                if(retVal == -1) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is higher than --> "
                                                            + presentValueInDelete + ".");
                                                    buff.append("\nWe will remove the version "+
                                                                presentValueInDelete
                                                                + " in the delete map.");
                                                    OLogger.debug(buff);
                                                    iterPresentInDelete.remove();
                                                } else {
                                                    isPut = false;
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is lower than --> "
                                                            + presentValueInDelete + ".");
                                                    buff.append("\nWe will ignore this version " + value + ".");
                                                    OLogger.debug(buff);
                                                }   
                                            } else {
                                                int retVal = 
                                                        isGreaterDecimal(presentValueInDelete, 
                                                                         updateValue);
                                                if (retVal == -1) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is higher version than --> "
                                                            + presentValueInDelete + ".");
                                                    buff.append("\nWe will remove the version "
                                                                + presentValueInDelete
                                                                + " in delete file map.");
                                                    OLogger.debug(buff);
                                                    iterPresentInDelete.remove();
                                                }
                                            }                                        
                                        }
                                    }
                                    // Copies strictly below the bound are removed: with "le3.0",
                                    // "2.9" goes and "3.0" stays.
                                    Iterator<Map.Entry<String, String>> iterCopies =
                                            presentValueInCopies.entrySet().iterator();
                                    while (iterCopies.hasNext()) {
                                        Map.Entry<String, String> entry = iterCopies.next();
                                        String copyFile = entry.getKey();
                                        String copyVer = entry.getValue();
                                        int retVal = 
                                                isGreaterDecimal(copyVer, updateValue);
                                        if (retVal == -1) {
                                            buff = new StringBuffer("Delete Action " 
                                                                    + act.toString() +" "
                                                                    + "version is higher than --> " 
                                                                    + copyVer 
                                                                    + " in the copy file map."
                                                                    );
                                            buff.append("\nWe will remove the version "
                                                        + copyVer + " from copy file map.");
                                            OLogger.debug(buff);
                                            copyFileMap.remove(copyFile);
                                        }
                                    }
                                } else {
                                    // An exact version stays out of the list when an earlier "le"
                                    // bound is strictly above it or the same exact version is
                                    // already listed. A bound equal to it does not block it.
                                    if(presentValueInDeleteList != null) {
                                        Iterator<String> iterPresentInDelete = 
                                                presentValueInDeleteList.iterator();
                                        while(iterPresentInDelete.hasNext()) {
                                            String presentValueInDelete = 
                                                    iterPresentInDelete.next(); 
                                            if(presentValueInDelete.startsWith("le")) {
                                                String updatePresentValueInDelete = 
                                                        presentValueInDelete.substring(2);
                                                int retVal = 
                                                        isGreaterDecimal(updatePresentValueInDelete, 
                                                                         value);
                                                if(retVal == -1) {
                                                } else if (retVal == 1) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is lower than --> "
                                                            + presentValueInDelete + " in the "
                                                                                      + "delete "
                                                                                      + "file map."
                                                            );
                                                    buff.append("\nWe will ignore this version "+
                                                                presentValueInDelete+ " in the delete "+
                                                                "file map.");
                                                    OLogger.debug(buff);
                                                    isPut = false;
                                                }
                                            } else {
                                                int retVal = isGreaterDecimal(presentValueInDelete, value);
                                                if (retVal == 0) {
                                                    buff = new StringBuffer("Delete Action "+act.toString()+" "
                                                            + "version is equal to --> "
                                                            + presentValueInDelete + " in the "
                                                                                      + "delete "
                                                                                      + "file map."
                                                            );
                                                    buff.append("\nWe will ignore this version " + value
                                                                + ".");
                                                    OLogger.debug(buff);
                                                    isPut = false;
                                                }
                                            }
                                        }
                                    }
                                    // Only copies whose version equals this one are removed.
                                    Iterator<Map.Entry<String, String>> iterCopies =
                                            presentValueInCopies.entrySet().iterator();
                                    while (iterCopies.hasNext()) {
                                        Map.Entry<String, String> entry = iterCopies.next();
                                        String copyFile = entry.getKey();
                                        String copyVer = entry.getValue();
                                        int retVal = 
                                                isGreaterDecimal(copyVer, value);
                                        if (retVal == 0) {
                                            buff = 
                                                new StringBuffer("Delete Action " + 
                                                                 act.toString() + " " 
                                                                 + "version is equal to --> " +
                                                                 copyVer +"."
                                                );
                                            buff.append("\nWe will remove this version "
                                                        + copyVer+" from copy file map.");
                                            OLogger.debug(buff);
                                            copyFileMap.remove(copyFile);
                                        }
                                    }
                                }
                                // isPut stays true unless a comparison above found this delete
                                // already covered.
                                if(isPut) {
                                    
                                    List<String> deleteVerList =  deleteFileMap.get(file);
                                    if (deleteVerList == null) {
                                        deleteVerList = new ArrayList<String>();   
                                        deleteVerList.add(value);
                                        deleteFileMap.put(file, deleteVerList);
                                    } else {
                                        deleteVerList.add(value);
                                    }
                                    
                                    buff = new StringBuffer("Updated KEY(filename of this deleteAction) " 
                                                            + act.toString() + " with this version"
                                                            + value);
                                    OLogger.debug(buff);
                                }
                            } else {
                                // Without a version, every gathered copy is removed whatever its
                                // version, including every copy below a directory.
                                Iterator<Map.Entry<String, String>> iterCopies =
                                        presentValueInCopies.entrySet().iterator();
                                    while (iterCopies.hasNext()) {
                                        Map.Entry<String, String> entry = iterCopies.next();
                                        String copyFile = entry.getKey();
                                        String copyVer = entry.getValue();
                                        buff = new StringBuffer("Delete Action " + act.toString()
                                                                + " version is higher than(or has no "
                                                                + "file version) --> "
                                                                + copyVer+" in the copy file map.");
                                        buff.append("\nWe will remove the version "+ copyVer + 
                                                    " from copy file map.");
                                        OLogger.debug(buff);
                                        copyFileMap.remove(copyFile);
                                    }
                                
                                List<String> deleteVerList =  deleteFileMap.get(file);
                                if (deleteVerList == null) {
                                    deleteVerList = new ArrayList<String>();   
                                    deleteVerList.add("lemax.version");
                                    deleteFileMap.put(file, deleteVerList);
                                } else {
                                    // The list collapses to the single "lemax.version" entry, and
                                    // a list that already holds it is left unchanged.
                                    if(!deleteVerList.contains("lemax.version")) {
                                        deleteVerList.clear();
                                        deleteVerList.add("lemax.version");
                                    }
                                }
                                
                                buff = new StringBuffer("Updated KEY(filename of this deleteAction) " 
                                                        + act.toString() + " with this version"
                                                       + value);
                                OLogger.debug(buff);
                            }
                        }
                    }
                }
            }
        }
        data.setCopyMap(copyFileMap);
        data.setDeleteMap(deleteFileMap);
        return data;
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of s as 40 uppercase hex characters. If the
     * digest cannot be made, the stack trace is printed and "" is returned. Java platforms must
     * support both SHA-1 and UTF-8.
     */
    public static String encryptString(String s) {

        String sha1 = "";

        try {
        
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(s.getBytes("UTF-8"));
            sha1 = bytesToHex(crypt.digest());

        } catch(NoSuchAlgorithmException e) {
        
            e.printStackTrace();

        } catch(UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return sha1;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static String bytesToHex(byte[] bytes) {

        // Each byte becomes two characters, high nibble first, so byte 0x3C gives "3C".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
    
            // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 gives "FF".
            // Without it, v >>> 4 on a negative int would index far past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Sorting the triplet IDs before joining makes the hash independent of the array's order. The
     * IDs are joined with no separator, and the array must not be null.
     */
    public static String getHashCode(OneOffEntry[] oneoffs) {

        String[] ids = new String[oneoffs.length];
        for(int i = 0; i < oneoffs.length; i++) {

            OneOffEntry oneoff = oneoffs[i];
            ids[i] =  oneoff.getTripletID();
        }
        Arrays.sort(ids);

        StringBuffer idList = new StringBuffer();
        for(int i = 0; i < ids.length; i++) {

            idList.append(ids[i]);
        }

        return encryptString(idList.toString());
    }

    /**
     * The pair holds the home's checksum first and the hash of the oneoffs second.
     */
    public static IndexPair getHashCodes(String oracleHomePath, OneOffEntry[] oneoffs) 
                                   throws IOException {

        String pohHash = "";
        String piHash = "";
        piHash = OPatchSessionHelper.getHashCode(oneoffs);

        String compsXML = IPMUtil.getCompsXMLLocation(oracleHomePath);
        try {

            pohHash = OPatchSessionHelper.computeChecksum(compsXML);

        } catch (IOException e) {

            // A checksum failure leaves as an unchecked exception rather than the declared
            // IOException, keeping the cause and the original stack trace.
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
        IndexPair hash = new IndexPair(pohHash, piHash);

        return hash;
    }

    public static String getOhHash(String oracleHomePath) throws IOException {

        String pohHash = "";
        String compsXML = IPMUtil.getCompsXMLLocation(oracleHomePath);
        try {

            pohHash = OPatchSessionHelper.computeChecksum(compsXML);
        } catch (IOException e) {

            // As above, the IOException is rethrown unchecked with its cause and stack trace.
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        return pohHash;
    }

    // Returns 1 if the first version is greater, -1 if it is smaller, 0 if both are equal
    public static int isGreaterDecimal(String firstDecimal, String secondDecimal) {

        // Null and blank values count as the lowest version, and two values that differ only in
        // surrounding spaces are equal.
        if(firstDecimal == null) firstDecimal = "";
        if(secondDecimal == null) secondDecimal = "";

        if(firstDecimal.trim().equals(secondDecimal.trim())) return 0;
        if(firstDecimal.trim().equals("")) return -1;
        if(secondDecimal.trim().equals("")) return 1;

        String firstNo = firstDecimal;
        String secondNo = secondDecimal;
        String firstIntPart = "";
        String firstDecimalPart = "";
        String secondIntPart = "";
        String secondDecimalPart = "";

        // Each non-empty value needs a dot, because elements 0 and 1 of the split are both read.
        // Only the first two dot-separated fields are compared, so "2.1.9" compares as "2.1".
        String[] firstNoParts = firstNo.split("\\.");
        String[] secondNoParts = secondNo.split("\\.");
        firstIntPart = firstNoParts[0];
        firstDecimalPart = firstNoParts[1];
        secondIntPart = secondNoParts[0];
        secondDecimalPart = secondNoParts[1]; 

        
        int firstIntLength = firstIntPart.length();
        int secondIntLength = secondIntPart.length();
        // The integer parts are padded with getExtraZeroes on the left and the decimal parts on
        // the right, so digits line up by place. "9.5" against "10.25" compares "09" with "10" and
        // returns -1. "1.5" against "1.25" compares "50" with "25" and returns 1.
        String zeroStr = getExtraZeroes(Math.abs(firstIntLength - secondIntLength));
        if (firstIntLength > secondIntLength) {
            secondIntPart = zeroStr + secondIntPart;
        } else if (firstIntLength < secondIntLength) {
            firstIntPart = zeroStr + firstIntPart;
        }
        
        int firstDecimalLength = firstDecimalPart.length(); 
        int secondDecimalLength = secondDecimalPart.length(); 
        zeroStr = getExtraZeroes(Math.abs(firstDecimalLength - secondDecimalLength));
        if (firstDecimalLength > secondDecimalLength) {
            secondDecimalPart += zeroStr;
        } else if (firstDecimalLength < secondDecimalLength) {
            firstDecimalPart += zeroStr;
        }
        
        // This loop indexes the second integer part by the first part's length, so both parts must
        // be the same length after padding.
        for(int i = 0; i < firstIntPart.length(); i++) {
            char x = firstIntPart.charAt(i); 
            char y = secondIntPart.charAt(i);
            int xInt = x - '0';
            int yInt = y - '0';
            if (xInt > yInt) {
                return 1; 
            } else if (xInt < yInt){
                return -1;
            } 
        }
        
        // Decimal digits are compared only when the integer parts tie, and trailing zeroes do not
        // count, so "1.50" equals "1.5".
        for(int i = 0; i < firstDecimalPart.length(); i++) {
            
            char x = firstDecimalPart.charAt(i); 
            char y = secondDecimalPart.charAt(i);
            int xDecimal = x - '0';
            int yDecimal = y - '0';
            if (xDecimal > yDecimal) {
                return 1; 
            } else if (xDecimal < yDecimal){
                return -1;
            } 
        }
        
        return 0;
    }

    /**
     * Returns a string of length zeroes, for example 3 gives "000". A length of zero or less gives
     * "".
     */
    private static String getExtraZeroes(int length) 
    {
        String zeroStr="";
        for (int i = 0; i < length; i++) 
        {
            zeroStr += "0";
        }// end for i
        return zeroStr;
    }// getExtraZeroes()

    /**
     * Reads PATCHING_MODEL from the home properties and returns either a value that matches
     * "snowball" or "one-off".
     */
    protected static String getHomePatchingModel( final String oracleHomePath ) {
        String setPatchModel = null;
        final IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        // The lock is taken only when none is held, and the finally block releases only that lock.
        // A caller that already holds the lock keeps it after this call.
        final boolean alreadyLocked = readServices.isLocked();
        try {
            if (!alreadyLocked)
            {
                readServices.lock(oracleHomePath);
            }
            setPatchModel = readServices.getAdditionalOracleHomeProperty("PATCHING_MODEL"); //NOTRANS
        }catch(final Throwable t) {
            final RuntimeException rt = new RuntimeException(t.getMessage(), t);
            // Any Throwable, including an Error, leaves as a RuntimeException that carries the
            // original stack trace, so logs point at the original failure site.
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        } finally {
            if (!alreadyLocked)
            {
                readServices.release();
            }
        }
        if(setPatchModel  != null && setPatchModel.equals("") == false) {
            // The stored value is returned in its stored case, for example "Snowball". Callers
            // must compare it ignoring case. Any other non-empty value, null or "" gives
            // "one-off".
            if(setPatchModel.equalsIgnoreCase("snowball")) {
                return setPatchModel;
            }else {
                return "one-off"; //NOTRANS
            }
        }else {
            //PatchingModel is unset, set it to default as One-Off
            return "one-off";//NOTRANS
        }
    }

    public static String getPatchgenCommand(final String oracleHomePath,
                                            final String patchID,
                                            final boolean apply,
                                            final boolean restore)
        throws NoSuchMethodException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommand"); //NOTRANS
        OLogger.debug( buff );

        // Outside the desired home no command is built and "" is returned. Callers must treat an
        // empty string as "no patchgen step".
        if(OPatchEnv.isDesiredHome()) {
            OPatchProperty opp = new OPatchProperty();
            StringBuffer cmd = new StringBuffer();
            try {                        
                // The result is "<patchgen> <commit|recover> <-pi|-rb> <patchID>". For example,
                // restore=false, apply=true and patchID "123" give "<patchgen> commit -pi 123",
                // and restore=true, apply=false give "<patchgen> recover -rb 123".
                cmd.append(opp.getPatchgenCommand());
                cmd.append(" "); //NOTRANS
                if(!restore) {
                    cmd.append("commit"); //NOTRANS
                    cmd.append(" "); //NOTRANS
                } else {
                    cmd.append("recover"); //NOTRANS
                    cmd.append(" "); //NOTRANS
                }
                if(apply) {
                    cmd.append("-"); //NOTRANS
                    cmd.append("pi"); //NOTRANS
                } else {
                    cmd.append("-"); //NOTRANS
                    cmd.append("rb"); //NOTRANS
                }
                cmd.append(" "); //NOTRANS
                cmd.append(patchID);
            } catch (NoSuchMethodException e) {
                buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommand()\n");
                buff.append("    "+e.getMessage()); //NOTRANS
                OLogger.debug( buff );
                throw e;
            }
            return cmd.toString();            
        } else {
            buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommnad() returns empty string as a result of non-desried home");
            OLogger.debug( buff );
            return "";
        }
    }

    public static void clubArchiveActions(PatchObject po) {
        OLogger.debug(new StringBuffer("OPatchSessionHelper::clubArchiveActions() called")); //NOTRANS
        HashMap archives = new HashMap();
        PatchComponent[] includedComponents = po.getIncludedPatchComponents();

        PatchComponent pc;
        ArchiveAction aa;
        for(int i = 0;i<includedComponents.length;i++){
            pc = includedComponents[i];
            PatchAction[] applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
	    for(int j =0; j < applicablePatchActions.length; j++){
		PatchAction p = applicablePatchActions[j];
		if(p instanceof ArchiveAction){
		    aa = (ArchiveAction)p;
		    String archive = aa.getRelativeArchivePath();
		    // The first action seen for a path stays in the map, and later actions with the same
		    // path are clubbed into it. The map is local, so the merge survives only in that first
		    // action. Component order, then action order, decides which action comes first.
		    if(archives.containsKey(archive))
			((ArchiveAction)archives.get(archive)).club(aa);
		    else
			archives.put(archive,aa);
		}
            } 
        }
    }

    public static void clubArchiveActions(PatchObject po, HashSet filteredPatchActions) {
        OLogger.debug(new StringBuffer("OPatchSessionHelper::clubArchiveActions() called")); //NOTRANS
        HashMap archives = new HashMap();
        PatchComponent[] includedComponents = po.getIncludedPatchComponents();

        PatchComponent pc;
        ArchiveAction aa;
        for(int i = 0;i<includedComponents.length;i++){
            pc = includedComponents[i];
            PatchAction[] applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
	    for(int j =0; j < applicablePatchActions.length; j++){
		PatchAction p = applicablePatchActions[j];
		if(p instanceof ArchiveAction){
		    aa = (ArchiveAction)p;
		    String archive = aa.getRelativeArchivePath();
		    // Filtered actions are neither kept as the first action for a path nor clubbed into
		    // another action.
		    if(filteredPatchActions.contains(aa)){
                    }
                    else {
                        if(archives.containsKey(archive))
                            ((ArchiveAction)archives.get(archive)).club(aa);
                        else
                            archives.put(archive,aa);
                    }
		}
            } 
        }
    }

    public static void clubAllOneLevelJarActions(PatchObject po, String oracleHomePath, HashSet filteredPatchActions) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::clubAllOneLevelJarActions() called"); //NOTRANS
        OLogger.debug( buff );

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];

                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    if (filteredPatchActions.contains(ja))
                    {
                    }
                    else 
                    {
                        // Multi-level jars are never grouped here. constructJarActionTree still
                        // adds them unless they are flagged as duplicates.
                        if (ja.isMultiLevel())
                        {
                        }
                        else
                        {
                            // The key is the full jar location. For example, home "/u01/oh", jar
                            // path "jlib" and jar name "x.jar" give "/u01/oh/jlib/x.jar" on a
                            // system whose separator is "/". Actions that share a key are grouped
                            // together.
                            StringBuffer key = new StringBuffer(oracleHomePath);
                            key.append(File.separator); //NOTRANS
                            key.append(ja.getJarPath());
                            key.append(File.separator); //NOTRANS
                            key.append(ja.getJarName());
                            String jarKey = key.toString();
                            // po.clubbedJars is not cleared here, so lists carry over from earlier
                            // calls on the same patch object. An action that is already in its
                            // jar's list, by equals, is flagged as a duplicate instead of being
                            // added twice.
                            if (po.clubbedJars.containsKey(jarKey)) {
                                ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                                if (!presentValue.contains(ja)) {
                                    presentValue.add(ja);
                                } else {
                                    ja.setDuplicate(true);
                                }
                                po.clubbedJars.put(jarKey,presentValue);
                            } else {
                                ArrayList newValue = new ArrayList();
                                newValue.add(ja);
                                po.clubbedJars.put(jarKey,newValue);
                            }
                        }
                    }
                }
            }
        }

        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log( OLogger.FINE, "\nLet us see if we can club jar actions and patch."); //NOTRANS

        // This loop only writes the grouping to the FINE log and changes nothing.
        while(itr.hasNext()) {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log( OLogger.FINE, "Jar Path -> " + myKey); //NOTRANS
            OLogger.log( OLogger.FINE, "--- Clubbed Actions for this Jar Path -> "); //NOTRANS

            for(int i = 0; i < listAct.size(); i++) {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log( OLogger.FINE, ja.getChildPath());
            }
            OLogger.log( OLogger.FINE, "\n"); //NOTRANS
        }
    }

    public static void clubAllOneLevelJarActions(PatchObject po, String oracleHomePath) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::clubAllOneLevelJarActions() called"); //NOTRANS
        OLogger.debug( buff );

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];

                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    if (ja.isMultiLevel())
                    {
                    }
                    else
                    {
                        StringBuffer key = new StringBuffer(oracleHomePath);
                        key.append(File.separator); //NOTRANS
                        key.append(ja.getJarPath());
                        key.append(File.separator); //NOTRANS
                        key.append(ja.getJarName());
                        String jarKey = key.toString();
                        if (po.clubbedJars.containsKey(jarKey)) {
                            ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                            if (!presentValue.contains(ja)) {
                                presentValue.add(ja);
                            } else {
                                ja.setDuplicate(true);
                            }
                            po.clubbedJars.put(jarKey,presentValue);
                        } else {
                            ArrayList newValue = new ArrayList();
                            newValue.add(ja);
                            po.clubbedJars.put(jarKey,newValue);
                        }
                    }
                }
            }
        }

        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log( OLogger.FINE, "\nLet us see if we can club jar actions and patch."); //NOTRANS

        while(itr.hasNext()) {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log( OLogger.FINE, "Jar Path -> " + myKey); //NOTRANS
            OLogger.log( OLogger.FINE, "--- Clubbed Actions for this Jar Path -> "); //NOTRANS

            for(int i = 0; i < listAct.size(); i++) {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log( OLogger.FINE, ja.getChildPath());
            }
            OLogger.log( OLogger.FINE, "\n"); //NOTRANS
        }
    }

    public static void constructJarActionTree(PatchObject po, String oracleHomePath) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::constructJarActionTree() called"); //NOTRANS
        OLogger.debug( buff );

        // The root comes from a static accessor and is reused by every build, so its children are
        // dropped first; otherwise nodes from an earlier build would stay in the tree next to the
        // new ones.
        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        
        // Intialize cache for DeleteJarAction patchAction.
        JarActionHelper.initDeleteJarActionCache();

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];
                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    // Actions that clubAllOneLevelJarActions flagged as repeats of an action
                    // already clubbed for the same jar are left out here. The clubbing must
                    // therefore run before this method, or each repeat gets its own nodes.
                    if (ja.isDuplicate())
                    {
                    }
                    else
                    {
                        buff = new StringBuffer("Adding Jar Action: " + ja.toString()); //NOTRANS
                        OLogger.debug( buff.toString() );
                        JarActionEntityTree.addJarActionNodes(oracleHomePath, ja, JarActionEntityTree.getRoot());
                    }
                }
                else
                {
                    if( p instanceof DeleteJarAction ) 
                    {
                        DeleteJarAction dja = (DeleteJarAction)p;
                        if ( dja.isDuplicate() ) 
                        {
                        }
                        else 
                        {
                            buff = new StringBuffer("Adding Delete Jar Action: " + dja.toString()); //NOTRANS
                            OLogger.debug( buff.toString() );
                            JarActionEntityTree.addJarActionNodes(oracleHomePath, dja, JarActionEntityTree.getRoot());
                        }
                    }                    
                }
            }
        }

        // This runs once, after every node has been added, so the reset covers the whole tree
        // built above.
        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    public static void constructJarActionTree(PatchObject po, String oracleHomePath, HashSet filteredPatchActions) {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::constructJarActionTree() called"); //NOTRANS
        OLogger.debug( buff );

        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents = po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        
        // Intialize cache for DeleteJarAction patchAction.
        JarActionHelper.initDeleteJarActionCache();

        for(int i = 0; i < includedLen; i++){
            PatchComponent pc = (PatchComponent)includedComponents[i];
            applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j =0; j < applicablePatchActions.length; j++){
                PatchAction p = (PatchAction)applicablePatchActions[j];
                if(p instanceof JarAction) {
                    JarAction ja = (JarAction)p;
                    // Filtered actions are skipped before the duplicate check, so a filtered
                    // action never reaches the tree even when it is not a duplicate.
                    if (filteredPatchActions.contains(ja)){
                    }
                    else 
                    {
                        if (ja.isDuplicate())
                        {
                        }
                        else
                        {
                            buff = new StringBuffer("Adding Jar Action: " + ja.toString()); //NOTRANS
                            OLogger.debug( buff.toString() );
                            JarActionEntityTree.addJarActionNodes(oracleHomePath, ja, JarActionEntityTree.getRoot());
                        }
                    }
                }
                else {
                    if(p instanceof DeleteJarAction) 
                    {
                        DeleteJarAction dja = (DeleteJarAction)p;
                        if (filteredPatchActions.contains(dja))
                        {
                        }
                        else 
                        {
                            if ( dja.isDuplicate() ) 
                            {
                            }
                            else 
                            {
                                buff = new StringBuffer("Adding DeleteJar Action: " + dja.toString()); //NOTRANS
                                OLogger.debug( buff.toString() );
                                JarActionEntityTree.addJarActionNodes(oracleHomePath, dja, JarActionEntityTree.getRoot());
                            }                            
                        }
                    }
                }
            }
        }

        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    public static void processOCM(final IIPMReadServices readServices, final String oracleHomePath)
    throws OCMException, Exception {
        final StringBuffer buff = new StringBuffer("OPatchSessionHelper::processOCM()"); //NOTRANS
        OLogger.debug( buff );
        // OCM configuration is skipped entirely in SDK mode, and also for snowball homes below. In
        // both cases the response file cleanup in the finally block does not run.
        if( OPatchEnv.isOPatchSDKMode() ) {
            OLogger.justlog(OLogger.INFO ,"OCM install-config is skipped for SDK mode.");
            return;
        }

        final int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);
        // Model code 2 is the snowball patching model.
        if( homePatchingModel == 2) {
            OLogger.justlog(OLogger.INFO ,"OCM install-config is skipped as the home is 'snowball'.");
            return;
        }
        
        try {
            if( Rules.shouldDoMiddlewareHomeOCM() ) {
                OLogger.justlog(OLogger.INFO, "Need to look into Middleware Home to configure OCM");
                final String mwHome = OPatchFmwEnv.getMwHome();
                SCM.processMiddlewareOCM(mwHome, oracleHomePath, readServices);
            } else {
                OLogger.justlog(OLogger.INFO, "Need to look only in the OUI based Oracle Home to configure OCM");
                SCM.processOCM(oracleHomePath);
            }
        } catch(final OCMException excep) {
            throw excep;
        } catch (final Exception e) {
            OLogger.printStackTrace(e);
        } finally {
            // The cleanup runs even when an OCMException is on its way out. The file is "<patch
            // storage dir>/ocmRespFile", and a failed delete is only logged.
            if (OPatchEnv.isOcmRespFileDelete()) {
                final StringBuffer ocmRespFile = new StringBuffer();
                ocmRespFile.append(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
                ocmRespFile.append(File.separator);
                ocmRespFile.append("ocmRespFile"); //NOTRANS
                final boolean ocmDelSuccess = SCM.deleteResponseFile(ocmRespFile.toString());
                if (!ocmDelSuccess) {
                    OLogger.printlnOnLog(OLogger.INFO,
                                         OLogger.getString("OUI-67299", new Object[] { ocmRespFile.toString() })); //NOTRANS
                }
            }
        }
    }

    public static void interviewUser(InterviewContextVar[] icv, HashMap defaultVals) throws RuntimeException {
        try {
            StringBuffer buff = new StringBuffer("OPatchSessionHelper::interviewUser()"); //NOTRANS
            OLogger.debug( buff );

            // A null or empty interview array is rejected before any property is read.
            if(icv == null || icv.length == 0) { // Argh! This really should not occur.
                throw new RuntimeException("Got corrupt Interview Object as input."); //NOTRANS
            }
            // Read from userConfigFile and userKeyFile, if present.
            StringBuffer sb = null;
            final Properties userProps = OPatchEnv.getOPatchProperties();
            final String userConfigFile = userProps.getProperty("userConfigFile"); //NOTRANS
            final String userKeyFile = userProps.getProperty("userKeyFile"); //NOTRANS
            // The config and key files are used only as a pair, and both must be non-blank. Their
            // trimmed values fill the variables of the same name and also the AdminUser and AdmP
            // properties. Because those properties are now set, the prompt loop below finds them
            // and does not ask for them.
            if( userConfigFile != null && userConfigFile.trim().length() > 0 ) {
                if( userKeyFile != null && userKeyFile.trim().length() > 0) {
                    for( int i = 0; i < icv.length; i++ ) {
                        InterviewContextVar curObj = icv[i];
                        final String var = curObj.getContextVarName();
                        if( "userConfigFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(userConfigFile.trim().toCharArray());
                        } else if( "userKeyFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(userKeyFile.trim().toCharArray());
                        }
                    }
                    // Also set AdminUser, AdmP properties.
                    userProps.setProperty("AdminUser", userConfigFile.trim()); //NOTRANS
                    userProps.setProperty("AdmP",userKeyFile.trim()); //NOTRANS
                }else {
                    // In silent mode, each missing file name is collected into sb so that all gaps
                    // are reported together at the end.
                    if( OPatchEnv.isSilent() ) {
                        sb = new StringBuffer("userKeyFile"); //NOTRANS
                    }
                }
            }else {
                if( OPatchEnv.isSilent() ) {
                    if( userKeyFile != null && userKeyFile.trim().length() > 0)
                        sb = new StringBuffer("userConfigFile"); //NOTRANS
                    else
                        sb = new StringBuffer("userConfigFile").append(", ").append("userKeyFile"); //NOTRANS
                }
            }

            final String nmConfigFile = userProps.getProperty("NodeManagerConfigFile"); //NOTRANS
            final String nmKeyFile = userProps.getProperty("NodeManagerKeyFile"); //NOTRANS
            String error = null;
            // The NodeManager pair follows the same rules as the user pair and fills
            // NodeManagerUsername and NMP.
            if( nmConfigFile != null && nmConfigFile.trim().length() > 0 ) {
                if( nmKeyFile != null && nmKeyFile.trim().length() > 0 ) {
                    for( int i = 0; i < icv.length; i++ ) {
                        InterviewContextVar curObj = icv[i];
                        final String var = curObj.getContextVarName();
                        if( "NodeManagerConfigFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(nmConfigFile.trim().toCharArray());
                        } else if( "NodeManagerKeyFile".equals(var) ) { //NOTRANS
                            curObj.setContextVarValue(nmKeyFile.trim().toCharArray());
                        }
                    }
                    // Also set NodeManagerUsername, NMP properties.
                    userProps.setProperty("NodeManagerUsername", nmConfigFile.trim()); //NOTRANS
                    userProps.setProperty("NMP", nmKeyFile.trim()); //NOTRANS
                }else {
                    if( OPatchEnv.isSilent() ) {
                        error = "NodeManagerKeyFile"; //NOTRANS
                    }
                }
            }else {
                if( OPatchEnv.isSilent() ) {
                    if( nmKeyFile == null || nmKeyFile.trim().length() <= 0 )
                        error = "NodeManagerConfigFile, NodeManagerKeyFile"; //NOTRANS
                    else
                        error = "NodeManagerConfigFile"; //NOTRANS
                }
            }
            // Missing NodeManager names are appended after any missing user file names.
            if( error != null ) {
                if( sb == null )
                    sb = new StringBuffer(error);
                else
                    sb = sb.append(",").append(error); //NOTRANS
            }

            for( int i = 0; i < icv.length; i++ ) {
                InterviewContextVar curObj = icv[i];
                String val = new String(curObj.getContextVarValue());
                String var = curObj.getContextVarName();
                String desc = curObj.getContextVarDesc();
                boolean isVisible = curObj.isVisible();

                // An environment variable is consulted only when the variable still has no value.
                // Because val is reassigned, a non-empty environment value also stops the prompt
                // below.
                if( curObj.isEnv() && val.equals("") ) { // Get it from the env.
                    OLogger.println("Trying to get value for \"" + var + "\" from the environment..."); //NOTRANS
                    val = OUIReplacer.getEnv(curObj.getContextVarName()); // Try an env variable.
                    curObj.setContextVarValue(val.toCharArray());
                }

                // The lookup order is an existing value, then the environment, then the OPatch
                // property with the variable's name, and then either silent-mode collection or an
                // interactive prompt.
                if( curObj.isPrompt() && val.equals("") ) { // Prompt the user.
                    String valueFromUserProps = userProps.getProperty(var);
                    if( valueFromUserProps != null && valueFromUserProps.trim().length() > 0 ) {
                        curObj.setContextVarValue(valueFromUserProps.trim().toCharArray());
                    } else {
                        // AdminUser, AdmP, NodeManagerUsername and NMP are not listed again,
                        // because the config and key file names reported above cover them.
                        if( OPatchEnv.isSilent() ) {
                            // Ignore AdminUser, AdmP, NodeManagerUsername and NMP.
                            if( !"AdminUser".equals(var) && !"AdmP".equals(var) //NOTRANS
                                && !"NodeManagerUsername".equals(var) && !"NMP".equals(var) ) { //NOTRANS
                                if( sb == null )
                                    sb = new StringBuffer(var);
                                else
                                    sb.append(", ").append(var); //NOTRANS
                            }
                        }else {
                            try {
                                // A null defaultVals map means no default is offered in the
                                // prompt.
                                char[] secureStr = SecurePrompter.readResponse(desc,
                                                                               defaultVals != null ? (String)defaultVals.get(var) : null,
                                                                               isVisible);
                                curObj.setContextVarValue(secureStr);
                            } catch( RuntimeException e ) {
                                throw e;
                            } 
                        }
                    }
                }
                char[] secureVal = curObj.getContextVarValue();
                // A required variable that is still empty throws here for that one variable. The
                // collected silent-mode list is therefore reported only when every required
                // variable has a value.
                if ( curObj.isRequired() && (secureVal == null || secureVal.length == 0) ) {
                    throw new RuntimeException("\nYou cannot have a null (or) empty value for this variable \"" + var + "\""); //NOTRANS
                }
            }
            // All names collected in silent mode are reported in one OUI-67715 message rather than
            // one at a time.
            if( sb != null ) {
                throw new RuntimeException(OLogger.getString("OUI-67715",new Object[]{sb.toString()})); //NOTRANS
            }
        } catch( RuntimeException e ) {
            throw e;
        }
    }

    /* Returns true if s1 >= s2 and false otherwise
     * Assuming X.Y.Z format
     */
    private static boolean compareVersion(String s1, String s2) throws Exception
    {
        if(s1 == null || s1.trim().length() == 0)
            throw new Exception("Current OPatch version is invalid.");
        // No required version means the requirement is met.
        if(s2 == null || s2.trim().length() == 0)
            return true;
        String[] va1 = s1.split("\\.");
        String[] va2 = s2.split("\\.");
        int min = (va1.length < va2.length) ? va1.length : va2.length;
        for(int i=0;i<min;i++){
            int x = Integer.parseInt(va1[i]);
            int y = Integer.parseInt(va2[i]);
            if(x>y){
                return true;
            }else if(x<y){
                return false;
            }
        }
        return  (va1.length >= va2.length)?true:false;
    }

    public static void checkMinOPatchVersions(PatchObject[] patchObjects)
        throws RuntimeException
    {
        checkMinOPatchVersions(patchObjects, OPatchEnv.getCallerVersion());
    }

    public static void checkMinOPatchVersions(PatchObject[] patchObjects,
                                              String rawCurVersion)
        throws RuntimeException
    {

        StringBuffer buff = new StringBuffer
            ("OPatchSessionHelper::checkMinOPatchVersions()");
        OLogger.debug(buff);

        if(patchObjects == null){
            throw new RuntimeException("Got null array of Patch Objects"+
                                       " as input");
        }

        String [] patchIDs = new String[patchObjects.length];
        String [] minVersions = new String [patchObjects.length];
        long [] longVal = new long[patchObjects.length];
        StringBuffer sb = null;
        String [] versionList = new String[patchObjects.length];


        StringBuffer requiredVersions = new StringBuffer();
        for(int i=0;i < patchObjects.length; i++){
            if(null == patchObjects[i]){
                throw new RuntimeException("\nGot a null patch object");
            }
            patchIDs[i] = patchObjects[i].getPatchID();
            String minOPatchVersion = patchObjects[i].getPatchInventory().
                getMinOPatchVersion();
            versionList[i] = minOPatchVersion;
            // A patch without a minimum version is kept as "" and later passes compareVersion, so
            // it never fails this check.
            if(minOPatchVersion == null || minOPatchVersion.equals("")){
                minVersions[i] = "";
                continue;
            }
            minVersions[i] = minOPatchVersion.replaceAll("\\.","");

            try{
                long x = Long.parseLong(minVersions[i]);
                longVal[i] = x;
            }catch (NumberFormatException e){
                OLogger.printStackTrace(e);
                RuntimeException rt =  new RuntimeException("\nPatch ID " +
                                             patchIDs[i] +
                                             " has an invalid" +
                                             " minimum OPatch version.", e);
                // Replaces the wrapper's stack trace with the cause's, so the logged trace points
                // at the parse failure rather than this rethrow.
                rt.setStackTrace(e.getStackTrace());
                throw rt;
            }

            requiredVersions.append("Patch ").append(patchIDs[i]);
            requiredVersions.append(" requires OPatch version ");
            requiredVersions.append(minOPatchVersion).append(".\n");
        }

        /* Get current Version */

        String curVersion = rawCurVersion.replaceAll("\\.", "");

        try{
            // Only validates that the current version is digits and dots; the parsed value is
            // discarded.
            Long.parseLong(curVersion);
        }catch(NumberFormatException e){
            OLogger.printStackTrace(e);
            RuntimeException rt =  new  RuntimeException("\nCurrent OPatch" +
                                                  " version is invalid.", e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        boolean errFlag = false;

        // Failing IDs are added to the shared prereq list before the exception below is thrown, so
        // callers can still read which patches failed.
        List<String> failedPatches = PrereqAPI.getFailedPatches();
        // Every patch is checked before throwing, so the message lists all failing patches, not
        // just the first.
        for (int i = 0; i < minVersions.length; i++){
            try{
                if(!compareVersion(rawCurVersion,versionList[i])){
                    if(sb == null){
                        sb = new StringBuffer("\n");
                    }else{
                        sb.append("\n");
                    }
                    sb.append("Patch ").append(patchIDs[i]);
                    sb.append(" requires OPatch version ");
                    sb.append(versionList[i]);
                    sb.append(" or later.");

                    failedPatches.add(patchIDs[i]);
                    errFlag = true;
                }
            }catch(Exception e){
                OLogger.printStackTrace(e);
                RuntimeException rt =  new  RuntimeException("\nError while" +
                                                  " comparing the versions.", e);
                rt.setStackTrace(e.getStackTrace());
                throw rt;
            }
        }

        if (errFlag) {
            StringBuffer err = new StringBuffer("\n\n");
            err.append("The OPatch being used is version ");
            err.append(rawCurVersion).append(" while ");
            err.append("the following patch(es) require higher versions: ").
                append(sb.toString()).append("\n");
            err.append("Please download the latest OPatch from My Oracle " +
                       "Support.\n");
            throw new RuntimeException(err.toString());
        }
    }

    /**
     *  This method calls BSU to see which WLS patches are installed, for
     *  patches that list WLS patches as prerequisites.
     */
    public static void getWlsPatchProfile(PatchObject[] patchObjects)
        throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getWlsPatchProfile()");
        OLogger.debug(buff);

        if(patchObjects == null){
            throw new RuntimeException("Got null array of Patch Objects as input.");
        }

        boolean errFlag = false;

        boolean isWLS = false;
        buff = new StringBuffer(" ");
        StringBuffer errBuff = new StringBuffer();

        //get patches which list weblogic prereq patches
        for (int i=0; i < patchObjects.length; i++){
            if(null == patchObjects[i]){
                throw new RuntimeException("\nGot a null patch object");
            }
            if (patchObjects[i].hasWlsPrereqOneOffs()) {
                isWLS = true;
                buff.append((patchObjects[i].getPatchID() + " "));
            }
        }

        //If there are no patches which list WLS patches
        //as prereqs, no further action required.
        if (!isWLS) {
            return;
        }

        String bsuCommand = OPatchEnv.getBsuCommandPath();
        Path bsuFile = WrapperFactory.getNioServiceWrapper().getPath(bsuCommand);

        // The command must exist and be a regular file; a missing or directory path falls through
        // to the error or prompt path.
        if (bsuFile == null || !Files.exists(bsuFile) || Files.isDirectory(bsuFile)) {

            errBuff.append("\nThe following patch(es) lists WLS patch(es) as prerequisites. ").append("\n");
            errBuff.append("\""+buff.toString() +"\"");

            // Silent mode cannot prompt, so a missing bsu command is fatal here.
            if (OPatchEnv.isSilent()) {
                errBuff.append(OLogger.getString("OUI-67611"));
                throw new RuntimeException(errBuff.toString());
            } else {
                //ask for a home with a usable bsu command until one is given or the user gives up
                OLogger.printlnOnLog(OLogger.INFO, errBuff.toString());
                errBuff = new StringBuffer(OLogger.getString("OUI-67610"));

                BufferedReader stdin = new BufferedReader(
                        new InputStreamReader(System.in));
                while (true) {
                    OLogger.println(errBuff.toString());
                    try {
                        String input = "";
                        input = stdin.readLine();
                        input = input.trim();
                        // The user types a home directory; the bsu command path is derived from it
                        // and rechecked on every pass.
                        bsuCommand = OPatchEnv.getBsuCommandPath(input);

                        bsuFile = WrapperFactory.getNioServiceWrapper().getPath(bsuCommand);
                        if (bsuFile == null || !Files.exists(bsuFile) || Files.isDirectory(bsuFile)) {
                            OLogger.println(OLogger.getString("OUI-67609", new Object[]
                                            {input, "(y|n)"}));
                            String yesNo = stdin.readLine();
                            yesNo = yesNo.trim();
                            // Only "y" or "Y" asks again; any other answer aborts the session.
                            if (!yesNo.equals("y") && !yesNo.equals("Y")) {
                                throw new RuntimeException(OLogger.getString("OUI-67611"));
                            }
                        } else {
                            // The accepted home is stored so the later OUI-67608 message and any
                            // other caller see the user's choice.
                            OPatchEnv.setBeaHome(true);
                            OPatchEnv.setBeaHomePath(input);
                            break;
                        }
                    } catch(IOException e){
                        OLogger.printStackTrace(e);
                        RuntimeException rt =  new RuntimeException(e.getMessage(), e);
                        rt.setStackTrace(e.getStackTrace());
                        throw rt;
                    }
                }
            }
        }

        StringBuffer completeCmd = new StringBuffer(bsuCommand);
        completeCmd.append(" ").append("-report");
        String profileMask = OPatchEnv.getProfileMask();
        if (profileMask != null && !profileMask.equals("")) {
            completeCmd.append(" ").append("-profile_mask=").append(profileMask);
        }
        String[] cmd = new String[1];
        String runDir = OPatchEnv.getBsuCommandDirectoryPath();

        if(OPatchEnv.isWindows()) {
            // On Windows the whole command line is handed to cmd /C in one quoted string;
            // elsewhere it is passed as a single element unchanged.
            cmd[0] = "cmd /C \"" + completeCmd.toString() + "\"";
        }else{
            cmd[0] = completeCmd.toString();
        }

        SystemCall.ExecReturn ret = null;
        // Report mode only prints the command and returns without running bsu, so the WLS one-off
        // list is not set.
        if (OPatchEnv.isReport()) {
            OLogger.println("[Report: Skip calling \"" + cmd[0] + "\" under \"" + runDir + "\"]");
            return;
        } else {
            OLogger.printlnOnLogAndVerbose("Invoking \"" + cmd[0] + "\" under \"" + runDir + "\"");
        }
        OLogger.println(OLogger.getString("OUI-67608", new Object[]
                        {OPatchEnv.getBeaHomePath()}));

        ret = SystemCall.runtimeExec (cmd, runDir);

        try{
            String bsuOutput = ret.getNormalMessage();
            String delimiter = "\n";
            String[] tokens = bsuOutput.split(delimiter);
            String patchIDStr = "Patch ID";
            String patchsetIDStr = "Patch Set ID";
            ArrayList wlsOneoffs = new ArrayList();

            OLogger.justlog(OLogger.INFO, bsuOutput);

            if (tokens != null) {
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];
                    if (token != null) {
                        // Matches report lines such as "Patch ID.......X" where a run of dots
                        // separates label from value. The trailing \s* also absorbs a '\r' left by
                        // splitting CRLF output on '\n'.
                        Pattern p1 = Pattern.compile("\\s*" + patchIDStr+"\\.+\\s*\\S+\\s*");
                        Pattern p2 = Pattern.compile("\\s*" + patchsetIDStr+"\\.+\\s*\\S+\\s*");
                        Matcher m1 = p1.matcher(token);
                        Matcher m2 = p2.matcher(token);
                        if(m1.matches() || m2.matches()){
                            // Splitting on dot runs turns "  Patch ID......X" into ["  Patch ID",
                            // "X"]. The label piece is skipped by the trimmed comparison, so only
                            // the value becomes a WLSPatch.
                            String[] partStr = token.split("\\.+");
                            for(int j=0; partStr != null && j < partStr.length; j++){
                                if (partStr[j]!= null && !(partStr[j].trim().equals(patchIDStr)) &&
                                    !(partStr[j].trim().equals(patchsetIDStr))) {
                                    if(m1.matches()) {
                                        OLogger.printlnOnLogAndVerbose("Patch found in WLS home is : " +
                                                                 partStr[j].trim());
                                    } else if(m2.matches()) {
                                        OLogger.printlnOnLogAndVerbose("Patchset found in WLS home is : " +
                                                                 partStr[j].trim());
                                    }
                                    WLSPatch wp = new WLSPatch(partStr[j].trim(), true);
                                    wlsOneoffs.add(wp);
                                }
                            }
                        }
                    }
                }
            }
            // Replaces the recorded list even when no matching line was found, so it holds an
            // empty list rather than a previous result.
            OPatchEnv.setWlsPrereqOneOffsList (wlsOneoffs);

        }catch(Exception e){
            OLogger.printStackTrace(e);
            RuntimeException rt =  new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
    }

    public static void writeRecordedEntries(Path interimInvObj,
                                           String session,
                                           IIPMReadServices readServices)
    {
        // A null target path makes this a no-op.
        if(null == interimInvObj){
            return;
        }

        // Entries are written only when the inventory is loaded or locked; otherwise nothing is
        // written.
        if(!readServices.isInventoryLoaded()){
            if(!readServices.isLocked()){
                return;
            }
        }

        BufferedWriter fw = null;
        BufferedWriter interimWrite =null;
        try{
             // Opened with default options, so an existing file is truncated and rewritten.
             fw = Files.newBufferedWriter(interimInvObj, Charset.forName("UTF-8"));
             interimWrite = new BufferedWriter(fw);

            // write comment
             String comment = "# "+ session + ": list of patches installed in Oracle Home.\n";
             interimWrite.write(comment);

            OneOffEntry[]  installedOneOffs = readServices.getInstalledPatches();

            for(int i =0; i < installedOneOffs.length;i++){
                StringBuffer line = new StringBuffer();
                OneOffEntry po  = installedOneOffs[i];

                String id = po.getID();
                // Each line has the form "<id>:recorded:<bug>,<bug>", e.g. "123:recorded:45,67". A
                // patch with no bugs gives "123:recorded:".
                line.append(id).append(":recorded:");
                String [] bugs = po.getBugIDsFixed();
                for(int j=0;j < bugs.length;j++){
                    String bID = bugs[j];
                    line.append(bID);
                    if(j < bugs.length - 1){
                        line.append(",");
                    }
                }
                line.append("\n");
                interimWrite.write(line.toString());
                interimWrite.flush();
            }
            interimWrite.close();
            fw.close();
        }catch(Exception e){
            OLogger.printStackTrace(e);
        }
     }

    public static void validateOCMOption(String oracleHomePath,
                                         IIPMReadServices readServices) 
                                         throws OCMException
    {
        StringBuffer buff = new StringBuffer("OPatchSesionHelper::validateOCMOption()");
        OLogger.debug(buff);
        if (OPatchEnv.isOPatchSDKMode()) {
            OLogger.justlog(OLogger.INFO, "OCM validation is skipped for SDK mode.");
            return;
        }
        // we skip ocm validation for snowball patching model.
        int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);
        if(homePatchingModel == 2) {
            OLogger.justlog(OLogger.INFO, "OCM validation is skipped for 'snowball' OH model.");
            return;
        }

        // First-level validation applies only in silent mode without an OCM response file, outside
        // report mode and when EM OCM skip is off. EBS homes are excluded as decided below.
        boolean shouldValidateFirstLevel = OPatchEnv.isSilent() && !OPatchEnv.isOCMResponseFile() &&
            !OPatchEnv.isReport() && !OPatchEnv.isEmOcmSkip();
        if (!Rules.shouldDoMiddlewareHomeOCM()) {
            shouldValidateFirstLevel = shouldValidateFirstLevel && !SCM.isEBSHome(oracleHomePath);
        } else {
            if (SCM.needToConfigureOHInMiddleware(readServices)) {
                shouldValidateFirstLevel = shouldValidateFirstLevel && !SCM.isEBSHome(oracleHomePath);
            }
        }
        if (shouldValidateFirstLevel) {
            String runningDir = System.getProperty("OPatch.RUNNING_DIR");
            boolean shouldValidateSecondLevel = true;
            if (!Rules.shouldDoMiddlewareHomeOCM()) {
                shouldValidateSecondLevel = shouldValidateSecondLevel &&
                !(SCM.isInstalled(oracleHomePath)) || !SCM.isConfigured(oracleHomePath);
            } else {
                String parentCCR = OPatchEnv.getMiddlewareHome() + File.separator + "utils";
                shouldValidateSecondLevel = shouldValidateSecondLevel &&
                !(SCM.isInstalled(parentCCR)) || !SCM.isConfigured(parentCCR);
                // The middleware-level OCM is already set up, so the decision falls back to this
                // Oracle home when it must be configured inside the middleware.
                if (!shouldValidateSecondLevel) {
                    //The parent configure has done, should do the OH configure
                    if (SCM.needToConfigureOHInMiddleware(readServices)) {
                        shouldValidateSecondLevel = !(SCM.isInstalled(oracleHomePath)) ||
                            !SCM.isConfigured(oracleHomePath);
                    }
                }
            }
            // Fails only when configuration is still needed and OPatch bundles OCM; the message
            // names the response-file utility to run.
            if (shouldValidateSecondLevel && SCM.isOCMBundledOPatch(runningDir, oracleHomePath)) {
                String utilityPath = SCM.getRespUtilityPath(runningDir);
                buff = new StringBuffer(OLogger.getString("OUI-67300", new Object[]{utilityPath}));
                OCMException re = new OCMException(buff.toString());
                throw re;
            }
        }
    }

    // Begin - initScriptAction,rollbackInitScriptAction
    public static String getInitScriptActionArgument(String patchID)
    {
        // Produces "-apply <patchID> <init options>"; the siblings below differ only in action
        // word and option source.
        StringBuffer tmpSb = new StringBuffer("-apply");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getInitopt());
        return tmpSb.toString();
    }

    public static String getInitScriptActionArgumentForRollBack(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-rollback");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getInitopt());
        return tmpSb.toString();
    }

    /**
     * to get the argument passed to the prescript
     * @return the prescript's argument
     */
    public static String getPreScriptActionArgument(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-apply");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPreopt());
        return tmpSb.toString();
    }

    public static String getPreScriptActionArgumentForRollBack(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-rollback");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPreopt());
        return tmpSb.toString();
    }

    /**
     * to get the argument passed to the postscript
     * @return the postscript's argument
     */
    public static String getPostScriptActionArgument(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-apply");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgumentForRollBack(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-rollback");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgumentForDeploy(String patchID) {
        StringBuffer tmpSb = new StringBuffer("-deploy");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }
    // End - initScriptAction,rollbackInitScriptAction

    //Begin, print RAC Node patching information
    //The onlinePatch properties file of each remote node is transferred
    // from that node here, by calling this function recursively per node.
    protected static String getInstancesPatched(String oracleHomePath,
                                                String patchID, boolean install, String nodeName)
    {

      StringBuffer buff = new StringBuffer();
      Properties p = null;
      boolean continueForRAC = true;
      Rac rac  = OPatchExternalFactory.getRac(oracleHomePath);

      //Get Object of Properties
      if(!nodeName.equals("")){
          continueForRAC = false;
          String srcOnlineFile = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
          String destOnlineFile="";
          buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
          buff.append(File.separator).append(nodeName).append("_")
              .append("OnlinePatch.properties");
          destOnlineFile = buff.toString();
          RacSrvm racSrvm = OPatchExternalFactory.getRacSrvm(oracleHomePath);
          try{
              boolean isFileExists = racSrvm.isFileExistsOnNode( nodeName , srcOnlineFile);
              if(!isFileExists) {
                  // A remote node without the file returns "", which the caller drops from the
                  // combined output.
                  return "";
              } else {
                  racSrvm.transferFileFromNode( nodeName , srcOnlineFile, destOnlineFile);
                  Path f = WrapperFactory.getNioServiceWrapper().getPath(destOnlineFile);
                  p = getOnlinePropertyFromSpecifiedFileObj(f, destOnlineFile);
                  /* delete this file as it is no more needed */
                  boolean ok = Files.deleteIfExists(f);
                  if(!ok){
                      OLogger.printlnOnLog(OLogger.INFO, "Not able to delete file \""
                                             + destOnlineFile + "\"");
                  }
              }
          }catch(Exception e){
              OLogger.printStackTrace(e);
              return "Not able to get Instances patched for this online patch";
          }
      }else{
          p = getOnlinePropertyFromFile(oracleHomePath);
      }

      if(p == null){
          // When installing, a missing properties file is reported as a message; on rollback it
          // yields "".
          if (install){
              return "Not able to get Instances patched for this online patch";
          }else{
              return "";
          }
      }
      StringBuffer sidKey = new StringBuffer(patchID);
      sidKey.append("_ONLINE_SID");

      // SIDs are stored as a comma-separated list under "<patchID>_ONLINE_SID".
      String sids =  p.getProperty(sidKey.toString());
      if(sids == null || sids.equals("")) {
          if(install){
              return "There are no Instances patched for this online patch";
          }else{
              return "";
          }
      }


      ArrayList sidList = new ArrayList();
      ArrayList cleanList = new ArrayList();
      ArrayList finalList = new ArrayList();

      String[] sidStr = sids.split(",");


      for (int i=0; i< sidStr.length; i++){
          sidList.add(sidStr[i]);
      }

      // Line-width budget of 74 columns, seeded with the node name plus ": ". Each new SID adds
      // its length plus 3 for the separator. When the budget is exceeded, that SID starts a new
      // indented line and the count restarts at 0.
      int tempLength = ((nodeName != null)? (nodeName.length() + 2) :0);
      int maxScreenLength = 74;


      for (int j=0; j < sidList.size(); j++){
          String sid = (String)sidList.get(j);
          // Duplicate SIDs are dropped, keeping the first occurrence and its order.
          if (!cleanList.contains(sid)){
              cleanList.add(sid);
              tempLength = tempLength + sid.length();
              if (j != sidList.size()){
                  tempLength = tempLength + 3;
              }

              if (tempLength > maxScreenLength) {
                  buff = new StringBuffer("\n     ");
                  buff.append(sid);
                  sid = buff.toString();
                  tempLength = 0;
              }
              finalList.add(sid);
          }
      }

      // ArrayList.toString yields "[a, b]". Swapping the brackets for spaces and trimming leaves
      // "a, b", and any line breaks inserted above are kept.
      String returnList = finalList.toString();

      returnList = returnList.replace('[', ' ');
      returnList = returnList.replace(']', ' ');
      returnList = returnList.trim();

      if(!nodeName.equals("")){
          buff = new StringBuffer(nodeName);
          buff.append(": ").append(returnList);
          returnList = buff.toString();
      }

      if (!continueForRAC){
          return returnList;
      }

      Rac.RacType racType = null;
      IIPMReadServices readServices = null;
      try{
          readServices = PrereqSession.getReadServices(oracleHomePath);
          racType = rac.getInstance(readServices);
      }catch(RuntimeException e){
          OLogger.printStackTrace(e);
          return returnList;
      }catch(Throwable t){
          OLogger.printStackTrace(t);
          return returnList;
      }

      // Without multi-node RAC the local list is returned without a node prefix.
      if ((racType == Rac.RacType.NO_RAC) ||(racType == Rac.RacType.SINGLE_NODE)) {
          return returnList;
      }else{
          // Multi-node output has the form "<local>: sids", followed by one indented line per
          // remote node that reported instances.
          String [] remoteNodes = racType.getRemoteNodes();
          buff = new StringBuffer(racType.getLocalNode());
          buff.append(": ").append(returnList);

          for (int i = 0; (remoteNodes!=null) && i < remoteNodes.length;i++){
              String rNodesOnlineInfo = getInstancesPatched(oracleHomePath, patchID,
                                                            install, remoteNodes[i]);
              if((rNodesOnlineInfo != null) && !rNodesOnlineInfo.equals("") ) {
                  buff.append("\n     ").append(rNodesOnlineInfo);
              }
          }
          returnList = buff.toString();
      }
      return returnList;
    }
    //End, print RAC Node patching information

     /**
      * Returns a string for Patch IDs that are rolled back but still patched to instances*/
     protected static String getInstancesPatchedForRolledBackPatches(String oracleHomePath,
                                                                   ArrayList installedIDs)
    {
        StringBuffer buff = new StringBuffer("");
        // A missing or unreadable online properties file, or one without PATCH_ID, yields an empty
        // string rather than an error.
        Properties p = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
        if (p == null)
        {
            return "";
        }
        String onlineIDs = p.getProperty("PATCH_ID");
        if (onlineIDs == null || onlineIDs.equals(""))
        {
            return "";
        }
        ArrayList onlineIdList = new ArrayList();
        // split drops trailing empty strings, so "101,102," yields two IDs.
        String[] onlinePatches = onlineIDs.split(",");
        for (int i =0; i < onlinePatches.length; i++)
        {
            onlineIdList.add(onlinePatches[i]);
        }

        ArrayList notInstalledOnlineIDs = new ArrayList();
        // removeAll changes onlineIdList itself, and notInstalledOnlineIDs is only another
        // reference to it. Matching is exact string equality, so IDs with spaces around the commas
        // will not match installed IDs.
        onlineIdList.removeAll(installedIDs);
        notInstalledOnlineIDs = onlineIdList;

        String id;
        for (int i = 0; notInstalledOnlineIDs != null && i < notInstalledOnlineIDs.size(); i++)
        {
            id = (String)notInstalledOnlineIDs.get(i);
            String sidInfo = OPatchSessionHelper.getInstancesPatched(oracleHomePath, id, false, "");
            if (sidInfo == null || sidInfo.equals(""))
            {
                continue;
            }
            buff.append("\n" + "   " + "Patch ID" + " : " + id);
            buff.append("\n" +"   " +  "Instances:");
            buff.append("\n" +"     " + sidInfo);
            buff.append("\n");
        }
        StringBuffer tag = new StringBuffer("");
        // The heading is added only when at least one rolled back patch reported instances;
        // otherwise the result is an empty string.
        if (!buff.toString().equals(""))
        {
            tag.append("\nList of Instances patched for the following rolled back online patch(es):");
        }
        tag.append(buff);
        return tag.toString();
    }

    /**
     * Read a text file and returns its content in string format without any modifications.
     * This method reads text file with all kind of EOL characters in the line. It reads
     * CRLF or LFCR or LF independent of the EOL character used in the file.
     * @param fileName - name of the file to read.
     * @return The content of the text file in string format.
     * @throws RuntimeException in case of any failure
     *
     */
     public static String readTextFile(String fileName) throws RuntimeException{
        StringBuffer buff = new StringBuffer();

        BufferedReader readFile = null;
        try{
            // FileReader decodes with the platform default charset, and line endings are kept
            // exactly as read.
            readFile = new BufferedReader(new FileReader(fileName));
        }catch(Exception e){
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            // The wrapper reuses the cause's stack trace, so the log points at the failing I/O
            // call rather than this method.
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        char[] charArray = new char[1024];
        int numChars = 0;

        try{
            // read returns -1 at end of file. A blocking read into a non-empty buffer never
            // returns 0, so the loop always progresses.
            while((numChars = readFile.read(charArray)) > -1){
                buff.append(String.valueOf(charArray, 0, numChars));
            }
        }catch(IOException e){
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }finally{
            try{
                if(readFile != null){
                    readFile.close();
                }
            }catch(IOException e){
                // A failure while closing is only logged, and the content already read is still
                // returned.
                OLogger.printStackTrace(e);
            }
        }

        return buff.toString();
    }

    /**
     * Returns the ptlpatch tool location from the OPatch properties.
     *
     * @return <code>String</code> ptlpatch tool location
     * @throws Exception If the location cannot be read
     */
    public static String getPtlToolLocation() throws Exception {

        OPatchProperty prop = new OPatchProperty();
        String ptlToolLoc = "";
        try {
            // Any exception from reading the property reaches the caller unchanged.
            ptlToolLoc = prop.getPtlpatchCommand();
        } catch (Exception e) {
            throw e;
        }
        return ptlToolLoc;

    }

    /**
     * Reads the sql properties file of the given patch.
     */
    public static Properties getSqlPropertyFromFile(String oracleHomePath,
                                                    String cookedPatchID)
    {
        String sqlPropertyFilePath =
            OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                             cookedPatchID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        if ( !Files.exists(f) || !Files.isReadable(f))
        {
            // Callers get null for a missing or unreadable file as well as for a load failure, and
            // must check for it.
            return (Properties)null;
        }
        Properties p = new Properties();
        try
        {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            p.load(fin);
            fin.close();
            return p;
        }catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        return (Properties)null;
    }

    /**
     * Reads the online patch properties file.
     */
    public static Properties getOnlinePropertyFromFile(String oracleHomePath)
    {
        String onlinePropertyFilePath =
            OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        if ( !Files.exists(f) || !Files.isReadable(f))
        {
            return (Properties)null;
        }
        Properties p = new Properties();
        try
        {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            p.load(fin);
            fin.close();
            return p;
        }catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        return (Properties)null;
    }

    /**
     * Same as getOnlinePropertyFromFile, but for a location the caller supplies.
     */
    public static Properties getOnlinePropertyFromSpecifiedFileObj(Path f, String filePath)
    {
        // Existence is checked on f but content is read from filePath, so both must name the same
        // file.
        if ( !Files.exists(f) || !Files.isReadable(f))
        {
            return (Properties)null;
        }
        Properties p = new Properties();
        try
        {
            InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(filePath));
            p.load(fin);
            fin.close();
            return p;
        }catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        return (Properties)null;

    }

    public static void setOnlinePropertyToFile(String oracleHomePath,
                                               Properties p, String nodeName)
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::setOnlinePropertyToFile()");
        OLogger.debug(buff);
        String onlinePropertyFilePath =
            OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // Only an existing file is rewritten; this never creates the online properties file.
        if (!Files.exists(f))
        {
            return;
        }

        try
        {
            // newOutputStream truncates the file, so its whole content becomes p and keys absent
            // from p are lost.
            OutputStream fout =
                    Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            p.store(fout, null);
            fout.close();
        }catch (Exception e)
        {
            // Write failures are reported as warning OUI-67124 and not thrown, so callers carry on
            // as if the file were saved.
            OLogger.printStackTrace(e);
            buff = new StringBuffer("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" +
                        onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            OLogger.warn("OUI-67124", new Object[] {buff.toString()});
        }
    }

    public static void setOnlinePropertyToFile(String oracleHomePath,
                                               String nodeName, String patchID) throws RuntimeException
    {
        Properties newOnlineProp = new Properties();
        StringBuffer buff = new StringBuffer();
        Properties oldOnlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
        // Here a missing or unreadable file is an error, since the new SIDs are merged with those
        // already stored.
        if (oldOnlineProp == null)
        {
            throw new RuntimeException("Unable to setup the online properties file for the " +
                                   "node \"" + nodeName + "\"");
        }

        String patchIDs = oldOnlineProp.getProperty("PATCH_ID");

        String[] sidArray = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        StringBuffer sidValue = new StringBuffer();

        int sidCount = 0;
        // dbNodes is read at the same index as sidArray, so it must have at least as many entries.
        // A SID matches when its node is nodeName, or when its node is blank and nodeName is the
        // local node.
        for (sidCount = 0; sidCount < sidArray.length; sidCount++)
        {
            String localNode = OPatchEnv.getLocalNode();
            if (dbNodes[sidCount].equals(nodeName))
            {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            }
            else if (dbNodes[sidCount].equals("") && nodeName.equals(localNode))
            {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            }
        }
        // Drops the trailing separator, e.g. "db1,db2," becomes "db1,db2".
        if (sidValue.toString().endsWith(","))
        {
            String temp = sidValue.toString().substring(0, sidValue.toString().length() -1);
            sidValue = new StringBuffer(temp);
        }
        String sidKey = "";
        buff = new StringBuffer(patchID);
        buff.append("_ONLINE_SID");
        sidKey = buff.toString();
        String oldSids = oldOnlineProp.getProperty(sidKey.toString());
        if (oldSids == null)
        {
            oldSids = "";
        }
        // SIDs found for this node come first and previously recorded ones follow, e.g. new "db2"
        // and old "db1" gives "db2,db1". Existing entries are not compared against the new ones.
        if (!oldSids.equals(""))
        {
            sidValue.append(",");
            sidValue.append(oldSids);
        }
        // newOnlineProp is the same object that was loaded, so the PATCH_ID and SID updates below
        // change it in place, and the store writes every other key back unchanged.
        newOnlineProp = oldOnlineProp;
        // An empty or "unknown" PATCH_ID is replaced by this patch ID alone rather than appended
        // to.
        if (patchIDs != null && !patchIDs.equals("") && !patchIDs.equals("unknown"))
        {
            String existingIDs = patchIDs;
            buff = new StringBuffer(existingIDs);

                String pattern1 = "," + patchID + ",";
                String pattern2 = "," + patchID;
                String pattern3 = patchID + ",";
                String pattern4 = patchID;
                boolean addPatchID = true;

                // With several IDs, the patch counts as present if it appears between commas,
                // after the last comma or before the first one. With a single ID, any occurrence
                // counts. Example: PATCH_ID "11,22" with patchID "33" becomes "11,22,33", while
                // patchID "22" leaves it as is.
                if (existingIDs.indexOf(",") != -1)
                {
                    addPatchID = ((existingIDs.indexOf(pattern1) == -1) &&
                                   (existingIDs.indexOf(pattern2) == -1) &&
                                   (existingIDs.indexOf(pattern3) == -1));

                }
                else
                {
                    addPatchID =  (existingIDs.indexOf(pattern4) == -1);
                }
                if (addPatchID)
                {
                    buff.append(",");
                    buff.append(patchID);
                }

            newOnlineProp.setProperty("PATCH_ID",
                                      buff.toString());
        }
        else
        {
            newOnlineProp.setProperty("PATCH_ID",
                                      patchID);
        }
        newOnlineProp.setProperty(sidKey, sidValue.toString());

        String onlinePropertyFilePath =
            OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        if (!Files.exists(f))
        {
            return;
        }

        try
        {
            OutputStream fout =
                    Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath));
            newOnlineProp.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
            buff = new StringBuffer("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" +
                        onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            OLogger.warn("OUI-67124", new Object[] {buff.toString()});
        }
    }

    public static void removeOnlineRollbackSids(Properties oldOnlineProp,
                                                PatchObject[] po,
                                                String nodeName,
                                                String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer();

        int i = 0;
        for (i = 0; po != null && i < po.length; i++)
        {
            // Non-online patches are skipped. A null property set is logged once per patch and
            // nothing is written.
            if (!po[i].isOnlinePatch() || oldOnlineProp == null)
            {
                if (oldOnlineProp == null)
                {
                    buff = new StringBuffer("Got online patch property as NULL for the node " + nodeName);
                    OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                }
                continue;
            }
            StringBuffer sidKey = new StringBuffer(po[i].getPatchID());
            sidKey.append("_ONLINE_SID");
            String sidValues = oldOnlineProp.getProperty(sidKey.toString());
            if (sidValues == null || sidValues.equals(""))
            {
                buff = new StringBuffer("Not able to remove SIDs from online patch properties file ");
                buff.append("for node " + nodeName);
                OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                continue;
            }
            ArrayList appliedSet = new ArrayList();
            StringTokenizer strTok = new StringTokenizer(sidValues, ",");
            while (strTok.hasMoreTokens())
            {
                String temp = strTok.nextToken();
                appliedSet.add(temp);
            }
            ArrayList rollbackSet = new ArrayList();
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            for (int j =0; dbSids != null && j < dbSids.length; j++)
            {
                // Same node matching as when SIDs were added: the exact node name, or a blank node
                // when nodeName is the local node. Null node entries are ignored.
                if (dbNodes[j] != null)
                {
                    if (dbNodes[j].equals(nodeName))
                    {
                        rollbackSet.add(dbSids[j]);
                    }
                    else if (dbNodes[j].equals("") && localNode.equals(nodeName))
                    {
                        rollbackSet.add(dbSids[j]);
                    }
                }
            }
            // No SID belongs to this node, so the stored list and the file stay unchanged.
            if (rollbackSet.size() == 0)
            {
                continue;
            }
            // removeAll drops every occurrence, e.g. "db1,db2,db3" minus db2 leaves "db1,db3".
            appliedSet.removeAll(rollbackSet);
            StringBuffer newSids = new StringBuffer("");
            for (int j = 0; j < appliedSet.size(); j++)
            {
                newSids.append((String)appliedSet.get(j));
                if (j != appliedSet.size() -1)
                {
                    newSids.append(",");
                }
            }
            // The caller's property object is updated and the file rewritten once for each online
            // patch processed.
            oldOnlineProp.setProperty(sidKey.toString(), newSids.toString());
            OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath, oldOnlineProp, nodeName);
        }
    }

    public static void setSqlPropertyToFile(Properties p, String oracleHomePath, String cookedPatchID)
    {
        String sqlPropertyFilePath =
            OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                             cookedPatchID);
        Properties presentProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";
        if (presentProp != null)
        {
            sid = presentProp.getProperty("SID");
        }
        // The stored SID list is kept unless the new properties set RUNSQL to "true" (any case). A
        // missing or other RUNSQL value keeps the old SIDs, and p itself is modified.
        if (sid != null && !sid.equals(""))
        {
            String futureRunSql = p.getProperty("RUNSQL");
            boolean isFutureRunSql = Boolean.valueOf(futureRunSql).booleanValue();
            if (!isFutureRunSql)
            {
                p.setProperty("SID", sid);
            }
        }
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        // The file is only rewritten if it already exists.
        if (!Files.exists(f))
        {
            return;
        }
        try
        {
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            p.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
        }
    }

    public static void removeSidFromSqlPropertyFile(String oracleHomePath, String cookedPatchID)
    {
        Properties presentProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";
        if (presentProp != null)
        {
            sid = presentProp.getProperty("SID");
        }
        else
        {
            return;
        }
        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        ArrayList rollbackSet = new ArrayList();
        for (int j =0; dbSids != null && j < dbSids.length; j++)
        {
            // There is no node parameter here: SIDs on the local node or with a blank node are
            // removed.
            if (dbNodes[j].equals(localNode) || dbNodes[j].equals(""))
            {
                rollbackSet.add(dbSids[j]);
            }
        }
        ArrayList appliedSet = new ArrayList();
        if (sid != null && !sid.equals(""))
        {
            StringTokenizer strTok = new StringTokenizer(sid, ",");
            while (strTok.hasMoreTokens())
            {
                String temp = strTok.nextToken();
                appliedSet.add(temp);
            }
        }
        // Nothing to remove for this node, so the file is left untouched.
        if (rollbackSet.size() == 0)
        {
            return;
        }
        appliedSet.removeAll(rollbackSet);
        StringBuffer newSids = new StringBuffer("");
        for (int j = 0; j < appliedSet.size(); j++)
        {
            newSids.append((String)appliedSet.get(j));
            if (j != appliedSet.size() -1)
            {
                newSids.append(",");
            }
        }
        // If every SID is removed, SID is stored as an empty string rather than dropped.
        presentProp.setProperty("SID", newSids.toString());
        String sqlPropertyFilePath =
            OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                             cookedPatchID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        if (!Files.exists(f))
        {
            return;
        }
        try
        {
            OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath));
            presentProp.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
        }
    }

    /**
    *Executes sql script on all configured sid
    */
    public static void runSqlScript(String sqlFilePath, boolean sqlMigrate) throws RuntimeException
    {

        StringBuffer buff = new StringBuffer("OPatchSessionHelper::runSqlScript()");
        OLogger.debug(buff);
        // Returns without error when sql execution is off or the system-write rule says not to
        // continue.
        if (!OPatchEnv.isRunSql())
        {
            return;
        }
        if (!Rules.SystemWrite_continue())
        {
            return;
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbUsers = OPatchEnv.getDBUsers();
        String[] dbPasswds = OPatchEnv.getDBPasswds();
        String[] dbNodes = OPatchEnv.getDBNodes();
        // Asking for sql execution without any SIDs is an error, even on a node that would run
        // nothing.
        if ((dbSids == null) || (dbSids.length < 1))
        {
            RuntimeException re = new RuntimeException( "Custom sql script execution : Database SIDs are not provided.");
            throw re;
        }
        String localNode = OPatchEnv.getLocalNode();

        for (int sidIter = 0; sidIter < dbSids.length; sidIter++)
        {
            // Only instances on this node, or with no node recorded, are handled. dbUsers,
            // dbPasswds and dbNodes are indexed in parallel with dbSids.
            if ((dbNodes[sidIter] == null) || dbNodes[sidIter].equals("") ||
                                             dbNodes[sidIter].equals(localNode))
            {
                SystemCall.ExecReturn ret = null;
                String oracleHomePath = OPatchEnv.getOracleHome();
                try
                {
                    if (!SQLUtilities.startupDB(oracleHomePath,
                                           OPatchEnv.isSqlMigrate(),
                                           dbUsers[sidIter],
                                           dbPasswds[sidIter],
                                           dbSids[sidIter]))
                    {
                        RuntimeException re = new RuntimeException("Unable to startup the DB \"" +
                                                  dbSids[sidIter] + "\"");
                        throw re;
                    }
                    ret = SQLUtilities.runSqlScript(oracleHomePath,
                                                    sqlFilePath,
                                                    dbUsers[sidIter],
                                                    dbPasswds[sidIter],
                                                    dbSids[sidIter]);
                }
                catch (Exception e)
                {
                    // Any failure, including the startup failure thrown just above, stops the
                    // loop, and instances processed earlier keep the script's effects.
                    buff = new StringBuffer(e.getMessage());
                    OLogger.debug(buff);
                    buff.append("\n");
                    buff.append("Failed to execute the sql script \"" +
                            sqlFilePath + "\" on db instance \"" +
                            dbSids[sidIter] + "\"");
                    RuntimeException rt = new RuntimeException(buff.toString(), e);
                    rt.setStackTrace(e.getStackTrace());
                    throw rt;
                }
            }
        }
    }

     /**
     * Register default encoding name in  the transformer object
     */
     public static  void setFileEncodingValue(Transformer trans, String inFilePath)
    {
        // A null transformer is ignored.
        if(trans == null)
        {
            return;
        }
        //Retrieve Machine Encode Value
        String defaultEncodingName = System.getProperty("file.encoding");
        // Without a file.encoding value, the transformer keeps its own default output encoding.
        if(defaultEncodingName == null || defaultEncodingName.equals(""))
        {
            OLogger.printlnOnLog(OLogger.INFO,"Failed to get Encoding Value from machine before writing " + inFilePath);
            return;
        }
        else
        {
            OLogger.printlnOnLog(OLogger.INFO,"Registered Encoding value is : "+ defaultEncodingName + " for the file " +inFilePath);
            trans.setOutputProperty("encoding",defaultEncodingName);
        }
    }

     /**
      * Performs pre check to check patch is applicable for the Home or not.
      *
      * @param oracleHomePath
      * @param patchObject
      * @throws PrereqFailedException, If the result of prereq check has failed
      */
     public static void performPatchApplicableProductPrereq(String oracleHomePath,PatchObject patchObject)
         throws PrereqFailedException {
         OLogger.log(OLogger.FINE,"Running Prerequisite check \"CheckApplicableProduct\"..."+
             "\n");
           PrereqResult resObj = PrereqAPI.checkApplicableProduct(oracleHomePath,
                                                                  patchObject);
         OLogger.debug(new StringBuffer("OPatch checks if the patch is applicable on this home product type"));
         // Both a failed and a not-executed check abort the operation; any other status lets it
         // proceed.
         if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
             StringBuffer buff =
                 new StringBuffer("Prerequisite check \"CheckApplicableProduct\" failed." +
                                  "\n");

             buff.append(resObj.toString());
             buff.append("\n");
             throw new PrereqFailedException(buff.toString());
         } else if (resObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
             StringBuffer buff =
                 new StringBuffer("Prerequisite check \"CheckApplicableProduct\" " +
                                  "could not be executed." +
                                  "\n");
             buff.append(resObj.toString());
             buff.append("\n");
             throw new PrereqFailedException(buff.toString());
         }

     }

     public static void cleanupPatchStorage(String oracleHomePath,
                                               String cookedPatchID)
    {
        // Only the "scratch" and "backup" subdirectories under the patch storage directory are
        // removed, each only if present. The storage directory itself stays.
        StringBuffer backup = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                                               cookedPatchID));
        backup.append(File.separator);
        StringBuffer scratch = new StringBuffer(backup.toString());
        scratch.append("scratch");
        backup.append("backup");
        Path f = WrapperFactory.getNioServiceWrapper().getPath(scratch.toString());
        boolean debug = true;

        if (Files.exists(f))
        {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }
        f = WrapperFactory.getNioServiceWrapper().getPath(backup.toString());
        if (Files.exists(f))
        {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }
    }

    public static void releaseInventory(IIPMRWServices rwServices)
    {
        // An unlocked home is left alone. Any Throwable from release, including Errors, is
        // rethrown as a RuntimeException carrying the original stack trace.
        if (rwServices.isLocked())
        {
            try
            {
                StringBuilder dBuff = new StringBuilder("N-Apply: release() the home");
                OLogger.debug(dBuff.toString());
                rwServices.release();
            }
            catch (Throwable t)
            {
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
        }
    }

    /*
     * Lock the ORACLE_HOME and return an IIPMRWService using which
     * user can invoke auto char cmds
     */
    public static IIPMRWServices lockInventory(String oracleHomePath) {
        // just to be on the safer side, log that the inventory is created here.
        StringBuilder dBuff = new StringBuilder("N-Apply: lock Oracle Home to get inventory.");
        OLogger.debug(dBuff.toString());

        IIPMRWServices rwServices = null;
        // When this rule is off, no home is locked and the method returns null. Callers must
        // accept a null service in that mode.
        if (Rules.OUIRead_continue()){
            // Lock the home and get the read/write services for the inventory.
            OLogger.log(OLogger.FINE, "Lock the home to access inventory.");

            try {
                rwServices = UtilSession.getRWServices(oracleHomePath);
            }
            catch (Throwable t) {
                // Rethrow as an unchecked exception, keeping the original stack trace.
                RuntimeException e = new RuntimeException(t.getMessage(), t);
                // Replacing the wrapper's stack trace with the cause's makes the log point at the
                // failure inside getRWServices rather than at this rethrow.
                e.setStackTrace(t.getStackTrace());
                throw e;
            }

            // A loaded inventory is required in lock mode. Failing to load aborts the operation
            // instead of handing back services that cannot read the inventory.
            if (!rwServices.isInventoryLoaded()) {
                StringBuilder buff = new StringBuilder("NApply was not able to get an Inventory Session.");
                throw new RuntimeException(buff.toString());
            }

        } else {
            dBuff = new StringBuilder("N-Apply: IOC Converted or OUIRead_continue = false, ");
            dBuff.append("No home locking, Inventory not created.");
            OLogger.debug(dBuff.toString());
        }

        // This is null exactly when the OUIRead_continue branch was not taken; otherwise it is a
        // service with a loaded inventory.
        return rwServices;
    }

    /**
     * Retrieve the applicable, successfully applied MakeActions of the given patches,
     * in order and without duplicates. Duplicates are logged as skipped.
     */
    public static MakeAction[] getIncludedMakeActions(String oracleHomePath, PatchObject[] patchObjects){
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getIncludedMakeAction()");
        OLogger.debug(buff);

        ArrayList orderedList = new ArrayList();

        // A null array is treated the same as an empty one, and both yield an empty array rather
        // than null.
        int size = (patchObjects != null) ? patchObjects.length : 0;
        MakeAction[]  includedMakeActions = new MakeAction[0];
        if(size == 0) {
            buff = new StringBuffer("PatchObject array is null or of size 0");
            OLogger.debug(buff);
            return includedMakeActions;
        }

        ArrayList skipList = new ArrayList();

        for (int i = 0; i < size; i++) {
            PatchObject patchObject = patchObjects[i];
            String patchLoc  = patchObject.getPatchLocation();
            PatchComponent[] pcs = patchObject.getIncludedPatchComponents();
            for (int j = 0; j < pcs.length; j++) {
                PatchComponent pc = pcs[j];
                PatchAction[] pas = patchObject.getPatchActionsForComponent(pc);
                for (int k = 0; k < pas.length; k++) {
                    PatchAction pa = pas[k];
                    if( pa instanceof MakeAction && pa instanceof Applicable && pa.isAppliedOK()) {
                        MakeAction ma = (MakeAction) pa;
                        // Applicability is tested before the duplicate check, so an action not
                        // applicable to this home is neither kept nor reported as skipped.
                        if(!ma.applicable(oracleHomePath, patchLoc)) {
                            continue;
                        }
                        // contains() compares with equals(), so an action counts as a duplicate if
                        // it equals one already kept. Only the first occurrence keeps its place.
                        // For example, patch A gives [m1, m2] and patch B gives [m2, m3]; the
                        // result is [m1, m2, m3] and m2 is logged once as skipped.
                        if(!orderedList.contains(ma)) {
                            orderedList.add(ma);
                        }
                        else {
                            skipList.add(ma);
                        }
                    }
                }
            }
        }

        size = orderedList.size();
        includedMakeActions = new MakeAction[size];

        for(int i=0;i<size;i++) {
            Object obj = orderedList.get(i);
            if(obj instanceof MakeAction) {
                includedMakeActions[i] = (MakeAction) obj;
            }
            else {
                buff = new StringBuffer("MergedPatchObject::getIncludedMakeActions() :");
                buff.append("failed to retrieve MakeAction.");
                throw new RuntimeException(buff.toString());
            }
        }

        // Duplicates only produce a log line here. They never change the returned array.
        if(skipList.size() > 0) {
            StringBuffer msg =  new StringBuffer("The following re-links will ");
            msg.append("eventually be skipped because they are duplicates: ");
            for(int i=0; i<skipList.size(); i++) {
                Object obj = skipList.get(i);
                if(obj instanceof MakeAction) {
                    MakeAction ma = (MakeAction)obj;
                    msg.append(ma.getMakeTarget()).append(", ");
                }
            }
            OLogger.printlnOnLog(msg.toString());
        }

        return includedMakeActions;
    }

    /*
     * Returns true if all the given actions verify successfully;
     * otherwise returns false.
     */
    public static boolean verifyPatchAction(String oracleHomePath, String patchLoc,
                                            ArrayList copyActionToVerify,
                                            ArrayList jarActionToVerify,
                                            ArrayList arActionToVerify,
                                            ArrayList pluginActionToVerify,
                                            ArrayList makeActionToVerify,
                                            ArrayList deleteJarActionToVerify,
                                            IIPMReadServices readServices)  throws IOException
    {
        ArrayList failAction = new ArrayList();

        // Verify all the copy actions.
        int size = copyActionToVerify.size();
        if (size > 0) {
            OLogger.log(OLogger.FINE, "\n   verifying copy files.");
            OLogger.printlnOnLog("   verifying "+size+" copy files.");
            for (int i = 0; i < size; i++) {
                CopyAction ca = (CopyAction)copyActionToVerify.get(i);
                boolean ok = ca.verify(oracleHomePath, patchLoc);
                if (!ok) {
                    failAction.add(ca);
                }
            }
        }

        // Verify all the jar actions.
        size = jarActionToVerify.size();

        // The helper computes a result per class name for the whole patch location, even when
        // there are no jar actions to check. A class with no entry in the map counts as verified;
        // only an explicit FALSE records a failure.
        HashMap result = JarActionHelper.verify(oracleHomePath, patchLoc);
        Boolean rs;

        if (size > 0) {
            for (int i = 0; i < jarActionToVerify.size(); i++) {
                JarAction ja = (JarAction) jarActionToVerify.get(i);
                StringBuffer buff  = new StringBuffer("Verifying Jar Action: ");
                buff.append(ja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());

                rs = (Boolean) result.get(ja.getClassName());
                if((rs != null) && (rs.booleanValue() != true)) {
                    failAction.add(ja);
                }
            }
        }

        // Verify all the delete jar actions.
        size = deleteJarActionToVerify.size();

        // Delete-jar actions are judged with the same per-class lookup. A missing entry again
        // counts as a pass.
        HashMap deleteJarResult = JarActionHelper.verify(oracleHomePath, patchLoc);
        Boolean rs3;

        if (size > 0) {
            for (int i = 0; i < deleteJarActionToVerify.size(); i++) {
                DeleteJarAction dja = (DeleteJarAction) deleteJarActionToVerify.get(i);
                StringBuffer buff  = new StringBuffer("Verifying Delete Jar Action: ");
                buff.append(dja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());

                rs3 = (Boolean) deleteJarResult.get(dja.getClassName());
                if((rs3 != null) && (rs3.booleanValue() != true)) {
                    failAction.add(dja);
                }
            }
        }

        // Verify all the archive actions.
        size = arActionToVerify.size();
        if (size > 0) {
            OLogger.log(OLogger.FINE, "\n   verifying archive files.");
            OLogger.printlnOnLog("   verifying "+size+" archive files.");
            // Club together the actions that target the same archive.
            HashMap  archives = new HashMap();
            // The first action seen for an archive path absorbs every later action for that path
            // through club().
            for (int i = 0; i < arActionToVerify.size(); i++) {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);
                String archive = aa.getRelativeArchivePath();
                if(archives.containsKey(archive)) {
                    ((ArchiveAction)archives.get(archive)).club(aa);
                }
                else {
                    archives.put(archive, aa);
                }
            }
            // Every action in the list is verified, including those clubbed into another. A
            // failure is therefore recorded per action, not per archive.
            for (int i = 0; i < arActionToVerify.size(); i++) {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);

                boolean ok = aa.verify(oracleHomePath, patchLoc);
                if (!ok) {
                    long arSizeDiff = aa.getSizeDiff();
                    boolean needToRecord = true;
                    // A size difference of 4 on some platforms is a known issue and is not recorded.
                    if(arSizeDiff == 4L) {
                        int currentPlatformValue = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
                        if (currentPlatformValue == 23 || currentPlatformValue == 173 || currentPlatformValue == 267)
                        {
                            String msg = "Verification of 'ar' actions failed. "
                                     + "This is a known issue for this platform. "
                                     + "Please check the note 353150.1 on "
                                     + "\"https://help-portal.example\" "
                                     + "for further information.";
                            OLogger.printlnOnLogAndVerbose(msg);
                            needToRecord = false;
                        }
                    }
                    // The size difference is cleared after every failed check so a stale value is
                    // not read on a later verification of the same action.
                    aa.setSizeDiff(0L);
                    if (needToRecord)
                      failAction.add(aa);
                }
            }
        }

        // Verify all the plugin actions.
        size = pluginActionToVerify.size();
        if (size > 0) {
            OLogger.log(OLogger.FINE, "\n   verifying plugin actions.");
            OLogger.printlnOnLog("   verifying "+size+" plugin actions.");
            for (int i = 0; i < pluginActionToVerify.size(); i++) {
                Verifiable va = (Verifiable)pluginActionToVerify.get(i);
                boolean ok = va.verify(oracleHomePath, patchLoc);
                if (!ok) {
                    failAction.add(va);
                }
            }
        }

        size       = failAction.size();
        int nCopyFail    = 0;
        int nJarFail     = 0;
        int nArchiveFail = 0;
        int nPluginFail  = 0;

        // Count the failures by kind of action.
        if (size > 0) {
            // The order of the instanceof tests decides the bucket. An action implementing several
            // of these types is counted under the first match, and Verifiable is tried last. A
            // failure matching none of the types is not counted, but it still makes the method
            // return false.
            for (int i = 0; i < size; i++) {
                Object obj = failAction.get(i);
                if (obj instanceof CopyAction) {
                    nCopyFail++;
                }
                else if (obj instanceof JarAction) {
                    nJarFail++;
                }
                else if (obj instanceof ArchiveAction) {
                    nArchiveFail++;
                }
                else if (obj instanceof Verifiable) {
                    nPluginFail++;
                }
            }
        }
        // ... Report results.
        cleanupPatchStorageVerify(oracleHomePath, nJarFail, nArchiveFail);
        if (size > 0) {
            if (nCopyFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nCopyFail);
                buff.append(" copy files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            if (nJarFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nJarFail);
                buff.append(" jar files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            if (nArchiveFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nArchiveFail);
                buff.append(" archive files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            if (nPluginFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nPluginFail);
                buff.append(" plugin actions that are not performed properly.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            // Any recorded failure makes the result false, even when every counter is zero.
            return false;
        }

        return true;
    }

    /**
     * Each removal has its own try block that swallows every Throwable. A failed cleanup never
     * alters the verification result, and a failure in the jar area does not stop the archive area
     * being cleaned.
     */
    private static void cleanupPatchStorageVerify(String oracleHomePath,
                                                  int nJarFail,
                                                  int nArchiveFail)
    {
        // ...  Clean-up the verify directories in the patch storage to reclaim the disk space.
        try {
            if (nJarFail == 0) {
                String cleanDir = OPatchEnv.getPatchStorageVeirifyDirectoryPathForJar(oracleHomePath);
                String verifyDir = "verify";
                Path dirToDelete = WrapperFactory
                    .getNioServiceWrapper().getPath(cleanDir);
                StringBuffer buff = new StringBuffer("Cleaning up \"");
                buff.append(dirToDelete);
                buff.append("\" under \"");
                buff.append(oracleHomePath);
                buff.append("\", \"");
                buff.append(verifyDir);
                buff.append("\".");
                OLogger.log(OLogger.FINE,buff.toString());
                SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
        } catch (Throwable e) { }

        try {
            if (nArchiveFail == 0) {
                String cleanDir = OPatchEnv.getPatchStorageVeirifyDirectoryPathForArchive(oracleHomePath);
                String verifyDir = "verify";
                Path dirToDelete = WrapperFactory
                    .getNioServiceWrapper().getPath(cleanDir);
                StringBuffer buff = new StringBuffer("Cleaning up \"");
                buff.append(dirToDelete);
                buff.append("\" under \"");
                buff.append(oracleHomePath);
                buff.append("\", \"");
                buff.append(verifyDir);
                buff.append("\".");
                OLogger.log(OLogger.FINE,buff.toString());
                SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
        } catch (Throwable e) { }
    }

    /*
     * Prompt the user to decide if they want to continue with actions that
     * cannot be rolled back. Throw an exception if the user declines.
     * Otherwise simply return and continue.
     */
    static void promptUserForNonRollbackableActions(String oracleHomePath,
                                                    String patchID,
                                                    String cookedPatchID,
                                                    String caller,
                                                    Rollbackable [] nonRollbackableActions)
        throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::promptUserForNonRollbackableActions().");
        OLogger.debug(buff);

        buff = new StringBuffer();
        for (int i = 0; i < nonRollbackableActions.length; i++){
            Object obj = nonRollbackableActions[i];
            // instanceof is false for null, so null slots in the array are skipped silently.
            if (obj instanceof Rollbackable){
                Rollbackable ra = (Rollbackable)obj;
                String owningComp = "";
                if (obj instanceof PatchAction){
                    PatchAction pa = (PatchAction)obj;
                    owningComp = pa.getOwningComponentDesc();
                }
                String desc = ra.getRollbackableDesc(oracleHomePath, owningComp);
                buff.append(desc);
                buff.append("\n");
            }
        }
        OLogger.println("\n--------------------------------------------------------------------------------");
        OLogger.warn("OUI-67088", new Object[] {caller, patchID, buff.toString()});

        String tmpS = OLogger.getString("OUI-67164", new Object[] {caller, patchID, buff.toString()});

        // The answer defaults to no. Unless the user explicitly agrees to continue, the operation
        // is aborted with the formatted message.
        boolean ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError) {
            throw new RuntimeException(tmpS);
        }
    }

    /*
     * Prompt the user to decide if they want to continue with actions that
     * cannot be restored. Throw an exception if the user declines.
     * Otherwise simply return and continue.
     */
    static void promptUserForNonRestorableActions(String oracleHomePath,
                                                  String patchID,
                                                  String cookedPatchID,
                                                  String caller,
                                                  Restorable [] nonRestorableActions)
        throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::promptUserForNonRestorableActions.");
        OLogger.debug(buff);

        buff = new StringBuffer();
        for (int i = 0; i < nonRestorableActions.length; i++){
            Object obj = nonRestorableActions[i];
            // A null entry is skipped here as well. Unlike the rollback prompt, the description is
            // keyed by the cooked patch ID.
            if (obj instanceof Restorable){
                Restorable ra = (Restorable)obj;

                String desc = ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
                buff.append(desc);
                buff.append("\n");
            }
        }
        OLogger.warn("OUI-67084", new Object[] {caller, patchID, buff.toString()});

        String tmpS = OLogger.getString("OUI-67163", new Object[] {caller, patchID, buff.toString()});

        boolean ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError) {
            throw new RuntimeException (tmpS);
        }
    }

    public static void checkArrayForNull(String arrayType, Object[] array)
        throws NullPointerException
    {
        StringBuffer buff = new StringBuffer("Array of ");
        buff .append(arrayType);
        // Only the first null element is reported. With a null at index 2 of a PatchObject array,
        // the message reads "Array of PatchObject has a null element at index 2".
        if (array == null) {
            buff.append(" is null");
            throw new NullPointerException(buff.toString());
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                buff.append(" has a null element at index ");
                buff.append(i);
                throw new NullPointerException(buff.toString());
            }
        }
    }

    /*
     * Generate the merged make commands for the given patches.
     */
    public static void createMPFinal (String oracleHomePath,
                                      String cookedPatchID,
                                      PatchObject [] patchObjects)
        throws IOException
    {
        StringBuffer buff = new StringBuffer("createMPFinal()");
        OLogger.debug(buff);

        // The array itself must be non-null because length is read here. An empty array or a blank
        // ID fails with IOException.
        if (patchObjects.length == 0
            || cookedPatchID == null
            || cookedPatchID.equals("")) {
            buff = new StringBuffer("createMPFinal: null or blank cooked patch ID.");
            OLogger.debug(buff);
            throw new IOException(buff.toString());
        }

        /*
         * All array elements need to be non-null
         */
        try {
            checkArrayForNull("PatchObject", patchObjects);
        }
        catch (NullPointerException e) {
            // The check's NullPointerException is converted so that callers only deal with
            // IOException. The original trace is kept.
            IOException ioe = new IOException(e.getMessage(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }


        /*
         * Proceed only if RAC file generation is requested.
         */
        boolean createRacFile = OPatchEnv.isCreateRacFile();
        // Without RAC file generation the method returns normally and creates nothing. The notice
        // is printed unless the home's patching model code is 2.
        if (!createRacFile) {
            int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);
            if (homePatchingModel != 2) {
                buff = new StringBuffer("Users request no RAC file generation.  Do not create MP files.");
                OLogger.println(buff.toString());
            }
            return;
        }

        try {
            buff = new StringBuffer(" generating merged make commands for ");
            buff.append(cookedPatchID);
            OLogger.debug(buff);
            RacFileCreator.mergeMakeActions(oracleHomePath, cookedPatchID, patchObjects);
        } catch (IOException e) {
            buff = new StringBuffer("createMPFinal() failed to generate final make file: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw e;
        }
    }

    public static void cleanupPatchUnzipArea() {
        try {
            String path  = OPatchEnv.getPatchUnzipLocation();
            // A missing location means there is nothing to clean. Any exception during cleanup is
            // swallowed, so cleanup never fails the caller.
            if (path == null || path.equals("")) {
                return;
            }
            StringBuffer buff = new StringBuffer("Cleaning up the directory : \"");
            buff.append(path);
            buff.append("\"...");
            OLogger.debug(buff);

            // deleteRecurse refuses paths without .patch_storage, so an unzip location outside
            // that area is left in place.
            deleteRecurse(path);
        } catch (Exception e) {}
    }

    public static void cleanupUnzipActionArea() {
        try {
            String path  = OPatchEnv.getUnzipActionLocation();
            if (path == null || path.equals("")) {
                return;
            }
            StringBuffer buff = new StringBuffer("Cleaning up the directory : \"");
            buff.append(path);
            buff.append("\"...");
            OLogger.debug(buff);

            deleteRecurse(path);
        } catch (Exception e) {}
    }

    /**
     * This recursively deletes a file or directory tree, but only under a path containing
     * .patch_storage. In report mode it walks and logs without deleting.
     */
    public static void deleteRecurse(String pathToBeDeleted) {

        // Only non-empty paths inside .patch_storage may be deleted.
        if ( pathToBeDeleted == null || pathToBeDeleted.length() == 0 ||
                pathToBeDeleted.equals("") || !pathToBeDeleted.matches("(.*).patch_storage(.*)")) {
            OLogger.printlnOnLogAndVerbose(" Cannot delete as either pathToBeDeleted is empty or it does not contain .patch_storage :" + pathToBeDeleted);

            return;
        }

        boolean ok = true;
        StringBuffer tmpSb = new StringBuffer();

        Path fpToBeDeleted = WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);

        if (!Files.exists(fpToBeDeleted)) {

            return;
        }

        if (!Files.isDirectory(fpToBeDeleted)) {
            // In report mode the deletion is skipped and ok stays true.
            if (!OPatchEnv.isReport()  ) {
                try {
                     Files.deleteIfExists(fpToBeDeleted);
                } catch (IOException e) {
                     ok = false;
                }

            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted + "\" could not be deleted");
            } else {
                OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted + "\"");
            }
        } else if (Files.isDirectory(fpToBeDeleted)){
            // Delete the contents of the directory first.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(fpToBeDeleted))
            {
                for (java.nio.file.Path lfiles : stream) {
                    // Each child path is built from the parent's string, so it still contains
                    // .patch_storage and passes the guard on recursion.
                    tmpSb = new StringBuffer(fpToBeDeleted.toString());
                    tmpSb.append(File.separator);
                    tmpSb.append(lfiles.getFileName().toString());

                    deleteRecurse(tmpSb.toString() );
                } // end for

            } catch (IOException e) {
                // A listing failure is only logged. The directory delete below is still attempted
                // and fails if entries remain, which is then logged as FAILURE.
                OLogger.debug(e.getMessage());
            }

            // delete the directory.
            if ( !OPatchEnv.isReport() ) {
                try {
                     Files.deleteIfExists(fpToBeDeleted);
                } catch (IOException e) {
                   ok = false;
                }
            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted + "\" could not be deleted (FAILURE)");
            }
        } //end of else-if

    }

    /**
     * This empties a tree. Files are always deleted. A directory whose name appears in the filter
     * is kept with all its contents, at any depth including the root. The root directory itself is
     * never removed. The filter must be non-null once a directory is reached.
     */
    public static void emptyDirectory(String pathToBeDeleted, boolean isRoot, List filter) {
        boolean ok = true;
        StringBuffer tmpSb = new StringBuffer();

        Path fpToBeDeleted = WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);

        if (!Files.exists(fpToBeDeleted)) {

            return;
        }

        if (!Files.isDirectory(fpToBeDeleted)) {
            try {
                 Files.deleteIfExists(fpToBeDeleted);
            } catch (IOException e) {
                 ok = false;
            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted + "\" could not be deleted");
            } else {
                OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted + "\"");
            }
        } else if (Files.isDirectory(fpToBeDeleted)) {
            // Directories named in the filter are kept untouched.
            if(filter.contains( fpToBeDeleted.getFileName().toString() )) {

                return;
            }

            // Delete the contents of the directory recursively.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(fpToBeDeleted))
            {
                for (java.nio.file.Path entry : stream)
                {
                    tmpSb = new StringBuffer(fpToBeDeleted.toString());
                    tmpSb.append(File.separator);
                    tmpSb.append(entry.getFileName().toString());

                    // Children are always processed with isRoot false, so only the top-level call
                    // preserves its directory.
                    emptyDirectory(tmpSb.toString(), false, filter);
                } // end for

            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }

            // delete the directory, but keep the root.
            if ( !isRoot ) {
                try {
                     Files.deleteIfExists(fpToBeDeleted);
                } catch (IOException e) {
                   ok = false;
                }
            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted + "\" could not be deleted (FAILURE)");
            }
        } //end of else-if

    }

    /**
     * Runs the rollback prerequisites in a fixed order. The first failure sets the state manager
     * error code, prints the check result and throws PrereqFailedException, so later checks do not
     * run. Which checks run depends on Rules.SystemWrite_continue and Rules.OUIRead_continue.
     */
    public static void runRollbackPrereqs(String oracleHomePath, PatchObject[] rbPatchObjects)
        throws PrereqFailedException
    {
        StringBuffer buff = new StringBuffer();
        // Built once in the same order as rbPatchObjects. Reused by the input-value check, the hot
        // patch test and the superset check.
        OneOffEntry[] rbOneOffs = new OneOffEntry[rbPatchObjects.length];

        for (int i =0; i < rbPatchObjects.length; i++)
            rbOneOffs[i] = rbPatchObjects[i].toOneOffEntry(oracleHomePath);

        OLogger.printlnOnLog("\nRunning prerequisite checks...");

        // some prereqs for SystemWrite Mode
        if (Rules.SystemWrite_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckForInputValues\" ...");
            PrereqResult chkRes = PrereqAPI.checkForInputValues(oracleHomePath, rbOneOffs);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES,
                                              chkRes);
            // NOT_EXECUTED is treated the same as FAILED, so a check that could not run blocks the
            // rollback.
            if(chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(35);
                buff = new StringBuffer("Prerequisite check \"CheckForInputValues\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckForInputValues\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
        }

        // hot patch check, only in online mode
        if (Rules.SystemWrite_continue() && hasHotPatch(new PrereqSet(rbOneOffs)) && OPatchEnv.isOnline())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckDBInstanceUp\" ...");
            PrereqResult chkRes = PrereqAPI.checkDBInstanceUp(oracleHomePath, false);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP,
                                              chkRes);
            if(chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(36);
                buff = new StringBuffer("Prerequisite check \"CheckDBInstanceUp\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckDBInstanceUp\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
        }

        if (Rules.SystemWrite_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemCommandAvailable\" ...");
            for(int i=0; i < rbPatchObjects.length; i++)
            {
                // Checked patch by patch. The first failing patch stops the loop, leaving later
                // patches unchecked.
                PrereqResult sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHomePath, rbPatchObjects[i].toOneOffEntry(oracleHomePath), rbPatchObjects[i].getExecutables(oracleHomePath));
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                                                  sysCmdRes);
                if(sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                   || sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(37);
                    buff = new StringBuffer("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
                    buff.append(sysCmdRes.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
                    throw pe;
                }
                OLogger.log(OLogger.FINE, "All the required system commands are present.");
            }
        }

        // The active-files check is left out in CAS flow, when OPATCH_NO_FUSER is set, or when the
        // home's instance is up.
        if (Rules.SystemWrite_continue() &&
            !OPatchEnv.isCASFlow() &&
            !OPatchEnv.isOPATCH_NO_FUSER() &&
            !OPatchEnv.isOhInstanceUp() &&
            (!(OPatchEnv.isDBHome(oracleHomePath)) || !(OPatchEnv.isCASFlow()) || !OPatchEnv.isCASPhase1()))
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckActiveFilesAndExecutables\" ...");
            for(int i=0; i < rbPatchObjects.length; i++)
            {

                // Patches flagged to skip the check are only logged at debug level and get no
                // report entry.
                if(rbPatchObjects[i].isSkipActiveFilesCheck()){
                    buff = new StringBuffer(rbPatchObjects[i].getPatchID());
                    buff.append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
                    OLogger.debug(buff);
                    continue;
                }

                PrereqResult activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, rbPatchObjects[i]);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES,
                                                  activeFilesRes);
                if(activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                   || activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(41);
                    buff = new StringBuffer("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                    buff.append(activeFilesRes.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                    throw pe;
                }
                OLogger.log(OLogger.FINE, "None of the executables are active.");
            }
        }        


        // CheckRollbackSid need to be run when both OUIRead_continue and SystemWrite_continue are true
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackSid\"...");

            // Outside local mode the local node name is taken from the RAC inventory, so the SID
            // filter below compares against that node.
            if (!OPatchEnv.isLocal()) {
                IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
                Rac.RacType tempRacType = OPatchExternalFactory.getRac(oracleHomePath).getInstance(readServices);
                OPatchEnv.setLocalNode(tempRacType.getLocalNode());
            }

            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();

                // Collects SIDs whose node is the local node or is empty. dbNodes is read at the
                // same index as dbSids, so it must be at least as long. If either array is null,
                // the set stays empty. Example: SIDs {S1, S2} with nodes {n1, ""} and local node
                // n1 keeps both; with nodes {n2, n1} only S2 is kept.
                HashSet sidInfo = new HashSet();
                for(int i =0; dbSids != null && dbNodes != null && i < dbSids.length; i++) {
                    if(dbNodes[i].equals(localNode) ) {
                        sidInfo.add(dbSids[i]);
                    } else if(dbNodes[i].equals("")){
                        sidInfo.add(dbSids[i]);
                    }
                }

            boolean isWarn = false;

             for(int i=0; i < rbPatchObjects.length; i++)
             {
                 // Run CheckRollbackSid when SQL is to be run or the patch is an online patch
                 if( OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch() )
                 {
                    // Reset before each patch so a SID subset value left from an earlier patch is
                    // not read back and reported for this one.
                    OPatchEnv.setSIDSubsetValue("");
                    PrereqResult sidCheck = PrereqAPI.checkRollbackSid(oracleHomePath, rbPatchObjects[i], sidInfo, false);
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACK_SID,
                                                      sidCheck);
                    if(sidCheck.getResult() == PrereqResult.ExecuteStatus.FAILED
                       || sidCheck.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    {
                        buff = new StringBuffer("Prerequisite check \"CheckRollbackSid\" failed.\n");
                        buff.append("\nPatch ID: " + rbPatchObjects[i].getPatchID() + "\n");
                        buff.append(sidCheck.toString());
                        OLogger.println(buff.toString());
                        PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed.");
                        throw pe;
                    }
                    // A non-empty value after the check marks a SID mismatch. It is only warned
                    // here; all patches are processed before the single prompt below.
                    String getSid = OPatchEnv.getSIDSubsetValue();
                    if( !getSid.equals("")){
                        OLogger.println("");
                        OLogger.println("PatchID: "+rbPatchObjects[i].getPatchID());
                        if( rbPatchObjects[i].isOnlinePatch() ) {
                            OLogger.warn("OUI-67287", new Object[]{getSid});
                            isWarn = true;
                        } else {
                            OLogger.warn("OUI-67264", new Object[]{getSid});
                            isWarn = true;
                        }
                    }
                }

            }
            // after processing for the whole patches, provide user either force operation 'yes' OR no ?
            if (isWarn) {
                boolean yesNo = false;
                    if (OPatchEnv.isForce())
                    {
                        yesNo = OPatchEnv.proceedWithOperationDefaultYes( new StringBuffer(""));
                    } else {
                        yesNo = OPatchEnv.proceedWithOperationDefaultNo( new StringBuffer(""));
                    }
                    if (!yesNo)
                    {
                        PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed as per user request");
                        throw pe;
                    }
                    // reset warning message value
                    OPatchEnv.setSIDSubsetValue("");
            }


        }
        //do checkRollbackable and checkPatchRollbackDependents if only when OUIRead_continue is true
        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackable\" ...");
            PrereqResult fAppsResObj = null;
            // Runs on the whole input list. Its result is not added to the report; a failure
            // shares error code 43 with the other rollback checks.
            fAppsResObj =  PrereqAPI.checkRollbackableForFusionApps(oracleHomePath, rbPatchObjects);
            if (fAppsResObj.getResult() == PrereqResult.ExecuteStatus.FAILED
                || fAppsResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
            {
                 OPatchStateManagerFactory.getInstance().setErrorCode(43);
                 buff = new StringBuffer("Prerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
                 buff.append(fAppsResObj.toString());
                 OLogger.println(buff.toString());
                 PrereqFailedException pe = new PrereqFailedException("\nPrerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
                 throw pe;
            }
            OLogger.log(OLogger.FINE, "All the input rollback patches can be rolled back together.");
            
            // Jar action trees are built on each patch object before checkRollbackable receives
            // those same objects.
            for (PatchObject po : rbPatchObjects)
            {
                constructJarActionTree(po, oracleHomePath);
            }
            PrereqResult applicableRes = PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                              applicableRes);
            if(applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(43);
                buff = new StringBuffer("Prerequisite check \"CheckRollbackable\" failed.\n");
                buff.append("Possible causes are:\n");
                buff.append(" The patch can not be rolled back \n");
                buff.append(" No read or write permission to ORACLE_HOME/.patch _storage \n");
                buff.append(" The ORACLE_HOME/.patch_storage file may have been removed.");

                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckRollbackable\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "All the actions of the given patches are rollbackable.");
        }

        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchRollbackDependents\" ...");
            String oneOffIDs[];
            // IDs are kept in the same order as rbPatchObjects.
            oneOffIDs = new String[rbPatchObjects.length];
            for(int i=0; i < rbPatchObjects.length; i++)
                oneOffIDs[i] =  rbPatchObjects[i].getPatchID();
            PrereqResult result = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, oneOffIDs);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS,
                                              result);
            if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || result.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(43);
                buff = new StringBuffer("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");

            // superset-subset check only for patching model 2
            int patchingModel = PatchingModel.returnModelCode(oracleHomePath);
            // The superset check runs only for model code 2. Its result is not added to the
            // report.
            if(patchingModel == 2){
                result = PrereqAPI.checkSupersetRollbacks(oracleHomePath, rbOneOffs);
                if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                   || result.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(43);
                    buff = new StringBuffer("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
                    buff.append(result.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
                    throw pe;
                }
                OLogger.log(OLogger.FINE, "There are no superset - subset combinations to be rolled back.");
            }
        }

        // check if OPatch version is above minimum version
        // required by the patch in all rollback sessions

        OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");

        PrereqResult pr = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                                          pr);
        // Only FAILED stops here. NOT_EXECUTED falls into the else branch and is logged as passed,
        // unlike the checks above.
        if (pr.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
             OPatchStateManagerFactory.getInstance().setErrorCode(31);
             buff = new StringBuffer("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
             buff.append(pr.toString());
             OLogger.println(buff.toString());
             throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
        } else{
            OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
        }

        // launch out of place OPatch when requested, outside SDK mode and only in OPatch cmd line mode
        if( !OPatchEnv.isOPatchSDKMode() &&
            OLogger.isOPatchCmdLineMode() &&
            OPatchEnv.getOOPStatus() &&
            !OPatchEnv.isRestarted() &&
            ! PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())
            ){

            try {
                // Console output is switched on so the banner and start messages are shown.
                OLogger.enableConsoleOutput();
                OLogger.printlnOnConsole(
                            "\n--------------------------------------------------------------------------------"
                );

                // Only "OOP_cmd" and "OOP_prereq" print a start message; any other mode goes
                // straight to the launch.
                if( OPatchEnv.getOOPStartMode().equals("OOP_cmd")){
                    OLogger.printlnOnLog(OLogger.INFO, "Rollback:Lanching oop by -oop option");

                    OLogger.printlnOnConsole("Start OOP by -oop cmd.");
                } else if( OPatchEnv.getOOPStartMode().equals("OOP_prereq") ){
                    OLogger.printlnOnConsole( "Start OOP by Prereq process." );
                }

                OLogger.printlnOnConsole("Launch OOP...\n");

                //launch OOP
                OPatchOOPHelper.launchOOP();
            } catch (IOException e) {
                throw new PrereqFailedException("Errors occured while launching OOP.",e);
            }catch (OPatchRestartException e){
                try {
                    OPatchOOPHelper.invokeOPatch(
                            e.getTempOracleHome(),
                            e.getTempOpatchHome(),
                            e.getTempJavaHome(),
                            Arrays.asList(OPatchOOPHelper.getArgs() ));
                    // This process exits with 0 after handing over, so it never goes on with the
                    // rollback itself.
                    OPatch.exit(0);
                } catch (IOException e1) {
                    throw new PrereqFailedException("Errors occured while launching OOP.",e1);
                }
            }
        }
    }

    /**
     * Checks the online patches against the SIDs they were applied on and
     * returns a message for each patch whose given SIDs differ from the applied ones.
     */
    private static String checkIfSidAdditionForOnlinePatches(PatchObject[] apPatchObjects,HashSet sidInfo, OneOffEntry[] oneoffs,String oracleHomePath){

        StringBuffer consMessage = new StringBuffer("");
        StringBuffer buff = new StringBuffer();
        String invokeUtil = "enableOnlinePatch";

        // get online property of just applied patches.
        Properties onlineProp = getOnlinePropertyFromFile(oracleHomePath);

        // Without an online property file there is nothing to compare against, so the result is an
        // empty string.
        if(onlineProp == null ){
            return consMessage.toString();
        }

        // check if given set of sid for rollback are added on top of already existing set of sid present on disk for online patches
        for(int i=0; i < apPatchObjects.length; i++)
        {
            //Logic - check if ONLINE flag is set
            // if yes check, -sid is passed or not -> if yes then check if properties match with set of sids passed
            if( apPatchObjects[i].isOnlinePatch() ){
                for(int j=0;oneoffs!=null && j < oneoffs.length; j++){
                    // Only online patches that also appear in oneoffs, matched by cooked patch ID,
                    // are compared.
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String patchID = apPatchObjects[i].getPatchID();
                        StringBuffer sidKey = new StringBuffer(patchID);
                        sidKey.append("_ONLINE_SID");

                        // get target SID for online patches and get actual applied SID.
                        String appliedSid = onlineProp.getProperty(sidKey.toString());
                        // A missing property counts as no applied SIDs, which produces no message
                        // below.
                        if(appliedSid == null){
                            appliedSid = "";
                        }

                        // set to store all applied sid information
                        HashSet applySet = new HashSet();

                        if( appliedSid != null){
                            // Applied SIDs are comma-separated. StringTokenizer drops empty
                            // tokens, so "S1,,S2" gives {S1, S2}. Blanks are not trimmed, so "S1,
                            // S2" gives " S2".
                            StringTokenizer strTok = new StringTokenizer(appliedSid, ",");
                            while (strTok.hasMoreTokens())
                            {
                                String temp = strTok.nextToken();
                                applySet.add(temp);
                            }
                        }
                        // if all valid sid are same as applied sid then no error
                        if( sidInfo.size() == 0 || sidInfo.equals(applySet) || applySet.size() == 0){
                        } else {
                            buff = new StringBuffer(OLogger.getString( "OUI-67288", new Object[]{apPatchObjects[i].getPatchID(),appliedSid,invokeUtil}));
                            consMessage.append(buff);
                            consMessage.append("\n");
                        }
                    }
                }
            }
        }
        // Returns one message per mismatching patch, each ending in a newline, or an empty string
        // if none.
        return consMessage.toString();
    }

    /**
     * Checks the SQL patches against the SIDs they were applied on and
     * returns a message for each patch whose given SIDs differ from the applied ones.
     */
    private static String checkIfSidAddtionForSqlPatches(PatchObject[] apPatchObjects,HashSet sidInfo, OneOffEntry[] oneoffs,String oracleHomePath){

        StringBuffer consMessage = new StringBuffer("");
        StringBuffer buff = new StringBuffer();
        String invokeUtil = "applySql";
        // check if given set of sid for rollback are already present as part of existing set , do not allow extra set of sid.
        if( !OPatchEnv.isRunSql()){
            return consMessage.toString();
        }

        for(int i=0; i < apPatchObjects.length; i++)
        {
            //Logic - check if SQLs are related to actions
            if( apPatchObjects[i].isSqlRelatedActions() ){
                for(int j=0;oneoffs!=null && j < oneoffs.length; j++)
                {
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String sqlPropertyFile = OPatchEnv.getSqlPropertyFilePath(oracleHomePath,apPatchObjects[i].getCookedPatchID());
                        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFile);
                        // A missing or unreadable SQL property file means this patch produces no
                        // message.
                        if(Files.exists(f) &&
                           Files.isReadable(f)){
                            // get property details of the patch from OH
                            Properties p = getSqlPropertyFromFile(oracleHomePath,apPatchObjects[i].getCookedPatchID());
                            if( p == null ){
                                // Leaves only the oneoff loop for this patch; the remaining
                                // patches are still checked.
                                break;
                            }

                            // Boolean.valueOf yields true only for "true" in any case; a missing
                            // RUNSQL key counts as false.
                            boolean sqlpropValue = Boolean.valueOf(p.getProperty("RUNSQL"));
                            if( sqlpropValue ){
                                // check if user has passed sid and it differs from the sid passed in install time
                                String appliedSid = p.getProperty("SID");
                                if(appliedSid == null){
                                    appliedSid = "";
                                }

                                // set to store all applied sid information
                                HashSet applySet = new HashSet();

                                StringTokenizer strTok = new StringTokenizer(appliedSid, ",");
                                while (strTok.hasMoreTokens())
                                {
                                    String temp = strTok.nextToken();
                                    applySet.add(temp);
                                }
                                // Unlike the online-patch variant, an empty applied set is not
                                // exempt. If the SID property is missing and sidInfo is {S1}, a
                                // message is produced.
                                if( sidInfo.size() == 0 ||
                                    sidInfo.equals(applySet) ){
                                } else {
                                    buff = new StringBuffer(OLogger.getString( "OUI-67288", new Object[]{apPatchObjects[i].getPatchID(),appliedSid,invokeUtil}));
                                    consMessage.append(buff);
                                    consMessage.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }
                    return consMessage.toString();
                    }

    // Collects the SIDs of the local node and checks the given sql and
    // online patches against them; any reported problem aborts the session.
    public static void checkIfSidAddition(String oracleHomePath,
            PatchObject[] apPatchObjects) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("checkIfSidAddition()");
        OLogger.debug(buff);
        String[] dbSids  = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        HashSet sidInfo = new HashSet();
        // Only entries whose node is the local node or empty are kept; with dbSids {s1,s2,s3},
        // dbNodes {"n1","","n2"} and local node "n1", the set is {s1,s2}. If either array is null,
        // no SIDs are collected. dbNodes must be at least as long as dbSids, since both are read
        // at the same index.
        for(int i = 0; dbSids != null && dbNodes != null
                && i < dbSids.length; i++) {
            if (dbNodes[i].equals(localNode) || dbNodes[i].equals("")) {
                sidInfo.add(dbSids[i]);
            }
        }

        OneOffEntry[] oneoffs = null;
        try {
            oneoffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable t) {
            OLogger.printStackTrace(t);
            // The wrapper keeps the original stack trace, so the logged trace points at the lookup
            // failure rather than at this rethrow.
            RuntimeException rt = new RuntimeException(t.getMessage(), t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        // Both checks always run before anything is thrown, so the messages from the sql and
        // online checks are reported together. An empty combined message means no problem was
        // found.
        StringBuffer consMessage = new StringBuffer("");
        String sqlError = checkIfSidAddtionForSqlPatches(apPatchObjects,
                    sidInfo, oneoffs, oracleHomePath);
        consMessage.append(sqlError);


        String onlineError = checkIfSidAdditionForOnlinePatches(apPatchObjects,
                    sidInfo, oneoffs, oracleHomePath);
        consMessage.append(onlineError);

        if (!consMessage.toString().equals("")) {
            throw new RuntimeException(consMessage.toString());
        }

    }

    /**
     * Runs the prerequisite checks for the patches that are auto-rolled back
     * and for the patches to be applied.
     */
    public static void runAutoRollbackPrereqs(String oracleHomePath,
            OneOffEntry[] autorbOneOffs, PatchObject[] rbPatchObjects,
            OneOffEntry[] apOneOffs) throws PrereqFailedException
    {

        // The checks run in a fixed order and the first failing one throws, so the checks after it
        // are skipped.
        StringBuffer buff = new StringBuffer();
        PrereqResult autoRollbackCheck = PrereqAPI.checkAutoRollbackablePatch(
                oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(
                OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS,
                autoRollbackCheck);
        // Only FAILED aborts here. The SID, rollbackable and dependents checks below also treat
        // NOT_EXECUTED as failure.
        if (autoRollbackCheck.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer("Prerequisite check " +
                        "\"CheckAutoRollbackablePatch\" for auto-rollback " +
                        "patches failed.");
            buff.append(autoRollbackCheck.toString());
            OLogger.println(buff.toString());
            PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckAutoRollbackablePatch\" " +
                        "for auto-rollback patches failed.");
            throw pe;
        }
        else {
            OLogger.log(OLogger.FINE,
                    "All the patch(es) can be auto rolled back.");
        }
        // st. 4. Run Prereq: CheckRollbackSid
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) {
            OLogger.log(
                    OLogger.FINE,
                    "\nRunning prerequisite check \"CheckRollbackSid\" on " +
                        "auto-rollback patches...");
            // This is the same local-node SID collection as in checkIfSidAddition.
            String[] dbSids  = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            HashSet sidInfo = new HashSet();
            for(int i = 0; dbSids != null && dbNodes != null
                    && i < dbSids.length; i++) {
                if (dbNodes[i].equals(localNode) || dbNodes[i].equals("")) {
                    sidInfo.add(dbSids[i]);
                }
            }
            boolean isWarn = false;
            for(int i = 0; i < rbPatchObjects.length; i++) {

                // The SID check runs only when SQL is run or the patch is online. Other patches
                // are skipped.
                if (OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch()) {
                    // The subset value is cleared before each call, so the value read back after
                    // the check belongs to this patch and not to an earlier one.
                    OPatchEnv.setSIDSubsetValue("");
                    PrereqResult sidCheck =
                            PrereqAPI.checkRollbackSid(oracleHomePath,
                            rbPatchObjects[i], sidInfo, false);
                    OUSession.addPrereqResultToReport(
                            OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS,
                            sidCheck);
                    if ((sidCheck.getResult() ==
                            PrereqResult.ExecuteStatus.FAILED) ||
                            (sidCheck.getResult() ==
                            PrereqResult.ExecuteStatus.NOT_EXECUTED)) {
                        buff = new StringBuffer("Prerequisite check " +
                                "\"CheckRollbackSid\" failed.");
                        buff.append(sidCheck.toString());
                        OLogger.println(buff.toString());
                        PrereqFailedException pe = new PrereqFailedException(
                                "Prerequisite check \"CheckRollbackSid\" failed."
                                );
                        throw pe;
                    }
                    else {
                        // A non-empty subset value after a passing check is reported as a warning,
                        // not a failure. The warning id differs for online patches.
                        String getSid = OPatchEnv.getSIDSubsetValue();
                        if (!getSid.equals("")) {
                            OLogger.println("");
                            OLogger.println("PatchID: " +
                                            rbPatchObjects[i].getPatchID());
                            if (rbPatchObjects[i].isOnlinePatch()) {
                                OLogger.warn("OUI-67287", new Object[] {getSid});
                                isWarn = true;
                            }
                            else {
                                OLogger.warn("OUI-67264", new Object[] {getSid});
                                isWarn = true;
                            }
                        }
                    }

                }
            }
            // Warnings from all patches lead to a single prompt. With force the default answer is
            // yes, otherwise no. Declining aborts the session.
            if (isWarn) {
                boolean yesNo = false;
                if (OPatchEnv.isForce()) {
                    yesNo = OPatchEnv.proceedWithOperationDefaultYes(new
                            StringBuffer(""));
                }
                else {
                    yesNo = OPatchEnv.proceedWithOperationDefaultNo(new
                            StringBuffer(""));
                }
                if (!yesNo) {
                    PrereqFailedException pe = new PrereqFailedException(
                            "Prerequisite check \"CheckRollbackSid\" on " +
                            "auto-rollback failed as per user request");
                    throw pe;
                }
                else {
                    // The subset value is cleared after the user accepts, so it does not carry
                    // over into later steps.
                    OPatchEnv.setSIDSubsetValue("");
                }
            }

        }
        // st. 5. Check that the actions of the patches can be rolled back
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check " +
                    "\"CheckRollbackable\" on auto-rollback patches ...");
            PrereqResult applicableRes = PrereqAPI.checkRollbackable(
                    oracleHomePath, rbPatchObjects);
            OUSession.addPrereqResultToReport(
                    OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS,
                    applicableRes);
            if (applicableRes.getResult() ==
                    PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    applicableRes.getResult() ==
                     PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("Prerequisite check " +
                        "\"CheckRollbackable\" on auto-rollback patches " +
                        "failed.");
                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckRollbackable\" on " +
                        "auto-rollback patches failed.");
                throw pe;
            }
            else {
                OLogger.log(OLogger.FINE,
                        "All the actions of the given patches are " +
                        "rollbackable.");
            }
        }
        // st. 6. Run Prereq: CheckPatchRollbackDependents
        if (Rules.OUIRead_continue() && autorbOneOffs != null &&
                autorbOneOffs.length > 0) {
            OLogger.log(OLogger.FINE,
                    "\nRunning prerequisite check " +
                    "\"CheckPatchRollbackDependents\" for auto-rollback " +
                    "patches ...");
            // This step is reached only when there is at least one auto-rollback patch.
            String[] oneOffIDs = new String[autorbOneOffs.length];
            for(int i = 0; i < autorbOneOffs.length; i++) {
                oneOffIDs[i] = autorbOneOffs[i].getID();
            }
            PrereqResult result =
                    PrereqAPI.checkPatchRollbackDependents(
                    oracleHomePath, oneOffIDs);
            OUSession.addPrereqResultToReport(
                    OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, result);
            if (result.getResult() ==
                    PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    result.getResult() ==
                    PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("Prerequisite check " +
                        "\"CheckPatchRollbackDependents\" for " +
                        "auto-rollback patches failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckPatchRollbackDependents"+
                        "\" for auto-rollback patches failed.");
                throw pe;
            }
            else {
                OLogger.log(OLogger.FINE,
                        "All the required patch(es) are present in the" +
                        " Oracle Home.");
            }
        }
        //st. 7. Run Prereq: CheckMinimumOPatchVersion
        OLogger.log(OLogger.FINE,
                "\nRunning prerequisite check " +
                    "\"CheckMinimumOPatchVersion\" ...");
        // Unlike the other steps, this check does not depend on the Rules state and always runs.
        // Only FAILED aborts.
        PrereqResult pr2 =
                PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath,
                rbPatchObjects);
        OUSession.addPrereqResultToReport(
                OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, pr2);
        if (pr2.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer("Prerequisite check " +
                    "\"CheckMinimumOPatchVersion\" failed.");
            buff.append(pr2.toString());
            OLogger.println(buff.toString());
            throw new PrereqFailedException(
                    "Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
        }
        else {
            OLogger.log(OLogger.FINE,
                    "Prerequisite check \"CheckMinimumOPatchVersion\" " +
                    "passed.");
        }
        // 8. Run Prereq: CheckPatchApplyDependents
        if (Rules.OUIRead_continue()) {
            OLogger.log(OLogger.FINE,
                    "\nRunning prerequisite check " +
                    "\"CheckPatchApplyDependents\" ...");

            PrereqResult result = PrereqAPI.checkPatchApplyDependents(
                    oracleHomePath,
                    apOneOffs);

            if (result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    result.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                buff = new StringBuffer("Prerequisite check " +
                        "\"CheckPatchApplyDependents\" failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                        "Prerequisite check \"CheckPatchApplyDependents\" " +
                        "failed.");
                throw pe;
            } else {
                // check for wls prereqs of the given patches
                StringBuffer wlsMsg = new StringBuffer("\n");
                StringBuffer wlsOneOff = new StringBuffer(" ");
                boolean hasMissingWlsPrereqs = false;
                for (int i = 0; i < apOneOffs.length; i++) {
                    WLSPatch[] wp = apOneOffs[i].getWlsPrereqPatchIDs();
                    boolean curRndMissing = false;
                    // The buffer is reset for each patch, so every message lists only that patch's
                    // missing IDs.
                    wlsOneOff = new StringBuffer(" ");
                    for (int j = 0; wp != null && j < wp.length; j++) {
                        // Only optional WLS patches that are missing are collected here. Required
                        // ones are not listed.
                        if (!wp[j].isRequired() && wp[j].isMissing()) {
                            hasMissingWlsPrereqs = true;
                            curRndMissing = true;
                            wlsOneOff.append(wp[j].getPatchID() + " ");
                        }
                    }
                    if (curRndMissing) {
                        wlsMsg.append("The patch [ "
                            + apOneOffs[i].getID()
                            + " ] needs optional WLS patch(es) ["
                            + wlsOneOff.toString()
                            + "] that are not installed.");
                        wlsMsg.append("\n");
                    }

                }
                // ask the user whether to continue; abort on no
                if (hasMissingWlsPrereqs) {
                    StringBuffer informMsg = new StringBuffer();
                    informMsg.append(wlsMsg);
                    // The default answer is yes. Declining throws with an empty message.
                    boolean YesNo =
                            OPatchEnv.proceedWithOperationDefaultYes(informMsg);
                    if (YesNo == false) {
                        throw new RuntimeException("");
                    }
                }
                ArrayList prereqIds = new ArrayList();
                for (int i = 0; i < apOneOffs.length; i++) {
                    String[] pOneOffs = apOneOffs[i].getPrereqPatchIDs();
                    // Every apply patch must return a non-null prerequisite array. Duplicate IDs
                    // across patches are kept.
                    for (int c = 0; c < pOneOffs.length; c++) {
                        prereqIds.add(pOneOffs[c]);
                    }
                }
                String[] prereqOneOffs = new String[prereqIds.size()];
                prereqIds.toArray(prereqOneOffs);

                StringBuffer commonIDs = new StringBuffer();
                boolean foundCommon = false;

                // A prerequisite that is also being auto-rolled back fails the check.
                // autorbOneOffs must be non-null here; an empty array matches nothing.
                for (int j = 0; j < prereqOneOffs.length; j++) {
                    for (int k = 0; k < autorbOneOffs.length; k++) {
                        if (prereqOneOffs[j].equals(autorbOneOffs[k].getID())) {
                            foundCommon = true;
                            commonIDs.append(prereqOneOffs[j]);
                            commonIDs.append(" ");
                        }
                    }
                    // The loop stops at the first prerequisite that matches, so only the IDs
                    // matched for that prerequisite are printed. The log line is written once for
                    // each prerequisite that does not match.
                    if (foundCommon) {
                        OLogger.println(
                                "The following prerequisite patch(es) are "
                                + "having conflicts or are subsets of the "
                                + "given patch(es). Please contact Oracle "
                                + "Support Services.");
                        OLogger.println(commonIDs.toString());
                        PrereqFailedException pe = new
                                PrereqFailedException(
                                        "Prerequisite check " +
                                        "\"CheckPatchApplyDependents\" failed.");
                        throw pe;
                    } else {
                        OLogger.log(OLogger.FINE,
                                "All the required patch(es) are present in the "
                                + "Oracle Home.");
                    }
                }
            }
        }

    }

    /**
     * Runs the apply prerequisite checks in a fixed order, each gated by Rules and OPatchEnv
     * flags. The checks before CheckForInputValues throw at once on FAILED. The later ones collect
     * failures in errFlag and errBuff and throw together at three checkpoints, so every failing
     * check in a group is logged before the exception. ap_ps and ap_pos are indexed in step, so
     * ap_pos must have at least as many entries as ap_ps.
     */
    public static void runApplyPrereqs(String oracle_home, OneOffEntry ap_ps[],
                                       PatchObject[] ap_pos,
                                       String[] ap_patch_loc)
            throws PrereqFailedException, FailedPrereqException
    {

        // Reused to build the log message of whichever check fails.
        StringBuffer buff = new StringBuffer();
        OLogger.printlnOnLog("\nRunning prerequisite checks...");
        boolean errFlag = false;

        if (Rules.OUIRead_continue())
        {

            // The minimum OPatch version check runs only when OPatch is not in CLI mode.
            if (!OPatchEnv.isOPatchCLIMode())
            {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
                PrereqResult pr1 = null;

                OLogger.printlnOnLog("OPatch invoked in SDK. Running Prereqs");
                // In the CAS report SDK path each result is stored as an apply prereq result and
                // also added to the report.
                if (isCASReportSDK())
                {
                    pr1 =
                            PQSession.checkMinimumOpatchVersionAndPrint(oracle_home);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                            pr1);
                }
                else
                {
                    OLogger.printlnOnLog("OPatch invoked in SDK. " +
                            "Running CheckMinimumOPatchVersion");
                    pr1 =
                            PrereqAPI.checkOPatchMinVersionRequirement(oracle_home, ap_pos);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                        pr1);
                // Only FAILED stops the apply here. A NOT_EXECUTED result counts as a pass in this
                // first group, unlike the collected checks further down, which treat NOT_EXECUTED
                // as a failure too.
                if (pr1.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff = new StringBuffer("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                    buff.append(pr1.toString());
                    OLogger.println(buff.toString());
                    OPatchStateManagerFactory.getInstance().setErrorCode(31);
                    throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
                }
            }

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchingModel\" ...");
            PrereqResult pr2 = null;
            if (isCASReportSDK())
            {
                pr2 = PQSession.checkPatchingModelAndPrint(oracle_home);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_PATCHING_MODEL, pr2);
            }
            else
            {
                pr2 = PrereqAPI.checkPatchingModel(oracle_home, ap_pos);
            }
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHING_MODEL,
                    pr2);
            if (pr2.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("Prerequisite check \"CheckPatchingModel\" failed.");
                buff.append(pr2.toString());
                OLogger.println(buff.toString());
                OPatchStateManagerFactory.getInstance().setErrorCode(32);
                throw new PrereqFailedException("Prerequisite check \"CheckPatchingModel\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Prerequisite check \"CheckPatchingModel\" passed.");
            }
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchsetUpdateCompatible\" ...");
            PrereqResult patchsetCompat =
                    PrereqAPI.checkPatchsetUpdateCompatible(oracle_home, ap_pos);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE,
                    patchsetCompat);

            if (patchsetCompat.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff = new StringBuffer("Prerequisite check \"CheckPatchsetUpdateCompatible\" failed.");
                buff.append(patchsetCompat.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckPatchsetUpdateCompatible\" failed.");
                throw pe;
            }
            else
            {
                OLogger.log(OLogger.FINE, "All the Patch Set Updates are compatible.");
            }

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchsetUpdateComponents\" ...");
            PrereqResult updateCompResult = PrereqAPI.checkPatchsetUpdateComponents(oracle_home, ap_pos);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS, updateCompResult);

            if (updateCompResult.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                // Shares error code 33 with CheckPatchsetUpdateCompatible, so the code alone does
                // not tell these two failures apart.
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff = new StringBuffer("Prerequisite check \"CheckPatchsetUpdateComponents\" failed.");
                buff.append(updateCompResult.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"CheckPatchsetUpdateComponents\" failed.");
                throw pe;
            }
            else
            {
                OLogger.log(OLogger.FINE, "All the Patchset Updates have proper components to be upgraded..");
            }

            // The Fusion Apps compatibility check runs only for homes that are neither DB homes
            // nor next-gen homes.
            if (!OPatchEnv.isDBHome(oracle_home) && !OPatchEnv.isNextGenHome())
            {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckFusionAppsCompatible\" ...");

                PrereqResult fAppsCompat;
                if (isCASReportSDK())
                {
                    fAppsCompat = PQSession.checkFusionAppsCompatibleAndPrint(
                            oracle_home);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE,
                            fAppsCompat);
                }
                else
                {
                    fAppsCompat =
                            PrereqAPI.checkFusionAppsCompatible(oracle_home);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE, fAppsCompat);

                if (fAppsCompat.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(34);
                    buff = new StringBuffer("Prerequisite check \"CheckFusionAppsCompatible\" failed.");
                    buff.append(fAppsCompat.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe =
                            new PrereqFailedException("Prerequisite check \"CheckFusionAppsCompatible\" failed.");
                    throw pe;
                }
                else
                {
                    OLogger.log(OLogger.FINE, "OPatch is compatible with OUI for Fusion Apps patching.");
                }
            }
        }

        //--------------
        // Consider SystemWrite rule => checkForInputValues, checkDBInstanceUp
        //--------------

        StringBuffer errBuff = new StringBuffer();

        if (Rules.SystemWrite_continue())
        {

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckForInputValues\" ...");
            PrereqResult chkRes = PrereqAPI.checkForInputValues(
                    oracle_home, ap_ps);

            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES,
                    chkRes);
            // From here on NOT_EXECUTED is treated like FAILED. The failure is only recorded, so
            // the later checks still run before the checkpoint throws.
            if (chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(35);
                buff = new StringBuffer("Prerequisite check \"CheckForInputValues\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                errFlag = true;
                errBuff.append("Prerequisite check \"CheckForInputValues\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
            }
        }
        // CheckDBInstanceUp runs only when at least one of the one-offs is a hot patch.
        if (Rules.SystemWrite_continue() && hasHotPatch(new PrereqSet(ap_ps)))
        {

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckDBInstanceUp\" ...");
            PrereqResult chkRes = PrereqAPI.checkDBInstanceUp(
                    oracle_home, true);

            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP,
                    chkRes);
            if (chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                    chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(36);
                buff = new StringBuffer("Prerequisite check \"CheckDBInstanceUp\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                errFlag = true;
                errBuff.append("\nPrerequisite check \"CheckDBInstanceUp\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
            }
        }
        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemSpace\" ...");
            // Setting OPATCH_SKIP_VERIFY_SPACE bypasses the space check entirely, and no result is
            // recorded.
            if (OPatchEnv.isOPATCH_SKIP_VERIFY_SPACE())
            {
                OLogger.log(OLogger.FINE, "Skip checking for system space.");
            }
            else
            {

                PrereqResult sysSpaceRes;
                if (isCASReportSDK())
                {
                    try
                    {
                        sysSpaceRes =
                                PQSession.checkSystemSpaceAndPrint(oracle_home);
                    }
                    catch (Throwable e)
                    {
                        // Any Throwable from the space check becomes NOT_EXECUTED. The test below
                        // treats that as a failure, so an exception here still fails the apply. No
                        // error code is set for this check.
                        sysSpaceRes = PrereqResult.getPrereqResult(PrereqResult.ExecuteStatus.NOT_EXECUTED, e.getMessage());
                    }
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_SYSTEM_SPACE,
                            sysSpaceRes);
                }
                else
                {
                    sysSpaceRes = PrereqAPI.checkSystemSpace(oracle_home,
                            ap_ps, ap_patch_loc);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_SPACE,
                        sysSpaceRes);

                if (sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        ||
                        sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    buff = new StringBuffer("Prerequisite check \"CheckSystemSpace\" failed.");
                    buff.append(sysSpaceRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("\nPrerequisite check \"CheckSystemSpace\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "Enough system space is available.");
                }
            }
        }

        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemCommandAvailable\" ...");

            if (isCASReportSDK())
            {
                try
                {
                    ArrayList combinedStatus =
                            PQSession.checkSystemCommandAvailableAndPrint(oracle_home);
                    OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                            combinedStatus);
                }
                catch (Throwable t)
                {

                    // In the CAS report path an exception is recorded as a status of 2 with the
                    // exception message. It is not evaluated here and does not set errFlag, so the
                    // apply goes on.
                    OPatchTarget.StatusCheck checkResult =
                            new OPatchTarget.StatusCheck(2, t.getMessage());
                    OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                            checkResult);
                }
            }
            else
            {
                // Indexes ap_pos with the index of ap_ps, so both arrays must line up one-off for
                // patch object. The check and its report entry run once per one-off, and a failure
                // sets errFlag without stopping the loop.
                for (int i = 0; i < ap_ps.length; i++)
                {   // run the check once for each of the one-offs
                    PrereqResult sysCmdRes =
                            PrereqAPI.checkSystemCommandAvailable(oracle_home,
                                    ap_ps[i], ap_pos[i].getExecutables(oracle_home));
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                            sysCmdRes);
                    if (sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                            ||
                            sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                    {
                        OPatchStateManagerFactory.getInstance().setErrorCode(37);
                        buff = new StringBuffer("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
                        buff.append(sysCmdRes.toString());
                        OLogger.println(buff.toString());
                        errFlag = true;
                        errBuff.append("\nPrerequisite check \"CheckSystemCommandAvailable\" failed.");
                    }
                    else
                    {
                        OLogger.log(OLogger.FINE, "All the required system commands are present.");
                    }
                }
            }
        }

        // First checkpoint. It raises all collected failures from input values, DB instance,
        // system space and system commands in one exception.
        if (errFlag)
        {
            throw new PrereqFailedException(errBuff.toString());
        }

        //--------------
        // Consider OUIRead rule => CheckPatchApplicableOnCurrentPlatform, CheckApplicable
        //--------------
        boolean isDbhome = OPatchEnv.isDBHome(oracle_home);

        // Platform and applicability checks are skipped while the Oracle Home instance is up, and
        // for a DB home in phase 1 of the CAS flow. The same condition guards CheckApplicable
        // below.
        if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() && !(isDbhome  && OPatchEnv.isCASFlow()  && OPatchEnv.isCASPhase1()))
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchApplicableOnCurrentPlatform\" ...");

            // In the CAS report path the result array is only recorded. Nothing here inspects it
            // for failure.
            if (isCASReportSDK())
            {
                try
                {
                    ArrayList resultArray =
                            PQSession.checkPatchApplicableOnCurrentPlatformAndPrint(oracle_home);
                    OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                            resultArray);
                }
                catch (Throwable t)
                {

                    OPatchTarget.StatusCheck checkResult =
                            new OPatchTarget.StatusCheck(2, t.getMessage());
                    OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                            checkResult);
                }
            }
            else
            {
                PrereqResult platRes =
                        PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracle_home, ap_pos);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM,
                        platRes);
                if (platRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        || platRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(38);
                    buff = new StringBuffer("Prerequisite check \"CheckPatchApplicableOnCurrentPlatform\" failed.");
                    buff.append(platRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("Prerequisite check \"CheckPatchApplicableOnCurrentPlatform\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "All the given patches are applicable on the current platform.");
                }
            }
        }

        if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() && !(isDbhome  && OPatchEnv.isCASFlow()  && OPatchEnv.isCASPhase1()))
        {

            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckApplicable\" ...");
            boolean applicableFlag = true;
            // Resets buff so that it gathers only the CheckApplicable details of every failing
            // patch. The loop does not stop at the first failing patch.
            buff = new StringBuffer("");

            for (int pIter = 0; pIter < ap_pos.length; pIter++)
            {
                PatchObject patchObject = ap_pos[pIter];
                // Builds the jar action tree for this patch before its applicability is checked,
                // with a fresh visited set for each patch. The check then runs on one patch at a
                // time, so each patch gets its own report entry.
                constructJarActionTree(patchObject, oracle_home, new HashSet());
                PrereqResult applicableRes =
                        PrereqAPI.checkApplicable(oracle_home, new PatchObject[]{patchObject});
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE,
                        applicableRes);
                if (applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                        applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    applicableFlag = false;
                    buff.append(applicableRes.toString());
                }
            }

            if (applicableFlag)
            {
                OLogger.log(OLogger.FINE, "All the components & actions of the given patches are applicable.");
            }
            else
            {
                StringBuffer finalErrorBuff =
                        new StringBuffer("Prerequisite check \"CheckApplicable\" failed.");
                finalErrorBuff.append(buff.toString());
                OLogger.println(finalErrorBuff.toString());
                errFlag = true;
                errBuff.append("\nPrerequisite check \"CheckApplicable\" failed.");
            }
        }

        // errFlag can only be true here from the platform or applicable checks, because any
        // earlier failure already threw at the first checkpoint. Code 39 therefore replaces code
        // 38 if the platform check failed.
        if (errFlag)
        {
            OPatchStateManagerFactory.getInstance().setErrorCode(39);
            throw new PrereqFailedException(errBuff.toString());
        }

        // compare and check conflict
        if (Rules.OUIRead_continue())
        {
            // This conflict result is not added to the report. Unlike the checks around it, a
            // failure throws at once with code 40.
            PrereqResult autoRollbackResult =
                    PrereqAPI.checkConflictWithPatchsetUpdate(oracle_home,
                            ap_pos,
                            OPatchEnv.getSessionType());

            if (autoRollbackResult.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(40);
                buff = new StringBuffer("Prerequisite check \"checkConflictWithPatchsetUpdate\" failed.");
                buff.append(autoRollbackResult.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"checkConflictWithPatchsetUpdate\" failed.");
                throw pe;
            }
            else
            {
                OLogger.log(OLogger.FINE, "No auto-rollback of Patchset Updates due to oneoffs has been checked.");
            }
        }

        // The active files check is also skipped when OPATCH_NO_FUSER is set, besides the
        // conditions used for the platform checks.
        if (Rules.SystemWrite_continue() && !OPatchEnv.isOPATCH_NO_FUSER()
                && !OPatchEnv.isOhInstanceUp() && !(isDbhome  && OPatchEnv.isCASFlow()  && OPatchEnv.isCASPhase1()))
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckActiveFilesAndExecutables\" ...");
            for (int i = 0; i < ap_pos.length; i++)
            {
                // patches may require to skip the active files check;
                // the patch object tells whether to skip it
                if (ap_pos[i].isSkipActiveFilesCheck())
                {

                    // A patch that asks to skip the check gets only a debug line and no report
                    // entry.
                    buff = new StringBuffer(ap_pos[i].getPatchID()).append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
                    OLogger.debug(buff);
                    continue;
                }
                PrereqResult activeFilesRes =
                        PrereqAPI.checkActiveFilesAndExecutables(oracle_home, ap_pos[i]);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES,
                        activeFilesRes);
                if (activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        ||
                        activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(41);
                    buff = new StringBuffer("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                    buff.append(activeFilesRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "None of the executables are active.");
                }
            }
        }

        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchApplyDependents\" ...");


            if (isCASReportSDK())
            {
                String beaHomePath = OPatchEnv.getBeaHomePath();
                if (beaHomePath != null && !beaHomePath.equals(""))
                {
                    // The BEA home path is resolved and checked only in the CAS report path, and
                    // only when it is non-empty. It must be absolute, an existing directory and
                    // readable, otherwise a RuntimeException stops the apply.
                    Path f = null;
                    try
                    {
                        f = WrapperFactory.getNioServiceWrapper().getPath(beaHomePath);
                    }
                    catch (NullPointerException e)
                    {
                        // Wraps the NullPointerException with a clearer message and keeps its
                        // stack trace so the log points at the original failure.
                        RuntimeException oe =
                                new RuntimeException("Argument for BEA Home is null", e);
                        oe.setStackTrace(e.getStackTrace());
                        throw oe;
                    }

                    // we check if f is an absolute path, if f points to a directory and if f is readable
                    if (!(f.isAbsolute() && Files.isDirectory(f) &&
                            Files.isReadable(f)))
                    {
                        throw new RuntimeException("Invalid argument beaHomePath. Possible " +
                                "causes are: beaHomePath is not an " +
                                "absolute path, beaHomePath is not a " +
                                "path to a directory, beaHomePath is not readable. ");
                    }
                    // Stores the path and the BEA home flag only after validation, so the
                    // dependents check below sees a checked path.
                    OPatchEnv.setBeaHomePath(beaHomePath);
                    OPatchEnv.setBeaHome(true);
                }
                ArrayList resultArray =
                        PQSession.checkPatchApplyDependentsAndPrint(oracle_home);
                OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS,
                        resultArray);
            }

            else
            {
                PrereqResult result =
                        PrereqAPI.checkPatchApplyDependents(oracle_home, ap_ps);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS, result);
                if (result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        ||
                        result.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(42);
                    buff = new StringBuffer("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                    buff.append(result.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;
                    errBuff.append("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                }
                else
                {
                    /* Missing optional WLS patches do not fail the check;
                    the user is only informed and asked whether to proceed. */

                    StringBuffer wlsMsg = new StringBuffer("\n");
                    // Collects the IDs of missing optional WLS patches for one one-off. It is
                    // re-created for each one-off so that IDs do not carry over. For missing
                    // patches 111 and 222 the message reads "[ 111 222 ]".
                    StringBuffer wlsOneOff = new StringBuffer(" ");
                    boolean hasMissingWlsPrereqs = false;



                    for (int i = 0; i < ap_ps.length; i++)
                    {
                        WLSPatch[] wp = ap_ps[i].getWlsPrereqPatchIDs();
                        boolean curRndMissing = false;
                        wlsOneOff = new StringBuffer(" ");

                        // A one-off without WLS prerequisites may return null, and that ends the
                        // inner loop at once.
                        for (int j = 0; wp != null && j < wp.length; j++)
                        {
                            // Only optional patches that are missing are listed. Required ones are
                            // left to the dependents check result above.
                            if ((!wp[j].isRequired()) && (wp[j].isMissing()))
                            {
                                hasMissingWlsPrereqs = true;
                                curRndMissing = true;
                                wlsOneOff.append(wp[j].getPatchID() + " ");
                            }
                        }
                        if (curRndMissing)
                        {
                            wlsMsg.append("The patch [ " + ap_ps[i].getID() +
                                    " ] needs optional WLS patch(es) [" + wlsOneOff.toString() +
                                    "] that are not installed.");
                            wlsMsg.append("\n");
                        }
                    }

                    if (hasMissingWlsPrereqs)
                    {
                        StringBuffer informMsg = new StringBuffer();
                        informMsg.append(wlsMsg);
                        // The prompt defaults to yes. If the user declines, a RuntimeException
                        // with an empty message ends the apply, with no error code and no
                        // PrereqFailedException.
                        boolean YesNo = OPatchEnv.proceedWithOperationDefaultYes(informMsg);
                        if (!YesNo)
                        {
                            throw new RuntimeException("");
                        }
                    }
                    else
                    {
                        OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
                    }
                }
            }
        }
        OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMultipleTranslationPatches\" ...");

        // Raises the failures of CheckActiveFilesAndExecutables and CheckPatchApplyDependents
        // together. The error code left set is that of the last failing check, either 41 or 42.
        if (errFlag)
        {
            throw new PrereqFailedException(errBuff.toString());
        }
        //check OOP
        if (OPatchEnv.isOPatchSDKMode() == false && OLogger.isOPatchCmdLineMode() == true && OPatchEnv.getOOPStatus() && !OPatchEnv.isRestarted()
            && !PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()))
        {
            try
            {
                // Console output is enabled first so that the OOP banner shows even if logging had
                // turned the console off.
                OLogger.enableConsoleOutput();
                OLogger.printlnOnConsole("\n--------------------------------------------------------------------------------");

                // Only the start modes OOP_cmd and OOP_prereq print a reason. Any other mode
                // prints only the launch line.
                if (OPatchEnv.getOOPStartMode().equals("OOP_cmd"))
                {
                    OLogger.printlnOnLog(OLogger.INFO, "Apply:Lanching oop by -oop option");
                    OLogger.printlnOnConsole("Start OOP by -oop cmd.");
                }
                else if (OPatchEnv.getOOPStartMode().equals("OOP_prereq"))
                {
                    OLogger.printlnOnConsole("Start OOP by Prereq process.");
                }
                OLogger.printlnOnConsole("Launch OOP...\n");

                OPatchOOPHelper.launchOOP();
            }
            catch (IOException e)
            {
                // I/O failures while launching are reported as failed prerequisites, so callers
                // handle them like any other prereq failure.
                throw new FailedPrereqException(e.getMessage());
            }
            catch (OPatchRestartException e)
            {

                try
                {
                    // A restart request carries temporary Oracle, OPatch and Java homes. OPatch is
                    // run again from them with the original arguments, and this process then exits
                    // with status 0.
                    OPatchOOPHelper.invokeOPatch(e.getTempOracleHome(), e.getTempOpatchHome(), e.getTempJavaHome(), Arrays.asList(OPatchOOPHelper.getArgs()));
                    OPatch.exit(0);
                }
                catch (IOException e1)
                {
                    throw new FailedPrereqException(e1.getMessage());
                }

            }
        }
    }

    public static void runInitialApplyPrereqs(String oracleHomePath, PatchObject[] apPatchObjects)
            throws PrereqFailedException,FailedPrereqException {
        StringBuffer buff = new StringBuffer();
        // Run initial prereqs
        OLogger.printlnOnLog("\nRunning Initial prerequisite checks...");
        // The minimum-version check runs only when this rule allows it; otherwise the method
        // returns without running any check.
        if(Rules.OUIRead_continue())
        {
            // Run CheckMinimumOPatchVersion
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
            PrereqResult checkResult = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, apPatchObjects);
            // The result goes into the report before it is checked, so a failed check still shows
            // up there.
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, checkResult);
            // Verify result.
            if (checkResult.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                buff.append(checkResult.toString());
                OLogger.println(buff.toString());
                // The error code is set before throwing, so it is already in place when the
                // exception propagates.
                OPatchStateManagerFactory.getInstance().setErrorCode(31);
                throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
            }
        }

    }

    public static boolean hasMiniPatchset(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNormalOneoffs(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasHotPatch(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isOnlinePatch()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNonHotPatch(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            // Needs both not-online and instance shutdown, so a patch that is neither online nor
            // needs shutdown is counted by neither this nor hasHotPatch.
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                return true;
            }
        }
        return false;
    }

    public static String getMiniPatchSetIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                // Each ID is preceded by a space, so IDs 11 and 12 give " 11 12", and no match
                // gives an empty string.
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getNonMiniPatchSetIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getHotPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isOnlinePatch()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            str.append(" ");
            str.append(patches.getElement(i).getID());
        }
        return str.toString();

    }

    public static String getNonHotPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            // Same condition as hasNonHotPatch, so the IDs listed here match what that method
            // counts.
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    /**
     * getCompleteDependentRollbackList will return all the oneoffs that
     * should be rolled back in a specific order.
     * In oneOffs we will be passing the all the oneoffs that has to be
     * rolled back.
     * In installedOneOffs we will be passing the inventory.
     *
     * @param oneOffs
     * @param installedOneOffs
     * @return OneOffEntry[]
     **/
    public static OneOffEntry[] getCompleteDependentRollbackList(
            OneOffEntry[] oneOffs, OneOffEntry[] installedOneOffs
    ) {

        StringBuffer		buff = new StringBuffer( "OPatchSessionHelper::getCompleteDependentRollbackList()" );

        OLogger.debug( buff );

        ArrayList finalList = new ArrayList();
        ArrayList intermediateList = new ArrayList();

        // clone the OneOffEntries that have to be rolled back
        // into a an array list.
        //
        for(int i=0;i<oneOffs.length;i++)
        {
            intermediateList.add(oneOffs[i]);
        }
        //
        // = MAIN CALL STARTS =
        //

        for(int intermediateIndex=0;
                intermediateIndex<intermediateList.size();
                intermediateIndex++)
        {
            OneOffEntry	entry = (OneOffEntry) intermediateList.get(
                    intermediateIndex );
            // Dependents come from the whole inventory: any installed patch that names this entry
            // as a prerequisite or an overlay, or that requires a bug this entry fixes. An entry
            // whose only dependent is itself counts as a leaf and stays in the intermediate list.
            OneOffEntry []dependents = getDependentOneOffs( entry, installedOneOffs );
            if( dependents.length == 1 &&
                    entry.getID().equals( dependents[0].getID() ) )
            {
                // A patch can be included in its dependency list.
                // That means, the patch depends only on it. That is,
                // this is the leaf node. So remove it from intermediate list
                // to final list.

                finalList.add( entry );
            }
            else
            {
                // Dependents already queued or already placed are skipped, so each patch enters
                // the intermediate list at most once.
                for(int depIndex=0; depIndex<dependents.length; depIndex++)
                {
                    if(
                            !intermediateList.contains(dependents[depIndex])
                            && !finalList.contains(dependents[depIndex])
                    )
                    {
                        intermediateList.add(dependents[depIndex]);
                    }
                }
                //
                // Patch depends on some other patches. So simply put itself
                // back in to its dependent's list and remove yourself from the
                // patch list, so you can be SURE that this will be the last
                // one in the final list. GREAT! yeah! that's the trick!
                //
                int size = intermediateList.size();
                // Removing the entry shifts later elements left, so the index is pulled back and
                // the loop's increment lands on the element that moved into this slot. Size here
                // was taken after the new dependents were appended.
                intermediateList.remove( intermediateIndex );
                //
                // In the first case, if there are no elements in the
                // intermediate list, when an entry is removed, the size
                // remains as 0. This case handles the size==0 case.
                //
                if( size != 1 && size - 1 == intermediateIndex )
                {
                    intermediateIndex--;
                }
                intermediateIndex--;
                //
                // put it to the final list at the end.
                //
                finalList.add( entry );
                //
                // If intermediateIndex + 1 is same as the list size, revert
                // intermediateIndex to -1 and continue the intermediate
                // for loop.
                //
                if( intermediateIndex + 1 == intermediateList.size() )
                {
                    // The patch with this index is already in the final list
                    // so don't bother about that, let the intermediateIndex
                    // start from -1 because of this.
                    intermediateIndex = -1;
                }
            }
        }
        // Every visited entry is appended to finalList in both branches, so this is reached only
        // when oneOffs is empty.
        if(finalList.size() == 0)
        {
            RuntimeException re = new RuntimeException(
                    "Unable to determine the patch dependents.");
            throw re;
        }
        OneOffEntry [] returnOneOffs = 
            new OneOffEntry[finalList.size()];
        finalList.toArray(returnOneOffs);
        return returnOneOffs;
    }

    /**
     * getCompleteDependentRollbackList will return all the oneoffs that
     * should be rolled back in a specific order.
     * In rbPatchObjects we will be passing the IDs of all the oneoffs that
     * has to be rolled back.
     *
     * @param oracleHomePath
     * @param rbPatchObjects
     * @return OneOffEntry[]
     **/
    public static OneOffEntry[] getCompleteDependentRollbackList(
            String oracleHomePath, String[] rbPatchObjects) throws RuntimeException
    {
        OneOffEntry [] installedOneOffs = null;
        try 
        {
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            // Inactive patches are included, so they can appear both as requested patches and as
            // dependents.
            installedOneOffs = readServices.getInstalledPatchesIncludeInactive();
        } 
        catch( Throwable t )
        {
            // Any failure while reading the inventory, Errors included, is rethrown unchecked with
            // the original cause and stack trace.
            RuntimeException rt = 
                    new RuntimeException( t.getMessage(), t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }
        ArrayList arrListOfOneOffs = new ArrayList();
        // The result follows inventory order, not the order of rbPatchObjects. IDs not found in
        // the inventory are dropped without notice. The break stops an installed patch from being
        // added twice when its ID is requested twice.
        for(OneOffEntry installedOneOff : installedOneOffs)
        {
            for(String rbPatchObject : rbPatchObjects)
            {
                if(rbPatchObject.equals(installedOneOff.getID()))
                {
                    arrListOfOneOffs.add(installedOneOff);
                    break;
                }
            }
        }
        OneOffEntry [] listOfOneOffs = 
            (OneOffEntry[])(OneOffEntry[])arrListOfOneOffs.toArray(
                    new OneOffEntry[arrListOfOneOffs.size()]);
        return getCompleteDependentRollbackList(listOfOneOffs, installedOneOffs);
    }

    /**
     * This function returns the installed oneoffs that depends on the oneoff.
     * @param oneOff
     * @return dependents
     **/
    private static OneOffEntry[] getDependentOneOffs
    (OneOffEntry oneOff, OneOffEntry[] installedOneOffs)
    {
        ArrayList dependents = new ArrayList();
        for(int i=0;i<installedOneOffs.length;i++)
        {
            String[] prereqOneOffIDs = installedOneOffs[i].getPrereqPatchIDs();
            String[] overLayOneOffIDs = installedOneOffs[i].getOverLayPatchIDs();
            String installedBugs[] = installedOneOffs[i].getPrereqBugIDs();
            for(int j=0;j<prereqOneOffIDs.length;j++)
            {
                if(prereqOneOffIDs[j].equals(oneOff.getID()))
                {
                    // One installed patch can match on several relations; the contains check keeps
                    // it listed once.
                    if (!dependents.contains(installedOneOffs[i]))
                    {
                        dependents.add(installedOneOffs[i]);
                    }
                }
            }
            for(int k=0;k<overLayOneOffIDs.length;k++)
            {
                if(overLayOneOffIDs[k].equals(oneOff.getID()))
                {
                    if (!dependents.contains(installedOneOffs[i]))
                    {
                        dependents.add(installedOneOffs[i]);
                    }
                }
            }
            // An installed oneoff is also a dependent if it requires a bug
            // fixed by the oneoff.
            String rollbackBugList[] = oneOff.getBugIDsFixed();
            for (int l = 0; l < rollbackBugList.length; l++)
            {
                for( int m = 0; m < installedBugs.length; m++ )
                {
                    if(rollbackBugList[l].equals(installedBugs[m]))
                    {
                        if (!dependents.contains(installedOneOffs[i]))
                        {
                            dependents.add(installedOneOffs[i]);
                        }
                    }
                }
            }
        }
        OneOffEntry[] returnOneOffs = new OneOffEntry[dependents.size()];
        dependents.toArray(returnOneOffs);
        return returnOneOffs;
    }

    /**
     * This function compares two oneoff entry objects and returns true if
     * they are identical.
     **/
    protected static boolean isIdentical
    (OneOffEntry o1, OneOffEntry o2)
    {
        if(o1.equals(o2))
            return true;
        return false;
    }

    /**
     * This method sorts the oneoffs for rollback.
     *
     **/
    public static OneOffEntry [] sortForRollbackSnowballs(OneOffEntry [] oneoffs)
    {
        StringBuffer		buff = new StringBuffer( "OPatchSessionHelper::sortForRollbackSnowballs()" );

        OLogger.debug( buff );

        if( oneoffs == null || oneoffs.length==0 || oneoffs.length==1 )
        {
            buff.append( " oneoffs is null or 0 or 1, so no sorting." );
            OLogger.debug( buff );
            return oneoffs;
        }
        // Sorts in place by OneOffEntry's natural ordering and returns the same array.
        Arrays.sort(oneoffs);
        return oneoffs;
    }

    /**
     * This method sorts the patches so that the translatable snowball
     * patches will be applied first.
     *
     **/
    public static PatchObject [] sortForApplySnowballs(PatchObject [] pObjs) {
        StringBuffer		buff = new StringBuffer( "OPatchSessionHelper::sortForApplySnowballs()" );

        if( pObjs == null || pObjs.length==0 || pObjs.length==1 )
        {
            buff.append( " pObjs is null or 0 or 1, so no sorting." );
            OLogger.debug( buff );
            return pObjs;
        }

        ArrayList pList = new ArrayList();

        buff.append( " Given list - " );
        for ( int pIter = 0; pIter < pObjs.length; pIter++ ) {
            pList.add( pObjs[ pIter ] );

            buff.append( "  " ).append( pObjs[ pIter ].getPatchID() );
        }

        OLogger.debug( buff );

        ArrayList newList = new ArrayList();
        ArrayList transList = new ArrayList();
        ArrayList langList = new ArrayList();
        ArrayList otherList = new ArrayList();
        ArrayList singletonTransList = new ArrayList();
        ArrayList singletonOtherList = new ArrayList();
        ArrayList singletonLangList = new ArrayList();
        for( int i = 0; i < pList.size(); i++ ) {
            PatchObject po = ( PatchObject ) pList.get( i );
            // Branches are tested in order, so a patch that is both translatable and possibly a
            // translation lands in the translatable bucket.
            if(po.isSnowballPatch() && po.getPatchInventory().isTranslatable()) {
                // snowball patch that contains translatable units.
                transList.add( po );
            } else if ( po.isSnowballPatch()
                    && !po.getPatchInventory().mayBeTranslation() ) {
                // snowball patch that contains no translations.
                otherList.add( po );
            } else if ( po.isSnowballPatch()
                    && po.getPatchInventory().mayBeTranslation()) {
                // snowball patch that may contain translations.
                langList.add( po );
            } else if ( !po.isSnowballPatch()
                    && po.getPatchInventory().isTranslatable() ) {
                // single-off contains translatable units only.
                singletonTransList.add( po );
            } else if ( !po.isSnowballPatch()
                    && !po.getPatchInventory().mayBeTranslation() ) {
                // single-off contains NO translatables at all, just something
                // else only.
                singletonOtherList.add( po );
            } else {
                // single-off that have translated items and then some more
                singletonLangList.add(po);
            }
        }
        // The bucket order decides the result: snowball buckets come before single-offs, and input
        // order is kept within each bucket. A new array is returned and the input is not
        // reordered.
        newList.addAll( transList );
        newList.addAll( otherList );
        newList.addAll( langList );
        newList.addAll( singletonTransList );
        newList.addAll( singletonOtherList );
        newList.addAll( singletonLangList );
        PatchObject [] sortList = new PatchObject[ newList.size() ];

        buff = new StringBuffer( "Sorted list (after snowball order) is : " );

        for ( int i = 0; i < newList.size(); i++ ) {
            sortList[ i ] = ( PatchObject ) newList.get( i );
            buff.append( " " ).append( sortList[ i ].getPatchID() );
        }

        OLogger.debug( buff );
        return sortList;
    }

    public static void groupCompositeByNeighbor(PatchObject [] sortedPatches)
    {
       // Works in place and is quadratic in the worst case; an empty array never enters the loop.
       int i = 0;
       int j = sortedPatches.length - 1;

       // move non-composite patches from the end in front of composite ones
       while (i < j) {
           if (sortedPatches[i].getIsComposite() == true && !(sortedPatches[j].getIsComposite())) {
               PatchObject temp = sortedPatches[j];
               // Moving the element at j to i shifts i..j-1 right by one and keeps the relative
               // order of everything else. Example: [C1, N1, C2, N2] becomes [N2, C1, N1, C2],
               // then [N2, N1, C1, C2]. Non-composite patches end up in front, taken from the
               // back.
               for (int k = j; k > i; k--) {
                   sortedPatches[k] = sortedPatches[k - 1];
               }
               sortedPatches[i] = temp;
               i++;
           } else if (!sortedPatches[j].getIsComposite()) {
               i++;
           } else {
               j--;
           }
       }
    }

    public static PatchObject [] sortOnOverlay(PatchObject [] pObjs, boolean forApply)
    {
        StringBuffer            buff = new StringBuffer( "OPatchSessionHelper::sortOnOverlay()" );
        if( pObjs == null || pObjs.length==0 || pObjs.length==1 )
        {
            buff.append( " Sorting is not needed" );
            OLogger.justlog(OLogger.INFO, new String( buff ) );
            return(pObjs);
        }
        PatchObject [] ans = new PatchObject[pObjs.length];
        Map<String, PatchObject> patchMap = new HashMap<>();
        buff.append( " Given list : " );
        for(PatchObject tObj:pObjs) {
           patchMap.put(tObj.getPatchID(),tObj);
           buff.append("  ").append(tObj.getPatchID());
        }
        OLogger.justlog(OLogger.INFO, new String( buff ) );
        
        //build patch object graph     
        Map<String,List<String>> patchGraph = new HashMap<>();
        Map<String,Integer> patchIndegree = new HashMap<>();
        int rc = buildPatchObjectGraph(patchGraph, patchIndegree, patchMap);
        // With no overlay edge between the given patches, the input array is returned as given,
        // with no reversal for rollback.
        if(rc == 0) {
            ans = pObjs;
        } else {
            Map<String,Integer> compositeIndegree = new HashMap<>(); 
            Map<String,List<String>> compositeGraph = new HashMap<>();
            buildCompositeGraph(compositeGraph,compositeIndegree,patchMap);
            List<String> sortedPatchList = topologicalSort(patchGraph,patchIndegree);
             
            List<String> sortedCompositeList = topologicalSort(compositeGraph,compositeIndegree);
             
            // Either sort returns an empty list only when nodes remain unemitted, which means a
            // circular overlay. Both graphs are non-empty here because at least two patches were
            // given.
            if(sortedCompositeList.size() == 0 || sortedPatchList.size() == 0)
            {
               buff = new StringBuffer(
                   "Could not sort patches on overlay. Circular overlay between patches exist"  );
               RuntimeException re = new RuntimeException(buff.toString());
               throw re;
            }
             
            // bind each composite to its list of patches
            Map<String,List<String>> bindCompositePatches = new HashMap<>();
            // Walking in the patch-level topological order keeps each composite's list in overlay
            // order. A patch with several active constituents is listed under each of them.
            for(String pid:sortedPatchList) {
               // Here patchMap contains only patches given as input list
               // get the active constituents of pid
               List<String> constituentActives = getConstituentActives(patchMap.get(pid));
               List<String> list = null;
               if(constituentActives != null && constituentActives.size() > 0)
               {
                   for(String composite: constituentActives) {
                       list = bindCompositePatches.get(composite);
                       if(list == null)
                          list = new ArrayList();
                       list.add(pid);
                       bindCompositePatches.put(composite,list);
                   }
               }else
               {
                   list = bindCompositePatches.get(pid);
                   if(list == null)
                   {
                       list = new ArrayList();
                   }
                   list.add(pid);
                   bindCompositePatches.put(pid,list);
               }
            } 
            ans = new PatchObject[pObjs.length];
            int idx = 0;
            for(String temp:sortedCompositeList)
            {
               List<String> patchList = bindCompositePatches.get(temp);
               if(patchList != null && patchList.size() > 0) {
                  for(String pid: patchList ) { 
                      // it may have 2 reference added as composite and constituent,
                      // check for its availability        
                      if(patchMap.containsKey(pid))
                         ans[idx++] = patchMap.remove(pid);
                  }
               }
            }
            // for rollback apply should be in opposite order
            if(!forApply) {
               // Swapping from both ends reverses the array in place; with an odd length the
               // middle element stays put.
               for(int i=0;i<ans.length/2;i++) {
                 PatchObject t = ans[i];
                 ans[i] = ans[ans.length-i-1];
                 ans[ans.length-i-1] = t;
               }
            } 

            buff = new StringBuffer("Sorted list : ");
            for(PatchObject pObj:ans) {
                buff.append(" ").append(pObj.getPatchID());
            }
            OLogger.justlog(OLogger.INFO, new String( buff ) );
        }
        return(ans);
    }

    private static List<String> topologicalSort(Map<String,List<String>> graph, Map<String,Integer> indegree)
    {
       List<String> list = new ArrayList();
       Queue<String> queue = new LinkedList();
       Map<String,Boolean> visited = new HashMap();
       for(String key:graph.keySet()) {
          // The comparison unboxes, so every graph key needs an indegree entry; both builders
          // always put the two together.
          if(indegree.get(key) == 0) {
              queue.add(key);
              visited.put(key,true);
          }else {
              visited.put(key,false);
          }
       }

       int n = graph.size();
       while(!queue.isEmpty()) {
          String node = queue.poll();
          n--;
          list.add(node);
          for(String neighbor:graph.keySet()) {
             // Each node's list holds the IDs it must follow. Emitting a node lowers the count of
             // every pending node whose list has it, and a node is queued once its count reaches
             // zero.
             if(visited.get(neighbor) == false && graph.get(neighbor).contains(node)) {
                indegree.put(neighbor,indegree.get(neighbor)-1);
                if(indegree.get(neighbor) == 0) {
                    queue.offer(neighbor);
                    visited.put(neighbor,true);
                }
             }
         }
       }
       // Nodes left unemitted mean a cycle, and an empty list is returned; callers treat an empty
       // result as failure. The indegree map passed in is consumed.
       if(n == 0) return list;
       else return new ArrayList<String>();
    }

    private static int buildPatchObjectGraph(Map<String,List<String>> patchGraph, Map<String,Integer> patchIndegree,Map<String, PatchObject> patchMap)
    {
       // add number of edges to count value
       int res = 0;
       for(PatchObject pObj:patchMap.values()) {
           String pObjId = pObj.getPatchID();
           String[] temp = pObj.getOverLayOneOffs(); 
           List<String> overlays = new ArrayList();
           if(temp != null && temp.length > 0) {
               for(String overlay: temp) {
                   // add only those patches overlays are present in input list
                   if(patchMap.containsKey(overlay)) {
                       overlays.add(overlay);
                       res++;
                   }
               }
           }
           patchGraph.put(pObjId,overlays);
           // A patch's indegree is the number of input patches it overlays, all of which must come
           // before it.
           patchIndegree.put(pObjId,overlays.size());
       }
       return res;
    }

    private static void buildCompositeGraph(Map<String,List<String>> compositeGraph, Map<String,Integer> compositeIndegree,Map<String,PatchObject> patchMap)
    {
       for(PatchObject pObj:patchMap.values()) {
           List<String> overlayComposites = getOverlayComposites(pObj,patchMap);
           int overlayCompositesSize = overlayComposites.size();
           // A composite patch is keyed by each of its active constituents rather than by its own
           // ID, so patches sharing a constituent collapse into one node. When several do, the
           // last one put wins.
           if(pObj.getIsComposite()) {
               List<String> constituentActives = getConstituentActives(pObj);
               for(String composite:constituentActives) {
                   compositeGraph.put(composite,overlayComposites);
                   compositeIndegree.put(composite,overlayCompositesSize);
               }
           } else {
               compositeGraph.put(pObj.getPatchID(),overlayComposites);
               compositeIndegree.put(pObj.getPatchID(),overlayCompositesSize);
           }
       }
    }

    private static List<String> getOverlayComposites(PatchObject pObj, Map<String,PatchObject> patchMap)
    {        
       List<String> resultList = new ArrayList();
       // The set keeps each target once. The node's count is this list's size, and topologicalSort
       // decrements it at most once per emitted node, so a duplicate would leave it stuck above
       // zero.
       Set<String> resultSet = new HashSet();
       String pObjId = pObj.getPatchID();

       List<String> pObjActiveConstituentsList = getConstituentActives(pObj);

       String[] overlayPatchList = pObj.getOverLayOneOffs();
       if(overlayPatchList != null && overlayPatchList.length > 0) {
           for(String overlayPatch:overlayPatchList) { 
               PatchObject overlayPatchObj = patchMap.get(overlayPatch);
               List<String> overlayConstituentActivesList = new ArrayList();
               if(overlayPatchObj != null) {
                  if(overlayPatchObj.getIsComposite()) {
                     for(String overlay: getConstituentActives(overlayPatchObj)) {
                         // Targets shared with pObj's own constituents are dropped. They would
                         // form an edge from a node to itself, which topologicalSort reports as a
                         // cycle.
                         if(!pObjActiveConstituentsList.contains(overlay)) {
                            resultSet.add(overlay);
                         }
                     }
                  }else {
                     String overlay = overlayPatchObj.getPatchID();
                      if(!pObjActiveConstituentsList.contains(overlay)) {
                          resultSet.add(overlay);
                      }
                      
                  }    
               }
           }
           
       }
       resultList.addAll(resultSet);
       return resultList;
    }

    private static List<String> getConstituentActives(PatchObject pObj)
    {
       List<String> resultList = new ArrayList();
       String temp = pObj.getPatchInventory().constituentActiveField;
       if(temp != null && temp.length() > 0) {
           // The field is split on commas without trimming. For example, "C1,C2" gives [C1, C2],
           // while a null or empty field gives an empty list, never null.
           for(String part: temp.split(","))
           {
              resultList.add(part);
           }
       }
       return resultList;
    }

    /**
     * Reorders patches so that each patch which overlays or supersedes another comes after it.
     * With forApply false the order is reversed. A direct mutual overlay throws a
     * RuntimeException.
     */
    public static PatchObject[] sortOnOverlay_old(PatchObject[] pObjs, boolean forApply) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::sortOnOverlay()");
        List<PatchObject> pList = new ArrayList<PatchObject>();

        // Null, empty and single-patch input is returned as the same reference.
        if (pObjs==null || pObjs.length==0 || pObjs.length==1) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        // Populate a list with the given patches, also populated in buff
        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getPatchID());
        }
        OLogger.justlog(OLogger.INFO, buff.toString());

        // A null result turns off the composite handling in the move step.
        String activeConstituentId = hasOneComposite(pList);

        boolean isOverlay = false;

        // For each patch in the list, check the other remaining patches to see if I overlay them or if they overlay me
        int i = 0;
        // After a move, i stays the same, so the patch shifted into slot i is checked next. The
        // loop ends only when every patch gets through a full scan with moveTo still -1. Only
        // direct two-patch cycles are rejected below.
        while(i<pList.size()) {
            int moveTo=-1;  // the index to which I should be moved
            for (int j=0; j < pList.size(); j++) {
                PatchObject p = pList.get(i);
                PatchObject q = pList.get(j);
                if (p.equals(q))
                    continue;

                // check if I overlay or supersede the other patch
                if ( p.isOverlay(q.getPatchID()) || p.isSuperset(q)) {
                    // I overlay the other patch, so we are not ok, and moveTo needs to be later in the list than me
                    isOverlay=true;
                    // If the overlaid patch already sits earlier (i>j), no move is needed. Only
                    // the last match in this scan over j decides moveTo.
                    moveTo = (i>j) ? -1 : j;
                    // determine if there are any circular overlays, which is disallowed
                    if (q.isOverlay(p.getPatchID()) || q.isSuperset(p)) {
                        buff = new StringBuffer("Circular overlay between patch ");
                        buff.append(p.getPatchID());
                        buff.append(" and patch ");
                        buff.append(q.getPatchID());
                        RuntimeException re = new RuntimeException(buff.toString());
                        throw re;
                    }
                }
            }
            if (moveTo!=-1) {
                // this patch needs to be moved later in the list, so we do not change i, we just keep comparing against patches down the list
                PatchObject removeAtIndex = pList.get(i);
                PatchObject moveToIndex = pList.get(moveTo);
                // When one composite has an active constituent, a patch outside the composite that
                // must follow a constituent goes after the active constituent instead of to
                // moveTo. The plain move below applies when there is no such composite, or when
                // the patch being moved is itself a constituent.
                if(activeConstituentId != null && !isSubPatchOfComposite(removeAtIndex, activeConstituentId)) {
                    if(isSubPatchOfComposite(moveToIndex, activeConstituentId)) {
                        int indexOfActivePatch = getIndexOfActivePatchInComposite(pList, activeConstituentId);
                        OLogger.justlog(OLogger.INFO, "Will move after end of PSU, index: " + indexOfActivePatch);
                        // indexOfActivePatch is taken before the removal. With the active
                        // constituent at 5 and i=2, removing shifts it to 4, and inserting at 5
                        // places this patch right after it.
                        PatchObject p = pList.remove(i);
                        pList.add(indexOfActivePatch, p);
                    }
                } else {
                    // moveTo is always greater than i here. For [A,B,C] where A overlays C
                    // (moveTo=2), removing A gives [B,C], and adding at 2 gives [B,C,A], so A ends
                    // up after the patch it overlays.
                    PatchObject p = pList.remove(i);
                    pList.add(moveTo, p);
                }
            } else {
                // increment i to the next patch in the list
                i++;
            }
        }
        // Build and return the sorted array; reversed when not applying
        if (isOverlay) {
            PatchObject[] sortList = new PatchObject[pList.size()];
            buff = new StringBuffer("Final sorted list is : ");
            if (forApply) {
                for (int i1=0 ; i1<pList.size(); i1++) {
                    sortList[i1] = pList.get(i1);
                    buff.append(" ").append(sortList[i1].getPatchID());
                }
            } else {
                for (int i1=pList.size()-1, j=0 ; i1>=0; i1--,j++) {
                    sortList[j] = pList.get(i1);
                    buff.append(" ").append(sortList[j].getPatchID());
                }
            }
            OLogger.justlog(OLogger.INFO, buff.toString());

            return sortList;
        } else {
            // With no overlay found, the caller gets back the same array it passed in, not a copy.
            return pObjs;
        }
    }

    /**
     * Same ordering as sortOnOverlay_old, but it checks overlays only, without supersets or
     * composites, and always returns apply order.
     */
    public static OneOffEntry[] sortOnOverlay(OneOffEntry[] pObjs) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::sortOnOverlay()");
        ArrayList pList = new ArrayList();

        if (pObjs==null || pObjs.length==0 || pObjs.length==1) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        // Populate a list with the given patches, also populated in buff
        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getID());
        }
        OLogger.debug(buff);

        boolean isOverlay = false;

        // For each patch in the list, check the other remaining patches to see if I overlay them or if they overlay me
        int i = 0;
        while(i<pList.size()) {
            int moveTo=-1;  // the index to which I should be moved
            for (int j=0; j < pList.size(); j++) {
                OneOffEntry p = (OneOffEntry)pList.get(i);
                OneOffEntry q = (OneOffEntry)pList.get(j);
                if (p.equals(q))
                    continue;

                // check if I overlay the other patch
                if ( p.isOverlay(q.getID())) {
                    // I overlay the other patch, so we are not ok, and moveTo needs to be later in the list than me
                    isOverlay=true;
                    moveTo = (i>j) ? -1 : j;
                    // determine if there are any circular overlays, which is disallowed
                    if (q.isOverlay(p.getID())) {
                        buff = new StringBuffer("Circular overlay between patch ");
                        buff.append(p.getID());
                        buff.append(" and patch ");
                        buff.append(q.getID());
                        RuntimeException re = new RuntimeException(buff.toString());
                        throw re;
                    }
                }
            }
            if (moveTo!=-1) {
                // this patch needs to be moved later in the list, so we do not change i, we just keep comparing against patches down the list
                OneOffEntry p = (OneOffEntry)pList.remove(i);
                pList.add(moveTo, p);
            } else {
                // increment i to the next patch in the list
                i++;
            }
        }
        // Build and return the sorted array
        if (isOverlay) {
            OneOffEntry[] sortList = new OneOffEntry[pList.size()];
            buff = new StringBuffer("Final sorted list is : ");
            for (int i1=0 ; i1<pList.size(); i1++) {
                sortList[i1] = (OneOffEntry)pList.get(i1);
                buff.append(" ").append(sortList[i1].getID());
            }
            OLogger.debug(buff);

            return sortList;
        } else {
            return pObjs;
        }
    }

    /**
     * Orders the given patches by their position in the home's installed patch list, inactive ones
     * included. A failure to get read services is rethrown with the message only.
     */
    public static PatchObject[] sortOnApplyTime(PatchObject[] pObjs, String oracleHomePath) {
        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(e.getStackTrace());
            throw e;
        }

        OneOffEntry[] oneOffs = readServices.getInstalledPatchesIncludeInactive();
        List<PatchObject> sortList = new ArrayList<PatchObject>();
        PatchObject[] sortArrays = new PatchObject[pObjs.length];
        Map<String, PatchObject> rObjMap = new HashMap<String, PatchObject>();
        for(PatchObject po : pObjs) {
            rObjMap.put(po.getPatchID(), po);
        }
        // The installed list is walked from last to first, so the result is the reverse of the
        // order getInstalledPatchesIncludeInactive returns. If two given patches share an ID, only
        // the later one in pObjs is kept.
        for (int i=oneOffs.length - 1; i>=0; i--) {
            OneOffEntry oneOff = oneOffs[i];
            if(rObjMap.containsKey(oneOff.getPatchID())) {
                sortList.add(rObjMap.get(oneOff.getPatchID()));
            }
        }
        // Patches whose IDs are not in the installed list are dropped, so the array keeps its full
        // pObjs length and any unfilled trailing slots stay null.
        sortList.toArray(sortArrays);
        return sortArrays;
    }

    /**
     * Lists databases with "srvctl config", then asks srvctl for each database's Oracle home.
     * Returns an empty array when nothing is found.
     */
    public static String[] getDBHomes(String crsHome) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getDBHomes() call");
        OLogger.debug(buff);
        ArrayList dbHomes = new ArrayList();
        // check if "srvctl" exist in crsHome/bin
        String srvctlCmd = crsHome + File.separator + "bin" + File.separator + "srvctl";
        Path srvctl = WrapperFactory.getNioServiceWrapper().getPath(srvctlCmd);
	// A missing srvctl is reported as an invalid CRS home before any command runs.
	if(!Files.exists(srvctl)) {
            buff = new StringBuffer("Command 'srvctl' does not exist in CRS home. Please provide valid CRS home.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
	}
	String getinstancesCmd = srvctlCmd + " config";
        SystemCall.ExecReturn rs = SystemCall.runtimeExec(getinstancesCmd);
        // If the database listing fails, an empty array is returned.
        if (rs.isOK()){
           String[] instances = rs.getNormalMessage().split("\n");
           for (int i = 0; i < instances.length; i++){
                if (instances[i] != null && !instances[i].equals("")){
                    String getdbhomesCmd = getinstancesCmd + " database -d " + instances[i];
                    SystemCall.ExecReturn dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                    if (dbhomesRs.isOK()){
                        String[] sentences = dbhomesRs.getNormalMessage().split("\n");
                        for (int j = 0; j< sentences.length; j++) {
                            if (sentences[j].startsWith("Oracle home:")) {
                                // Index 13 skips "Oracle home:" (12 characters) plus the following
                                // space.
                                dbHomes.add(sentences[j].substring(13));
                            }
                        }
                        // The check is on homes gathered so far across all databases, so this
                        // three-field fallback runs only while none has been found yet.
                        if (dbHomes.size() == 0){
                            for (int j = 0; j < sentences.length; j++) {
                                TreeSet set = new TreeSet();
                                String[] parts = sentences[j].split("\\s+");
                                // Only lines with exactly three whitespace-separated fields count,
                                // and the third field is taken as a home.
                                if (parts.length == 3 && parts[2] != null && !parts[2].trim().equals(""))
                                    set.add(parts[2]);
                                if (set.size() != 0) {
                                    dbHomes.addAll(set);
                                }
                            }
                        }
                    }
                    else {
                        // When the per-database query fails, every line of the verbose listing
                        // adds its second field. Homes found this way and earlier can repeat,
                        // because nothing removes duplicates.
                        getdbhomesCmd = getinstancesCmd + " database -v";
                        dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                        if (dbhomesRs.isOK()) {
                            String[] outputs = dbhomesRs.getNormalMessage().split("\n");
                            for (int j = 0; j < outputs.length; j++) {
                                dbHomes.add(outputs[j].split("\\s+")[1]);
                            }
                        }
                    }
                }
           }
        }
        String[] allDBHomes = new String[dbHomes.size()];
        dbHomes.toArray(allDBHomes);

        return allDBHomes;
    }

    /**
     * Writes SessionName, SessionID, PatchID and TriggeredPatchID as key=value lines to the
     * session properties file. Throws if no patch ID is given.
     */
    public static void createSessionProperties(String oracleHomePath, String session, String sessionID, String[] patchID, String[] triggeredPatchID) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::createSessionProperties()");
        OLogger.debug(buff);
        String propertiesPath = OPatchEnv.getSessionProperties(oracleHomePath);
        StringBuffer combinedpatchID = new StringBuffer();
        StringBuffer combinedTriggeredPatchID = new StringBuffer();
        if(patchID==null || patchID.length ==0) {
            throw new RuntimeException("PatchID not specified");
        }
        // Multiple IDs are joined with commas, so {"1","2"} is written as "PatchID=1,2". A missing
        // triggered list leaves "TriggeredPatchID=" empty.
        combinedpatchID.append(patchID[0]);
        for(int i=1; i<patchID.length; i++) {
            combinedpatchID.append(",");
            combinedpatchID.append(patchID[i]);
        }
        if(triggeredPatchID!=null && triggeredPatchID.length>0) {
            combinedTriggeredPatchID.append(triggeredPatchID[0]);
            for(int i=1; i<triggeredPatchID.length; i++) {
                combinedTriggeredPatchID.append(",");
                combinedTriggeredPatchID.append(triggeredPatchID[i]);
            }
        }
        StringBuffer fileContents = new StringBuffer("SessionName=");
        fileContents.append(session);

// SessionID is an argument to this function
        fileContents.append("\nSessionID=");
        fileContents.append(sessionID);
        fileContents.append("\nPatchID=");
        fileContents.append(combinedpatchID);
        fileContents.append("\nTriggeredPatchID=");
        fileContents.append(combinedTriggeredPatchID);
        buff = new StringBuffer("Writing the session properties file with the following :\n");
        buff.append(fileContents);
        OLogger.debug(buff);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(propertiesPath);
        try {
           // The old file is removed so createNewFile starts from an empty file. A delete failure
           // is reported as a RuntimeException.
           Files.deleteIfExists(f);
        } catch (IOException e) {
           buff = new StringBuffer("Unable to delete the existing file \"" );
           buff.append(propertiesPath);
           buff.append("\"");
           OLogger.debug(buff);
           throw new RuntimeException(buff.toString());
        }

        try {
           SystemCall.createNewFile(propertiesPath);
           // Permissions are narrowed to owner read-write and group read right after creation,
           // before any content is written. On Windows they are left as created.
           if(!OPatchEnv.isWindows() ) {
               Set<PosixFilePermission> perms =
                   PosixFilePermissions.fromString("rw-r-----");
               Files.setPosixFilePermissions(f, perms);
           }
           OutputStream fop = Files.newOutputStream(f);
           PrintStream ps = new PrintStream(fop);
           // println ends the file with a line separator after the last property.
           ps.println(fileContents);
           ps.close();
           fop.close();
        } catch(FileNotFoundException e) {
           RuntimeException re = new RuntimeException(e);
           re.setStackTrace(e.getStackTrace());
           throw re;
        }catch (IOException ioe) {
           RuntimeException re = new RuntimeException(ioe);
           re.setStackTrace(ioe.getStackTrace());
           throw re;
        }
    }

    public static void loadExternalLibFile(String libFilePath) {
        // intentionally does nothing
    }

    public static void cleanupWithoutLog (String oracleHomePath) {
        try {
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[] {Level.OFF.intValue()});
            cleanup(oracleHomePath);
            // The file log level is set back to INFO, not to whatever level was in effect before
            // the call.
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[] {Level.INFO.intValue()});
        } catch (IllegalAccessException e) {
            OLogger.printStackTrace(e);
        }
    }

    /**
     * Runs only when one of the two rules allows it. Console output is muted while the jar action
     * cache and the OUSession state are cleaned up.
     */
    public static void cleanup(String oracleHomePath) {
        if (Rules.SystemWrite_continue() || Rules.OUIRead_continue()){
            boolean isSilent = true;
            try {
                isSilent = OPatchEnv.isSilent();
                OPatchEnv.setSilent(true);
                OPatchACL.invokeOLogger(new OPatchSessionHelper(), "disableConsoleOutput", null);

                JarActionHelper.cleanUpDeleteJarActionCache();

                OUSession.cleanup(oracleHomePath);

                // Silent mode is restored only if both cleanups finish. On an exception it stays
                // true, while console output is re-enabled in the finally block in every case.
                OPatchEnv.setSilent(isSilent);
            } catch (ExitOPatchException e) {
                OLogger.printStackTrace(e);
            } catch (RuntimeException e) {
                OLogger.printStackTrace(e);
            } catch (IllegalAccessException e) {
                OLogger.printStackTrace(e);
            } finally {
                try {
                    OPatchACL.invokeOLogger(new OPatchSessionHelper(), "enableConsoleOutput", null);
                } catch (IllegalAccessException e) {
                    OLogger.printStackTrace(e);
                }
            }
        }
    }

    private static Method initAddMethod() {
        try {
            Method m = URLClassLoader.class.getDeclaredMethod(
            "addURL",
             URL.class
            );
            // addURL is not public, so it must be made accessible. Any failure, including a
            // refused access, is wrapped in a RuntimeException.
            m.setAccessible(true);
            return m;
        } catch(Exception e2) {
            RuntimeException rt = new RuntimeException(e2);
            rt.setStackTrace(e2.getStackTrace());
            throw rt;
        }
    }

    /**
     * Appends the weblogic class path, the OPatch class path and three fixed FMW jars to
     * java.class.path, then passes each entry to loadExternalLibs.
     */
    public static void loadFMWRelatedLibFile() {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if(prop != null) {
            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            String fmwComponentHome = prop.getProperty("OPatch.FMW_COMPONENT_HOME");
            String commonComponentsHome = prop.getProperty("OPatch.COMMON_COMPONENTS_HOME");
            String weblogicClasspath = prop.getProperty("OPatch.WEBLOGIC_CLASSPATH");
            String opatchClasspath = prop.getProperty("OPatch.OPATCH_CLASSPATH");
            String classpath = prop.getProperty("java.class.path");

            StringTokenizer st1 = null;
            StringTokenizer st2 = null;
            if(null != weblogicClasspath) {
                // ";" on Windows and ":" elsewhere match the platform class path separator.
                if(isWindows) {
                    classpath += (";" + weblogicClasspath);
                    st1 = new StringTokenizer(weblogicClasspath, ";");
                } else {
                    classpath += (":" + weblogicClasspath);
                    st1 = new StringTokenizer(weblogicClasspath, ":");
                }
                prop.setProperty("java.class.path", classpath);
            }
            // The weblogic entries go into java.class.path right away, while the OPatch class path
            // is added to the local string only and is stored together with the three jars below.
            if(null != classpath) {
                if(isWindows) {
                    classpath += (";" + opatchClasspath);
                    st2 = new StringTokenizer(opatchClasspath, ";");
                } else {
                    classpath += (":" + opatchClasspath);
                    st2 = new StringTokenizer(opatchClasspath, ":");
                }
            }

            ArrayList fmwRelatedLibFileList = new ArrayList();
            StringBuffer libFile = new StringBuffer("");
            libFile.append(fmwComponentHome);
            libFile.append(File.separator);
            libFile.append("soa");
            libFile.append(File.separator);
            libFile.append("modules");
            libFile.append(File.separator);
            libFile.append("oracle.soa.fabric_11.1.1");
            libFile.append(File.separator);
            libFile.append("oracle.soa.wlstman.jar");
            fmwRelatedLibFileList.add(libFile.toString());
            if(isWindows) {
                classpath += (";" + libFile.toString());
            } else {
                classpath += (":" + libFile.toString());
            }

            libFile = new StringBuffer("");
            libFile.append(commonComponentsHome);
            libFile.append(File.separator);
            libFile.append("modules");
            libFile.append(File.separator);
            libFile.append("oracle.ldap_11.1.1");
            libFile.append(File.separator);
            libFile.append("ldifloadtool.jar");
            fmwRelatedLibFileList.add(libFile.toString());
            if(isWindows) {
                classpath += (";" + libFile.toString());
            } else {
                classpath += (":" + libFile.toString());
            }


            libFile = new StringBuffer("");
            libFile.append(oh);
            libFile.append(File.separator);
            libFile.append("biapps");
            libFile.append(File.separator);
            libFile.append("patch");
            libFile.append(File.separator);
            libFile.append("biappspatch.jar");
            fmwRelatedLibFileList.add(libFile.toString());
            if(isWindows) {
                classpath += (";" + libFile.toString());
            } else {
                classpath += (":" + libFile.toString());
            }

            prop.setProperty("java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();
            // Load order is the three fixed jars first, then the weblogic entries, then the OPatch
            // class path entries.
            while (st1 != null && st1.hasMoreTokens()){
                fmwRelatedLibFileList.add(st1.nextToken());
            }
            while (st2 != null && st2.hasMoreTokens()){
                fmwRelatedLibFileList.add(st2.nextToken());
            }

            for (int i = 0; i < fmwRelatedLibFileList.size(); i++){
                loadExternalLibFile((String)fmwRelatedLibFileList.get(i));
                OPatchOOPHelper.loadExternalLibs((String)fmwRelatedLibFileList.get(i));
            }
        }
    }

    /**
     * Builds <ORACLE_HOME>/jlib/srvm.jar and srvmhas.jar, appends both to java.class.path, and
     * loads srvm.jar.
     */
    public static void loadRACRelatedLibFile() {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if(prop != null) {
            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            // A null or empty home fails here, before any jar path is built.
            if(oh == null || oh.equals("")) {
                throw new RuntimeException("Failed to load SRVM jar due to oracle home is not valid:" + oh);
            }
            String classpath = prop.getProperty("java.class.path");

            StringBuffer srvm_lib_location = new StringBuffer("");
            StringBuffer srvmhas_lib_location = new StringBuffer("");
            List<StringBuffer> listBuffer = new ArrayList<StringBuffer>();
            listBuffer.add(srvm_lib_location);
            listBuffer.add(srvmhas_lib_location);
            for(StringBuffer b : listBuffer) {
                b.append(oh);
                b.append(File.separator);
                b.append("jlib");
                b.append(File.separator);
            }

            listBuffer.get(0).append("srvm.jar");
            listBuffer.get(1).append("srvmhas.jar");

            // In all-node mode both jars must exist and are added to the running class loader. A
            // missing jar or a load failure stops with a RuntimeException.
            if(OPatchEnv.isAllNode()) {
                for(StringBuffer b : listBuffer) {
                    String jar_str = b.toString();
                    if((new File(jar_str)).exists()) {
                        try {
                            ClassPathAdder.add(Paths.get(jar_str));
                            OLogger.justlog(OLogger.INFO, "Loaded jar: " + jar_str + "  dynamically at runtime");
                        } catch (Exception e) {
                            OLogger.printStackTrace(e);
                            throw new RuntimeException("Failed to load jar at runtime:" + jar_str);
                        }
                    } else {
                        throw new RuntimeException("Required jar: " + jar_str + " does not exist.");
                    }
                }
            }

            if(isWindows) {
                classpath += (";" + srvm_lib_location.toString() +  ";" +srvmhas_lib_location.toString());
            } else {
                classpath += (":" + srvm_lib_location.toString() + ":" + srvmhas_lib_location.toString());
            }
            OLogger.justlog(OLogger.INFO, "Loading classpatch: " + classpath);
            prop.setProperty("java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();
            // Only srvm.jar goes to loadExternalLibs. srvmhas.jar is added only to the class path
            // string, and it reaches the class loader only in all-node mode.
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());
        }
    }

    public static void loadRACRelatedLibFile ( String oh )
    {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if( prop != null ){
            String oui = "";
            String classpath = prop.getProperty("java.class.path");
            StringBuffer srvm_lib_location = new StringBuffer("");
            // construct the library location
            if( oui != null && !oui.equals("")){
                srvm_lib_location.append(oui);
            }
            else{
                // The jar path becomes <oh>/oui/jlib/srvm.jar, or <oh>/oui/modules/srvm.jar on a
                // next-gen home; e.g. oh=/u01/oh on Unix gives /u01/oh/oui/jlib/srvm.jar.
                srvm_lib_location.append(oh);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            srvm_lib_location.append(File.separator);
            //check for NG oh while getting lib to be added
            srvm_lib_location.append(
                    (OPatchEnv.isNextGen()) ?
                            "modules" :
                            ("jlib")
            );
            srvm_lib_location.append(File.separator);
            srvm_lib_location.append("srvm.jar");
            // The entry is joined with the platform path separator: ';' on Windows, ':' elsewhere.
            if( isWindows ) {
                classpath += ";"+srvm_lib_location.toString();
            } else {
                classpath += ":"+srvm_lib_location.toString();
            }
            // The property is written back before updateClassPath and the jar loads run.
            prop.setProperty("java.class.path", classpath);

            OPatchOOPHelper.updateClassPath();
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());

        }
    }

    public static void loadCRSRelatedLibFiles( String oracleHomePath)
    {
        // Next-gen homes keep these jars under "modules", others under "jlib".
        String jlibLoc= oracleHomePath + File.separator + (OPatchEnv.isNextGen() ? "modules" : "jlib");
        String srvmasm = jlibLoc + File.separator + "srvmasm.jar";
        String srvmhas = jlibLoc + File.separator + "srvmhas.jar";
        String netcfg = jlibLoc + File.separator + "netcfg.jar";

        // Load jar file into opatch jvm
        try{
            // The jars are loaded before the class path property is extended, so if any load
            // throws, java.class.path is left unchanged.
            loadExternalLibFile(srvmasm);
            loadExternalLibFile(srvmhas);
            loadExternalLibFile(netcfg);
            OPatchOOPHelper.loadExternalLibs(srvmasm);
            OPatchOOPHelper.loadExternalLibs(srvmhas);
            OPatchOOPHelper.loadExternalLibs(netcfg);

            String classpath = System.getProperty("java.class.path");
            if (OPatchEnv.isWindows()) {
                classpath += ";"+srvmasm;
                classpath += ";"+srvmhas;
                classpath += ";"+netcfg;
            }
            else
            {
                classpath += ":"+srvmasm;
                classpath += ":"+srvmhas;
                classpath += ":"+netcfg;
            }
            System.setProperty( "java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();

        }catch(Exception e)
        {
            // Any failure is logged and rethrown unchecked with the original stack trace, so the
            // caller sees the first jar that failed.
            OLogger.printStackTrace(e);
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    public static void runLibraryRegeneration(PatchObject patchObject, String oracleHomePath, boolean isAutoRollback){
        // Regeneration runs only on next-gen homes without CUP support; otherwise this is a no-op.
        if(!OPatchEnv.isNextGen() || OPatchEnv.isCUPSupported()){
            return;
        }
        String sessionName = "";
        // regenerate now when the patch asks for it or when this is an auto rollback
        if(patchObject.shouldInvokeRegenerateLibrary() || isAutoRollback){
            StringBuffer ts = new StringBuffer("Start regenerating library files at ");
            OLogger.logTime(ts);

            sessionName = OPatchEnv.getSessionName();
            RegenerateLib rLib = null;
            // A null session name or any name other than "apply" takes the single-patch path; only
            // the exact name "apply" merges the recorded patches.
            if(sessionName == null || !sessionName.equals("apply")){
                ts = new StringBuffer("Patches proceed for library regeneration checking from rollback session are\n");
                ts.append("[");
                rLib = new RegenerateLib(patchObject, oracleHomePath); //construct List for rollback session
                // The logged list always ends with ", " before the bracket, e.g. "[12345, ]".
                ts.append(patchObject.getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);
            }
            else{
                // apply session: regenerate for the recorded patches plus the current one
                PatchObject[] arbPatches = OPatchEnv.getArbPatchObjectsForRLib();
                // One slot longer than the recorded patches, so the current patch goes last; e.g.
                // 2 recorded patches give an array of 3 with the current patch at index 2.
                PatchObject[] mergedPatches = new PatchObject[arbPatches.length+1];
                ts = new StringBuffer("Patches proceed for library regeneration checking from apply session are\n");
                ts.append("[");
                for(int i = 0; i < arbPatches.length; i++){
                    mergedPatches[i] = arbPatches[i];
                    ts.append(mergedPatches[i].getPatchID() + ", ");
                }
                mergedPatches[arbPatches.length]  = patchObject;
                ts.append(mergedPatches[arbPatches.length].getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);
                rLib = new RegenerateLib(mergedPatches, oracleHomePath);
            }
            try {
                rLib.regenerate();
            } catch (Throwable t){
                ts = new StringBuffer(t.getMessage());
                OLogger.logTime(ts);
                OLogger.printStackTrace(t);
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            ts = new StringBuffer("Finish regenerating library files at ");
            OLogger.logTime(ts);
        } else { // regeneration is delayed to the end of the session
            sessionName = OPatchEnv.getSessionName();
            StringBuffer ts = new StringBuffer("In ");
            ts.append("session " + sessionName + ": ");
            ts.append("library regeneration for patch " + patchObject.getPatchID() + " is delayed. It will be done in the end.");
            OLogger.logTime(ts);
        }
    }

    /**
     * Delayed pass for napply/nrollback, with the same guard as the single-patch overload; all
     * given patches are regenerated together in one RegenerateLib.
     */
    public static void runLibraryRegeneration(PatchObject[] patchObjects, String oracleHomePath){
        if(!OPatchEnv.isNextGen() || OPatchEnv.isCUPSupported()){
            return;
        }
        StringBuffer ts = new StringBuffer("Start the delayed library regeneration at ");
        OLogger.logTime(ts);
        RegenerateLib rLib = null;
        ts = new StringBuffer("Patches proceed for library regeneration checking from napply/nrollback session are\n");
        ts.append("[");
        for(int i = 0; i < patchObjects.length; i++){
            ts.append(patchObjects[i].getPatchID() + ", ");
        }
        ts.append("]");
        OLogger.logTime(ts);
        rLib = new RegenerateLib(patchObjects, oracleHomePath);
        try {
            rLib.regenerate();
        } catch (Throwable t) {
            ts = new StringBuffer(t.getMessage());
            OLogger.logTime(ts);
            OLogger.printStackTrace(t);
            RuntimeException re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        ts = new StringBuffer("Finish the delayed library regeneration at ");
        OLogger.logTime(ts);
    }

    /**
     * Only records <patch storage dir>/library_backup in OPatchEnv; no directory is created here.
     */
    public static void setupRLibBackupDir(String oracleHomePath, String cookedPatchID) {
        String patchStorageDir = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
        StringBuilder sb = new StringBuilder(patchStorageDir);
        sb.append(File.separator);
        sb.append("library_backup");
        OPatchEnv.setRLibBackupDir(sb.toString());
    }

    /**
     * CanWrite in HP platform requires specific API call, use this
     * helper to wrap up separate HP and non-HP canWrite implementation
     *
     * @param oracleHomePath the Oracle home used to look up the platform id
     * @param dst the path to check
     * @return true if dst is writable
     */
    public static boolean CanWrite(String oracleHomePath, Path dst) {
        IIPMReadServices readServices = null;
        try {
            // Failing to obtain read services is fatal for the write check.
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            OLogger.printlnOnLog("Throwable occured: " + t.getMessage());
            RuntimeException rt = new RuntimeException("Error in Load IIPMReadServices.", t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        int aruId = 0;
        try {
            aruId = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
        } catch (Throwable t) {
            aruId = 0; //didn't found aruId will go in no hp part
        }
        // HP platform ids
        if (aruId == 59
                || aruId == 2
                || aruId == 278
                || aruId == 197) {
            // On these ids the platform-specific check runs first and a false from it still falls
            // back to Files.isWritable, so the result is true if either check reports writable.
            boolean canWrite = OUIReplacer.canWriteForHpPlatform(dst.toAbsolutePath().toString());
            if (!canWrite)
                canWrite = Files.isWritable(dst);
            return canWrite;
        } else {
            return Files.isWritable(dst);
        }
    }

    /**
     * Helper method to check if a patch directory is in esys format or
     * not where esys could be paas and opatchauto supported exadata patchses
     *
     * @param loc the patch location
     * @return true if the patch holds a bundle.xml and is of type ENGSYSTEM
     */
    public static boolean checkIsEsysPatch(String loc) {
        // The console state at entry is kept so the finally block re-enables output only if this
        // method turned it off.
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        boolean hasBundle = false;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(loc);
        // An existing regular file is never a patch directory. A missing path goes on to the
        // listing, whose IOException is only logged, leaving hasBundle false.
        if (f != null && Files.exists(f) && !Files.isDirectory(f))
            return false;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
            for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                String entry = iterator.next().toString();
                // Any entry whose path string contains bundle.xml counts, and the scan does not
                // stop at the first match.
                if (entry.indexOf("bundle.xml") != -1)
                    hasBundle = true;
            }
        } catch (IOException ioe) {
            OLogger.debug(ioe.getMessage());
        }
        if (hasBundle) {
            try {
                if (!isConsoleOutputDisabled)
                    OLogger.disableConsoleOutput(true);
                // Console output stays muted while the factory parses the patch, so parsing
                // messages do not reach the console.
                PatchVariant pv = OPatchPatchFactory.getPatchInstance(loc);
                if (pv.getPatchType() != PatchType.ENGSYSTEM)
                    return false;
                return true;
            } catch (PatchPackageException ppe) {
                //ignore
            } catch (InvalidPatchPackageException ippe) {
                return false;
            } finally {
                //Re-Enable console output
                if (!isConsoleOutputDisabled)
                    OLogger.enableConsoleOutput(true);
            }
        }
        // Reached when no bundle.xml was found or a PatchPackageException was ignored.
        return false;
    }

    /**
     * Helper to check apply has composite or not
     *
     * @return true/false.
     */
    public static boolean checkApplyHasCompositePatch(String oracleHomePath) {
        //Check for the composite patches for apply.
        try {
            // True if any patch in the napply session is composite; an empty list gives false, and
            // any exception is rethrown unchecked.
            OneOffEntry[] patchesToApply = OPatchUtilHelper.getPatchesToApply(oracleHomePath, OPatchEnv.getNApplySessionName());
            for (OneOffEntry patchToApply : patchesToApply) {
                if (patchToApply.getIsComposite()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Holder of per-home data with getters only. The public constructor boxes nRb, so needRollback
     * is non-null there; only the private constructor leaves every field null.
     */
    public static class LocalInfo {

        private IIPMReadServices readServices = null;
        private PatchObject patchObject = null;
        private Boolean needRollback = null;
        private Rac.RacType racType = null;
        private RacProcessor.MinDowntimeNodeSelection selects = null;

        private LocalInfo() {
            super();
        }

        public LocalInfo(IIPMReadServices rs, PatchObject po, boolean nRb, Rac.RacType rt,
                         RacProcessor.MinDowntimeNodeSelection sel) {
            super();
            this.readServices = rs;
            this.patchObject = po;
            this.needRollback = nRb;
            this.racType = rt;
            this.selects = sel;
        }

        protected IIPMReadServices getReadServices() {
            return this.readServices;
        }

        protected PatchObject getPatchObject() {
            return this.patchObject;
        }

        protected Boolean getNeedRollbac() {
            return this.needRollback;
        }

        protected Rac.RacType getRacType() {
            return this.racType;
        }

        protected RacProcessor.MinDowntimeNodeSelection getSelection() {
            return this.selects;
        }
    }

    /**
     * Checks whether this is the first phase of a report run in CAS flow under OPatch SDK mode.
     *
     * @return true if report, CAS flow, SDK mode and phase one report all hold, otherwise false.
     */
    private static boolean isCASReportSDK() {
        // All four conditions must hold; the phase-one check is reached only in report, CAS flow
        // and SDK mode.
        return OPatchEnv.isReport() &&
                OPatchEnv.isCASFlow() &&
                OPatchEnv.isOPatchSDKMode() &&
                OUSession.isPhaseOneReport();
    }

    /**
     * Validate if current rollback order of normal/subset patches in the input array, is valid or not
     *
     * @param pObjs -- all patches whether patch type is normal(null) or subset
     * @return If the format is invalide, return false, otherwire, return true
     */
    public static boolean validateRollbackOrder(PatchObject[] pObjs) {
        // Invalid as soon as a later entry i reports isOverlay on an earlier entry's ID or
        // isSuperset of an earlier entry; e.g. [A, B] where B isSuperset(A) gives false. Arrays of
        // length 0 or 1 are valid. Every pair is checked, so the cost is O(n²).
        boolean isCorrect = true;
        for (int i = pObjs.length - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (pObjs[i].isOverlay(pObjs[j].getPatchID()) ||
                        pObjs[i].isSuperset(pObjs[j])) {
                    isCorrect = false;
                    return isCorrect;
                }
            }
        }
        return isCorrect;
    }

    /**
     * Return the active constituent id of the composite sub-patches in the list, only if
     * all of them share the same one; otherwise null
     */
    private static String hasOneComposite(List<PatchObject> pList) {
        if (pList == null) {
            return null;
        }

        // Only active sub-patches of composites are compared, ignoring case; e.g. "ABC" and "abc"
        // yield "ABC", "ABC" and "DEF" yield null, and a list with no composite yields null.
        final int size = pList.size();
        OLogger.justlog(OLogger.INFO, "size of PatchObject list: " + size);
        String activeId = null;

        for (int i = 0; i < size; i++) {
            PatchObject po = pList.get(i);
            if (po.getIsComposite()
                    && po.isActiveCompositeSubPatch()) {
                String temp = po.getPatchInventory().constituentActiveField;
                OLogger.justlog(OLogger.INFO, "Constituent id: " + temp);

                if (null == activeId) {
                    activeId = temp;
                } else if (activeId.compareToIgnoreCase(temp) != 0) {
                    activeId = null;
                    break;
                }
            }
        }

        return activeId;
    }

    /**
     * Check if input Patch Object is sub patch of input composite oneoff id
     */
    private static boolean isSubPatchOfComposite(PatchObject po, String activeConstituentId) {

        if ((po == null) ||
                (activeConstituentId == null)) {
            return false;
        }

        // This is a case-sensitive substring match, unlike the case-insensitive comparisons in the
        // neighbouring helpers.
        if (po.getIsComposite()) {
            String poActiveId = po.getPatchInventory().constituentActiveField;
            if (poActiveId.contains(activeConstituentId)) {
                OLogger.justlog(OLogger.INFO,
                        "Oneoff [" + po.getPatchID() +
                                "] is sub-patch of composite(s): " +
                                poActiveId);
                return true;
            }
        }

        return false;
    }

    private static int getIndexOfActivePatchInComposite(List<PatchObject> pList, String activeConstituentId) {

        if ((pList == null) ||
                (activeConstituentId == null)) {
            return -1;
        }

        final int size = pList.size();
        OLogger.justlog(OLogger.INFO,
                "getIndexOfActivePatchInComposite (size=" +
                        size +
                        ") - activeConstituent ID: " +
                        activeConstituentId);

        // Returns the first patch whose ID equals the constituent id ignoring case; null inputs or
        // no match give -1.
        for (int i = 0; i < size; i++) {
            PatchObject po = pList.get(i);
            String id = po.getPatchID();
            OLogger.justlog(OLogger.INFO, "PO id: " + id);
            if (id.compareToIgnoreCase(activeConstituentId) == 0) {
                return i;
            }
        }

        OLogger.justlog(OLogger.WARNING,
                "Found no match of active constituent id: " + activeConstituentId);
        return -1;
    }
}// OPatchSessionHelper
