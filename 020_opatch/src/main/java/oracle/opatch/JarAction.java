/*
 * Checks and describes a patch action that places one file inside a chain of nested archives under
 * an Oracle home, and builds shell text to undo it. Each path-based method first calls
 * initializeJarListJarPathList, which fills the parallel jarList, jarPathList and jarAbsPathList
 * arrays read afterwards. applicable and rollbackable record why they fail with
 * setNonApplicableDesc or setNonRollbackableDesc. getApplicableDesc and getRollbackableDesc later
 * read those stored texts back. getRollbackScriptEntry turns the same chain into extract, copy and
 * update commands.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * <p>
 * JarAction is the object of the action "Jar" stored inside action entry file.
 */

public class JarAction extends JarActionEntity
{
    public JarAction(PatchComponent pc, String jarName, String jarPath, String className, int lineNumber)
        throws NullPointerException, Exception
    {
        super(pc, jarName, jarPath, className, lineNumber);
    }

    /**
     * The returned string is the value JarActionEntityTree.isJarActionNode compares against, so
     * both must change together.
     */
    public String getActionName() {
        return "JarAction";
    }

    public String getActionDesc() {
        return "Jar a file into jar/ear/war.";
    }

    public String getApplyDescription(String oracleHomePath) {
        return "Jar the given class file into the jar inside ORACLE_HOME.";
    }

    public String getRollbackDescription(String oracleHomePath) {
        return "Jar the backup file into the jar inside ORACLE_HOME.";
    }

    /**
     * The destination is oracleHomePath/jarPath/jarName and the source is getClassPath(). They
     * fill the localized message keyed OUI-67153, which is appended on a new line after the text
     * that applicable stored through setNonApplicableDesc.
     */
    public String getApplicableDesc(String oracleHomePath, String owningComp) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(getJarPath());
        buff.append(File.separator).append(getJarName());
        String dst = buff.toString();
        String src = getClassPath();
        String desc = getNonApplicableDesc() + "\n" + OLogger.getString("OUI-67153", new Object[]{owningComp, dst, src});
        return desc;
    }

    /**
     * Builds the same destination and source pair as getApplicableDesc, but prefixes the text
     * stored by rollbackable through setNonRollbackableDesc.
     */
    public String getRollbackableDesc(String oracleHomePath, String owningComp)
    {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(getJarPath());
        buff.append(File.separator).append(getJarName());

        String dst = buff.toString();
        String src = getClassPath();
        String desc = getNonRollbackableDesc() + "\n" + OLogger.getString("OUI-67153", new Object[]{owningComp, dst, src});

        return desc;
    }

    /**
     * Builds rollback commands as plain text rather than running them. It extracts each nested
     * entry level by level, copies the backed-up file from the rollback directory over the
     * innermost entry, then updates each archive from the innermost outward. Each command is
     * preceded by a "cd" into its run directory.
     */
    public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID)
        throws NullPointerException
    {
        StringBuffer buff = new StringBuffer(getActionName() + "::getRollbackScriptEntry()");
        OLogger.debug(buff);
        buff = new StringBuffer(getActionName() + "::getRollbackScriptEntry(): ");
        buff.append("jarName=\"").append(getJarName());
        buff.append("\", jarPath=\"").append(getJarPath());
        buff.append("\", className=\"").append(getClassName()).append("\"");
        OLogger.debug(buff);

        StringBuffer    path;
        Path            srcFile;
        String          src;
        String          dst;
        String          runDir;
        StringBuffer    rollbackStr = new StringBuffer("\n");     //just a bit nicer display with beginning "\n"
        Path            dstClassFile = null;
        StringBuffer    tempBuffer;

        // If the jar chain cannot be parsed, the script is only the leading newline, so callers
        // get no commands rather than an exception.
        if (!initializeJarListJarPathList(oracleHomePath, getJarName(), getJarPath(), getClassName()))
        {
            buff = new StringBuffer(getActionName() + "::getRollbackScriptEntry(): ");
            buff.append("Cannot parse the Jar path, jarName=\"").append(getJarName());
            buff.append("\", jarPath=\"").append(getJarPath());
            buff.append("\", className=\"").append(getClassName()).append("\"");
            OLogger.debug(buff);

            return rollbackStr.toString();
        }

        String[] jarList = getJarList();
        String[] jarPathList = getJarPathList();
        String[] jarAbsPathList = getJarAbsPathList();

        boolean isWindow = OPatchEnv.isWindows();

        // now do the extraction and packing
        StringBuffer jarCommand = null;
        String[] systemCommand = null;

        // source is the backed up class file, destination the first jar in the chain
        path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        path.append(File.separator).append(getClassName());
        src = path.toString();

        // dst is only written to the debug log; the commands below take their paths from
        // jarAbsPathList and jarPathList.
        path = new StringBuffer(getParentDirPath(oracleHomePath));
        path.append(File.separator).append(jarList[0]);
        dst = path.toString();

        srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);

        tempBuffer = new StringBuffer(getActionName() + "::getRollbackScriptEntry() extract file \"");
        tempBuffer.append(src).append("\" to jar file ").append(dst).append("\"");
        OLogger.debug(tempBuffer);

        systemCommand = new String[2];

        // start to extract all the jars

        try
        {
            // Each pass extracts entry i+1 out of archive i. For a chain of three elements this
            // gives two extract commands, each run in jarAbsPathList[i]. An empty
            // jarAbsPathList[i] or jarPathList[i+1] drops that directory prefix and its separator.
            for(int i = 0; i < jarList.length - 1; i++)
            {
                jarCommand = new StringBuffer(OPatchEnv.getJarCommand_ExtractOption());

                if(!jarAbsPathList[i].equals(""))
                {
                    jarCommand.append(jarAbsPathList[i]).append(File.separator);
                }
                jarCommand.append(jarList[i]).append(" ");
                if(!jarPathList[i+1].equals(""))
                {
                    jarCommand.append(getJarPathList()[i+1]).append(File.separator);
                }
                jarCommand.append(jarList[i+1]);

                systemCommand[0] = jarCommand.toString();
                runDir = jarAbsPathList[i];

                // rollback script
                rollbackStr.append("cd ").append(runDir).append("\n").append(systemCommand[0]).append("\n");
            }

            // The last chain element, in its absolute directory, is the file overwritten by the
            // backup copy.
            StringBuffer tmpJarPath = new StringBuffer(jarAbsPathList[jarList.length-1]);
            tmpJarPath.append(File.separator).append(jarList[jarList.length-1]);

            dstClassFile =  WrapperFactory.getNioServiceWrapper().getPath(tmpJarPath.toString());
            // On non-Windows hosts the leading backslash runs cp without any shell alias, and -f
            // overwrites the existing file. On Windows, /Y suppresses the overwrite prompt.
            if (isWindow)
            {
                rollbackStr.append("copy /Y ");
            }
            else
            {
                rollbackStr.append("\\cp -f ");
            }

            rollbackStr.append(srcFile.toString()).append(" ").append(dstClassFile.toString());

            // Walks the chain backwards so an inner archive is updated before the archive that
            // contains it is repacked. Each command uses "-C" with the outer archive's directory,
            // so the inner entry is added under its relative jarPathList path. For three elements,
            // i = 2 then i = 1 gives two update commands.
            for(int i = jarList.length - 1; i > 0; i--)
            {
                jarCommand = new StringBuffer(OPatchEnv.getJarCommand_UpdateOption());
                if(!jarAbsPathList[i-1].equals(""))
                {
                    jarCommand.append(jarAbsPathList[i-1]).append(File.separator);
                }
                jarCommand.append(jarList[i-1]).append(" -C ").append(jarAbsPathList[i-1]).append(" ");
                if(!jarPathList[i].equals(""))
                {
                    jarCommand.append(getJarPathList()[i]).append(File.separator);
                }
                jarCommand.append(jarList[i]);
                systemCommand[0] = jarCommand.toString();
                runDir = jarAbsPathList[i-1];
                rollbackStr.append("\n").append("cd ").append(runDir).append("\n").append(systemCommand[0]);
            }
        }
        catch (Exception e)
        {
        }

        // An exception in the loops above is swallowed, so the returned script may hold only the
        // commands appended before the failure.
        OLogger.debug(new StringBuffer(getActionName() + "::getRollbackScriptEntry() done"));
        return rollbackStr.toString();
    }

    /**
     * The file that changes and must be propagated is the outermost archive resolved by
     * getParentFilePath, not the inner entry.
     */
    public String getFilePathToPropagate(String oracleHomePath)
    throws RuntimeException
    {
        return getParentFilePath(oracleHomePath);
    }

    /**
     * A constant 1: one backup file, the original inner entry, is kept per action.
     */
    public int getBackupForRollbackFileNumber(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
    {
        return 1;
    }

    /**
     * Returns true only when the patch source file exists, is readable and non-empty, and the
     * outermost archive exists and passes OPatchSessionHelper.CanWrite. Each false return first
     * stores a reason with setNonApplicableDesc.
     */
    public boolean applicable(String oracleHomePath, String patchLocation)
    {
        // For actions on OPatch's own binaries, the caller's home is replaced by the home
        // OPatchEnv reports.
        if (isOPatchBinary())
            oracleHomePath = OPatchEnv.getOracleHome();

        StringBuffer buff = new StringBuffer(getActionName() + "::applicable() ");
        OLogger.debug(buff);
        buff = new StringBuffer("  class name = \"");
        buff.append(getClassName()).append("\"");
        OLogger.debug(buff);
        // Must run before getJarList and getParentDirPath below, which rely on the chain it
        // parses.
        if (!initializeJarListJarPathList(oracleHomePath, getJarName(), getJarPath(), getClassName()))
        {
            buff = new StringBuffer("  processJarActionPaths() returns false");
            OLogger.debug(buff);
            buff = new StringBuffer("Jar action could not be processed, hence the action is not applicable.");
            setNonApplicableDesc(buff.toString());
            return false;
        }

        String[] jarList = getJarList();
        String src = getSourceFile(patchLocation);
        StringBuffer tmpB = new StringBuffer(getParentDirPath(oracleHomePath));
        tmpB.append(File.separator).append(jarList[0]);
        String dst = tmpB.toString();
        buff = new StringBuffer("  Action details: src = \"");
        buff.append(src).append("\", dst = \"").append(dst).append("\"");
        OLogger.debug(buff);

        // get the Path objects from files
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        // check that the source from patch location and the destination file are ready to use
        // check on source file
        buff = new StringBuffer("  checking on source ");
        buff.append(src);
        OLogger.debug(buff);

        if (!Files.exists(srcFile) || !Files.isReadable(srcFile))
        {
            buff = new StringBuffer("Jar Action: Source File \"");
            buff.append(src).append("\" does not exists or is not readable");
            setNonApplicableDesc(buff.toString());
            return false;
        }

        // If Files.size throws, the size stays 0 and the check below reports the file as
        // zero-byte.
        long srcFileSize = 0;
        try
        {
            srcFileSize = Files.size(srcFile);
        }
        catch(IOException e)
        {
            OLogger.debug(e.getMessage());
        }

        if (srcFileSize <= 0)
        {
            buff = new StringBuffer("Jar Action: Source File \"");
            buff.append(src).append("\" is a zero-byte file");
            setNonApplicableDesc(buff.toString());
            return false;
        }

        // check on destination file
        buff = new StringBuffer("  checking on destination ");
        buff.append(dst);
        OLogger.debug(buff);

        // Only jarList[0], the outermost archive, is checked here; the nested entries inside it
        // are not opened.
        if (!Files.exists(dstFile) ||
            !OPatchSessionHelper.CanWrite(oracleHomePath, dstFile))
        {
            buff = new StringBuffer("Jar Action: Destination File \"");
            buff.append(dst).append("\" does not exists or is not writeable");
            setNonApplicableDesc(buff.toString());
            return false;
        }

        return true;
    }

    /**
     * Checks that rollback can run and may create the backup's parent directory as a side effect.
     * Null names are skipped in the first log line only; the later code assumes the names are
     * non-null.
     */
    public boolean rollbackable(String oracleHomePath, String cookedPatchID)
    {
        if (isOPatchBinary())
            oracleHomePath = OPatchEnv.getOracleHome();

        StringBuffer buff = new StringBuffer(getActionName() + "::rollbackable()");
        OLogger.debug(buff);
        buff = new StringBuffer("  Action details: jarName = \"");
        if (getJarName() != null)
        {
            buff.append(getJarName());
        }
        buff.append("\", jarPath = \"");
        if (getJarPath() != null)
        {
            buff.append(getJarPath());
        }
        buff.append("\", className = \"");
        if (getClassName() != null)
        {
            buff.append(getClassName());
        }
        buff.append("\"");
        OLogger.debug(buff);
        if (!initializeJarListJarPathList(oracleHomePath, getJarName(), getJarPath(), getClassName()))
        {
            buff = new StringBuffer(getActionName() + "::rollbackable(): jarName = \"");
            buff.append(getJarName()).append("\", jarPath = \"").append(getJarPath());
            buff.append("\", className = \"").append(getClassName());
            buff.append("\", return false.");
            OLogger.debug(buff);

            return false;
        }

        String path;
        String src;
        String dst;
        String preFileName;
        String newFileName;
        String justClassName;  //exclude jar path and jar name
        String pathJarName;
        Path srcFile;
        Path newFile;
        Path dstFile;
        Path parentFile;
        String parentPath;

        // Homes built from 10.1 keep backups directly under
        // .patch_storage/<cookedPatchID>/<jarPath>, named <entry>_<jarName> plus a suffix. The
        // rollback-directory layout used in the other branch does not apply.
        if (isBuiltFrom101Home())
        {
            pathJarName = getJarPath() + File.separator + getJarName();
            // Removes the jarPath/jarName prefix from the class name. For jarPath "lib", jarName
            // "a.jar" and className "lib/a.jar/com/X.class", the prefix length is 9, leaving
            // "/com/X.class". A className shorter than the prefix throws
            // StringIndexOutOfBoundsException.
            justClassName = getClassName().substring(pathJarName.length());

            StringBuffer buffPath = new StringBuffer(oracleHomePath);
            buffPath.append(File.separator).append(".patch_storage");
            buffPath.append(File.separator).append(cookedPatchID);
            buffPath.append(File.separator).append(getJarPath());
            buffPath.append(File.separator).append(justClassName);
            buffPath.append("_").append(getJarName());

            path = buffPath.toString();
            // A "_pre_" backup, if present, must be a readable regular file. Otherwise the
            // "_opatch_new_" file must exist instead.
            preFileName = path + "_pre_" + cookedPatchID;
            srcFile = WrapperFactory.getNioServiceWrapper().getPath(preFileName);
            if (Files.exists(srcFile))
            {
                if (!Files.isReadable(srcFile))
                {
                    buff = new StringBuffer(getActionName() + ":: Source file \"");
                    buff.append(srcFile.toAbsolutePath().toString());
                    buff.append("\" is not readable.");
                    setNonRollbackableDesc(buff.toString());
                    return false;
                }
                else
                {
                    if (Files.isDirectory(srcFile))
                    {
                        buff = new StringBuffer(getActionName() + ":: Source file \"");
                        buff.append(srcFile.toAbsolutePath().toString());
                        buff.append("\" is a directory.");
                        setNonRollbackableDesc(buff.toString());
                        return false;
                    }
                }
            }
            else
            {
                // Reached only when no "_pre_" backup exists; then the "_opatch_new_" file alone
                // decides the result.
                newFileName = path + "_opatch_new_" + cookedPatchID;
                newFile = WrapperFactory.getNioServiceWrapper().getPath(newFileName);
                if (!Files.exists(newFile))
                {
                    buff = new StringBuffer(getActionName() + ":: Source file \"");
                    buff.append(srcFile.toAbsolutePath().toString());
                    buff.append("\" does not exists.");
                    setNonRollbackableDesc(buff.toString());
                    return false;
                }
            }

            return true;
        }
        else
        {
            // check if Patch Storage exists
            String psCookedPatchIDPath = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
            // Without the per-patch storage directory there is no backup to restore from, so
            // rollback is refused.
            boolean isPSExist =  checkPatchStorageExist(psCookedPatchIDPath);

            if (!isPSExist)
            {
                buff = new StringBuffer(getActionName() + ":: Directory \"");
                buff.append(WrapperFactory.getNioServiceWrapper().getPath(psCookedPatchIDPath).toAbsolutePath().toString());
                buff.append("\" does not exists or is not readable. ");

                setNonRollbackableDesc(buff.toString());
                return false;
            }

            buff = new StringBuffer(getActionName() + "::rollbackble() : calling OPatchEnv.getRollbackDirectoryPath()");
            OLogger.debug(buff);

            // copy the class file from backup to jar
            path = OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID);
            // The backup keeps the full className, jar path included, beneath the rollback
            // directory.
            path += File.separator + getClassName();             // no jar relative path
            buff = new StringBuffer(getActionName() + "::rollbackable() : path = \"");
            buff.append(path).append("\"");
            OLogger.debug(buff);

            src = path;                 // src = backup location + anything including the jar that has been changed during applicable step
            parentPath = getParentDirPath(oracleHomePath);   //delete the jar name
            buff = new StringBuffer(getActionName() + "::rollbackable() : parentPath = \"");
            buff.append(parentPath).append("\"");
            OLogger.debug(buff);

            // jarList[0] is the outermost archive, so dst is the file the update commands finally
            // rewrite.
            path = parentPath + File.separator + getJarList()[0];        // jarPath[0] could be ""
            buff = new StringBuffer(getActionName() + "::rollbackable() : parentPath changes to \"");
            buff.append(parentPath).append("\"");
            OLogger.debug(buff);

            dst = path;                                 // first jar in the folder chain


            // get the Path objects from files
            srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
            dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

            // The destination must exist and be readable, and must not be a directory.
            if (!Files.exists(dstFile) ||
                !Files.isReadable(dstFile))
            {
                buff = new StringBuffer(getActionName() + ":: Destination file \"");
                buff.append(dst).append("\", does not exist or is not readable.");
                setNonRollbackableDesc(buff.toString());
                return false;
            }

            if (Files.exists(dstFile) && Files.isDirectory(dstFile))
            {
                buff = new StringBuffer(getActionName() + ":: Destination file \"");
                buff.append(dstFile.toAbsolutePath().toString());
                buff.append("\" is a directory.");
                setNonRollbackableDesc(buff.toString());
                return false;
            }

            // A missing backup file is accepted here; only an existing but unreadable one fails.
            if (Files.exists(srcFile) && !Files.isReadable(srcFile))
            {
                buff = new StringBuffer(getActionName() + ":: Source file \"");
                buff.append(src).append("\", does not exist or is not readable.");

                setNonRollbackableDesc(buff.toString());
                return false;
            }

            // Files.isDirectory is false for a missing path, so an absent backup passes this check
            // too.
            if (Files.isDirectory(srcFile))
            {
                buff = new StringBuffer(getActionName() + ":: Source file \"");
                buff.append(srcFile.toAbsolutePath().toString());
                buff.append("\" is a directory.");
                setNonRollbackableDesc(buff.toString());
                return false;
            }

            // Even if the directory in the source path exists, we need to make sure
            // it is the right one and create it if it does not exist.
            parentFile = srcFile.getParent();
            // Creating the backup's parent directory here means a later copy into it has a target
            // directory. A creation failure is only logged; the check below turns it into a false
            // result.
            if (!Files.exists(parentFile))
            {
                try
                {
                    Files.createDirectories(parentFile);
                }
                catch(IOException e)
                {
                    OLogger.debug(e.getMessage());
                }
            }

            // Normalizing the path for the message may throw; that is ignored, and the message is
            // stored with the path left out.
            if (!(Files.exists(parentFile) && Files.isReadable(parentFile)))
            {
                buff = new StringBuffer(getActionName() + ":: Cannot mkdirs on \"");
                try
                {
                    buff.append(parentFile.toAbsolutePath().normalize().toString());
                }
                catch (Exception e)
                {
                }
                buff.append("\".");

                setNonRollbackableDesc(buff.toString());
                return false;
            }

            buff = new StringBuffer(getActionName() + "::rollbackable() return true");
            OLogger.debug(buff);
            return true;
        }
    }

    /**
     * Two actions are equal when jarName, jarPath and className all match exactly and
     * case-sensitively. A null name on this object throws NullPointerException.
     */
    public boolean equals(Object o)
    {
        if(o instanceof JarAction)
        {
            String myName = getJarName();
            String myPath = getJarPath();
            String myClass = getClassName();

            JarAction ja  = (JarAction)o;

            String itName = ja.getJarName();
            String itPath = ja.getJarPath();
            String itClass = ja.getClassName();

            if(myName.equals(itName) && myPath.equals(itPath) && myClass.equals(itClass))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes only the lengths of the three strings, which keeps it consistent with equals, since
     * equal strings have equal lengths. For lengths 5, 10 and 3, the result is
     * ((17*37+5)*37+10)*37+3.
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + getJarName().length();
        result = 37 * result + getClassName().length();
        result = 37 * result + getJarPath().length();

        return result;
    }
}
