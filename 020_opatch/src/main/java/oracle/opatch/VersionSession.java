/*
 * Implements the version check command: it works out which Oracle homes to inspect and the minimum
 * OPatch version they must have, reads the OPatch version inside each home's opatch.jar, and
 * prints passing and failing homes in aligned tables. process drives everything. The minimum
 * (version_v2c) and whether one was given (minVerSet) are static fields that process fills before
 * the print helpers read them. isGreaterDecimal is the comparison used both to classify homes and
 * to let QuickSort order each table. Any home below the minimum ends the run with error code 31
 * and a PrereqFailedException.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionSession extends OPatchSession implements Help{
  /**
   * Static, so it keeps its value across sessions in the same JVM; it becomes true once a minimum
   * comes from the command line or from patch metadata.
   */
  private static boolean minVerSet = false;

  /**
   * Minimum version each home must reach; it is set to "0.0.0.0.0" when no minimum is given, which
   * e.g. "12.2.0.1.5" exceeds at its first segment.
   */
  private static String version_v2c  = "";
  private static String fileSeparator = File.separator;


  protected VersionSession(String command, boolean readonly){
    super(command, readonly);
  }

    public boolean isReadOnly()
    {
        // Sets the inherited flag as a side effect, so this session reports itself read-only
        // whatever the constructor received.
        readOnly = true;
        return (readOnly==true);
    }

  public void process(String oracleHomePath) throws RuntimeException{
    RuntimeException re = null;
    String tmpOracleHome = oracleHomePath;
    try{
      OPatchStateManagerFactory.getInstance().setCurrentState("OPatch version check");
    
      boolean optAll = OPatchEnv.isVersionAll();
      boolean optOhs = false;
      String[] filterOhStrs = OPatchEnv.getVersionOhs();
    
      // Without -all and without explicit homes, the home the command runs against becomes the
      // only filter; if that is also null, neither option applies and process returns without
      // output.
      if(!optAll && (filterOhStrs  == null || filterOhStrs.length ==0) && !(oracleHomePath == null)) {
        filterOhStrs = new String[] { oracleHomePath };
      }
    
      if(filterOhStrs != null && filterOhStrs.length != 0) {
        optOhs = true;
      }
    
      if(!optAll && !optOhs)
        return;
    
      version_v2c = OPatchEnv.getVersionV2c();
    
      // An empty value means no minimum was requested on the command line; the zero version then
      // lets patch metadata supply one below.
      if(!version_v2c.equals(""))
        minVerSet = true;
      else
        version_v2c = "0.0.0.0.0";
    
      String patchloc = OPatchEnv.getPatchloc();
    
      // A patch location raises or replaces the minimum: a bundle.xml marks a GI bundle and the
      // highest sub-patch minimum wins, otherwise the single patch's minimum, when it declares one,
      // replaces version_v2c outright.
      if(!patchloc.equals("")) {
    
        boolean isGIPatch = false;
        try{
          Path patchTopLoc = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
          if (Files.exists(patchTopLoc)){
            DirectoryStream<Path> files = Files.newDirectoryStream(patchTopLoc);
    
            for(Path file : files) {
              if (!file.getFileName().toString().equals("bundle.xml"))
                continue;
    
              Document document = PatchObjectUtil.parseXMLFile(file);
              NodeList entityList = document.getElementsByTagName("entity");
    
              for (int j = 0; j < entityList.getLength(); j++){
                Node entity = entityList.item(j);
                // Each entity's first attribute is taken as the sub-patch directory under the
                // patch top; its declared minimum replaces version_v2c when equal or greater, so
                // the highest one wins.
                String bundleLoc = patchTopLoc + fileSeparator + entity.getAttributes().item(0).getNodeValue();
                PatchObject po = PatchObject.getInstance(bundleLoc);
                String poMinReqVer = po.getPatchInventory().getMinOPatchVersion();
                if(poMinReqVer!=null && !poMinReqVer.equals("") && isGreaterDecimal(poMinReqVer,version_v2c)!=-1) {
                  version_v2c = poMinReqVer;
                }
    
              }
              isGIPatch = true;
              break;
            }
            if(!isGIPatch) {
              //patch is not a GI patch
              PatchObject po = PatchObject.getInstance(patchloc);
              String poMinReqVer = po.getPatchInventory().getMinOPatchVersion();
              if(poMinReqVer==null || poMinReqVer.equals(""))
                poMinReqVer = version_v2c;
              version_v2c = poMinReqVer;
            }
    
            // Fails only when neither the command line nor the patch gave a minimum; past this
            // point an existing patch directory always leaves minVerSet true.
            if(!minVerSet && version_v2c.equals("0.0.0.0.0")) {
              OPatchStateManagerFactory.getInstance().setErrorCode(31);
              throw new PrereqFailedException(OLogger.getString("OUI-67734"));
            }
            minVerSet = true;
          }
        }
        catch(PrereqFailedException e){
          // The prerequisite failure passes through unchanged, while any other problem reading the
          // patch is wrapped with the patch location.
          throw e;
        }
        catch(Exception e){
          throw new RuntimeException(OLogger.getString("OUI-67100",
                                                       new Object[] { "OPatch", patchloc }), e);
        }
      }
    
      /************************************************************************/
      //goodVersionMap stores existing homes that meet the minimum version, with their version.
      Map goodVersionMap = new HashMap();
      Map ohDoNotExistMap = new HashMap();
      Map badVersionMap = new HashMap();
      Map opatchDoNotExistMap = new HashMap();
    
      ArrayList filterOhList = null;
      if(filterOhStrs != null) {
        filterOhList = new ArrayList();
        for(int i=0;i<filterOhStrs.length;i++) {
          filterOhList.add(filterOhStrs[i]);
        }
      }
    
      IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
      // If the inventory is already locked, this method neither locks nor releases it; the finally
      // block releases only a lock taken here.
      boolean isLocked = readServices.isLocked();
    
      try{
        if(!isLocked){
          readServices.lock(oracleHomePath);
        }
    
        OPatchSDK.OracleHome[] oracleHomes = readServices.getOracleHomes();
        int ohLength = 0;
        int index = 0;
        int ohSize = oracleHomes.length;
    
        if(filterOhList != null)
          ohSize += filterOhList.size();
    
        // Candidates are the inventory homes followed by the filter homes, so a filter home
        // missing from the inventory is still checked; e.g. 3 inventory homes and 2 filters give 5
        // slots.
        String[] preOracleHomes = new String[ohSize];
        for(;index<oracleHomes.length;index++) {
          preOracleHomes[index] = oracleHomes[index].getLocation();
        }
        for(;index<ohSize;index++) {
          preOracleHomes[index] = (String)filterOhList.get(index - oracleHomes.length);
        }
        for(int i=0;i<ohSize;i++)
        {
          String loc  = preOracleHomes[i];
    
          // With filters, inventory homes not named in them are dropped. A home listed in both
          // appears twice but lands on the same map key, so it is reported once.
          if(filterOhList!=null) {
            if(!filterOhList.contains(loc))
              continue;
          }
    
          // ohLength tracks the longest kept location, which sets the width of the Location column
          // in every table.
          if(ohLength<loc.length())
            ohLength = loc.length();
          // Remembered so the outer catch can name the home being processed when an unexpected
          // error occurs.
          tmpOracleHome = loc;
    
          Path OHFile = WrapperFactory.getNioServiceWrapper().getPath(loc);
          if (!Files.exists(OHFile)) {
            // the Oracle Home doesn't exist
            // store it
            ohDoNotExistMap.put(loc, "n/a");
          }
          else{
            // "n/a" means the home has no usable opatch.jar; other values are ranked against
            // version_v2c, with an equal version counting as good.
            String opatchVersion= retrieveSpecOPatchVersion(loc);
            if(opatchVersion.equals("n/a")) {
              opatchDoNotExistMap.put(loc, opatchVersion);
            } else if(isGreaterDecimal(opatchVersion,version_v2c)!=-1) {
              //The version meet the min requirement
              goodVersionMap.put(loc, opatchVersion);
            }
            else{
              //The version does not meet the requirement
              badVersionMap.put(loc, opatchVersion);
            }
          }
        }
    
        // Warnings go to the log first, then the passing table and then the failing table are
        // printed, and the error is raised only after all three outputs.
        printWarnMsgForVersionNotFound(ohDoNotExistMap, opatchDoNotExistMap, badVersionMap);
        sortAndPrintOPatchVersion(goodVersionMap, ohLength);
        printBadVersionOH(ohDoNotExistMap, opatchDoNotExistMap, badVersionMap, ohLength);
        if(badVersionMap.size()!=0) {
          OPatchStateManagerFactory.getInstance().setErrorCode(31);
          // The message depends on whether the minimum came from the command line or only from
          // patch metadata.
          if(OPatchEnv.getVersionV2c().equals(""))
            throw new PrereqFailedException(OLogger.getString("OUI-67731"));
          else
            throw new PrereqFailedException(OLogger.getString("OUI-67733"));
        }
        //if there are no any patches, the minimum OPatch version will be based on the version_v2c
        if(minVerSet) {
          OLogger.printlnres("OUI-67732");
        }
      }
      catch(RuntimeException e)
      {
        throw e;
      }catch(Throwable t){
        throw t;
      }finally{
        if(!isLocked){
          readServices.release();
        }
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }catch(Throwable t){
      // Checked throwables are logged with the current home and rethrown as a RuntimeException
      // that keeps the original stack trace.
      OLogger.error("OUI-67720",new Object[] {tmpOracleHome,"VersionSession::process()"});
      re = new RuntimeException(t.getMessage());
      re.setStackTrace(t.getStackTrace());
      throw re;
    }
  }

  private void printWarnMsgForVersionNotFound(Map ohDoNotExistMap, Map opatchDoNotExistMap, Map badVersionMap)
  {
    // Builds one warning for the log listing, each under its own heading, the homes that do not
    // exist, those lacking OPatch and those below version_v2c. Empty groups add nothing, but the
    // warning is written even when all three are empty.
    Object[] locArray1,locArray2,locArray3;
    StringBuffer buff = new StringBuffer("");
    if(ohDoNotExistMap.size()!=0) {
      locArray1 = new Object[ohDoNotExistMap.size()];
      locArray1 = (Object[]) ohDoNotExistMap.keySet().toArray();
      buff.append(OLogger.getString("OUI-67723"));
      for(int i=0;i<ohDoNotExistMap.size();i++) {
        buff.append((String)locArray1[i]);
        buff.append("\n");
      }
    }
    if(opatchDoNotExistMap.size()!=0) {
      locArray2 = new Object[opatchDoNotExistMap.size()];
      locArray2 = (Object[]) opatchDoNotExistMap.keySet().toArray();
      buff.append(OLogger.getString("OUI-67724"));
      for(int i=0;i<opatchDoNotExistMap.size();i++) {
        buff.append((String)locArray2[i]);
        buff.append("\n");
      }
    }
    if(badVersionMap.size()!=0) {
      locArray3 = new Object[badVersionMap.size()];
      locArray3 = (Object[]) badVersionMap.keySet().toArray();
      buff.append(OLogger.getString("OUI-67730", new Object[] { version_v2c }));
      for(int i=0;i<badVersionMap.size();i++) {
        buff.append((String)locArray3[i]);
        buff.append("\n");
      }
    }
    OLogger.printlnOnLog(OLogger.WARNING, buff.toString());
  }

  /**
   * Whether or not there is help information available.
   */
  public boolean helpPresent()
  {
    return true;
  }

  /**
   * Displays the help text for this session.
   */
  public void displayHelp()
  {
    // Prints version_help.txt from this class's resources line by line; if it cannot be read, a
    // message naming the file is printed instead.
    StringBuffer helpM = new StringBuffer("\n");

    String helpFile = "version_help.txt";

    try
    {
      InputStream is = this.getClass().getResourceAsStream(helpFile);

      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String thisLine = null;

      while ((thisLine = br.readLine()) != null)
      {
        helpM.append(thisLine);
        helpM.append("\n");
      }

      OLogger.println(helpM.toString());
    }
    catch (Exception e)
    {
      String msg = OLogger.getString("OUI-67108", new Object[] {helpFile});
      OLogger.println(msg);
    }
  }


  private static String retrieveSpecOPatchVersion(String oracleHome)
  {
    RuntimeException re = null;
    // Returns "n/a" when the home has no OPatch/jlib/opatch.jar or the jar has no entries.
    // Otherwise the version comes from the OPATCH_VERSION line of oracle/opatch/version.txt inside
    // the jar, parsed as in Version.getOPatchVersion. Unlike a missing jar, a read error is logged
    // with the home and rethrown as a RuntimeException.
    String opatchVersion = "n/a";
    JarFile opatchJarFile=null;
    JarEntry opatchJarEntry=null;
    BufferedReader br = null;

    String opatchJarFilePath=oracleHome+fileSeparator+"OPatch"+fileSeparator+"jlib"+fileSeparator+"opatch.jar";
    try
    {
      Path tmpFile = WrapperFactory.getNioServiceWrapper().getPath(opatchJarFilePath);
      if(!Files.exists(tmpFile))
      {
        return opatchVersion;
      }
      opatchJarFile =new JarFile(opatchJarFilePath);
      if(opatchJarFile.size()==0)
         return opatchVersion;

      String versionFilePath = "oracle/opatch/version.txt";
      opatchJarEntry = opatchJarFile.getJarEntry(versionFilePath);
      br= new BufferedReader(new InputStreamReader(opatchJarFile.getInputStream(opatchJarEntry)));
      String entry = null;
      while ((entry = br.readLine()) != null) //read till OPATCH_VERSION
      {
        if (entry.startsWith("OPATCH_VERSION"))
        {
           StringTokenizer st =  new StringTokenizer(entry, ":");
           if (!st.hasMoreTokens())
           {
              continue;
           }
           st.nextToken();
           if ( st.hasMoreTokens() )
           {
              opatchVersion = st.nextToken();
              opatchVersion = opatchVersion.trim();
              break;
           }
        }
      }
    }
    catch (Throwable t)
    {
      OLogger.error("OUI-67720",new Object[] {oracleHome,"VersionSession::retrieveSpecOPatchVersion()"});
      re = new RuntimeException(t.getMessage());
      re.setStackTrace(t.getStackTrace());
      throw re;
    }

      return opatchVersion;
  }

  private static void printBadVersionOH(Map ohDoNotExistMap, Map opatchDoNotExistMap, Map badVersionMap, int ohLength)
  {
    Object[] locArray1,locArray2,locArray3,versionArray3;
    StringBuffer buff = new StringBuffer("");
    int tmpGap1;
    try{
      // Nothing is printed when all three maps are empty.
      if(ohDoNotExistMap.size()!=0||opatchDoNotExistMap.size()!=0||badVersionMap.size()!=0) {
        locArray1 = new Object[ohDoNotExistMap.size()];
        locArray2 = new Object[opatchDoNotExistMap.size()];
        locArray3 = new Object[badVersionMap.size()];
        versionArray3 = new Object[badVersionMap.size()];
        locArray1 = (Object[]) ohDoNotExistMap.keySet().toArray();
        locArray2 = (Object[]) opatchDoNotExistMap.keySet().toArray();
        locArray3 = (Object[]) badVersionMap.keySet().toArray();
        versionArray3 = (Object[]) badVersionMap.values().toArray();
        // A HashMap's keySet and values iterate in the same order, so index i pairs a location
        // with its version; QuickSort keeps that pairing while ordering by version.
        if(badVersionMap.size()!=0)
          QuickSort(versionArray3,locArray3, 0, badVersionMap.size());

        int col1 =ohLength;
        int gap1 = 5;
        // "Location" is 8 characters, so padding it by col1+5-8 aligns the Version heading with
        // the row versions: with a longest location of 20, both begin at column 25.
        int headerGap = col1+gap1-8;
        if(badVersionMap.size()!=0) {
          buff.append(OLogger.getString("OUI-67730", new Object[] { version_v2c }));
          buff.append("Location"+OPatchEnv.getSpaceString(headerGap)+"Version\n");
        }
        for(int i=0;i<badVersionMap.size();i++) {
          buff.append((String)locArray3[i]);
          tmpGap1 = col1+gap1-((String)locArray3[i]).length();
          buff.append(OPatchEnv.getSpaceString(tmpGap1));
          buff.append((String)versionArray3[i]);
          buff.append("\n");
        }
        // Missing homes and homes without OPatch share one unsorted table, with "n/a" as their
        // version.
        if(ohDoNotExistMap.size()!=0||opatchDoNotExistMap.size()!=0){
          buff.append(OLogger.getString("OUI-67722"));
          buff.append("Location"+OPatchEnv.getSpaceString(headerGap)+"Version\n");
        }
        for(int i=0;i<ohDoNotExistMap.size();i++) {
          buff.append((String)locArray1[i]);
          tmpGap1 = col1+gap1-((String)locArray1[i]).length();
          buff.append(OPatchEnv.getSpaceString(tmpGap1));
          buff.append("n/a");
          buff.append("\n");
        }
        for(int i=0;i<opatchDoNotExistMap.size();i++) {
          buff.append((String)locArray2[i]);
          tmpGap1 = col1+gap1-((String)locArray2[i]).length();
          buff.append(OPatchEnv.getSpaceString(tmpGap1));
          buff.append("n/a");
          buff.append("\n");
        }
        OLogger.println(buff.toString());
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
  }


  private static void sortAndPrintOPatchVersion(Map goodVersionMap,int ohLength)
  {
    // The heading is built before the size check, but nothing is printed when no home qualified.
    StringBuffer buff = new StringBuffer(OLogger.getString("OUI-67721"));

    int mapSize = goodVersionMap.size();

    if(mapSize==0)
      return;

    try{
      Object[] locArray = new Object[mapSize];
      Object[] verArray = new Object[mapSize];

      locArray = (Object[]) goodVersionMap.keySet().toArray();
      verArray = (Object[]) goodVersionMap.values().toArray();

      QuickSort(verArray,locArray, 0, mapSize);

      int col1 =ohLength;
      int gap1 = 5;
      int headerGap = col1+gap1-8;
      int tmpGap1;
      buff.append("Location"+OPatchEnv.getSpaceString(headerGap)+"Version\n");
      for(int i=0;i<mapSize;i++) {
        buff.append((String)locArray[i]);
        tmpGap1 = col1+gap1-((String)locArray[i]).length();
        buff.append(OPatchEnv.getSpaceString(tmpGap1));
        buff.append((String)verArray[i]);
        buff.append("\n");
      }
      OLogger.println(buff.toString());
    }
    catch(RuntimeException e)
    {
      throw e;
    }
  }

  /**
   * Sorts pData[left..right) and applies the same swaps to sData, so the paired arrays stay
   * aligned; callers pass the array size as right. The first element is the pivot, i skips entries
   * greater than it and j skips smaller ones, so greater versions move ahead of the pivot and the
   * order runs from highest to lowest.
   */
  public static void QuickSort(Object[] pData, Object[] sData, int left, int right) {
    int i,j;
    String middle, temp, secMiddle;

    i = left;
    j = right;

    middle = (String)pData[left];
    secMiddle=(String)sData[left];

    do {
      while((++i < (right - 1)) && (isGreaterDecimal((String)pData[i], middle) == 1));
      while((--j > left) && (isGreaterDecimal((String)pData[j], middle) == -1));

      if (i >= j) break;

      temp = (String)pData[i];
      pData[i] = pData[j];
      pData[j] = temp;
      temp=(String)sData[i];
      sData[i]=sData[j];
      sData[j]=temp;
    } while(true);

    pData[left] = pData[j];
    pData[j] = middle;
    sData[left] = sData[j];
    sData[j] = secMiddle;

    if(left < j)
      QuickSort(pData, sData, left, j);

    if(right > i)
      QuickSort(pData, sData, i, right);

  }
  /**
   * @param firstDecimal A string of dimal. Fromat A.B.C
   * @param secondDecimal A string of dimal. Fromat D.E.F
   * @return -1 if the firstDecimal less than secondDecimal
   *          1 if the firstDecimal greater than secondDecimal
   *          0 if the firstDecimal equals secondDecimal.
   */
  public static int isGreaterDecimal(String firstDecimal, String secondDecimal)
  {
    // Null counts as empty, and an empty version ranks below any non-empty one; strings equal
    // after trimming compare as 0.
    if(firstDecimal==null)
      firstDecimal = "";
    if(secondDecimal==null)
      secondDecimal = "";
    if(firstDecimal.trim().equals(secondDecimal.trim()))
      return 0;
    if(firstDecimal.trim().equals(""))
      return -1;
    else if(secondDecimal.trim().equals(""))
      return 1;

    String firstNo = firstDecimal;
    String secondNo = secondDecimal;
    String[] firstNoParts = firstNo.split("\\.");
    String[] secondNoParts = secondNo.split("\\.");

    // Only the shared leading segments are compared. Each pair is left-padded with zeros to equal
    // length, so digit order matches numeric order: "10" against "9" becomes "10" against "09",
    // and the first version wins at the first digit.
    int length = (firstNoParts.length < secondNoParts.length) ? firstNoParts.length : secondNoParts.length ;

    for(int j = 0 ; j < length ; j++)
    {
      int firstIntLength = firstNoParts[j].length();
      int secondIntLength = secondNoParts[j].length();
      String zeroStr = getExtraZeroes(Math.abs(firstIntLength - secondIntLength));
      if(firstIntLength > secondIntLength)
      {
        secondNoParts[j] = zeroStr + secondNoParts[j];
      }
      else if(firstIntLength < secondIntLength)
      {
        firstNoParts[j] = zeroStr + firstNoParts[j];
      }
      for(int i=0;i<firstNoParts[j].length();i++)
      {
        char x = firstNoParts[j].charAt(i);
        char y = secondNoParts[j].charAt(i);

        // Characters are compared by their offset from '0', which orders digits numerically.
        int xInt = x-'0';
        int yInt = y-'0';
        if(xInt > yInt)
          return 1;
        else if(xInt < yInt )
          return -1;
      }
    }

    // When every shared segment matches, the version with more segments is greater, so "11.2"
    // ranks below "11.2.0".
    if(firstNoParts.length < secondNoParts.length)
      return -1;
    else if(firstNoParts.length > secondNoParts.length)
      return 1;
    return 0;
  }

  /**
   * Returns length zeros, or an empty string for zero.
   */
  private static String getExtraZeroes(int length) {
    String zeroStr = "";
    for(int i=0;i<length;i++)
      zeroStr = zeroStr+"0";
    return zeroStr;
  }
}
