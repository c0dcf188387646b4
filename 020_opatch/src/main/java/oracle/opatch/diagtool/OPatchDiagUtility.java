package oracle.opatch.diagtool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Diagnostic commands over one Oracle Home: scanOH reports files whose checksum changed since
 * install, copy restores listed files whose checksum matches the install-time value.
 */
public class OPatchDiagUtility
{

    public OPatchDiagUtility()
    {
    }

    /**
     * Starts opatchdiag: "scanOH" reports the patched files of the Oracle Home against their
     * recorded checksums, "copy -list <file>[,<file>...]" copies the listed files back into it,
     * "-help" shows the usage. The home comes from -oh or ORACLE_HOME; -silent answers prompts.
     * Ends with the exit code the helper set (1 on errors, 205 on warnings).
     */
    public static void main(String[] args) throws Exception
    {
        String command = null;
        String oracleHomePath = System.getenv("ORACLE_HOME");
        for (int i = 0; i < args.length && OPatchDiagHelper.level != OPatchDiagHelper.LEVEL.ERROR; i++)
        {
            if (args[i].equals("-help") || args[i].equals("-h"))
            {
                OPatchDiagHelper.displayHelp();
                System.exit(0);
            }
            else if (args[i].equals("-oh") && i + 1 < args.length)
                oracleHomePath = args[++i];
            else if (args[i].equals("-list") && i + 1 < args.length)
                OPatchDiagEnv.setCopyList(args[++i]);
            else if (args[i].equals("-silent"))
                OPatchACL.setSilent(OPatchDiagUtility.class, true);
            else if (command == null && (args[i].equals("scanOH") || args[i].equals("copy")))
                command = args[i];
            else
                OPatchDiagHelper.diagError("opatchdiag: unknown option " + args[i] + ". Use 'opatchdiag -help'.");
        }
        if (command == null && OPatchDiagHelper.level != OPatchDiagHelper.LEVEL.ERROR)
            OPatchDiagHelper.displayHelp();
        else if (oracleHomePath == null && command != null)
            OPatchDiagHelper.diagError("opatchdiag: no Oracle Home given (-oh or ORACLE_HOME).");
        else if (command != null)
        {
            oracleHomePath = Path.of(oracleHomePath).toAbsolutePath().normalize().toString();
            // the recorded checksums of the installed patches are read only when asked for
            OPatchACL.setPatchChecksum(OPatchDiagUtility.class, true);
            try
            {
                if (command.equals("scanOH"))
                    new OPatchDiagUtility().scanOH(oracleHomePath);
                else
                    new OPatchDiagUtility().copy(oracleHomePath);
            }
            catch (RuntimeException e)
            {
                OPatchDiagHelper.diagError(e.getMessage());
            }
        }
        for (String warning : OPatchDiagHelper.warningList)
            OPatchDiagHelper.diagPrint(warning);
        System.exit(OPatchDiagEnv.getExitCode());
    }

    /**
     * Prints matching files first, then changed files grouped by patch, then a comma-separated
     * list of the patch IDs with changes. Returns after one message when the checksum list is
     * empty.
     */
    public void scanOH(String oracleHomePath) throws RuntimeException
    {
        try
        {
            StringBuffer buff = new StringBuffer("Scanning ");
            buff.append(oracleHomePath);
            buff.append(" for irregularities...\n");
            OPatchDiagHelper.diagPrint(buff.toString());

            HashMap<String, HashSet<OPatchDiagHelper.DiagChecksumComparision>> allChecksums =
                                                      OPatchDiagHelper.getChecksumsList(oracleHomePath) ;

            // An empty map means nothing can be compared, so only that notice is printed and no
            // report body follows.
            if(allChecksums.size() == 0)
            {
                OPatchDiagHelper.diagPrint("There is no file in checksum list for this Oracle Home: "
                                           + oracleHomePath);
                return;
            }

            Iterator<String> patchIDs = allChecksums.keySet().iterator();

            // diffBuff is for files that has checksum difference, buff is for files that matches.
            StringBuffer diffBuff = new StringBuffer();
            boolean hasDiff = false;
            ArrayList<String> diffPIDs = new ArrayList<String>();

            //buff for printing input valid messages
            buff = new StringBuffer();

            // Patch order follows the HashMap key order, so it is not stable between runs; only
            // files within a patch are sorted.
            while(patchIDs.hasNext()){
                String patchID = patchIDs.next();
                boolean addDiff = false;
                boolean addSuc = false;
                HashSet<OPatchDiagHelper.DiagChecksumComparision> checksumArr = allChecksums.get(patchID);
                // toArray fills this array in place because it is exactly the set's size, so
                // sorting its result sorts sortedArr too.
                OPatchDiagHelper.DiagChecksumComparision[] sortedArr =
                                                     new OPatchDiagHelper.DiagChecksumComparision[checksumArr.size()];
                // create DiagChecksumComparision[] object from set and sort it.
                Arrays.sort(checksumArr.toArray(sortedArr));

                for(int i = 0; i < sortedArr.length; i++){
                    // Constructing print messages for each file
                    OPatchDiagHelper.DiagChecksumComparision compare = sortedArr[i];

                    String filePath = compare.getFilePath();
                    StringBuffer sb = new StringBuffer();
                    sb.append("File ");
                    sb.append(filePath);
                    sb.append(" Current checksum is ");

                    // If the checksum of a file is difference from the one at install time,
                    // it will be put between [ ]
                    String leftBrackets = (compare.isDiff())? "[ " : "";
                    String rightBrackets = (compare.isDiff())? " ]" : "";
                    sb.append(leftBrackets + compare.getCurrentChecksum() + rightBrackets + ". ");
                    sb.append("The checksum at install time was ");
                    sb.append(leftBrackets + compare.getInstalledChecksum() + rightBrackets);
                    sb.append(".\n");
                    if(compare.isDiff()){
                        // The patch header is written once per patch, before that patch's first
                        // changed file; diffPIDs gets each patch ID at most once for the same
                        // reason.
                        if(!addDiff){
                            // Put the same patch IDs together;
                            diffBuff.append("Patch " + patchID + ":\n");
                            diffPIDs.add(patchID);
                            addDiff = true;
                        }
                        hasDiff = true;
                        diffBuff.append(sb);
                    }
                    else{
                        if(!addSuc){
                            buff.append("Patch " + patchID + ":\n");
                            addSuc = true;
                        }
                        buff.append(sb);
                    }
                }

                // Separate different patches
                buff.append("\n");
                diffBuff.append("\n");
            }


            // Without any difference the report holds only the matching files, with no
            // changed-files section and no patch list.
            if(hasDiff){
                // change outputs
                diffBuff.append("\nThe list of patches that has checksum difference:\n");
                buff.append("\nFiles whose checksum has changed since install time:\n");

                // List all the patches that has files with difference
                for(int i = 0; i < diffPIDs.size(); i++){
                    // add ',' in the middle of patch IDs
                    diffBuff.append(diffPIDs.get(i).toString());
                    // Puts a separator between IDs but not after the last, e.g. three IDs give "1,
                    // 2, 3".
                    if(i != diffPIDs.size() - 1){
                        diffBuff.append(", ");
                    }
                }

                buff.append("\n" + diffBuff);

            }

            OPatchDiagHelper.diagPrint(buff.toString());
        }
        catch(RuntimeException e)
        {
            // got unknown exception.
            throw e;
        }
    }

    /**
     * Copies each file from the copy list back into the Oracle Home at the path of the inventory
     * file it matches. Asks for confirmation before overwriting a file whose checksum was not
     * flagged as changed, and stops the tool on "n".
     */
    public void copy(String oracleHomePath) throws RuntimeException,ExitOPatchException
    {
        HashMap<String, HashSet<OPatchDiagHelper.DiagChecksumComparision>> allChecksums =
                                                    OPatchDiagHelper.getChecksumsList(oracleHomePath);

        StringBuffer buff = null;
        String copyList = OPatchDiagEnv.getCopyList();

        // Entries are comma separated and trimmed; missing paths and directories only raise a
        // warning and are left out.
        String[] listFiles = copyList.split(",");
        ArrayList<String> trueFiles = new ArrayList<String>();

        try
        {
            // Check if all the source files in list exist;
            // Get absolute file path list
            for(String file : listFiles)
            {
                file = file.trim();
                Path path = WrapperFactory.getNioServiceWrapper().getPath(file);
                if(! (Files.exists(path) && !Files.isDirectory(path))){
                    buff = new StringBuffer("The file ");
                    buff.append(path.toAbsolutePath().normalize().toString());
                    buff.append(" specified is not valid.");
                    OPatchDiagHelper.diagWarn(buff.toString());
                }
                else
                    trueFiles.add(path.toAbsolutePath().normalize().toString());
            }
        }
        catch (Exception e){
            throw new RuntimeException("Get canonical path of file in copy list failed.");
        }

        // Stops only when no listed entry exists as a regular file.
        if(trueFiles.size() == 0){
            buff = new StringBuffer("Can't get useful copy list path. Please supply it and retry.");
            throw new RuntimeException(buff.toString());
        }


        Iterator<String> patchIDs = allChecksums.keySet().iterator();

        // One planned copy: the absolute source path, the destination relative to the Oracle Home,
        // and whether the installed file was flagged as changed.
        class Basket{
            // Store all files need to be copied and its related information
            private String srcFile;
            private String dstFile;
            private boolean isDiff = false;

            protected Basket(String srcFile, String dstFile, boolean isDiff){
                this.srcFile    = srcFile;
                this.dstFile    = dstFile;
                this.isDiff     = isDiff;
            }

            // return the source file full path
            public String getSrcFile(){
                return srcFile;
            }

            // return the destination file path (relative)
            public String getDstFile(){
                return dstFile;
            }

            public boolean isDiff(){
                return isDiff;
            }
        }

        ArrayList<Basket> baskets = new ArrayList<Basket>();

        // Find the corresponding copy files for each inventory file
        while(patchIDs.hasNext()){
            String patchID = patchIDs.next();
            HashSet<OPatchDiagHelper.DiagChecksumComparision> checksumArr = allChecksums.get(patchID);
            OPatchDiagHelper.DiagChecksumComparision[] allCompare
                                                    = new OPatchDiagHelper.DiagChecksumComparision[checksumArr.size()];
            // checksumArr is a set of OPatchDiagHelper.DiagChecksumComparision.
            checksumArr.toArray(allCompare);
            for(int i = 0; i < allCompare.length; i++){
                OPatchDiagHelper.DiagChecksumComparision compare = allCompare[i];
                String filePath = compare.getFilePath();
                // Strip the oracle home to get the path relative to it
                String wrappedPath = filePath.replace(oracleHomePath, "");
                // check if all files are legal. Use dst path to check since there may be two or more same file path.

                for(int j = 0; j < trueFiles.size(); j++){
                    String trueFile = trueFiles.get(j);

                    // Hashes the candidate once for every inventory file compared against it, so
                    // the cost grows with inventory size times list size.
                    String checksumForCopy = OPatchDiagHelper.getChecksum(trueFile);
                    // A candidate matches only if its path contains both the patch ID and the
                    // relative inventory path, and its content hashes to the install-time
                    // checksum.
                    if(trueFile.indexOf(patchID) != -1 &&
                       trueFile.indexOf(wrappedPath) != -1 &&
                       checksumForCopy.equals(compare.getInstalledChecksum())){

                        // get the corresponding source file from the files given from command line
                        Basket basket = new Basket(trueFile, wrappedPath, compare.isDiff());
                        baskets.add(basket);
                        // remove double found
                        trueFiles.remove(trueFile);
                        j--;
                        // trueFile is valid.
                    }
                }
            }
        }

        // After iterating the whole file list, if files still exist in trueFiles,
        // it meas these files are invalid. Because not matching the checksum or patch id.
        if(trueFiles.size() != 0){
            buff = new StringBuffer("Invalid file(s) : ");
            for(int i = 0; i < trueFiles.size(); i++){
                String trueFile = trueFiles.get(i);
                buff.append(trueFile);
                if(i != trueFiles.size() - 1){
                    buff.append(",");
                }
            }
            buff.append(" specified in copy list. "
                        +"Because its patch ID or checksum of file is not consistent with inventory.");
            OPatchDiagHelper.diagWarn(buff.toString());
        }

        buff = new StringBuffer("Copying files to ");
        buff.append(oracleHomePath);
        buff.append("\n");
        OPatchDiagHelper.diagPrint(buff.toString());

        for(int i = 0; i < baskets.size(); i++){
            Basket basket = baskets.get(i);
            String srcFile = basket.getSrcFile();
            String dstFile = basket.getDstFile();
            // Files that already match their install checksum are overwritten only after a
            // confirmation prompt that defaults to yes.
            if(!basket.isDiff()){
                StringBuffer sb = new StringBuffer("The file ");
                sb.append("$ORACLE_HOME");
                sb.append(dstFile);
                sb.append(" is not in the list of files detected with "
                          +"different checksums.\n");
                String promptMsg = OLogger.getString("OUI-67057", new Object[]{sb.toString(), "[y|n]"});
                boolean proceed = false;
                proceed = OPatchEnv.proceedWithOperationDefaultYes(promptMsg);
                OPatchDiagHelper.diagPrint("");
                if(proceed == false){
                    // Aborting here leaves files copied by earlier iterations in place.
                    throw new ExitOPatchException("'opatchdiag' tool stops on request.");
                }
            }
            buff = new StringBuffer("Copying ");
            buff.append(srcFile);
            buff.append(" to ");
            buff.append("$ORACLE_HOME");
            buff.append(dstFile);
            OPatchDiagHelper.diagPrint(buff.toString());

            try{
                Path src = WrapperFactory.getNioServiceWrapper().getPath(srcFile);
                Path dst = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath + dstFile);
                OPatchDiagHelper.copy(src, dst);
            }
            catch (RuntimeException e){
                // copy files failed.
                throw new RuntimeException("Copy the file \""
                                           + srcFile + "\" to Oracle Home failed. ");
            }

        }

    }

}
