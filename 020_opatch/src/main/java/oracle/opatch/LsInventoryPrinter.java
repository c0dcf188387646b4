/*
 * Builds human-readable patch and component inventory reports and sends them through OLogger,
 * mostly with OLogger.println, sometimes only to the log. Every print method takes an array of
 * OneOffEntry or InstalledComponent, sorts it in place, and builds each entry in a StringBuffer.
 * Columns are padded with spaces to fixed widths and long ID lists are wrapped near 80 characters.
 * The installed and inactive patch listings end with text from getPortalInventoryStr, which runs
 * an external script using settings from OPatchEnv. printPatchAndChecksum attaches FileHandlers
 * through OPatchACL.invokeOLogger so that printInstalledPatches output also reaches a file, and
 * detaches them afterward. All working state is local to each call.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchactions.portalAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.wrappers.WrapperFactory;

//class to call OLogger methods for printing Ls Inventory Information
public class LsInventoryPrinter
{
    /**
     * Only code inside this class can create instances; printPatchAndChecksum passes one to
     * OPatchACL.invokeOLogger as the calling object.
     */
    private LsInventoryPrinter() {}

    /**
     * Chooses where component listings go. Only INSTALLED_PRODUCT changes behavior, and only in
     * next-gen mode (OPatchEnv.isNextGen): there the header, the rows printed with code 1, and the
     * total go to the log alone instead of through println.
     */
    public static enum ProductModelType {
		TOP_LEVEL_PRODUCT,
		INSTALLED_PRODUCT,
		MATCHED_PRODUCT,
	}

    /**
     * Writes two report files whose names come from getOutputFileNameForLsInvAllNodes.
     * patch_info.log gets the non-detail printInstalledPatches listing for the given home.
     * checksum_info.log gets the size of bin/oracle under that home on one line and its checksum
     * on the next. A null array throws NullPointerException. If a file name cannot be resolved or
     * the first handler cannot be set up, the method returns without throwing.
     */
    protected static void printPatchAndChecksum(String oracleHomePath,
                                                OneOffEntry[] oneOffs)
    throws NullPointerException {

        // Used only to build the message for the null-argument case.
        StringBuffer buff = null;

        // These two parts are joined under the home path as home + separator + "bin" + separator +
        // "oracle" to locate the binary whose size and checksum are reported.
        String oracleName = "oracle";
        String binaryDir ="bin";

        // Each handler is attached to the logger only while its file is being written, then closed
        // and removed so later output no longer reaches that file.
        FileHandler infoLogFh = null;
        FileHandler checkSumLogFh = null;

        if (oneOffs==null)
        {
          buff = new StringBuffer("Array of OneOffEntry is null");
          OLogger.debug(buff);
          throw new NullPointerException(buff.toString());
        }

        String patchLogFile, checkSumLogFile;
        // Passed as the caller to every OPatchACL.invokeOLogger call, which takes an OLogger
        // method name and an argument array.
        LsInventoryPrinter printer = new LsInventoryPrinter();

        try{
          String fileName = "patch_info.log";
          // The plain file name is turned into a full output path that depends on the home path.
          patchLogFile = (OPatchACL.invokeOLogger( printer, "getOutputFileNameForLsInvAllNodes", new Object[]{ oracleHomePath,fileName })).toString();

          fileName = "checksum_info.log";
          checkSumLogFile = (OPatchACL.invokeOLogger( printer, "getOutputFileNameForLsInvAllNodes", new Object[]{ oracleHomePath,fileName})).toString();

        }
        catch(IllegalAccessException e){
            // Without both output paths nothing is written, and the caller gets no exception.
            return;
        }

        Path patchOutputFile = WrapperFactory.getNioServiceWrapper().getPath(patchLogFile);
        Path checkSumOutputFile = WrapperFactory.getNioServiceWrapper().getPath(checkSumLogFile);

        boolean patchFileOk = true;
        boolean checkSumFileOk = true;

        try{
            // Existing files from an earlier run are removed first so each run starts with fresh
            // files. A delete failure is only logged at debug level.
            Files.deleteIfExists(patchOutputFile);
        }catch(IOException e){
          OLogger.debug(e.getMessage());
        }

        try{
          Files.deleteIfExists(checkSumOutputFile);
        }catch(IOException e){
          OLogger.debug(e.getMessage());
        }

        try{
          // createFile fails if the file already exists or the directory cannot be written. That
          // case is only recorded in the flag, and the FileHandler below is still attempted.
          Files.createFile(patchOutputFile);
        }catch(IOException e){
          patchFileOk = false;
        }

        try{
          Files.createFile(checkSumOutputFile);
        }catch(IOException e){
          checkSumFileOk = false;
        }

        try
        {
          // The FileHandler opens the patch file, formats records with LsInventoryFileFormatter,
          // and accepts INFO and above. Once addHandler has run, every OLogger.println record also
          // reaches this file.
          infoLogFh = new FileHandler(patchLogFile);
          infoLogFh.setFormatter(new LsInventoryFileFormatter());
          infoLogFh.setLevel(Level.INFO);
          OPatchACL.invokeOLogger(printer,"addHandler",new Object[]{infoLogFh});

        }
        catch(Exception e)
        {
          try{
              // On any setup failure the handler is detached (it may still be null if its
              // constructor threw) and the patch file is deleted before returning. The checksum
              // file created above stays in place.
              OPatchACL.invokeOLogger(printer,"rmHandler",new Object[]{infoLogFh});
          }
          catch(IllegalAccessException ii){
              OLogger.printStackTrace(ii);
          }

          try{
            Files.deleteIfExists(patchOutputFile);
          }catch(IOException ie){
            OLogger.debug(ie.getMessage());
          }
          return;
        }

        // The literal "ORACLE_HOME" becomes printInstalledPatches' oracleHomePath, which it uses
        // for file maps and CopyAction parent paths. The real path goes in as OHPath, which it
        // uses for composite-patch lookups. With detail false, only the summary lines are printed.
        printInstalledPatches("ORACLE_HOME", oneOffs, false, oracleHomePath);

        try{
          // The handler's level is turned off and the handler closed before it is removed, so no
          // further records reach patch_info.log and buffered output is flushed.
          infoLogFh.setLevel(Level.OFF);
          infoLogFh.close();
          OPatchACL.invokeOLogger(printer,"rmHandler",new Object[]{infoLogFh});

          StringBuffer binaryLocation = new StringBuffer(oracleHomePath);
          binaryLocation.append(File.separator);
          binaryLocation.append(binaryDir);
          binaryLocation.append(File.separator);
          binaryLocation.append(oracleName);
          Path binaryFile = WrapperFactory.getNioServiceWrapper().getPath(binaryLocation.toString());

          try{
            // A second handler, set up the same way, is attached for checksum_info.log.
            checkSumLogFh = new FileHandler(checkSumLogFile);
            checkSumLogFh.setFormatter(new LsInventoryFileFormatter());
            checkSumLogFh.setLevel(Level.INFO);
            OPatchACL.invokeOLogger(printer,"addHandler",new Object[]{checkSumLogFh});
          }catch(IOException e){
            // If the checksum handler cannot open its file, it is detached and the file deleted.
            // patch_info.log is already complete at this point, so only the checksum report is
            // lost.
            OPatchACL.invokeOLogger(printer,"rmHandler",new Object[]{checkSumLogFh});

            try{
              Files.deleteIfExists(checkSumOutputFile);
            }catch(IOException ie){
              OLogger.debug(e.getMessage());
            }
            return;
          }

          // When bin/oracle does not exist, the size line is skipped and the checksum line below
          // stays "-1".
          if (!Files.exists(binaryFile)){
            OLogger.justlog(OLogger.INFO,"No binary information present here : " + binaryLocation.toString());
          }else{
            // The logger's file level is set to Level.OFF's int value while the size and checksum
            // lines are written, and set back to INFO once they are done.
            OPatchACL.invokeOLogger(printer,"setLogFileLevel",new Object[]{Level.OFF.intValue()});

            // Stays 0 if Files.size fails, so a size line is still written.
            long size = 0;
            try{
              size = Files.size(binaryFile);
            }catch(IOException e){
              OLogger.debug(e.getMessage());
            }

            // Size comes first, then the checksum on the next line; each value is written as its
            // own record with a trailing newline.
            OLogger.justlog(Level.INFO.intValue(), size+"\n");
          }

          // Reported as-is when the binary is missing or the checksum computation fails.
          String checkSum = "-1";

          try{
            if ( Files.exists(binaryFile) ){
              checkSum = LsInventorySession.getCheckSum(binaryFile);
            }
          }
          catch(IOException e){

            // A checksum failure deletes the checksum file but does not return. The "-1" line, the
            // level reset, and the handler teardown below still run.
            try{
              Files.deleteIfExists(checkSumOutputFile);
            }catch(IOException ie){
              OLogger.debug(e.getMessage());
            }

          }

          OLogger.justlog(Level.INFO.intValue(), checkSum+"\n");
          OPatchACL.invokeOLogger(printer,"setLogFileLevel",new Object[]{Level.INFO.intValue()});

          // The handler is turned off, closed and removed in the same order as for the patch file.
          checkSumLogFh.setLevel(Level.OFF);
          checkSumLogFh.close();
          OPatchACL.invokeOLogger(printer,"rmHandler",new Object[]{checkSumLogFh});

        }catch(IllegalAccessException e){
          // An IllegalAccessException from any invokeOLogger call in this block is printed and
          // swallowed, so the caller never sees it.
          OLogger.printStackTrace(e);
        }

    }

    /**
     * Returns extra repository text for the patch listings, or "" when any of schema, connect
     * string or password is missing. It builds a command of tool path, -showlog (detail) or -show,
     * and -s, -p and -c options, then runs it in the tool's run directory. In detail mode the
     * result is the script output from its second "BugNum" onward. Otherwise the result lists each
     * output line that is made only of digits.
     */
    private static String getPortalInventoryStr(boolean detail)
    {
            String ptlConnect = OPatchEnv.getPtlConnect();
            String ptlSchema = OPatchEnv.getPtlSchema();
            String ptlPassword = OPatchEnv.getPtlPassword();

            // 1) if detail is true, return buff
            // 2) if detail is false,
            //      (2.a) print No Patch
            //                     Or
            //      (2.b) print Patch count, uniquePatchId_1, ....,uniquePatchId_n
            if (ptlSchema == null || ptlSchema.equals("")) return "";
            // Each of the three settings is required; if any is missing the report has no
            // repository section and no command is run.
            if (ptlConnect == null || ptlConnect.equals("")) return "";
            if (ptlPassword == null || ptlPassword.equals("")) return "";

            StringBuffer buff = new StringBuffer("");
            StringBuffer runCmd = new StringBuffer();
            SystemCall.ExecReturn ret = null;
            String ptlPatchLoc = "";
            try {
                // If the tool location cannot be determined, a fixed explanatory message is
                // returned instead of failing the whole listing. The exception goes to the log.
                ptlPatchLoc = OPatchSessionHelper.getPtlToolLocation();
                runCmd.append(ptlPatchLoc);
            }
            catch (Exception e) {
                // ptlpatch.csh file is not accessible
                OLogger.printStackTrace(e);
                buff = new StringBuffer("\n'ptlpatch.csh' file could not be accessed to get portal repository");
                buff.append("\ninventory details. Please refer log file.");
                return buff.toString();
            }

            runCmd.append(" ");

            if (detail)
                runCmd.append("-showlog");
            else
                runCmd.append("-show");
            runCmd.append(" -s ");
            runCmd.append(ptlSchema);
            runCmd.append(" -p ");
            runCmd.append(ptlPassword);
            runCmd.append(" -c ");
            runCmd.append(ptlConnect);

            // The run directory is derived from the tool location, so the script runs next to its
            // own files.
            String runDir = portalAction.getRunDirectory(ptlPatchLoc);
            // The whole command line goes in one array element, so the shell (csh or cmd) is what
            // splits it into arguments.
            String[] cmd = new String[1];
            if (!OPatchEnv.isWindows())
            {
                String cshLoc = portalAction.getCshLocation(ptlPatchLoc);

                // On non-Windows systems the script is run by the csh interpreter found for the
                // tool location.
                cmd[0] = cshLoc + " " + runCmd.toString();
                ret = SystemCall.runtimeExec(cmd,runDir);
            }
            else {
                // On Windows, cmd /C runs the command, with the command string wrapped in quotes.
                cmd[0] = "cmd /C \""+runCmd.toString()+"\"";
                ret = SystemCall.runtimeExec(cmd,runDir);
            }

            // When the run fails, both the normal and the error output go to the log, and only a
            // short pointer to the log is returned for the report.
            if (ret.isOK() == false) {
                buff = new StringBuffer("\nNot able to connect to Portal Repository. Please refer log file.");
                // Put the messages from the ptlpatch on Log
                OLogger.printlnOnLog(OLogger.INFO,ret.getNormalMessage());
                OLogger.printlnOnLog(OLogger.INFO,ret.getErrorMessage());
                return buff.toString();
            }
            // Put the message from the ptlpatch on Log
            String patchInfo = ret.getNormalMessage();
            // The full script output always goes to the log first, whatever part of it ends up in
            // the report.
            OLogger.printlnOnLog(OLogger.INFO,patchInfo);
            // Handle "Portal Repository inventory details : show (detail) should print here.

            if (detail) {
                // Detail mode needs two occurrences of "BugNum", and the report takes everything
                // from the second one onward. For example, output with a "BugNum" banner followed
                // by a "BugNum" table header yields the table. With zero or one occurrence a
                // failure message is returned.
                int index = patchInfo.indexOf("BugNum");
                if (index == -1) {
                    buff = new StringBuffer("\nNot able to show Portal Repository details. Please");
                    buff.append(" refer log file.");
                    return buff.toString();
                }
                int nextIndex = patchInfo.indexOf("BugNum",index+1);
                if (nextIndex == -1) {
                    buff = new StringBuffer("\nNot able to show Portal Repository details. Please");
                    buff.append(" refer log file.");
                    return buff.toString();
                }
                String myInvDetail = patchInfo.substring(nextIndex);
                buff = new StringBuffer(OLogger.getString("OUI-67278"));
                buff.append("    ");
                buff.append(myInvDetail);
                return buff.toString();
            }
            else {
                boolean isPatch = false;
                // Summary mode keeps only trimmed lines that match [0-9]+ in full, since matches()
                // tests the whole string. A line "  1234567 " adds "1234567" on its own indented
                // line, while "Patch 12" is ignored.
                String[] parts = patchInfo.split("\n");
                Pattern p = Pattern.compile("[0-9]+");
                Matcher m = null;
                buff = new StringBuffer(OLogger.getString("OUI-67276"));
                for (int i = 0; (parts != null) && i < parts.length; i++) {
                    String x = parts[i].trim();
                    m = p.matcher(x);
                    if (m.matches()) {
                        buff.append("\n" );
                        buff.append("   " );
                        buff.append(x);
                        isPatch = true;
                    }
                }
                // If no line was purely numeric, the OUI-67276 heading is replaced by the
                // OUI-67277 message.
                if (isPatch == false) {
                    buff = new StringBuffer(OLogger.getString("OUI-67277"));
                }
                return buff.toString();
            }
    }

    /**
     * Prints a five-column table of translation patches and their base patches. Installed and
     * inactive entries are merged into one array and sorted. getBaseTransRelationship then pairs
     * translation patches with base patches, and each pair is printed as one padded row. Each
     * column's cell is padded to its column width plus the gap that follows, and a value longer
     * than that gets no padding, so later columns shift right.
     */
    protected static void printTranslationPatches(String oracleHomePath,
                                                  OneOffEntry[] installedOneOffs,
                                                  OneOffEntry[] inactiveOneOffs)
    throws NullPointerException
    {
        StringBuffer buff = new StringBuffer("Call printTranslationPatches()");
        OLogger.debug(buff);

        // The NullPointerException is thrown only when both arrays are null.
        if (installedOneOffs == null && inactiveOneOffs == null)
        {
          buff = new StringBuffer("Array of OneOffEntry is null");
          OLogger.debug(buff);
          throw new NullPointerException(buff.toString());
        }

        // Installed entries fill the front of the merged array and inactive ones follow. The sort
        // below then reorders them by OneOffEntry's natural ordering.
        OneOffEntry[] oneoffs = new OneOffEntry[installedOneOffs.length+inactiveOneOffs.length];
        for (int i=0; i<installedOneOffs.length; i++)
        {
          oneoffs[i] = installedOneOffs[i];
        }

        for (int i=0; i<inactiveOneOffs.length; i++)
        {
          oneoffs[installedOneOffs.length+i] = inactiveOneOffs[i];
        }

        if (oneoffs==null)
        {
          buff = new StringBuffer("Array of OneOffEntry is null");
          OLogger.debug(buff);
          throw new NullPointerException(buff.toString());
        }

        Arrays.sort(oneoffs);
        // When both inputs are empty, the OUI-67095 message is printed instead of a table.
        if (oneoffs.length == 0 )
        {
          String noOneOff = OLogger.getString("OUI-67095");
          OLogger.println(noOneOff);
          return;
        }

        BaseTransReln[] btr = OPatchSessionHelper.getBaseTransRelationship(oracleHomePath, oneoffs);

        // A null or empty relation list prints OUI-67642 and no table.
        if(btr == null || btr.length == 0)
        {
          String noTransPatch = OLogger.getString("OUI-67642");
          OLogger.println(noTransPatch);
          return;
        }
        else
        {
          OLogger.println(OLogger.getString("OUI-67643"));

          // The widths match the header labels: "Translation Patch" has 17 characters, "Unique
          // Patch Identifier" 23, "Language" 8 and "Installed at" 12.
          int col1 = 17;
          int col2 = 23;
          int col3 = 8;
          int col4 = 12;
          int col5 = 10;

          int gapSize1 = 5;
          String gap1 = OPatchEnv.getSpaceString(gapSize1);

          int gapSize2 = 3;
          String gap2 = OPatchEnv.getSpaceString(gapSize2);

          int gapSize3 = 5;
          String gap3 = OPatchEnv.getSpaceString(gapSize3);

          // The wide last gap leaves room for Date.toString(), which is usually 28 characters with
          // a three-letter zone. That leaves 12 + 18 - 28 = 2 spaces before the base patch.
          int gapSize4 = 18;
          String gap4 = OPatchEnv.getSpaceString(gapSize4);

          buff = new StringBuffer("Translation Patch"+gap1+"Unique Patch Identifier"+gap2+
                                  "Language"+gap3+"Installed at"+
                                  gap4+"Base Patch");
          buff.append("\n-----------------"+gap1+"-----------------------"+gap2+
                      "--------"+gap3+"------------"+gap4+"----------\n");
          OLogger.println(buff.toString());

          for (int i=0; i<btr.length; i++)
          {
            buff = new StringBuffer();

            int transLength = 0;
            int repLength = 0;
            int baseLength = 0;
            int lang = 0;

            String transPatch = btr[i].getTransPatch();
            String basePatch = btr[i].getBasePatch();
            String language = btr[i].getLanguage();
            String upi = btr[i].getUPI();
            Date installedTime = btr[i].getInstalledTime();

            buff.append(transPatch);
            // For example, translation patch "1234567" (7 characters) gets 17 + 5 - 7 = 15 spaces,
            // so the identifier column starts at character 22.
            int interGap = col1+gapSize1 - transPatch.length();
            if (interGap > 0)
            {
              buff.append(OPatchEnv.getSpaceString(interGap));
            }

            // A missing or empty unique patch identifier is shown as "n/a" so the column is never
            // blank.
            if (upi==null || upi.equals(""))
            {
              upi = "n/a";
            }

            buff.append(upi);
            interGap = col2+gapSize2 - upi.length();
            if (interGap > 0)
            {
              buff.append(OPatchEnv.getSpaceString(interGap));
            }

            buff.append(language);
            interGap = col3+gapSize3 - language.length();
            if (interGap > 0)
            {
              buff.append(OPatchEnv.getSpaceString(interGap));
            }

            buff.append(installedTime);
            interGap = col4+gapSize4 - installedTime.toString().length();
            if (interGap > 0)
            {
              buff.append(OPatchEnv.getSpaceString(interGap));
            }

            buff.append(basePatch);
            OLogger.println(buff.toString());
          }
        }

    }

  /**
   * Prints one row per fixed bug: bug id, the patch that fixes it, that patch's applied date, and
   * the bug description. Patches are sorted, and each patch's bugs are sorted before printing.
   * Descriptions longer than 50 characters are wrapped, and continuation lines are indented to the
   * column where the description started.
   */
  protected static void printBugsFixedByPatches(String oracleHomePath,
                                                OneOffEntry[] oneoffs)
    throws NullPointerException
  {
    StringBuffer buff = new StringBuffer("Call printBugsFixedByPatches()");
    OLogger.debug(buff);

    if (oneoffs==null)
    {
      buff = new StringBuffer("Array of OneOffEntry is null");
      OLogger.debug(buff);
      throw new NullPointerException(buff.toString());
    }


    Arrays.sort(oneoffs);
    if( oneoffs.length == 0 )
    {
      String noOneOff = OLogger.getString("OUI-67095");
      OLogger.println(noOneOff);
      return;
    }
    OLogger.println(OLogger.getString("OUI-67606"));

    // The column widths match the header words "Bug" (3), "Fixed by" (8), "Installed at" (12) and
    // "Description" (11). The second header line puts " Patch " under "Fixed by".
    int gapSize1 = 8;
    String gap1 = OPatchEnv.getSpaceString(gapSize1);

    int gapSize2 = 2;
    String gap2 = OPatchEnv.getSpaceString(gapSize2);

    int gapSize3 = 19;
    String gap3 = OPatchEnv.getSpaceString(gapSize3);

    int col1 = 3;
    int col2 = 8;
    int col3 = 12;
    int col4 = 11;

    int maxDescSize = 50;

    buff = new StringBuffer("Bug"+gap1+"Fixed by"+gap2+"Installed at"+gap3+
                            "Description");
    buff.append("\n"+OPatchEnv.getSpaceString(col1)+gap1+" Patch "+" "+
                gap2+OPatchEnv.getSpaceString(col3)+gap3+OPatchEnv.getSpaceString(col4));
    buff.append("\n---"+gap1+"--------"+gap2+"------------"+gap3+"-----------\n");
    OLogger.println(buff.toString());

    for (int i=0; i<oneoffs.length; i++)
    {
      int bugLength = 0;
      int patchLength = 0;
      int timeLength = 0;
      int descLength = 0;
      int interGap = 0;

      buff = new StringBuffer();

      OneOffEntry entry = oneoffs[i];
      String patchID = entry.getID();
      Date installedDate = entry.getAppliedDate();
      Bug[] b = entry.getBugsFixed();
      // Bugs are printed in the order defined by Bug's natural ordering.
      Arrays.sort(b);

      for (int j=0; j<b.length; j++)
      {
        buff = new StringBuffer();
        String bugNo = b[j].getBugID();
        String desc = b[j].getDesc();

        buff.append(bugNo);
        bugLength = bugNo.length();
        // For example, bug "12345678" (8 characters) against width 3 + 8 gets 3 spaces, and a
        // longer id gets none.
        interGap = col1+gapSize1 - bugLength;
        if (interGap > 0)
        {
          buff.append(OPatchEnv.getSpaceString(interGap));
        }

        buff.append(patchID);
        patchLength = patchID.length();
        interGap = col2+gapSize2 - patchLength;
        if (interGap > 0)
        {
          buff.append(OPatchEnv.getSpaceString(interGap));
        }

        buff.append(installedDate);
        timeLength = installedDate.toString().length();
        interGap = col3+gapSize3 - timeLength;
        if (interGap > 0)
        {
          buff.append(OPatchEnv.getSpaceString(interGap));
        }

        // Width of the id, patch and date prefix; each wrapped description line is indented by
        // this many spaces.
        int buffLength = buff.toString().length();

        int startIndex = 0;
        int endIndex = 0;
        String spaceStr = " ";

        // On the line below, replace one or multiple white spaces with one
        desc = desc.replaceAll("\\s+"," ");

        // Each pass takes the first 50 characters of what remains, because startIndex is reset to
        // 0. For example, with a 70-character description and its last space inside the chunk at
        // index 45, the first line keeps characters 0 to 45, and the remaining 24 characters are
        // short enough to print after the loop. If no space follows in the description, the chunk
        // is cut at exactly 50 characters, even mid-word.
        while (desc.length() > maxDescSize)
        {
          if (desc.length() > startIndex + maxDescSize)
          {
            endIndex = startIndex + maxDescSize;
          }
          else
          {
            endIndex = desc.length();
          }

          String sub = desc.substring(startIndex, endIndex);
          String sub1 = "";
          String sub2 = "";

          // in case, the maxcharactar boundary is in the
          // middle of a word, we should search for the
          // boundary of the word
          int spaceIndex1= -1;
          int spaceIndex2 = -1;

          spaceIndex1 = sub.lastIndexOf(spaceStr);
          if (spaceIndex1 != -1)
          {
            spaceIndex2 = desc.indexOf(spaceStr, spaceIndex1+1);
          }

          if (spaceIndex1 != -1 &&
              spaceIndex2 != -1 &&
              spaceIndex2 != endIndex - 1 &&
              spaceIndex1 != endIndex + 1)
          {
            sub1 = sub.substring(startIndex, spaceIndex1+1);
            sub2 = sub.substring(spaceIndex1, endIndex);

            sub = sub1;
          }

          // Each wrapped piece ends its line, and the next line starts with spaces up to the
          // description column.
          buff.append(sub+"\n");
          buff.append(OPatchEnv.getSpaceString(buffLength));

          startIndex += sub.length();
          desc = desc.substring(startIndex);
          startIndex = 0;
        }

        buff.append(desc);
        OLogger.println(buff.toString());

      }
    }
  }

    /**
     * Prints every installed patch as a multi-line block, followed by a footer. oracleHomePath is
     * used for file maps and CopyAction paths, and OHPath for composite active-constituent
     * lookups. For a composite patch only the active constituent is printed, and it absorbs the
     * bugs, file entries and sub-patch names of the other constituents. detail adds components,
     * files, SQL, instances and inventory locations. The footer adds rolled-back instance
     * information in detail mode and always adds the getPortalInventoryStr text.
     */
    protected static void printInstalledPatches(String oracleHomePath,
                                                OneOffEntry[] oneOffs,
                                                boolean detail,
                                                String OHPath)
    throws NullPointerException
    {
        StringBuffer buff = null;
        if (oneOffs==null)
        {
          buff = new StringBuffer("Array of OneOffEntry is null");
          OLogger.debug(buff);
          throw new NullPointerException(buff.toString());
        }

        // The caller's array is sorted in place, and this order decides both the printing order
        // and the date grouping.
        Arrays.sort(oneOffs);
        // With no patches, the OUI-67095 message is still followed by rolled-back instance
        // information (detail only, with an empty ID list) and by the repository text. A newline
        // separates the two only when both are non-empty.
        if( oneOffs.length == 0 ) {
            String noOneOff = OLogger.getString("OUI-67095");
            OLogger.println(noOneOff);
            buff = new StringBuffer("");
            if (detail)
            {
              ArrayList noIDs = new ArrayList();
              String notInstalledOnlineInfo = OPatchSessionHelper.getInstancesPatchedForRolledBackPatches(OPatchEnv.getOracleHome(), noIDs);
              buff.append(notInstalledOnlineInfo);
            }
            String noInvPortalInformation = getPortalInventoryStr(detail);
            if (buff != null &&
                 !buff.toString().equals("") &&
                 noInvPortalInformation != null &&
                 !noInvPortalInformation.equals("")
               )
            {
                buff.append("\n");
            }
            buff.append(noInvPortalInformation);

            OLogger.println(buff.toString());
            return;
        }

        // number of oneoffs reported here, exclude sub-patches but include composite
        int actualLength = oneOffs.length;
        // The reported count leaves out composite constituents that are not their line's active
        // constituent. For example, a composite line with three constituents of which one is
        // active counts as 1.
        for (int i=0; i<oneOffs.length; i++)
        {
          OneOffEntry currentEntry = oneOffs[i];
          if (currentEntry.getIsComposite() && (!currentEntry.getActiveConstituent().equals(currentEntry.getID())))
          {
            actualLength--;
          }
        }

        Integer len = new Integer(actualLength);
        String noOneOff = OLogger.getString("OUI-67099",new Object[]{len});
        OLogger.println(noOneOff);

        String tmp = "";
        // Group-by-date compares the first space-separated token of each formatted applied date
        // with the previous one. It is seeded with the token for a date one millisecond before the
        // epoch, so the first entry normally opens a new "Applied on" group.
        if (OPatchEnv.isGroupByDate())
        {
            Date now = new Date(-1);
            tmp = DateFormat.getInstance().format(now);
            StringTokenizer st = new StringTokenizer(tmp," ");
            tmp = (String)st.nextElement();
        }

        // we are creating three maps here, all keyed by the activeConstituentPatchID.
        // The first holds the sub-patches that have been replaced by that one.
        // The second is used to replace the bugsfixed of the active constituent
        // with all the ones that the rolled back constituents on that line fix.
        // The third holds the filemap entries of each rolled back constituent.
        Map compositeBugStorage = new HashMap();
        // These three maps and subPatchMap are all keyed by the active constituent's ID and filled
        // in the loop below.
        Map compositeFileStorage = new HashMap();
        Map subPatchMap = new HashMap();

        // First pass: every composite entry that is not its line's active constituent adds its
        // (ID, description) pair, its fixed-bug IDs and its file map to the lists of the active
        // constituent. Active constituents add nothing to these maps.
        for (int i=0; i<oneOffs.length; i++)
        {
          if (oneOffs[i].getIsComposite())
          {
            String activeConstituent = "";

            activeConstituent = CompositePatchObject.getActiveConstituent(OHPath, oneOffs[i].getID());
            if (!oneOffs[i].getID().equals(activeConstituent))
            {
              ArrayList subPatches = (ArrayList) subPatchMap.get(activeConstituent);
              ArrayList bugs = (ArrayList) compositeBugStorage.get(activeConstituent);
              ArrayList files = (ArrayList) compositeFileStorage.get(activeConstituent);

              // we have to create an empty set of stuff if something isn't present in any of the maps
              if (subPatches == null && bugs == null && files == null)
              {
                // The three lists are always created together for a key, so after this point all
                // three exist for it.
                subPatchMap.put(activeConstituent, (subPatches = new ArrayList()));
                compositeBugStorage.put(activeConstituent, (bugs = new ArrayList()));
                compositeFileStorage.put(activeConstituent, (files = new ArrayList()));
              }

              subPatches.add(new NameValuePair(oneOffs[i].getID(), oneOffs[i].getPatchDesc()));

              subPatchMap.put(activeConstituent, subPatches);

              bugs.add(oneOffs[i].getBugIDsFixed());
              compositeBugStorage.put(activeConstituent, bugs);

              files.add(oneOffs[i].getFilesTouched(OHPath));
              compositeFileStorage.put(activeConstituent, files);
            }
          }
        }

        // Collects the IDs of the printed entries for the rolled-back-instances query in the
        // footer.
        ArrayList installedIDs = new ArrayList();
        for (int i=0; i< oneOffs.length; i++)
        {
            boolean isCompositeActive = false;

            if (oneOffs[i].getIsComposite())
            {
              // A composite entry is printed only when its ID equals the active constituent found
              // for its triplet ID; non-composite entries are always printed.
              isCompositeActive = (oneOffs[i].getID().equals(CompositePatchObject.getActiveConstituent(OHPath, oneOffs[i].getTripletID())));
            }

            if (!(oneOffs[i].getIsComposite()) || isCompositeActive)
            {
              OneOffEntry entry = oneOffs[i];
              String id = entry.getPatchID();
              String pse = entry.getPSENumber();
              String tpse = entry.getTmpPSENumber();

              Date appliedDate = entry.getAppliedDate();
              String[] bugsFixed = entry.getBugIDsFixed();
              String[] prereqPatches = entry.getPrereqPatchIDs();
              String[] overlayPatches = entry.getOverLayPatchIDs();
              String creationDate = entry.getCreationDate();
              boolean isTranslatable = entry.isTranslatable();
              String patchDescription = entry.getPatchDesc();

              if (oneOffs[i].getIsComposite())
              {
                // An active constituent's bug list becomes the union of its own bugs and every
                // folded constituent's bugs, with duplicates removed by the HashSet. For example,
                // own {1,2} plus sub-patch {2,3} gives three bugs. Their order follows HashSet
                // iteration, not the sorted order.
                ArrayList arrayBugList = (ArrayList) compositeBugStorage.get(oneOffs[i].getID());
                if (arrayBugList != null)
                {
                  HashSet realBugList = new HashSet();
                  for (int j=0;j<arrayBugList.size();j++)
                  {
                    String[] arrayBugs = (String[]) arrayBugList.get(j);
                    for (int k=0;k<arrayBugs.length;k++)
                    {
                      realBugList.add(arrayBugs[k]);
                    }
                  }

                  String[] constituentBugs = new String[realBugList.size()];
                  realBugList.toArray(constituentBugs);

                  String[] oldBugsFixed = bugsFixed;
                  for (int j=0; j<oldBugsFixed.length;j++)
                  {
                    realBugList.add(oldBugsFixed[j]);
                  }
                  bugsFixed = new String[realBugList.size()];
                  realBugList.toArray(bugsFixed);
                }
              }

              installedIDs.add(id);

              if (OPatchEnv.isGroupByDate())
              {
                  String pString=DateFormat.getInstance().format(appliedDate);
                  StringTokenizer st = new StringTokenizer(pString," ");
                  pString = (String)st.nextElement();
                  if (!tmp.equals(pString))
                  {
                      tmp = pString;
                      StringBuffer group = new StringBuffer("-------\n");
                      group.append("Applied on ");
                      group.append(tmp).append(":\n");
                      OLogger.println(group.toString());
                  }
              }

              buff = new StringBuffer();

              // The label depends on the kind of patch: patch set update, online, or plain.
              if (entry.isMiniPatchSet())
              {
                  buff.append("Patch Set Update  ");
              }
              else if (entry.isOnlinePatch())
              {
                  buff.append("Patch (online) ");
              }
              else
              {
                  buff.append("Patch  ");
              }

              buff.append(id);
              buff.append("");

              // The label and ID are padded to 20 characters before ": applied on". For example,
              // "Patch  " (7) plus "1234567" (7) gets 6 spaces; 20 or more characters get none.
              int patchIDLen = 20-buff.length();
              char[] patches = new char[0];
              if(patchIDLen > 0)
              {
                  patches = new char[patchIDLen];
              }
              for(int j=0; j<patches.length; j++)
              {
                  patches[j] = ' ';
              }
              buff.append(patches);

              buff.append(": applied on ");
              buff.append(appliedDate);
              buff.append("\n");

              // The unique-patch-ID line appears only when the PSE number is non-empty.
              if(pse!=null && ! pse.equals(""))
              {
                  buff.append("Unique Patch ID:");
                  buff.append("  "+pse);
                  buff.append("\n");
              }

              // The temporary PSE number goes only to the debug log, never to the report.
              if(tpse != null && ! tpse.equals(""))
              {
                StringBuffer logEntry = new StringBuffer("");
                logEntry.append("TUPI="+tpse+"UPI="+pse+"\n");
                OLogger.debug(logEntry);
              }

              // Show the following only when patch description is not null and empty string
              if(patchDescription != null && ! patchDescription.equals(""))
              {
                buff.append("Patch description:  ");
                buff.append("\""+patchDescription+"\"");
                buff.append("\n");
              }

              buff.append("   Created on ");
              buff.append(creationDate);
              buff.append("\n");

              // print sub patches in case of composite patches
              if (oneOffs[i].getIsComposite() && isCompositeActive)
              {
                // Lists the folded sub-patches collected in the first pass, each with its
                // description in quotes when it has one.
                ArrayList listOfSubPatches = (ArrayList)subPatchMap.get(oneOffs[i].getID());
                if (listOfSubPatches != null && listOfSubPatches.size() > 0)
                {
                  String subPatchDesc = "";
                  for (int z=0; z<listOfSubPatches.size(); z++)
                  {
                    NameValuePair currentSubPatch = (NameValuePair)listOfSubPatches.get(z);
                    buff.append("Sub-patch  " + currentSubPatch.getAttributeName() + ";");

                    subPatchDesc = currentSubPatch.getAttributeValue();
                    if (subPatchDesc != null && !subPatchDesc.equals(""))
                    {
                      buff.append(" \"" + subPatchDesc + "\"");
                    }

                    buff.append("\n");
                  }
                }
              }

              // Bug IDs are wrapped at 80 characters. The check adds the current line's length, 3,
              // and this bug's length. With 8-digit IDs a line holding k of them is 4 + 10k long,
              // and adding another gives 15 + 10k, which passes 80 at k = 7, so each line holds
              // seven IDs.
              buff.append("   Bugs fixed:");
              StringBuffer bugEntry = null;
              for (int j=0; j < bugsFixed.length; j++)
              {
               String bug = bugsFixed[j];

               int len1 = 0;

               len1 = bugEntry != null ? bugEntry.length() + 2 + 1 : 0;
               len1 += bug.length();

               if (len1 > 80) {
                   buff.append(bugEntry.toString());
                   bugEntry = new StringBuffer("\n     ");
                   bugEntry.append(bug);
               }
               else {
                   if (bugEntry == null)
                   {
                       bugEntry = new StringBuffer();
                       bugEntry.append("\n     ");
                       bugEntry.append(bug);
                   }
                   else
                   {
                       bugEntry.append(", ");
                       bugEntry.append(bug);
                   }
               }
              }
              if (bugEntry != null) {
               buff.append(bugEntry.toString());
              }

              // Entries that could be translations also show their language.
              if (entry.couldBeTranslation()) {
               buff.append("\n   Language = " + entry.getPatchLanguage());
              }

              //we have to modify the overlayPatches and prereqPatches in case of
              //composite patches
              if (oneOffs[i].getIsComposite() && isCompositeActive)
              {
                // IDs of this composite's own sub-patches are dropped from its overlay and
                // prerequisite lists.
                ArrayList listOfSubPatches = (ArrayList)subPatchMap.get(oneOffs[i].getID());
                ArrayList newOverlayPatches = new ArrayList();
                for (int x=0; x<overlayPatches.length; x++)
                {
                  boolean subPatchExists = false;
                  if (listOfSubPatches != null && listOfSubPatches.size() != 0)
                  {
                    for (int y=0; y<listOfSubPatches.size(); y++)
                    {
                      String currentSubPatch = ((NameValuePair)listOfSubPatches.get(y)).getAttributeName();
                      if (overlayPatches[x].equals(currentSubPatch))
                        subPatchExists = true;
                    }
                    if (!subPatchExists)
                    {
                      newOverlayPatches.add(overlayPatches[x]);
                    }
                  }
                }
                overlayPatches = new String[newOverlayPatches.size()];
                newOverlayPatches.toArray(overlayPatches);

                ArrayList newPrereqPatches = new ArrayList();
                for (int x=0; x<prereqPatches.length; x++)
                {
                  boolean subPatchExists = false;
                  if (listOfSubPatches != null && listOfSubPatches.size() != 0)
                  {
                    for (int y=0; y<listOfSubPatches.size(); y++)
                    {
                      String currentSubPatch = ((NameValuePair)listOfSubPatches.get(y)).getAttributeName();
                      if (prereqPatches[x].equals(currentSubPatch))
                        subPatchExists = true;
                    }
                    if (!subPatchExists)
                    {
                      newPrereqPatches.add(prereqPatches[x]);
                    }
                  }
                }
                prereqPatches = new String[newPrereqPatches.size()];
                newPrereqPatches.toArray(prereqPatches);
              }

              // The heading is printed only when there are overlay IDs; the entries come from the
              // loop below.
              if (overlayPatches != null && overlayPatches.length != 0) {
                  buff.append("\n   This patch overlays patches:");
              }

              StringBuffer overlayEntry = null;
              // Unlike the bug list, the wrap check for overlays adds the length of the next ID
              // (nothing for the last one). The decision whether to start a new line before the
              // current ID therefore depends on what follows it.
              for (int j=0; j < overlayPatches.length; j++)
              {
               String overlay = overlayPatches[j];
               int len1 = overlayEntry != null ? overlayEntry.length() + 2 + 1
                       : 0;

               String nextOverlay = (j+1 < overlayPatches.length) ? overlayPatches[j+1] : null;
               if (nextOverlay != null) len1 += nextOverlay.length();

               if (len1 > 80) {
                   buff.append(overlayEntry.toString());
                   overlayEntry = new StringBuffer("\n     ");
                   overlayEntry.append(overlay);
               }
               else {
                   if (overlayEntry == null)
                   {
                       overlayEntry = new StringBuffer();
                       overlayEntry.append("\n     ");
                       overlayEntry.append(overlay);
                   }
                   else
                   {
                       overlayEntry.append(", ");
                       overlayEntry.append(overlay);
                   }
               }
              }
              if (overlayEntry != null) {
               buff.append(overlayEntry.toString());
              }

              if ((prereqPatches != null) && (prereqPatches.length != 0)) {
                  buff.append("\n   This patch needs patches:");
              }

              StringBuffer prereqEntry = null;
              for (int j=0; j < prereqPatches.length; j++)
              {
               String prereq = prereqPatches[j];
               int len1 = prereqEntry != null ? prereqEntry.length() + 2 + 1
                       : 0;

               String nextPrereq = (j+1 < prereqPatches.length) ? prereqPatches[j+1] : null;
               if (nextPrereq != null) len1 += nextPrereq.length();

               if (len1 > 80) {
                   buff.append(prereqEntry.toString());
                   prereqEntry = new StringBuffer("\n     ");
                   prereqEntry.append(prereq);
               }
               else {
                   if (prereqEntry == null)
                   {
                       prereqEntry = new StringBuffer();
                       prereqEntry.append("\n     ");
                       prereqEntry.append(prereq);
                   }
                   else
                   {
                       prereqEntry.append(", ");
                       prereqEntry.append(prereq);
                   }
               }
              }
              // The closing "as prerequisites" line is added only when at least one prerequisite
              // was listed.
              if (prereqEntry != null) {
               buff.append(prereqEntry.toString());
               buff.append("\n   as prerequisites");
              }

              // The from and to versions of updated components are shown only for patch set
              // updates in detail mode.
              if (entry.isMiniPatchSet() && detail)
              {
                UpdateComponent[] uc = entry.getUpdateComps();
                if (uc != null && uc.length != 0)
                {
                  buff.append("\n");
                  buff.append("   Components updated:");

                  for (int k=0; k < uc.length; k++)
                  {
                    String compName = uc[k].getCompName();
                    String fromVersion = uc[k].getFromVersion();
                    String toVersion = uc[k].getToVersion();

                    buff.append("\n");
                    buff.append("     ");
                    buff.append("\""+compName+"\"" +
                                " from " +
                                "\""+fromVersion+"\"" +
                                " to " +
                                "\""+toVersion+"\"");
                  }
                }
              }

              if (entry.isTranslatable())
              {
                buff.append("\n   Patch is translatable.");
              }

              // For an active composite constituent, the file entries of the folded constituents
              // are added after its own. They are de-duplicated by the source path joined with the
              // destination path, and only two-element entries are kept. The TreeMap orders the
              // added entries by that joined key, and its first occurrence of a key wins.
              String[][] filesTouched = entry.getFilesTouched(oracleHomePath);
              if (oneOffs[i].getIsComposite())
              {
                ArrayList arrayFileList = (ArrayList) compositeFileStorage.get(oneOffs[i].getID());
                if (arrayFileList != null)
                {
                  TreeMap realFileMap = new TreeMap();
                  for (int j=0; j<arrayFileList.size();j++)
                  {
                    String[][]  arrayFiles = (String[][]) arrayFileList.get(j);
                    for (int k=0; k<arrayFiles.length; k++)
                    {
                      if (arrayFiles[k].length == 2)
                      {
                        String key = arrayFiles[k][0] + arrayFiles[k][1];
                        if (!realFileMap.containsKey(key))
                        {
                          realFileMap.put(key, arrayFiles[k]);
                        }
                      }
                    }
                  }

                  String[][] oldFilesTouched = filesTouched;
                  ArrayList tempFileList = new ArrayList(Arrays.asList(filesTouched));
                  // The new array holds the entry's own rows first, copied element by element, and
                  // then the merged constituent rows.
                  filesTouched = new String[realFileMap.size() + oldFilesTouched.length][2];

                  int index = 0;
                  for (index=0; index < oldFilesTouched.length; index++)
                  {
                    for (int y=0; y<2; y++)
                    {
                      filesTouched[index][y] = oldFilesTouched[index][y];
                    }
                  }

                  Collection fileCollection = realFileMap.values();
                  Iterator fileIterator = fileCollection.iterator();
                  index = oldFilesTouched.length;
                  while (fileIterator.hasNext())
                  {
                    filesTouched[index] = (String[]) fileIterator.next();
                    index++;
                  }
                }
              }

              // The missing-filemap warning is printed even without detail, unlike the file list
              // itself.
              int fEntryLen = filesTouched != null ? filesTouched.length : 0;
              if (fEntryLen == 0)
              {
               buff.append("\n * Warning: no filemap entries available.");
              }
              else if (detail) {
               buff.append("\n   Files Touched:");
               PatchAction[] pa = entry.getPatchActions();

               // For each source and destination pair, the CopyActions with the same source file
               // and parent path are checked. The highest version, meaning the one for which
               // isGreaterDecimal returns 1, is kept together with that action's diagnostic
               // string. The version text appears only if a match was found.
               for (int iFileEntry=0; iFileEntry<fEntryLen; iFileEntry++)
               {
                   String[] eachPath = filesTouched[iFileEntry];
                   int fPathLen = eachPath != null ? eachPath.length : 0;

                   //one path should at least have two entries,
                   //Source path and destination path
                   if (fPathLen == 2)
                   {
                       String K1 = eachPath[0];
                       String K2 = eachPath[1];

                       String oldVer = "";
                       String newVer = "";
                       String diagStr = "";
                       for (int j=0; j<pa.length; j++)
                       {
                         if(pa[j] instanceof oracle.opatch.CopyAction)
                         {
                            CopyAction ca = (CopyAction)pa[j];
                            String P1 = ca.getSourceFile();
                            String P2 = ca.getParentFilePath(oracleHomePath);
                            if(K1.equals(P1) && K2.equals(P2))
                            {
                                newVer = ca.getFileVersion();
                                int retVal = OPatchSessionHelper.isGreaterDecimal(newVer, oldVer);
                                if(retVal == 1)
                                {
                                    oldVer 	= newVer;
                                    diagStr = ca.getFileDiagStr();
                                }
                            }
                         }
                       }

                       buff.append("\n     ");
                       buff.append(K1);
                       if (!oldVer.equals(""))
                       {
                         buff.append(", version "+"\""+oldVer+"\"");
                       }
                       buff.append(" --> ");
                       buff.append(K2);
                       if (!diagStr.equals(""))
                       {
                           buff.append("\n     "+"DiagnosticString = "+"\""+diagStr+"\"");
                       }
                   }
               }

               // The SQL scripts and procedures are looked up under OPatchEnv.getOracleHome(), not
               // under the oracleHomePath parameter.
               String[] sqlPath = entry.getExecutedSql(OPatchEnv.getOracleHome());
               if (sqlPath != null && sqlPath.length != 0)
               {
                   buff.append("\n   Sql scripts Executed:");
                   for (int j=0; j<sqlPath.length;j++)
                   {
                       buff.append("\n     ");
                       buff.append(sqlPath[j]);
                   }
               }

               String procList = entry.getProceduresTouched(OPatchEnv.getOracleHome());
               if (procList != null && !procList.equals(""))
               {
                   buff.append("\n   Sql Procedures Touched:");
                   buff.append("\n     ");
                   buff.append(procList);
               }

              /*
               *  For online patches, list the instances patched.
               */
                  if (entry.isOnlinePatch()) {
                      // For online patches, the instances that were patched are listed.
                      String sidList = OPatchSessionHelper.getInstancesPatched(OPatchEnv.getOracleHome(), entry.getID(), true, "");
                      buff.append("\n   Instances Patched:");
                      buff.append("\n     ");
                      buff.append(sidList);
                  }
              }

              /*
               *  Print the location where the patch used by the OUI is located.
               */
              if (detail)
              {
               // Any failure while resolving the inventory or storage locations is rethrown as an
               // unchecked exception with the same message and stack trace, which ends the whole
               // listing.
               try
               {
                   String oracleHome = OPatchEnv.getOracleHome();
                   String patchLocation=OPatchEnv.getPatchFilemapInfoLoc(oracleHome, entry.getTripletID());

                   if (entry.isMiniPatchSet()) {
                       buff.append("\n   Patch Set Update Location in Inventory:");
                   }
                   else {
                       buff.append("\n   Patch Location in Inventory:");
                   }
                   buff.append("\n     ");
                   buff.append(patchLocation);

                   // for composite patches, we have to print out PI of nested ones and their inventory locations
                   if (entry.getIsComposite() && isCompositeActive)
                   {
                     // For an active composite constituent, the inventory location of each folded
                     // sub-patch is listed as well.
                     ArrayList subPatches = (ArrayList) subPatchMap.get(entry.getID());
                     if (subPatches != null)
                     {
                       for (int x = 0; x < subPatches.size(); x++)
                       {
                         NameValuePair currentSubPatch = (NameValuePair)subPatches.get(x);
                         buff.append("\n     ");
                         buff.append(OPatchEnv.getPatchFilemapInfoLoc(oracleHome, currentSubPatch.getAttributeName()));
                       }
                     }
                   }

                   String patchStorageLocation=OPatchEnv.getPatchStorageDirectoryPath(oracleHome, entry.getCookedPatchID());
                   if (entry.isMiniPatchSet()) {
                       buff.append("\n   Patch Set Update Location in Storage area:");
                   }
                   else {
                       buff.append("\n   Patch Location in Storage area:");
                   }
                   buff.append("\n     ");
                   buff.append(patchStorageLocation);
               }
               catch(Exception e)
               {
                   RuntimeException re = new RuntimeException(e.getMessage());
                   re.setStackTrace(e.getStackTrace());
                   throw re;
               }
            }
                // Each patch block is printed with a single println and ends with a blank line.
                buff.append("\n");
                OLogger.println(buff.toString());
            }
        }

        // The footer passes the printed IDs, so the rolled-back-instances text can leave out those
        // patches. The repository command runs in both detail and summary mode.
        buff =new StringBuffer();
        if (detail)
        {
          String notInstalledOnlineInfo = OPatchSessionHelper.getInstancesPatchedForRolledBackPatches(OPatchEnv.getOracleHome(), installedIDs);
          buff.append(notInstalledOnlineInfo);
        }
        String portalInformation = getPortalInventoryStr(detail);
        buff.append(portalInformation);
        OLogger.println(buff.toString());
    }

    /**
     * Prints inactive patches in the same block layout as printInstalledPatches, but without
     * merging composite constituents. Every entry is counted and printed. Translation entries show
     * their stored ID. In detail mode each entry is checked against the installed patches and
     * names the first one whose fixed bugs cover its own. A null inactive array throws
     * NullPointerException.
     */
    protected static void printInactivePatches(String oracleHomePath,
                                                OneOffEntry[] inactiveOneOffs,
                                                OneOffEntry[] installedOneOffs,
                                                boolean detail)
    throws NullPointerException
    {
        StringBuffer buff = null;

        if (inactiveOneOffs==null)
        {
          buff = new StringBuffer("Array of OneOffEntry is null");
          OLogger.debug(buff);
          throw new NullPointerException(buff.toString());
        }

        Arrays.sort(inactiveOneOffs);

        if( inactiveOneOffs.length == 0 )
        {
          String noOneOff = OLogger.getString("OUI-67635");
          OLogger.println(noOneOff);
          return;
        }
        // Unlike the installed listing, the count here is the full array length.
        Integer len = new Integer(inactiveOneOffs.length);
        String noOneOff = OLogger.getString("OUI-67636",new Object[]{len});
        OLogger.println(noOneOff);

        // The same day-token grouping is used as in the installed listing, seeded with the
        // pre-epoch date.
        String tmp = "";
        if(OPatchEnv.isGroupByDate())
        {
            Date now = new Date(-1);
            tmp = DateFormat.getInstance().format(now);
            StringTokenizer st = new StringTokenizer(tmp," ");
            tmp = (String)st.nextElement();
        }

        // Collects the inactive IDs that were printed; they are passed to the
        // rolled-back-instances query at the end.
        ArrayList installedIDs = new ArrayList();
        for (int i=0; i< inactiveOneOffs.length; i++){
            OneOffEntry entry = inactiveOneOffs[i];
            String id = entry.getPatchID();
            String pse = entry.getPSENumber();
            Date appliedDate = entry.getAppliedDate();
            String[] bugsFixed = entry.getBugIDsFixed();
            String[] prereqPatches = entry.getPrereqPatchIDs();
            String[] overlayPatches = entry.getOverLayPatchIDs();
            String creationDate = entry.getCreationDate();
            boolean isTranslatable = entry.isTranslatable();
            String patchDescription = entry.getPatchDesc();

            installedIDs.add(id);

            if(OPatchEnv.isGroupByDate()){
                String pString=DateFormat.getInstance().format(appliedDate);
                StringTokenizer st = new StringTokenizer(pString," ");
                pString = (String)st.nextElement();
                if(!tmp.equals(pString)){
                    tmp = pString;
                    StringBuffer group = new StringBuffer("-------\n");
                    group.append("Applied on ");
                    group.append(tmp).append(":\n");
                    OLogger.println(group.toString());
                }
            }

            buff = new StringBuffer();

            if (entry.isMiniPatchSet()) {
                buff.append("Patch Set Update  ");
            }
            else if (entry.isOnlinePatch()) {
                buff.append("Patch (online) ");
            }
            else
            {
                buff.append("Patch  ");
            }
            buff.append(id);
            buff.append("");

            // The label and ID are padded to 20 characters, as in the installed listing.
            int patchIDLen = 20-buff.length();
            char[] patches = new char[0];
            if( patchIDLen > 0 ) {
                patches = new char[patchIDLen];
            }
            for( int j=0; j<patches.length; j++ ) {
                patches[j] = ' ';
            }
            buff.append(patches);

            buff.append(": applied on ");
            buff.append(appliedDate);
            buff.append("\n");

            if( pse!=null && ! pse.equals("") )
            {
                buff.append("Unique Patch ID:");
                buff.append("  "+pse);
                buff.append("\n");
            }

            // Show the following only when patch description is not null and empty string
            if (patchDescription != null && !patchDescription.equals(""))
            {
              buff.append("Patch description:  ");
              buff.append("\""+patchDescription+"\"");
              buff.append("\n");
            }

            buff.append("   Created on ");
            buff.append(creationDate);
            buff.append("\n");
            buff.append("   Bugs fixed:");
            StringBuffer bugEntry = null;
            for (int j=0; j < bugsFixed.length; j++)
            {
             String bug = bugsFixed[j];

             int len1 = 0;

             // The wrap check adds the next bug's length rather than the current one's, the same
             // look-ahead used for overlays and prerequisites.
             len1 = bugEntry != null ? bugEntry.length() + 2 + 1 : 0;

             String nextBug = (j+1 < bugsFixed.length) ? bugsFixed[j+1] : null;
             if (nextBug != null) len1 += nextBug.length();

             if (len1 > 80) {
                 buff.append(bugEntry.toString());
                 bugEntry = new StringBuffer("\n     ");
                 bugEntry.append(bug);
             }
             else {
                 if (bugEntry == null)
                 {
                     bugEntry = new StringBuffer();
                     bugEntry.append("\n     ");
                     bugEntry.append(bug);
                 }
                 else
                 {
                     bugEntry.append(", ");
                     bugEntry.append(bug);
                 }
             }
            }

            if (bugEntry != null) {
             buff.append(bugEntry.toString());
            }

            // A possible translation entry shows the ID it is recorded under.
            if (entry.couldBeTranslation())
            {
              buff.append("\n   Represented as "+"\"" + entry.getID() +"\"");
            }

            // The overlay and prerequisite lists below are wrapped the same way as in the
            // installed listing.
            if ((overlayPatches != null) && (overlayPatches.length != 0)) {
                buff.append("\n   This patch overlays patches:");
            }

            StringBuffer overlayEntry = null;
            for (int j=0; j < overlayPatches.length; j++)
            {
             String overlay = overlayPatches[j];
             int len1 = overlayEntry != null ? overlayEntry.length() + 2 + 1
                     : 0;

             String nextOverlay = (j+1 < overlayPatches.length) ? overlayPatches[j+1] : null;
             if (nextOverlay != null) len1 += nextOverlay.length();

             if (len1 > 80) {
                 buff.append(overlayEntry.toString());
                 overlayEntry = new StringBuffer("\n     ");
                 overlayEntry.append(overlay);
             }
             else {
                 if (overlayEntry == null)
                 {
                     overlayEntry = new StringBuffer();
                     overlayEntry.append("\n     ");
                     overlayEntry.append(overlay);
                 }
                 else
                 {
                     overlayEntry.append(", ");
                     overlayEntry.append(overlay);
                 }
             }
            }
            if (overlayEntry != null) {
             buff.append(overlayEntry.toString());
            }

            if ((prereqPatches != null) && (prereqPatches.length != 0)) {
                buff.append("\n   This patch needs patches:");
            }

            StringBuffer prereqEntry = null;
            for (int j=0; j < prereqPatches.length; j++)
            {
             String prereq = prereqPatches[j];
             int len1 = prereqEntry != null ? prereqEntry.length() + 2 + 1
                     : 0;

             String nextPrereq = (j+1 < prereqPatches.length) ? prereqPatches[j+1] : null;
             if (nextPrereq != null) len1 += nextPrereq.length();

             if (len1 > 80) {
                 buff.append(prereqEntry.toString());
                 prereqEntry = new StringBuffer("\n     ");
                 prereqEntry.append(prereq);
             }
             else {
                 if (prereqEntry == null)
                 {
                     prereqEntry = new StringBuffer();
                     prereqEntry.append("\n     ");
                     prereqEntry.append(prereq);
                 }
                 else
                 {
                     prereqEntry.append(", ");
                     prereqEntry.append(prereq);
                 }
             }
            }
            if (prereqEntry != null) {
             buff.append(prereqEntry.toString());
             buff.append("\n   as prerequisites");
            }

            // The from and to versions of updated components are shown only for patch set updates
            // in detail mode.
            if (entry.isMiniPatchSet() && detail)
            {
              UpdateComponent[] uc = entry.getUpdateComps();
              if ((uc != null) && (uc.length != 0))
              {
                buff.append("\n");
                buff.append("   Components updated:");

                for (int k=0; k < uc.length; k++)
                {
                  String compName = uc[k].getCompName();
                  String fromVersion = uc[k].getFromVersion();
                  String toVersion = uc[k].getToVersion();

                  buff.append("\n");
                  buff.append("     ");
                  buff.append("\""+compName+"\"" +
                              " from " +
                              "\""+fromVersion+"\"" +
                              " to " +
                              "\""+toVersion+"\"");
                }
              }
            }

            if (entry.isTranslatable())
            {
              buff.append("\n   Patch is translatable.");
            }

            // Look at all the installed OneOffs to determine whether this patch
            // (inactive one) is superseded by any active one.
            if (detail)
            {
              // Each installed patch other than this one is wrapped in a one-element array and
              // passed to ConflictHandler.isBugSubset with this entry's bug IDs. The first match
              // is named as the superseding patch and the search stops. Any exception is rethrown
              // unchecked, ending the listing.
              try{
                for (int j=0; j < installedOneOffs.length; j++)
                {
                  if ( !entry.equals(installedOneOffs[j]) )
                  {
                     String[] bugsInEntry = entry.getBugIDsFixed();
                     String[] bugsInSuperset = new String[1];
                     OneOffEntry[]  insPatch = {installedOneOffs[j]};
                     ConflictHandler conflictHandler =
                       new ConflictHandler(true,true,true,true);
                     if(conflictHandler.
                         isBugSubset(insPatch, bugsInEntry, bugsInSuperset))
                     {
                         String supersetPatch = installedOneOffs[j].getPatchID();
                         buff.append("\n   This patch is superseded by the active patch ");
                         buff.append("\"" +supersetPatch +"\"");
                         buff.append("\n");
                         break;
                      }
                   }
                }
              }
              catch(Exception e)
              {
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
              }
            }

            // Missing file maps produce the same warning as in the installed listing; the file,
            // SQL and instance detail follows the same rules.
            String[][] filesTouched = entry.getFilesTouched(oracleHomePath);
            int fEntryLen = filesTouched != null ? filesTouched.length : 0;
            if (fEntryLen == 0)
            {
             buff.append("\n * Warning: no filemap entries available.");
            }
            else if (detail) {
             buff.append("\n   Files Touched:");
             PatchAction[] pa = entry.getPatchActions();

             for (int iFileEntry=0; iFileEntry<fEntryLen; iFileEntry++)
             {
                String[] eachPath = filesTouched[iFileEntry];
                int fPathLen = eachPath != null ? eachPath.length : 0;

                //one path should at least have two entries,
                //Source path and destination path
                if (fPathLen == 2)
                {
                    String K1 = eachPath[0];
                    String K2 = eachPath[1];

                    String oldVer = "";
                    String newVer = "";
                    String diagStr = "";
                    // The highest-versioned matching CopyAction supplies the version and
                    // diagnostic string, as in the installed listing.
                    for (int j=0; j<pa.length; j++)
                    {
                      if (pa[j] instanceof oracle.opatch.CopyAction)
                      {
                         CopyAction ca = (CopyAction) pa[j];
                         String P1 = ca.getSourceFile();
                         String P2 = ca.getParentFilePath(oracleHomePath);

                         if (K1.equals(P1) && K2.equals(P2))
                         {
                             newVer = ca.getFileVersion();
                             int retVal = OPatchSessionHelper.isGreaterDecimal(newVer, oldVer);
                             if(retVal == 1)
                             {
                                 oldVer = newVer;
                                 diagStr = ca.getFileDiagStr();
                             }
                         }
                      }
                    }

                    buff.append("\n     ");
                    buff.append(K1);
                    if (!oldVer.equals(""))
                    {
                        buff.append(", version "+"\""+oldVer+"\"");
                    }
                    buff.append(" --> ");
                    buff.append(K2);
                    if (!diagStr.equals(""))
                    {
                        buff.append("\n     "+"DiagnosticString = "+"\""+diagStr+"\"");
                    }
                }
             }
             String[] sqlPath = entry.getExecutedSql(OPatchEnv.getOracleHome());
             if (sqlPath != null && sqlPath.length != 0)
             {
                buff.append("\n   Sql scripts Executed:");
                for (int j=0; j<sqlPath.length;j++)
                {
                    buff.append("\n     ");
                    buff.append(sqlPath[j]);
                }
             }

             String procList = entry.getProceduresTouched(OPatchEnv.getOracleHome());
             if (procList != null && !procList.equals(""))
             {
                buff.append("\n   Sql Procedures Touched:");
                buff.append("\n     ");
                buff.append(procList);
             }

              /*
              *  For online patches, list the instances patched.
              */
            if (entry.isOnlinePatch()) {
                String sidList = OPatchSessionHelper.getInstancesPatched(OPatchEnv.getOracleHome(), entry.getID(), true, "");
                buff.append("\n   Instances Patched:");
                buff.append("\n     ");
                buff.append(sidList);
            }
           }

           /*
            *  Print the location where the patch used by the OUI is located.
            */
             if (detail)
             {
              // Only the entry's own inventory and storage locations are printed here; there are
              // no sub-patch locations.
              try
              {
                  String oracleHome = OPatchEnv.getOracleHome();
                  String patchLocation = OPatchEnv.getPatchFilemapInfoLoc(oracleHome, entry.getTripletID());
                  if (entry.isMiniPatchSet()) {
                      buff.append("\n   Patch Set Update Location in Inventory:");
                   }
                  else {
                    buff.append("\n   Patch Location in Inventory:");
                  }
                  buff.append("\n     ");
                  buff.append(patchLocation);

                  String patchStorageLocation = OPatchEnv.getPatchStorageDirectoryPath(oracleHome, entry.getCookedPatchID());
                  if (entry.isMiniPatchSet()) {
                      buff.append("\n   Patch Set Update Location in Storage area:");
                   }
                  else {
                    buff.append("\n   Patch Location in Storage area:");
                  }
                  buff.append("\n     ");
                  buff.append(patchStorageLocation);
              }
              catch(Exception e)
              {
                  RuntimeException re = new RuntimeException(e.getMessage());
                  re.setStackTrace(e.getStackTrace());
                  throw re;
              }
            }

            buff.append("\n");
            OLogger.println(buff.toString());
        }

        // The footer is the same as in the installed listing: rolled-back instance information in
        // detail mode, then the repository text.
        buff =new StringBuffer();
        if (detail)
        {
          String notInstalledOnlineInfo = OPatchSessionHelper.getInstancesPatchedForRolledBackPatches(OPatchEnv.getOracleHome(), installedIDs);
          buff.append(notInstalledOnlineInfo);
        }

        String portalInformation = getPortalInventoryStr(detail);
        buff.append(portalInformation);
        OLogger.println(buff.toString());
    }

    /**
     * Lists components as name and right-aligned version (layout code 1), then prints the
     * OUI-67098 total. The total follows the same log-only rule used for the rows, so header, rows
     * and total all go to the same place. A null array throws from printInstalledComponents before
     * comps.length is read.
     */
    protected static void printInstalledComponents_ProdName_Version
    (InstalledComponent[] comps, String header, ProductModelType productModelType)
    throws NullPointerException
    {
        try
        {
            printInstalledComponents(header,comps, 1, productModelType);
            Integer len = new Integer(comps.length);
            String total = OLogger.getString("OUI-67098", new  Object[]{len});

            // The total goes only to the log when next-gen mode is on and the type is
            // INSTALLED_PRODUCT.
            boolean isPrintOnLog = OPatchEnv.isNextGen() &&
                    ProductModelType.INSTALLED_PRODUCT.equals(productModelType);
            if(isPrintOnLog) {
                OLogger.printlnOnLog(total);
            }
            else
            {
                OLogger.println(total);
            }
        }
        catch(NullPointerException e)
        {
            throw e;
        }
    }

    /**
     * Prints components whose list was matched by a regular expression, using layout code 3: "id
     * (name)" with the version right-aligned. The header names the match count and the expression.
     * A null array fails at comps.length, before any header is printed.
     */
    protected static void printMatchedInstalledComponents_ProdID_Version_Name
    (String regexp, InstalledComponent[] comps)
    throws NullPointerException
    {
        try
        {
            Integer len = new Integer(comps.length);
            String header= OLogger.getString("OUI-67096",new Object[]{len, regexp});
            printInstalledComponents(header, comps, 3, ProductModelType.MATCHED_PRODUCT);
        }
        catch(NullPointerException e)
        {
            throw e;
        }
    }

    /**
     * Lists components as ID and version (layout code 2). The header parameter is replaced with
     * OUI-67130 and the count. In next-gen mode the total goes only to the log, while the header
     * and rows still go through println because the log-only rule inside printInstalledComponents
     * needs code 1.
     */
    @Deprecated
    protected static void printInstalledComponents_CompName_Version
    (InstalledComponent[] comps, String header)
    throws NullPointerException
    {
        try
        {
            Integer len = new Integer(comps.length);
            header = OLogger.getString("OUI-67130",new Object[]{len});
            printInstalledComponents(header,comps, 2,ProductModelType.INSTALLED_PRODUCT);
            String total = OLogger.getString("OUI-67098", new  Object[]{len});

            if (OPatchEnv.isNextGen()){
                OLogger.printlnOnLog(total);
            } else {
                OLogger.println(total);
            }
        }
        catch(NullPointerException e)
        {
            throw e;
        }
    }

    /**
     * Sorts the components in place and prints the header, then one line per component in the
     * layout chosen by code. Code 1 right-aligns the version after the name, and code 2 does the
     * same after the ID with an extra newline. Code 3 builds "id (name)" and right-aligns the
     * version, or appends ", version" when that combination would exceed 80 characters. Header and
     * rows go only to the log when code is 1, next-gen mode is on and the type is
     * INSTALLED_PRODUCT.
     */
    private static void printInstalledComponents(String header,
                                                 InstalledComponent[] comps,
                                                 int code,
                                                 ProductModelType productModelType)
    throws NullPointerException
    {
        StringBuffer buff = null;

        if(comps == null)
        {
          buff = new StringBuffer("Array of OneOffEntry is null");
          OLogger.debug(buff);
          throw new NullPointerException(buff.toString());
        }
        Arrays.sort(comps);
        buff = new StringBuffer(header);
        boolean isPrintOnLog = ((code == 1) && (OPatchEnv.isNextGen()) &&
                ProductModelType.INSTALLED_PRODUCT.equals(productModelType));
        // In log-only mode an extra newline is appended to each printed line.
        if(isPrintOnLog){
            OLogger.printlnOnLog(header+"\n");
        }
        else
        {
            OLogger.println(header);
        }
        for(int i=0; i<comps.length; i++)
        {
          InstalledComponent entry = comps[i];
          String id = entry.getID();
          String name = entry.getName().toString();
          String version = entry.getVersion();
          String desc = entry.getDesc();

          buff = null;
          int firstEntryLen = 0;
          if(code==1)
          {
              buff =new StringBuffer(name);
              firstEntryLen = name.length();

              int versionLen  = version.length();
              int patchLen = 80-firstEntryLen-versionLen-1;
              if(patchLen > 0)
              {
                  char[] chars = new char[patchLen];
                  for(int j=0; j<patchLen; j++)
                  {
                    chars[j]=' ';
                  }
                  buff.append(chars);
              }
              buff.append(version);
          }
          else if(code==2)
          {
              buff = new StringBuffer(id);
              firstEntryLen = id.length();

              int versionLen  = version.length();
              int patchLen = 80-firstEntryLen-versionLen-1;
              if(patchLen > 0)
              {
                  char[] chars = new char[patchLen];
                  for(int j=0; j<patchLen; j++)
                  {
                    chars[j]=' ';
                  }
                  buff.append(chars);
              }
              buff.append(version+"\n");
          }
          else if(code==3)
          {
              buff = new StringBuffer(id);
              buff.append(" (");
              buff.append(name);
              buff.append(")");
              // The candidate "id (name), version" is built only to measure it. For example, "id
              // (name)" of 75 characters plus ", " and a 10-character version is 87 characters, so
              // that form is printed instead of padding.
              StringBuffer tmp = new StringBuffer(buff.toString());
              tmp.append(", ");
              tmp.append(version);

              int len1 = tmp.toString().length();
              if(len1>80)
              {
                 buff = tmp;
              }
              else
              {
                  firstEntryLen = buff.toString().length();

                  int verLen  = version.length();
                  // A short "id (name)" is padded the same way, so the version ends at character
                  // 79.
                  int patchLen = 80-firstEntryLen-verLen-1;
                  if(patchLen > 0)
                  {
                      char[] chars = new char[patchLen];
                      for(int j=0; j<patchLen; j++)
                      {
                        chars[j]=' ';
                      }
                      buff.append(chars);
                  }
                  buff.append(version);
              }
          }

          if(isPrintOnLog){
              OLogger.printlnOnLog(buff.toString()+"\n");
          } else {
              OLogger.println(buff.toString());
          }
        }
    }

    /**
     * Prints each home's name and location separated by a fixed run of spaces, so locations do not
     * line up when names differ in length. A null array throws NullPointerException.
     */
    protected static void printListOfOracleHomes(OPatchSDK.OracleHome[] oracleHomes)
    {
        StringBuffer buff = new StringBuffer("List of Oracle Homes:\n");
        buff.append("  Name          Location\n");
        for(int i=0; i<oracleHomes.length; i++ )
        {
          OPatchSDK.OracleHome oracleHome = oracleHomes[i];
          String name = oracleHome.getName().toString();
          String loc = oracleHome.getLocation();

          buff.append("   ");
          buff.append(name);
          buff.append("         ");
          buff.append(loc);
          buff.append("\n");
        }
        OLogger.println(buff.toString());
    }

    protected static void printLocalMachineInfo(IIPMReadServices readServices){
        StringBuffer buff = new StringBuffer("Local Machine Information::\n");
        // The host name comes from IPMUtil. Only when that is null or empty does the node name
        // reported by readServices take its place.
        String hostName = IPMUtil.getLocalHostName(true);
        if(hostName == null || "".equals(hostName))
            hostName = readServices.getLocalNode();
        buff.append("Hostname: "+hostName);
        // The platform ID and its description come from readServices and are printed as-is.
        buff.append("\nARU platform id: "+readServices.getARUID());
        buff.append("\nARU platform description:: "+readServices.getARUIDDescription());
        buff.append("\n");
        OLogger.println(buff.toString());
    }

    /**
     * Only creates an instance; nothing is printed.
     */
    public static void main(String[] args)
    {
       LsInventoryPrinter printer = new LsInventoryPrinter();
    }

}
