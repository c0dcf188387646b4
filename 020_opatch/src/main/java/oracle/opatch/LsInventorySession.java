/*
 * Runs the lsinventory command: it loads the Oracle Home inventory through the IPM read services
 * and then prints the sections that the Rules class selects from the OPatchEnv options. process
 * takes the inventory lock only when it is not already held, and releases only a lock it took
 * itself. Output is copied into a file named from the home path and session name, through a
 * java.util.logging FileHandler that init attaches. That handler is muted around the checksum and
 * all-nodes sections and detached in a finally block. With the XML option the inventory goes to an
 * XML file instead, and the text sections are skipped.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Session for listing inventory contents; the shared logFileHandler field links init,
 * loadAndPrintInventory and its cleanup, so init must run before any section is printed.
 */
public class LsInventorySession extends OPatchSession {
    /**
     * Handler that copies INFO-level log output into the lsinventory output file; stays null when
     * logging is disabled or when creating it fails, and every later use checks for null.
     */
    private FileHandler logFileHandler = null;
    
    /**
     * Hands the name and read-only flag to OPatchSession unchanged.
     */
    protected LsInventorySession(String name, boolean readOnly) {
        super(name, readOnly);
    }

    /**
     * Sets the inherited flag to true before returning it, so this session always reports itself
     * read-only whatever the constructor received.
     */
    public boolean isReadOnly() {
        readOnly = true;
        return readOnly;
    }
    
    /**
     * Resolves the output file name, creates the file, and registers a FileHandler on it. Failures
     * in creating the file or the handler are only logged at debug level, so listing goes on
     * without a file copy.
     */
    public void init(String oracleHomePath) throws RuntimeException {
        StringBuffer buff = new StringBuffer("LsInventory::init()");                
        OLogger.debug(buff);
        
        RuntimeException re = null;        
        boolean ok = false;

        String sessionType = getSessionName();
        String outputFileName = "";

        try {
            // The name comes from OPatchACL.invokeOLogger with the home path and session name; an
            // IllegalAccessException here is rethrown as a RuntimeException with the same message
            // and stack trace.
            outputFileName = OPatchACL.invokeOLogger(this, "getOutputFileNameForLsInv", new Object[] {oracleHomePath, sessionType}).toString();
        } catch (IllegalAccessException e) {
            RuntimeException rte = new RuntimeException(e.getMessage());
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        }


        buff = new StringBuffer("LsInventorySession::init(): Creating an output file: ");
        buff.append(outputFileName);        
        OLogger.debug(buff);

	if (OPatchEnv.isLogDisabled() == false) { //only print output if output is enabled
		try {

            Path outputFile = WrapperFactory.getNioServiceWrapper().getPath(outputFileName);
            // createFile fails if the file already exists; that case lands in the catch below, and
            // the FileHandler is still opened on the same name.
            Files.createFile(outputFile);
            // Restricts the new file's permissions through OUIReplacer; any failure is swallowed
            // by the same catch.
            OUIReplacer.changePermission(outputFileName, 416);            
        } catch (Exception e) {
            buff = new StringBuffer("LsInventory can't/didn't create the output file: ");
            buff.append(outputFileName);        
            OLogger.debug(buff);
        }
        
        
        try {
            // FileHandler treats its argument as a pattern, so it opens the computed name as the
            // log target; records reach it only at INFO or above.
            logFileHandler = new FileHandler(outputFileName);
            logFileHandler.setFormatter(new LsInventoryFileFormatter());
            logFileHandler.setLevel(Level.INFO);
            // The handler is both recorded as the lsinventory handler and added to the logger, so
            // rmHandler can remove it later in loadAndPrintInventory.
            OPatchACL.invokeOLogger(this, "setLsInventoryFileHandler", new Object[] {logFileHandler});
            OPatchACL.invokeOLogger(this, "addHandler", new Object[] {logFileHandler});
        
            buff = new StringBuffer("Lsinventory Output file location : ");
            buff.append(outputFileName);
            OLogger.log(OLogger.INFO ,buff.toString());
        }
        catch (Exception e) {
            buff = new StringBuffer("LsInventory::init() failed");
            OLogger.debug(buff);            
        }
	} 
	else {
		// With logging disabled, logFileHandler is left as it was, so on a first call it stays
		// null and no file copy is made.
		System.out.println("Lsinventory Output is disabled.");
	}
    }
    

    
    /**
     * Returns the components whose ID contains a match for regExp anywhere, ignoring case, keeping
     * input order. For example, regExp "db" turns into the pattern (.*)(db)(.*), which matches the
     * ID "oracle.rdbms" and also "ORACLE.RDBMS". An empty input gives an empty array, and a
     * malformed expression makes Pattern.compile throw PatternSyntaxException.
     */
    protected InstalledComponent[] getMatchedComponent(InstalledComponent[] comps, String regExp) {
        InstalledComponent [] filteredComps = new InstalledComponent[0];
                                                                
        // match all with ID containing the regular expression ...
        ArrayList list = new ArrayList();
        StringBuffer buff = new StringBuffer();
            
        // Wrapping the expression in its own group makes an alternation such as "a|b" apply only
        // to the middle part, and the .* on each side lets matches() act like a substring search.
        buff.append("(.*)(");
        buff.append(regExp);
        buff.append(")(.*)");
        Pattern pattern = Pattern.compile(buff.toString(), Pattern.CASE_INSENSITIVE);
        for (int i =0; i < comps.length; i++) {
            InstalledComponent ic = comps[i];
            String ID = ic.getID();
            Matcher matcher = pattern.matcher(ID);
            if (matcher.matches()) {
                list.add(ic);
            }
        }
        // Copies the matches into an exactly sized array, since callers get an array rather than a
        // list.
        int len = list.size();
        filteredComps = new InstalledComponent[len];
        for (int i =0; i < len; i++) {
            InstalledComponent ic = (InstalledComponent)list.get(i);
            filteredComps[i] = ic;
        }
            
        return filteredComps;
    }

    /**
     * Reports when the inventory was last updated, taken as the last-modified time of
     * inventory/ContentsXML/comps.xml under the home, formatted as yyyy-MM-dd HH:mm:ss in UTC.
     */
    public static String getLastUpdateInv(String oracleHomePath) throws IllegalAccessException,Exception
    {
        StringBuffer errorMsg= new StringBuffer("OPatchSession::getLastUpdateInv");
        String strComps_xml,result;
        strComps_xml = oracleHomePath + File.separator + "inventory" + File.separator + "ContentsXML" + File.separator + "comps.xml";
        Path fileComps_xml = WrapperFactory.getNioServiceWrapper().getPath(strComps_xml);
        result = "";
        try
        {
            if(!Files.exists(fileComps_xml))
            {
                OLogger.debug("OPatchSession::getLastUpdateInv comps.xml file: " + fileComps_xml +
                        " does not exist");
                // A missing comps.xml is reported as IllegalAccessException whose message is the
                // method label, not as an I/O error.
                throw new IllegalAccessException(errorMsg.toString());
            }
            Date dt = new Date(Files.getLastModifiedTime(fileComps_xml).toMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Setting UTC makes the string the same on every machine, whatever the local time
            // zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = sdf.format(dt).toString();
            return result;
        }
        catch(Exception e)
        {
            // An IllegalAccessException is rethrown as a new exception with the same message, so
            // its stack trace starts here; any other exception propagates unchanged.
            if(e instanceof IllegalAccessException) {
                IllegalAccessException iae = (IllegalAccessException)e;
                throw new IllegalAccessException(iae.getMessage());
            } else
                throw e;
        }
    }

    
    /**
     * Makes sure the inventory is loaded and then prints it. RuntimeExceptions pass through
     * unchanged; any other Throwable is logged as OUI-67028 and rethrown as a RuntimeException
     * with the same message and stack trace.
     */
    public void process(String oracleHomePath) throws RuntimeException {
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        try {
            if (readServices.isInventoryLoaded() == false) {
                // Remembering whether the lock was already held lets the finally block release
                // only a lock this method took, and leaves a caller's own lock in place.
                boolean alreadyLocked  = readServices.isLocked();
                try {
                    if (alreadyLocked == false) {
                        readServices.lock(oracleHomePath);
                    }
                     readServices.loadInventory(oracleHomePath);
                
                }
                catch (Throwable ti) {
                    throw ti;
                }
                finally {
                    if (alreadyLocked == false) {
                        readServices.release();
                    }
                }
            }
            
            // Checked again because loading can finish without an error and still leave the
            // inventory unloaded; that case prints OUI-67121 instead of a listing.
            if (readServices.isInventoryLoaded() == false) {
                OLogger.printlnres("OUI-67121");
                
            }
            else {
                loadAndPrintInventory(oracleHomePath, readServices);
            }
        } 
        catch (RuntimeException e) {
            throw e;
        }       
        catch (Throwable t) {
            OLogger.error("OUI-67028", new Object[] {"LsInventorySession::process()"});
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
    }

    // components and patches are kept in locals rather than instance variables
    private void loadAndPrintInventory(
                                String oracleHomePath, 
                                IIPMReadServices readServices)
                               throws RuntimeException {
        // Defaults that stay in place when a later step is skipped or fails: no patches, no nodes,
        // and an empty home name.
        OneOffEntry[] oneOffs = new OneOffEntry[0];        
        String[] nodeList = new String[0];
        String oracleHomeName = "";
        RuntimeException re = null;  
        boolean isCRS = false;       
        
        StringBuffer buff = new StringBuffer("LsInventory::loadAndPrintInventory()");                
        OLogger.debug(buff);
        OLogger.debug(new StringBuffer("Retrieving inventory from Oracle Home..."));
        try {
            // Attaches the output-file handler first, so that every section printed below is also
            // written to the file.
            init(oracleHomePath);            

            boolean optPatchChecksum = OPatchEnv.isPatchChecksum();
            boolean allNodes = OPatchEnv.isAllNode();
            boolean optAll = OPatchEnv.isLsinv_all();
            boolean optXML = OPatchEnv.isLsinv_xml();
            boolean optMatch = OPatchEnv.isLsinv_match();
            boolean optInactive = OPatchEnv.isLsinv_inactive();
            boolean optPatch = OPatchEnv.isLsinv_patch();
            boolean optDetail = OPatchEnv.isLsinv_detail();
            boolean optBugsFixed = OPatchEnv.isSortByBugsFixed();
            boolean  optTrans = OPatchEnv.isTransPatch(); 
            
            
            // Rules turns the raw options into one flag per section; the flags below decide which
            // sections print, and in what order.
            boolean printHome = Rules.printHomes(optAll, optXML, optMatch, optPatch, optDetail);
            boolean printAllProduct = Rules.printAllProducts(optAll, optXML, optMatch, optPatch, optDetail);
            boolean printTopLevelProduct = Rules.printTopLevelProducts(optAll, optXML, optMatch, optPatch, optDetail);
            boolean printMatchedProduct = Rules.printMatchedProducts(optAll, optXML, optMatch, optPatch, optDetail);
            boolean printPatch = Rules.printOneOffs(optAll, optXML, optMatch, optPatch, optDetail, optBugsFixed, optTrans);
            boolean printDetail = Rules.printDetails(optAll, optXML, optMatch, optPatch, optDetail, optBugsFixed, optTrans);
            boolean printByBugsFixed = Rules.printByBugsFixed(optAll, optXML, optMatch, optPatch, optDetail, optBugsFixed); 
            boolean printLangPatches = Rules.printLangPatch(optAll, optXML, optMatch, optPatch, optDetail, optTrans);             
            // The checksum flag comes straight from the option and is the only section flag that
            // the all-nodes switch below does not clear.
            boolean printPatchChecksum = optPatchChecksum;
            // With all nodes requested, every local section is off, so output is limited to
            // machine info, checksums if asked for, RAC info and the per-node listing.
            if (allNodes) {
                printHome = false;
                printAllProduct = false;
                printTopLevelProduct = false;
                printMatchedProduct = false;
                printPatch = false;
                printDetail = false;                
                printByBugsFixed  = false;
                printLangPatches = false;
            }
            
        
            // The bugs-fixed and translation views are wider, so they get a longer separator; the
            // closing separator below repeats the same choice.
            if (optBugsFixed || optTrans) {        
                OLogger.println("------------------------------------------------------------------------------------------------------");
                           
            }
            else {          
                OLogger.println("--------------------------------------------------------------------------------");
            }
            Rules rules = new Rules();
            buff = new StringBuffer(rules.toString());            
            OLogger.debug(buff);

            OPatchSDK.OracleHome[] oracleHomes = new OPatchSDK.OracleHome[0];
            
            // The inactive option swaps the patch set used by every section below, including the
            // XML, bugs-fixed and checksum output.
            if (optInactive) {
                oneOffs = readServices.getInactivePatches(); 
            }
            else {
                oneOffs = readServices.getAllInstalledPatches();
            }        
            
            //
            //Print the different output based on the options
            //
            if (optXML) {
                // The XML branch writes one file and returns early; the finally block at the end
                // still detaches the log handler.
                OutputStream xmlOutputStream = null; 
                String xmlFile = OPatchEnv.getLsinv_xml_loc();
                boolean ok = true;
                try {
                    Path file = WrapperFactory.getNioServiceWrapper().getPath(xmlFile);
                    Path parentDir = file.getParent();
                    // getParent is null for a bare file name, and then the file goes in the
                    // working directory with no directory creation.
                    if (parentDir != null) {//parent maybe null if xmlFile is relative.
                        if( !Files.exists(parentDir)) { //create the parent if not exist
                            Files.createDirectories(parentDir);
                        }
                    }
                    xmlOutputStream = Files.newOutputStream(file);
                    InstalledComponent[] comps = readServices.getInstalledComponents();
                    String localNode = "";
                    if (nodeList != null && nodeList.length > 1) {
                        localNode = nodeList[0];
                    }            
                    LsInventoryToXML.process(xmlOutputStream, oracleHomeName, oracleHomePath, isCRS,  localNode, nodeList, 
                        comps, oneOffs, oracleHomes);
                }                
                catch (IOException e) {
                    // Only an IOException marks failure; other errors go to the outer catches,
                    // which report an inventory load failure instead.
                    ok = false;
                }
                finally {
                    // Flushing and closing happen whether or not writing succeeded, so a partly
                    // written file is still closed.
                    if (xmlOutputStream != null) {
                        xmlOutputStream.flush();
                        xmlOutputStream.close();
                    }
                }
                if (ok) {
                    System.out.println("\n\nGenerated xml file " + xmlFile + " from Oracle Home inventory shown above.");
                }
                else {
                    System.out.println("\n\nCannot generate " + xmlFile);
                }
                return;      
            }

            // Machine information prints before every other text section, in every mode that
            // reaches this point.
            LsInventoryPrinter.printLocalMachineInfo(readServices);
            
            //printoracle home
            if (printHome) {
                oracleHomes = readServices.getOracleHomes();
                LsInventoryPrinter.printListOfOracleHomes(oracleHomes);            
            }
                        
           
            
            //print top level product
            if (printTopLevelProduct) {
                InstalledComponent[] comps = null;
                // On NextGen homes the distribution list is preferred, falling back to the classic
                // top-level list when it returns null.
                if (OPatchEnv.isNextGen()) {
                    comps = readServices.getNextGenInstalledDistributions();
                    if(comps == null)
                      comps = readServices.getTopLevelInstalledComponents();
                }
                else {
                    comps = readServices.getTopLevelInstalledComponents();
                }
                String header = "";
                Integer len = new Integer(comps.length);
                header = OLogger.getString("OUI-67097", new Object[]{len});
                // The top-level section is skipped entirely when there are no components, whereas
                // the all-products section below prints its header even for zero.
                if(comps.length != 0) {
                LsInventoryPrinter.printInstalledComponents_ProdName_Version(comps, header, LsInventoryPrinter.ProductModelType.TOP_LEVEL_PRODUCT);                

                OLogger.println("");
                }
            }
            
            //print all components
            if (printAllProduct) {           
                InstalledComponent[] comps = null;
                if (OPatchEnv.isNextGen()) {
                    comps = readServices.getNextGenInstalledComponents();
                    if(comps == null)
                      comps = readServices.getInstalledComponents();
                 }
                 else
                 {
                    comps = readServices.getInstalledComponents();
                 }

                Integer len = new Integer(comps.length);
                String header = OLogger.getString("OUI-67130", new Object[] {len});
                LsInventoryPrinter.printInstalledComponents_ProdName_Version(comps, header, LsInventoryPrinter.ProductModelType.INSTALLED_PRODUCT);          

                // Detail mode on a NextGen home adds the OUI-67739 message after the component
                // list.
                if(optDetail && OPatchEnv.isNextGen()) {
                   String listCompsNgoui = OLogger.getString("OUI-67739");
                   OLogger.println(listCompsNgoui);
                }

                OLogger.println("");
                
            }

            //print components matched with a quoted string
            if (printMatchedProduct) {
                String regExp = OPatchEnv.getLsInvRegExpression();
                InstalledComponent[] comps = readServices.getInstalledComponents();
                // Filters the full component list with the user's expression; see
                // getMatchedComponent for how it matches.
                comps = getMatchedComponent(comps, regExp);
                LsInventoryPrinter.printMatchedInstalledComponents_ProdID_Version_Name(regExp, comps);
                
                OLogger.println("");
            }
                        
            if (printPatch) {
                OPatchEnv.isLsinv_detail();         
                // In inactive mode the printer gets both the inactive patches and the installed
                // ones, so it can compare the two lists.
                if (optInactive) {
                    OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
                    LsInventoryPrinter.printInactivePatches("ORACLE_HOME", oneOffs, installedOneOffs, printDetail);
                }
                else {
                    LsInventoryPrinter.printInstalledPatches("ORACLE_HOME", oneOffs, printDetail, oracleHomePath);
                }
            }
            
            if (printByBugsFixed) {
                String oracleHome = OPatchEnv.getOracleHome();
                LsInventoryPrinter.printBugsFixedByPatches(oracleHome, oneOffs);
            }
            
            // Translation patches are always read fresh as installed and inactive lists,
            // independent of the inactive option that chose oneOffs.
            if (printLangPatches) {
                 String oracleHome = OPatchEnv.getOracleHome();
                 OneOffEntry[] installedPatches = readServices.getInstalledPatches();
                 OneOffEntry[] inactivePatches = readServices.getInactivePatches();
                 LsInventoryPrinter.printTranslationPatches(oracleHome, installedPatches, inactivePatches);
            }

            if (printPatchChecksum) {
                 String oracleHome = OPatchEnv.getOracleHome();
                 // Setting the handler to OFF keeps the checksum lines out of the output file; the
                 // level is set back to INFO right after.
                 if (logFileHandler != null) {
                     logFileHandler.setLevel(Level.OFF);
                 }
                 LsInventoryPrinter.printPatchAndChecksum(oracleHome, oneOffs);
                 if (logFileHandler != null) {
                     logFileHandler.setLevel(Level.INFO);
                 }
            }
               
            // The home name and CRS flag are read only after all text sections, so the XML branch
            // above still sees their empty defaults.
            oracleHomeName = readServices.getOracleHomeName(); 
            isCRS = readServices.isCRSHome();

            OLogger.println("");

            try {
                // A RuntimeException while probing RAC details is ignored, leaving nodeList empty,
                // so a single-instance home still finishes its listing.
                nodeList = probeAndPrintRACInfo(readServices);
            }
            catch (RuntimeException e) {}


            //printout info for all nodes
            if (allNodes) {
                try {
                    if (logFileHandler != null) {
                        // The per-node listing is kept out of the output file in the same way as
                        // the checksum section.
                        logFileHandler.setLevel(Level.OFF);
                    }
                    printAllNodesInfo(OPatchEnv.getOracleHome(), readServices);
                    if (logFileHandler != null) {
                        logFileHandler.setLevel(Level.INFO);
                    }
                }
                catch (RuntimeException e) {
                    throw e;
                }
            }    
            if (optBugsFixed || optTrans) {            
                OLogger.println("------------------------------------------------------------------------------------------------------");
            }
            else {
                OLogger.println("--------------------------------------------------------------------------------");
            }
        } 
        catch (SecurityException e) {   
            buff = new StringBuffer("OPatch cannot load inventory for the given Oracle Home."
                    + "\n");                    
            buff.append("Possible causes are:" + "\n");
            buff.append("  Oracle Home path does not match with entry in inventory.xml" + "\n");
            buff.append("  Oracle Home was installed with -invPtrLoc option");
            OLogger.error("OUI-67028", new Object[] {buff.toString()});
            re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch (IllegalArgumentException e) {         
            buff = new StringBuffer("OPatch cannot load inventory for the given Oracle Home."
                + "\n");      
            buff.append("Possible causes are:" + "\n");
            buff.append("   ORACLE_HOME/oui/jlib does not exist" + "\n");        
            buff.append("   One of the required libraries is missing");
            OLogger.error("OUI-67028", new Object[] {buff.toString()});        
            re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch (NullPointerException e) {
            buff = new StringBuffer("OPatch cannot load inventory for the given Oracle Home."
                                    + "\n");
            buff.append("Possible causes are:" + "\n");
            buff.append("   Oracle Home dir. path does not exist in Central Inventory" + "\n");
            buff.append("   Oracle Home is a symbolic link" + "\n"); 
            buff.append("   Oracle Home inventory is corrupted");
            OLogger.error("OUI-67028", new Object[] {buff.toString()});
            re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;            
        }
        catch (Throwable t) {
            OLogger.println("\n");
            OLogger.error("OUI-67028", new Object[] {"OPatch cannot load inventory for the given Oracle Home."
                    + "\n"});
            re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;            
        }
        finally {
            // Runs on success, on the XML early return and on every error, so the handler never
            // stays attached after a listing; it is muted first so nothing more reaches the file.
            if (logFileHandler != null) {          
                logFileHandler.setLevel(Level.OFF);
                try {
                    OPatchACL.invokeOLogger(this, "rmHandler", new Object[] {logFileHandler});
                }
                catch (IllegalAccessException e) {
                    RuntimeException rte = new RuntimeException(e.getMessage());
                    rte.setStackTrace(e.getStackTrace());
                    throw rte;
                }
            }
        }
        buff = new StringBuffer("LsInventory::getInstance() returns");                
        OLogger.debug(buff);        
    }
        
    // get the RAC (Real Application Cluster) information and print them out
    // return the nodeList
    protected static String[] probeAndPrintRACInfo(IIPMReadServices readServices) throws RuntimeException  {
        LsInventoryRacInfo lsInventoryRacInfo = OPatchExternalFactory.getLsInventoryRacInfo(null); 
        return (lsInventoryRacInfo.probeAndPrintRACInfo(readServices));                 
    } 

    
    // print out information about the remote nodes in a RAC environment 
    protected static void printAllNodesInfo(
                                            String oracleHomePath, 
                                            IIPMReadServices readServices)
                                throws RuntimeException {
       LsInventoryRacInfo lsInventoryRacInfo = OPatchExternalFactory.getLsInventoryRacInfo(oracleHomePath); 
       lsInventoryRacInfo.printAllNodesInfo(oracleHomePath, readServices);                        
    }
    
    // help is always available for this session
    public boolean helpPresent() {
        return true;
    }

    // display help when needed
    public void displayHelp() {
        // The help text starts with a blank line, and each resource line ends with a newline.
        StringBuffer helpM = new StringBuffer("\n");
        String thisLine;
        String helpFile = "";
    
        helpFile = "lsinv_help.txt";
        try{
            // The name is resolved relative to this class's package. A missing resource gives a
            // null stream, the reader then fails, and the catch prints OUI-67108 naming the file.
            InputStream is = this.getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((thisLine = br.readLine()) != null) {
                  helpM.append(thisLine);
                  helpM.append("\n");
            }
            OLogger.println(helpM.toString());
        } catch(Exception e) {
            String msg = OLogger.getString("OUI-67108", new Object[] {helpFile});
            OLogger.println(msg);
        }

    }
    
    /**
     * Returns the SHA-256 digest of the whole file as text from PatchAction.getHex, reading it in
     * 4096-byte chunks. An empty file gives the digest of empty input, and an unreadable file
     * throws IOException from newInputStream or read.
     */
    public static String getCheckSum(Path file) throws IOException {
        InputStream in = Files.newInputStream(file);       
        int len = 0;
        MessageDigest md = null;
        byte[] buffer = new byte[4096];
        
        try {
            md = MessageDigest.getInstance( "SHA-256" );
        } 
        catch (NoSuchAlgorithmException e) {
            StringBuffer msg = new StringBuffer("LsInventorySession::getCheckSum() failed: ");
            msg.append(e.getMessage());
            RuntimeException re = new RuntimeException(msg.toString());
            re.setStackTrace(e.getStackTrace());
            // The stream is closed before the RuntimeException is thrown, because this path leaves
            // before the read loop.
            in.close();
            throw re;
        }
        
        // read returns -1 only at end of file, so the test >= 0 keeps every chunk, including a
        // short last one.
        while ( (len = in.read(buffer)) >= 0) {
            md.update(buffer, 0, len);
        }
        byte[] b = md.digest();
        in.close();        
        return (PatchAction.getHex(b));
    }    

    
    /**
     * Standalone entry point that runs the lsinventory session on a fixed home path with debug on.
     * The path assigned last is the one that is used.
     */
    public static void main(String[] args) {
        String oracleHomePath = "C:\\oracle\\product\\10.1.0\\Db_1";
        String patchLocation = "U:\\OPatch\\Code\\OPatch\\0118481";
        LsInventorySession session = OPatchSession.LSINVENTORY;        
        String patchID = "0118483";

        if (!OPatchEnv.isWindows()) {
            oracleHomePath = "/private/dev_local/home10.1.0.2";
            patchLocation = "/private/devuser/OPatch/Code/OPatch/0118483";
            patchID="0118483";
        }
        
        oracleHomePath = "/u0a/share/dev/db_dev3";
        
        OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);
        
        String sessionType = session.getSessionName();
        try {
            // Prints where the output file will be, using the same name lookup as init.
            String fileName = OPatchACL.invokeOLogger(session, "getOutputFileNameForLsInv", new Object[] {oracleHomePath, sessionType}).toString();
            System.out.println("LsInventory, if succeeds, will write output to " + fileName);
       
            StringBuffer ouiLoc = new StringBuffer(oracleHomePath);
            ouiLoc.append(File.separator);
            ouiLoc.append("oui");
            // Points the OUI location at the oui directory under the home before processing.
            OPatchEnv.setOUILocation(oracleHomePath, ouiLoc.toString());
            OPatchACL.invokeOLogger(session, "setDebug", new Object[] {true});
 
            session.process(oracleHomePath);
            System.out.println("LsInventorySession::main() done");
            // The process exits with status 1 even after a successful run, and an
            // IllegalAccessException from the setup calls is ignored.
            OPatch.exit(1);
        }
        catch (IllegalAccessException e) {
        }
    }
}
