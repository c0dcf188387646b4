/*
 * Deletes one file or directory under an Oracle home as a patch action, and keeps copies so that
 * rollback and session restore can put it back. The target is built by getParentFilePath from the
 * home, then path, then deleteName when that is non-empty. Rollback copies sit in the rollback
 * directory under fileName, and restore copies sit in the backup directory under the same name.
 * backupForRollback must run before apply, because apply removes the very file it copies, and the
 * check methods leave failure text in fields that the matching get...Desc methods read. For
 * snowball actions, apply can skip the delete by comparing fileVersion with static version maps
 * that every instance shares.
 */
package oracle.opatch.opatchactions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.opatch.ConflictDetectable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.RemoteShellPropagate;
import oracle.opatch.Restorable;
import oracle.opatch.Rules;
import oracle.opatch.SystemCall;
import oracle.opatch.Verifiable;
import oracle.opatch.ZipUtilities;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.opatchutil.DeltaFileProcessor;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchutil.obfuscation.ObfuscationUtil;
import oracle.opatch.wrappers.WrapperFactory;

public class DeleteAction extends OrderedPatchAction implements Restorable, RemoteShellPropagate, ConflictDetectable, Verifiable
{

    /**
     * Failure reason written by applicable() just before it returns false, and read back by
     * getApplicableDesc.
     */
    private String nonApplicableDesc;

    /**
     * Failure reason written by rollbackable() on each false return, and combined with OUI-67152
     * in getRollbackableDesc.
     */
    private String nonRollbackableDesc;

    /**
     * Returned unchanged by getBackupForRollbackDesc.
     */
    private String backupForRollbackFailureDesc;

    // name of file/dir relative to "path"
    private String deleteName;

    // path that describes the location of the file/dir being deleted relative to ORACLE_HOME
    private String path;

    // if the file/dir is required to exist
    private boolean isReq = true;

    // <deleteName> without path
    private String fileName;

    // indicating a file or directory will be deleted
    private boolean isDir = false;

    // indicating whether the file needs to be rolled back during rollack
    // it is mainly set to TRUE for oneway patch
    private boolean isOneway = false;

    /**
     * Version tag of the file being deleted. apply compares it against copyFileVer, and a leading
     * "le" marks an upper bound whose remainder is the number, for example "le12.2" gives "12.2".
     */
    private String fileVersion = "";

    // whether the backup for rollback is kept as a zip in the patch storage
    private boolean backupZip = false;

    // if a delete action was originated as a directory; such a directory
    // may not be empty when it is deleted
    private boolean rawIsDirectory = false;

    // Flag indicate whether this action is being applied over the oracle
    // home from which opatch is being run
    private boolean opatchBinary = false;

    /**
     * When false, apply skips all version gating and always goes ahead with the delete.
     */
    private boolean hasFileVersion = false;

    /**
     * Together with hasFileVersion, this switches on the version comparisons and the non-empty
     * directory guard in apply.
     */
    private boolean snowBallDeleteAction = false;

    /**
     * Static map from fileName to the version reported as the highest one present in the home. It
     * is shared by all instances, replaced whole by setCopyFileVer, and read by apply.
     */
    private static HashMap copyFileVer = new HashMap();

    /**
     * Static map from fileName to version lists. In two-phase mode apply reads it to tell whether
     * a blocked delete is intra-list, which selects message OUI-67664.
     */
    private static HashMap<String, List<String>> iDeleteActVer = new HashMap<String, List<String>>();

    /**
     * Static map from fileName to the versions allowed to delete in two-phase mode. apply removes
     * the entry for a file once its delete has been attempted.
     */
    private static HashMap<String, List<String>> envDeleteActVer = new HashMap<String, List<String>>();

    /**
     * Static map that apply fills outside two-phase mode, recording each fileVersion deleted per
     * fileName; getDoneDeleteActVer exposes it.
     */
    private static HashMap<String, List<String>> doneDeleteFileVer = new HashMap<String, List<String>>();

    /**
     * Only path is checked for null. deleteName and fileName are stored as given, but
     * getParentFilePath, equals and hashCode later dereference deleteName and fileName.
     */
    public DeleteAction(final PatchComponent pc, final String deleteName,
            final String path, final boolean isReq, final String fileName,
            final boolean isDir, final String fileVersion,
            final boolean hasFileVersion, final boolean isOneway,
            final boolean backupZip, final int lineNumber)
            throws NullPointerException, Exception
    {
        super(pc, lineNumber);
        if (path == null)
        {
            String errMsg = "The delete action is null";
            if (path == null)
            {
                errMsg = errMsg + "The delete path is null";
            }
            final NullPointerException ne = new NullPointerException(errMsg);
            throw ne;
        }
        // convert to forward slash format and store in the lookup table
        // for string pooling so that multiple actions can share the
        // same pointer to the object and prevent multiple copies from
        // being made
        try
        {
            this.deleteName = deleteName;
            // filterString normalises the path, and the string pool returns a shared instance, so
            // actions on the same directory hold one String.
            String tmp = PatchObjectUtil.filterString(path);
            this.path = OPatchEnv.stringPool.getValue(tmp);
            this.isReq = isReq;
            // fileName is turned into the platform's separator form, since it is appended to
            // rollback and backup directory paths.
            tmp = PatchObjectUtil.getPlatformDependentPath(fileName);
            this.fileName = tmp;
            this.isDir = isDir;
            this.isOneway = isOneway;
            this.fileVersion = fileVersion;
            this.hasFileVersion = hasFileVersion;
            this.backupZip = backupZip;
        }
        catch (final Exception e)
        {
            throw e;
        }
    }

    public String getDeleteName()
    {
        return this.deleteName;
    }

    public String getPath()
    {
        return this.path;
    }

    public boolean getIsReq()
    {
        return this.isReq;
    }

    public boolean getIsDir()
    {
        return this.isDir;
    }

    public boolean getRawIsDirectory()
    {
        return this.rawIsDirectory;
    }

    public boolean getIsOneway()
    {
        return this.isOneway;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public String getFileVersion()
    {
        return this.fileVersion;
    }

    public boolean isHasFileVersion()
    {
        return this.hasFileVersion;
    }

    public boolean isSnowBallDeleteAction()
    {
        return this.snowBallDeleteAction;
    }

    public boolean needBackupZip()
    {
        return this.backupZip;
    }

    public void setSnowBallDeleteAction(final boolean snowBallDeleteAction)
    {
        this.snowBallDeleteAction = snowBallDeleteAction;
    }

    public static void setCopyFileVer(final HashMap copyFileVer)
    {
        DeleteAction.copyFileVer = copyFileVer;
    }

    public void setRawIsDirectory(final boolean isDir)
    {
        this.rawIsDirectory = isDir;
    }

    public static HashMap getCopyFileVer()
    {
        return DeleteAction.copyFileVer;
    }

    public static void setiDeleteActVer(final HashMap<String, List<String>> iDeleteActVer)
    {
        DeleteAction.iDeleteActVer = iDeleteActVer;
    }

    public static void setEnvDeleteActVer(final HashMap<String, List<String>> envDeleteActVer)
    {
        DeleteAction.envDeleteActVer = envDeleteActVer;
    }

    public static HashMap<String, List<String>> getDoneDeleteActVer()
    {
        return DeleteAction.doneDeleteFileVer;
    }

    /**
     * Same composition that rollbackable, rollback, backupForRollback, getRollbackScriptEntry and
     * isNewFile build inline: rollback directory, separator, fileName.
     */
    public String getBackupRollbackPath(final String oracleHomePath,
            final String cookedPatchID)
    {
        final StringBuffer path = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        path.append(File.separator);
        path.append(this.fileName);
        return path.toString();
    }

    public void setOPatchBinary(final boolean value)
    {
        this.opatchBinary = value;
    }

    public boolean isOPatchBinary()
    {
        return this.opatchBinary;
    }

    /**
     * Checks only required targets, which must exist and be writable; an optional target always
     * verifies true.
     */
    @Override
    public boolean verify(final String oracleHomePath, final String patchLocation) throws IOException
    {

        StringBuffer buff = new StringBuffer("DeleteAction::verify()");
        OLogger.debug(buff);
        final String dst = getParentFilePath(oracleHomePath);
        if (this.isReq)
        {
            final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
            buff = new StringBuffer("\n Check if file exists in OH");
            buff.append("\n file path = " + dst);
            OLogger.log(OLogger.FINE, buff.toString());
            if (!Files.exists(dstFile))
            {
                buff = new StringBuffer("Destination file \"");
                buff.append(dst);
                buff.append("\" does not exist.  Can't verify.");
                OLogger.log(OLogger.WARNING, buff.toString());
                return false;
            }
            if (!Files.isWritable(dstFile))
            {
                buff = new StringBuffer("Destination file \"");
                buff.append(dst);
                buff.append("\" does not have write permission.  Can't delete.");
                OLogger.log(OLogger.WARNING, buff.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Conflict checking is possible whenever a non-empty target path can be built.
     */
    @Override
    public boolean conflictDetectable(final String oracleHomePath)
    {
        final StringBuffer buff = new StringBuffer("DeleteAction::conflictDetectable()  ");
        final String dst = getParentFilePath(oracleHomePath);
        final boolean tmpB = (dst != null && !dst.equals(""));
        buff.append(tmpB);
        OLogger.debug(buff);
        return tmpB;
    }

    /**
     * Shared conflict logic is handed this action and uses filesTouched or getParentFilePath to
     * compare against the installed one-offs.
     */
    @Override
    public String checkConflict(final String oracleHomePath, final OneOffEntry[] oneoffs)
            throws RuntimeException
    {
        return ConflictHandler.checkCommonConflict(oracleHomePath, oneoffs, this);
    }

    /**
     * Reports exactly one touched path, the full target in the home.
     */
    @Override
    public String[] filesTouched(final String oracleHomePath) throws RuntimeException
    {
        final String[] filesList = new String[1];
        final String dst = getParentFilePath(oracleHomePath);
        filesList[0] = dst;
        return filesList;
    }

    @Override
    public String getFilePathToPropagate(final String oracleHomePath) throws RuntimeException
    {
        return getParentFilePath(oracleHomePath);
    }

    /**
     * The checks run in a fixed order and the first failure wins. For example, a required target
     * whose parent directory is missing reports "Directory does not exist" rather than the
     * missing-file message. nonApplicableDesc is not cleared on success.
     */
    @Override
    public boolean applicable(String oracleHomePath, final String patchLocation)
    {
        // Overwrite the value of oracle home if it is
        // OPatch-binary copy
        if (isOPatchBinary())
        {
            oracleHomePath = OPatchEnv.getOracleHome();
        }

        StringBuffer buff = new StringBuffer("DeleteAction::appliacable()");
        OLogger.debug(buff);
        final String dst = getParentFilePath(oracleHomePath);
        buff = new StringBuffer("   Action details: dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        final Path parentFile = dstFile.getParent();
        if (Files.exists(parentFile) && !Files.isReadable(parentFile))
        {
            buff = new StringBuffer("DeleteAction : Directory is not readable: \"");
            buff.append(parentFile);
            buff.append("\"");
            this.nonApplicableDesc = buff.toString();
            return false;
        }
        else if (!Files.exists(parentFile) && this.isReq)
        {
            buff = new StringBuffer("DeleteAction : Directory does not exist: \"");
            buff.append(parentFile);
            buff.append("\"");
            this.nonApplicableDesc = buff.toString();
            return false;
        }
        else if (OPatchEnv.isWindows() && Files.exists(parentFile) && !Files.isWritable(parentFile))
        {
            buff = new StringBuffer("DeleteAction : Directory is not writeable: \"");
            buff.append(parentFile);
            buff.append("\"");
            buff.append("\nIt can not execute in windows.");
            this.nonApplicableDesc = buff.toString();
            return false;
        }
        else if (Files.exists(dstFile)
                && !OPatchSessionHelper.CanWrite(oracleHomePath, dstFile))
        {
            buff = new StringBuffer("DeleteAction : Destination File \"");
            buff.append(dst);
            buff.append("\" is not writeable.");
            this.nonApplicableDesc = buff.toString();
            return false;
        }
        else if (this.isReq && !Files.exists(dstFile))
        {
            buff = new StringBuffer("DeleteAction : Destination File \"");
            buff.append(dst);
            buff.append("\" does not exists.");
            this.nonApplicableDesc = buff.toString();
            return false;
        }

        return true;
    }

    @Override
    public void apply(String oracleHomePath, final String patchLocation) throws RuntimeException
    {
        // Overwrite the value of oracle Home if it is
        // OPatch-Binary copy
        if (isOPatchBinary())
        {
            oracleHomePath = OPatchEnv.getOracleHome();
        }
        StringBuffer buff = new StringBuffer("DeleteAction:: apply()");
        OLogger.debug(buff);
        final String dst = getParentFilePath(oracleHomePath);
        buff = new StringBuffer(" DeleteAction: ");
        buff.append("dst=\"");
        buff.append(dst);
        buff.append("\"");
        OLogger.verbose(this, buff);
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        dstFile.getParent();
        // Read once. When false, apply still runs its version logic and bookkeeping but removes
        // nothing from disk.
        final boolean cont = Rules.SystemWrite_continue();
        // Becomes false only when an optional target is absent, which turns the later outcome into
        // a logged skip instead of success or failure.
        boolean optionFileExist = true;

        String srcVer = "";
        String destVer = "";

        try
        {

            // Despite its name, this decides whether the delete goes ahead. Every branch that
            // clears it also calls setApplyFailed.
            boolean doCopy = true;
            boolean intra = false;
            DirectoryStream<Path> subFiles = null;
            // The stream is opened only to test whether a directory is empty. If dstFile is
            // missing or is not a directory, the IOException is logged and subFiles stays null.
            try
            {
                subFiles = Files.newDirectoryStream(dstFile);
            }
            catch (final IOException e)
            {
                OLogger.debug(e.getMessage());
            }
            if (!isHasFileVersion())
            {
                doCopy = true;
            }
            else if (!isSnowBallDeleteAction())
            {
                OLogger.debug("This delete action is not part of snowball patch");
                doCopy = true;
            }
            else
            {
                OLogger.debug("This delete has file version & is a snowball delete");
                // FA Two Phase
                if (OPatchEnv.isFATwoPhase())
                {

                    final List<String> verList = envDeleteActVer.get(getFileName());
                    if (verList != null && verList.contains(getFileVersion()))
                    {
                        srcVer = getFileVersion();
                        destVer = (String) copyFileVer.get(getFileName());

                        if (destVer != null)
                        {
                            // An "le" version is an upper bound, for example "le12.2" is compared
                            // as "12.2". "lemax.version" skips the comparison, so doCopy stays
                            // true.
                            if (srcVer.startsWith("le"))
                            {
                                // Le value is max that means patch will be applied
                                if (!srcVer.equals("lemax.version"))
                                {
                                    final String updateVer = srcVer.substring(2);

                                    final int retVal = OPatchSessionHelper.isGreaterDecimal(destVer, updateVer);
                                    // isGreaterDecimal(current, bound) returning 0 or 1 blocks the
                                    // delete, and any other result leaves doCopy true.
                                    if (retVal == 0 || retVal == 1)
                                    {
                                        doCopy = false;
                                        setApplyFailed();
                                    }
                                }
                            }
                            else
                            {

                                // For a plain version, a result of -1 or 1 blocks, so among those
                                // three values only 0 lets the delete proceed.
                                final int retVal = OPatchSessionHelper.isGreaterDecimal(destVer, srcVer);
                                if (retVal == -1 || retVal == 1)
                                {
                                    doCopy = false;
                                    setApplyFailed();
                                }
                            }
                        }
                    }
                    else
                    {

                        // The version is not in the environment list, so the delete is always
                        // blocked. intra is set when iDeleteActVer holds a list for this file that
                        // lacks srcVer, and destVer then becomes the list's text, such as "[1.1,
                        // 1.3]".
                        srcVer = getFileVersion();
                        final List<String> iVerList = iDeleteActVer.get(getFileName());
                        if (iVerList != null && !iVerList.contains(srcVer))
                        {
                            intra = true;
                            destVer = iVerList.toString();
                        }
                        if (!intra)
                        {
                            destVer = (String) copyFileVer.get(getFileName());
                        }
                        doCopy = false;
                        setApplyFailed();
                    }

                }

                else if (copyFileVer.containsKey(getFileName()))
                {
                    srcVer = getFileVersion();
                    destVer = (String) copyFileVer.get(getFileName());

                    OLogger.printlnOnLogAndVerbose(
                            "To be Applied Version : "
                                    + srcVer);
                    OLogger.printlnOnLogAndVerbose(
                            "Present Highest Version in OH : "
                                    + destVer);

                    if (srcVer.startsWith("le"))
                    {
                        // Le value is max that means patch will be applied
                        if (!srcVer.equals("lemax.version"))
                        {
                            final String updateSrcValue = srcVer.substring(2);

                            // For an "le" bound, only a result of 1 from isGreaterDecimal(bound,
                            // current) lets the delete proceed.
                            final int retVal = OPatchSessionHelper.isGreaterDecimal(updateSrcValue, destVer);
                            if (retVal == 1)
                            {
                                doCopy = true;
                            }
                            else
                            {
                                doCopy = false;
                                setApplyFailed();
                            }
                        }
                    }
                    else
                    {

                        // For a plain version, only a result of 0 from isGreaterDecimal(srcVer,
                        // current) lets the delete proceed.
                        final int retVal = OPatchSessionHelper.isGreaterDecimal(srcVer, destVer);
                        if (retVal == 0)
                        {
                            doCopy = true;
                        }
                        else
                        {
                            doCopy = false;
                            setApplyFailed();
                        }
                    }
                }
                else
                {
                    // No version is recorded for this file, so the delete proceeds, and "0.0"
                    // stands as the current version in the log output.
                    destVer = "0.0";
                    srcVer = getFileVersion();
                    doCopy = true;
                }
            }

            // Snowball actions never remove a directory that still has entries. A non-directory
            // never reaches the iterator because isDirectory is tested first.
            if ((isSnowBallDeleteAction() && Files.isDirectory(dstFile) && subFiles.iterator().hasNext()))
            {
                // don't delete directories which are not empty.
                OLogger.debug(
                        "The directory " + dstFile
                                + " is not empty, so skip deleting this directory");
                doCopy = false;
                setApplyFailed();
            }

            // close the directory stream to release associated resources
            try
            {
                // subFiles is null when the stream could not be opened, so the null check is
                // required before closing.
                if (subFiles != null)
                {
                    subFiles.close();
                }
            }
            catch (final IOException e)
            {
                OLogger.debug(e.getMessage());
            }

            if (doCopy)
            {
                // Versioned snowball deletes log OUI-67662, and outside two-phase mode they add
                // fileVersion to doneDeleteFileVer, creating the list on first use.
                if (isHasFileVersion() && isSnowBallDeleteAction())
                {
                    OLogger.info("OUI-67662", new Object[] { getParentFilePath(oracleHomePath) });
                    if (!OPatchEnv.isFATwoPhase())
                    {

                        List<String> verList = doneDeleteFileVer.get(getFileName());
                        if (verList == null)
                        {
                            verList = new ArrayList();
                            verList.add(this.fileVersion);
                            doneDeleteFileVer.put(this.fileName, verList);
                        }
                        else
                        {
                            verList.add(this.fileVersion);
                        }
                    }
                }
                else if ((!this.isReq) && !Files.exists(dstFile))
                {
                    optionFileExist = false;
                }
                else
                {
                    OLogger.onlyLogInfo("OUI-67007", new Object[] { getParentFilePath(oracleHomePath) });
                }
                if (cont)
                {

                    // just delete, so we do not need to make a copy of the file to the backup dir
                    if (Files.exists(dstFile)
                            || Files.isDirectory(dstFile))
                    {
                        SystemCall.deleteRecurse(dstFile, true);
                    }
                    else
                    {
                        try
                        {
                            Files.delete(dstFile);
                        }
                        catch (final Exception e)
                        {
                            // some files are symlink and they do not exist
                            // do nothing in this case,
                            buff = new StringBuffer("This exception will be ignore for special symlink case");

                            OLogger.justlog(OLogger.INFO, buff.toString());
                        }
                    }

                    // true while the file is still present
                    final boolean isDelete = Files.exists(dstFile);
                    final DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();

                    if (!isDelete && !optionFileExist)
                    {
                        buff = new StringBuffer("DeleteAction:skip deleting file: \"");
                        buff.append(dst);
                        OLogger.justlog(OLogger.WARNING, buff.toString());
                    }
                    else if (!isDelete && optionFileExist)
                    {
                        // Delta-file bookkeeping runs only after a real, successful removal, with
                        // the full target path and this action.
                        deltaFileProcessor.addNApplyDeltaFiles(dst, this);
                        buff = new StringBuffer("DeleteAction: delete file: \"");
                        buff.append(dst);
                        buff.append("\" successful.");
                        OLogger.justlog(OLogger.INFO, buff.toString());
                    }
                    else
                    {
                        buff = new StringBuffer("DeleteAction: delete file: \"");
                        buff.append(dst);
                        buff.append("\" failed.");
                        setApplyFailed();

                        OLogger.justlog(OLogger.WARNING, buff.toString());
                    }
                    // The environment entry is dropped whatever the outcome, but only when cont
                    // allowed the delete to be attempted.
                    if (OPatchEnv.isFATwoPhase())
                    {
                        envDeleteActVer.remove(getFileName());
                    }
                }
                else
                {
                    buff = new StringBuffer("DeleteAction::apply() skips deleting the file ");
                    buff.append(dst);
                    buff.append(" in the Oracle home");
                    OLogger.debug(buff);
                }
            }
            else
            {

                // For a blocked delete, an intra-list block prints OUI-67664 and any other block
                // on a non-directory prints OUI-67663. A blocked directory prints nothing.
                if (intra)
                {
                    OLogger.println(OLogger.getString("OUI-67664", new Object[] { getParentFilePath(oracleHomePath), srcVer, destVer }));
                }
                else if (!Files.isDirectory(dstFile))
                {
                    OLogger.println(OLogger.getString("OUI-67663", new Object[] { getParentFilePath(oracleHomePath), srcVer, destVer }));
                }
            }
        }
        catch (final RuntimeException e)
        {
            OLogger.printStackTrace(e);
            final StringBuffer buffer2 = new StringBuffer("Delete Action: file \"");
            buffer2.append(dst);
            buffer2.append("\"");
            buffer2.append(" delete failed");
            throw new RuntimeException(buffer2.toString());
        }

        buff = new StringBuffer("  DeleteAction done.");
        OLogger.verbose(this, buff);
    }

    /**
     * nonApplicableDesc comes from the last failing applicable() call. If none has failed, Java
     * string concatenation writes it as "null".
     */
    @Override
    public String getApplicableDesc(final String oracleHomePath, final String owningComponent)
    {
        final String dst = getParentFilePath(oracleHomePath);
        getSourceFile();
        final String desc = this.nonApplicableDesc + "\n"
                + OLogger.getString("OUI-67006", new Object[] { owningComponent, dst });
        return desc;
    }

    @Override
    public String getApplyDescription(final String oracleHomePath)
    {
        return "Delete the file from OH corresponding to  the patch.";

    }

    /**
     * One-way actions are always rollbackable because rollback does nothing for them. Otherwise
     * the backup must be readable if it exists, patch storage for cookedPatchID must exist, and
     * the target's parent must exist or be creatable.
     */
    @Override
    public boolean rollbackable(String oracleHomePath, final String cookedPatchID)
    {
        // Overwrite the value of oracle home is it is
        // OPatch-binary copy
        if (isOPatchBinary())
        {
            oracleHomePath = OPatchEnv.getOracleHome();
        }
        StringBuffer buff = new StringBuffer("DeleteAction::rollbackable()");
        OLogger.debug(buff);
        if (this.isOneway)
        {
            buff = new StringBuffer("IsOneway=true,return");
            OLogger.debug(buff);
            return true;
        }
        final StringBuffer path = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        path.append(File.separator);
        path.append(this.fileName);
        final String src = path.toString();
        final String dst = getParentFilePath(oracleHomePath);
        buff = new StringBuffer("src = \"");
        buff.append(src);
        buff.append("\", dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        final Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        if (Files.exists(srcFile) && !Files.isReadable(srcFile))
        {
            buff = new StringBuffer("Delete Action: Source file \"");
            buff.append(srcFile.toAbsolutePath().toString());
            buff.append("\" is not readable.");
            this.nonRollbackableDesc = buff.toString();
            return false;

        }

        final String psCookedPatchIDPath = OPatchEnv.getPatchStorageDirectoryPath(
                oracleHomePath, cookedPatchID);
        final boolean isPSExist = checkPatchStorageExist(psCookedPatchIDPath);
        if (!isPSExist)
        {
            buff = new StringBuffer("Delete Action: Directory \"");
            buff.append(
                    WrapperFactory.getNioServiceWrapper()
                            .getPath(psCookedPatchIDPath)
                            .toAbsolutePath()
                            .toString());
            buff.append("\" does not exists or is not readable. ");
            this.nonRollbackableDesc = buff.toString();
            return false;

        }

        // As a side effect of this check, a missing parent directory of the target is created, but
        // only when a backup exists to restore into it.
        final Path parentFile = dstFile.getParent();
        if (!Files.exists(parentFile)
                && Files.exists(srcFile))
        {
            try
            {
                Files.createDirectories(parentFile);
            }
            catch (final IOException e)
            {
            }
        }

        // The directory creation is tested again, because a failed createDirectories is silently
        // ignored above. toRealPath fails for a missing path, so the message may omit it.
        if (!Files.exists(parentFile)
                && Files.exists(srcFile))
        {
            buff = new StringBuffer("Delete Action: ");
            buff.append("Cannot mkdirs on \"");
            try
            {
                buff.append(parentFile.toRealPath().toString());
            }
            catch (final Exception e)
            {
            }
            buff.append("\".");
            this.nonRollbackableDesc = buff.toString();
            return false;
        }

        else if (Files.exists(parentFile) && !Files.isReadable(parentFile))
        {
            buff = new StringBuffer("Delete Action: parent dir \"");
            try
            {
                buff.append(parentFile.toRealPath().toString());
            }
            catch (final Exception e)
            {
            }
            buff.append("\" does not have read permission.");
            this.nonRollbackableDesc = buff.toString();
            return false;

        }

        // we do not check srcParent is writable, since we do not
        // write the srcFile, but copy the srcFile, and write the
        // dstFile
        buff = new StringBuffer("DeleteAction::rollbackable() return true");
        OLogger.debug(buff);
        return true;

    }

    /**
     * Restores the deleted target from the rollback directory by trying, in order, a plain copy,
     * the ObfFileName name, a "+" or ".zip" archive, and then the ObfFileName_old name. Nothing
     * happens for one-way actions.
     */
    @Override
    public void rollback(String oracleHomePath, final String cookedPatchID)
            throws RuntimeException
    {
        // Overwrite the value of oracle Home if it is
        // OPatch-Binary copy
        if (isOPatchBinary())
        {
            oracleHomePath = OPatchEnv.getOracleHome();
        }
        if (this.isOneway)
        {
            StringBuffer buff = new StringBuffer("IsOneway=true,return");
            OLogger.debug(buff);
            return;
        }
        StringBuffer buff = new StringBuffer("DeleteAction::rollback()");
        OLogger.debug(buff);
        buff = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        buff.append(File.separator);
        buff.append(this.fileName);
        final String src = buff.toString();
        final String dst = getParentFilePath(oracleHomePath);

        final Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        final boolean cont = Rules.SystemWrite_continue();
        buff = new StringBuffer(" DeleteAction: ");
        buff.append("src=\"");
        buff.append(src);
        buff.append("\", dst=\"");
        buff.append(dst);
        buff.append("\"");
        OLogger.verbose(this, buff);

        // An existing directory at the backup path for a zipped directory is removed first.
        // srcFile then no longer exists, so the code below takes the archive branch and unpacks a
        // fresh copy.
        if (Files.exists(srcFile) && Files.isDirectory(srcFile) &&
                this.backupZip && this.isDir)
        {
            try
            {
                deleteDirs(srcFile);
            }
            catch (final IOException e)
            {
                OLogger.justlog(OLogger.INFO,
                        "Failed to delete directory:"
                                + srcFile);
            }
        }
        try
        {
            if (Files.exists(srcFile))
            {
                // A plain backup file is copied straight back into the home. An unreadable backup
                // is only logged at SEVERE and no exception is raised.
                if (!Files.isDirectory(srcFile))
                {
                    // if there is real file in the backup area for rollback.
                    if (Files.isReadable(srcFile))
                    {
                        SystemCall.copyFile(srcFile, dstFile);
                    }
                    else
                    {
                        OLogger.justlog(OLogger.SEVERE,
                                "File:" + src + " in PS is not readable.");
                    }
                }
                else
                {
                    // the backed up file was not zipped for rollback
                    // the directory was copied for rollback.
                    if (!this.backupZip)
                    {
                    }
                }
            }
            else
            {
                // no plain backup in the patch storage, look for a zipped
                // or obfuscated backup
                String srcObf = null;

                // A raw-directory action is restored only from an archive, and only when backupZip
                // is set. The "+" name is tried before ".zip", and unzipping is gated by cont.
                if (this.rawIsDirectory)
                {
                    if (this.backupZip)
                    {
                        Path srcZip = WrapperFactory.getNioServiceWrapper().getPath(src + "+");
                        if (!Files.exists(srcZip))
                        {
                            srcZip = WrapperFactory.getNioServiceWrapper().getPath(src + ".zip");
                        }
                        if (Files.exists(srcZip))
                        {
                            if (cont)
                            {
                                ZipUtilities.unzip(srcZip.toString(),
                                        srcZip.getParent().toString());
                            }
                        }
                        else
                        {
                            OLogger.justlog(OLogger.SEVERE,
                                    "File:"
                                            + srcZip.toFile() + " in PS does not exists.");
                        }
                    }
                }
                else
                {
                    boolean isFileObf = false;
                    boolean foundBackup = false;

                    // get the obfuscation file name and open it
                    srcObf = ObfuscationUtil.ObfFileName(src);
                    // isFileObf is set only when ObfFileName returns a String object other than
                    // src, since the test compares references.
                    if (srcObf != src)
                    {
                        isFileObf = true;
                    }
                    Path srcObfPath = WrapperFactory.getNioServiceWrapper().getPath(srcObf);

                    if (isFileObf && Files.exists(srcObfPath))
                    {
                        foundBackup = true;

                        if (Files.isReadable(srcObfPath))
                        {
                            ObfuscationUtil.deObfuscateFileContent(srcObfPath, dstFile, false);
                        }
                        else
                        {
                            OLogger.justlog(OLogger.SEVERE,
                                    "File:" + srcObf + " in PS is not readable.");
                        }
                    }

                    if (!foundBackup)
                    {
                        // see if we have a zipped dir/file in Patch Storage
                        Path srcZip = WrapperFactory.getNioServiceWrapper().getPath(src + "+");
                        if (!Files.exists(srcZip))
                        {
                            srcZip = WrapperFactory.getNioServiceWrapper().getPath(src + ".zip");
                        }
                        if (Files.exists(srcZip))
                        {
                            ZipUtilities.unzip(srcZip.toString(),
                                    srcZip.getParent().toString());
                            // the unzipped backup may be the obfuscated file
                            if (!Files.exists(srcFile))
                            {
                                if (isFileObf && Files.exists(srcObfPath))
                                {
                                    foundBackup = true;
                                    ObfuscationUtil.deObfuscateFileContent(srcObfPath, dstFile, false);

                                }
                                else
                                {
                                    OLogger.justlog(OLogger.INFO,
                                            "File:" + srcObfPath.toString()
                                                    + " in PS is not found yet. Clear file is: " + src);
                                }
                            }
                            else
                            {
                                // restore the unzipped backup
                                foundBackup = true;
                                SystemCall.copyFile(srcFile, dstFile);
                            }
                        }
                        else
                        {
                            OLogger.justlog(OLogger.INFO,
                                    "File:" + srcZip.toString() + " in PS does not exists.");
                        }
                    }
                    if (!foundBackup)
                    {
                        // try the older obfuscated file name
                        srcObf = ObfuscationUtil.ObfFileName_old(src);
                        srcObfPath = WrapperFactory.getNioServiceWrapper()
                                .getPath(srcObf);
                        if (Files.exists(srcObfPath))
                        {
                            foundBackup = true;

                            if (Files.isReadable(srcObfPath))
                            {
                                ObfuscationUtil.deObfuscateFileContent(srcObfPath, dstFile, false);
                            }
                            else
                            {
                                OLogger.justlog(OLogger.SEVERE,
                                        "File:" + srcObf + " in PS is not readable.");
                            }
                        }
                    }
                    if (!foundBackup)
                    {
                        OLogger.justlog(OLogger.INFO,
                                "File:"
                                        + src + " was not backed up in PS  for rollback.");
                    }
                } // end else not for Directory
            }
        }
        catch (final RuntimeException e)
        {
            OLogger.printStackTrace(e);
            final String warnMsg = OLogger.getString("OUI-67204", new Object[] { src, dst, "" });
            buff = new StringBuffer("DeleteAction::rollback() failed: \"");
            buff.append(e.getMessage());
            buff.append("\"");
            OLogger.debug(buff);
            final RuntimeException re = new RuntimeException(warnMsg);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        buff = new StringBuffer(" DeleteAction done");
        OLogger.verbose(this, buff);
    }

    /**
     * Builds one line of a rollback script. If a backup exists, the line copies it over the
     * target, for example "\cp -f <rollbackDir>/libx.so <home>/lib/libx.so". The leading backslash
     * makes the shell skip any cp alias, and Windows uses "copy /Y". Without a backup, the line
     * holds only the target path.
     */
    @Override
    public String getRollbackScriptEntry(final String oracleHomePath, final String cookedPatchID)
            throws RuntimeException
    {
        final StringBuffer buff = new StringBuffer("DeleteAction::getRollbackScriptEntry()");
        OLogger.debug(buff);
        final String source = getParentFilePath(oracleHomePath);
        final StringBuffer path = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        path.append(File.separator);
        path.append(this.fileName);
        final String dst = path.toString();
        final boolean isWindow = OPatchEnv.isWindows();
        final StringBuffer rollbackStr = new StringBuffer("\n");
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        if (Files.exists(dstFile))
        {
            if (isWindow)
            {
                rollbackStr.append("copy /Y ");
            }
            else
            {
                rollbackStr.append("\\cp -f ");
            }
            rollbackStr.append(dst);
            rollbackStr.append(" ");
            rollbackStr.append(source);
            return rollbackStr.toString();
        }
        rollbackStr.append(source);
        return rollbackStr.toString();
    }

    /**
     * Copies the target into the rollback directory before apply removes it. A non-rollbackable
     * patch returns before the one-way test, and a one-way action needs no copy either.
     */
    @Override
    public void backupForRollback(String oracleHomePath, final String cookedPatchID)
            throws RuntimeException
    {
        // no backup is needed when the patch is not rollbackable
        if (getPatchObject().isNotRollBackable())
        {
            StringBuffer buff = new StringBuffer("DeleteAction::backupForRollback()"
                    + " not done because the patch is not rollbackable");
            OLogger.debug(buff);
            return;
        }

        // Overwrite the value of oracleHome if the basicAction
        // is OPatch-binary copy
        if (isOPatchBinary())
        {
            oracleHomePath = OPatchEnv.getOracleHome();
        }

        if (this.isOneway)
        {
            StringBuffer buff = new StringBuffer("IsOneway=true,return");
            OLogger.debug(buff);
            return;
        }
        StringBuffer buff = new StringBuffer("DeleteAction::backupForRollback()");

        OLogger.debug(buff);
        final String src = getParentFilePath(oracleHomePath);
        final StringBuffer path = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        path.append(File.separator);
        path.append(this.fileName);

        final String dst = path.toString();
        final String dstNonObf = dst;
        String dstObf = null;
        boolean isFileObf = false;

        // When patch-storage encoding is enabled, the copy is written under the ObfFileName name.
        // dstNonObf keeps the plain name for the archive paths, which always end in "+".
        if (OPatchEnv.isObfuscatePsEnable())
        {
            dstObf = ObfuscationUtil.ObfFileName(dst);
            if (dstObf != dst)
            {
                isFileObf = true;
            }
        }

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);

        Path dstFile = null;

        if (isFileObf)
        {
            dstFile = WrapperFactory.getNioServiceWrapper().getPath(dstObf);
        }
        else
        {
            dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        }

        buff = new StringBuffer("DeleteAction::backupForRollback() : ");
        buff.append(", src = \"");
        buff.append(src);
        buff.append("\", dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        // A missing required source removes any stale backup at dstFile and then throws. A missing
        // optional source returns without creating a backup.
        if (!Files.exists(srcFile))
        {
            if (this.isReq)
            {
                buff = new StringBuffer("DeleteAction::backupForRollback() : source ");
                buff.append(", src = \"");
                buff.append(src);
                buff.append("\" does not exist, will not back it up.");
                buff.append(dst);
                buff.append("\"");
                OLogger.debug(buff);
                buff = new StringBuffer(
                        "DeleteAction::backupForRollback(): source file \"");
                buff.append(src);
                buff.append("\" not exist, so not creating ");
                buff.append(src);
                buff.append(" in the backup area. ");
                OLogger.debug(buff);
                if (Files.exists(dstFile))
                {
                    try
                    {
                        Files.delete(dstFile);
                    }
                    catch (final Exception e)
                    {
                        OLogger.debug(e.getMessage());
                    }
                }
                throw new RuntimeException(
                        "DeleteAction: file need to backup for rollback does not exist.");
            }
        }
        else
        {
            final Path jarParentPath = dstFile.getParent();

            boolean ok = true;
            // The backup's parent directory is created when needed. Failing to create it is fatal,
            // since no copy could be written.
            if (!Files.exists(jarParentPath))
            {
                try
                {
                    Files.createDirectories(jarParentPath);
                }
                catch (final Exception e)
                {
                    ok = false;
                }
                if (!ok)
                {

                    // creating the parent directory failed.
                    buff = new StringBuffer("DeleteAction::backupForRollback(): ");
                    buff.append("cannot mkdirs on ");
                    buff.append(jarParentPath.toString());
                    OLogger.debug(buff);
                    throw new RuntimeException(buff.toString());
                }
            }

            if (getRawIsDirectory())
            {
                if (this.backupZip)
                {
                    if (Files.isDirectory(srcFile))
                    {
                        // A raw directory is archived from the home into dstNonObf + "+", and any
                        // plain directory left at dstNonObf is then removed. deleteDirs ignores a
                        // path that is not a directory.
                        if (this.isDir)
                        {
                            try
                            {
                                ZipUtilities.compressZip(dstNonObf + "+", src);
                                try
                                {
                                    deleteDirs(Paths.get(dstNonObf));
                                }
                                catch (final Exception e)
                                {
                                    OLogger.justlog(OLogger.INFO,
                                            "Failed to delete temporary dir:"
                                                    + dstNonObf + " in patch storage");
                                }
                            }
                            catch (final Exception e)
                            {
                                throw new RuntimeException(e.getMessage());
                            }
                        }
                    }
                    else
                    {
                        if (isFileObf)
                        {
                            ObfuscationUtil.obfuscateFileContent(srcFile, dstFile, false);
                        }
                        else
                        {
                            // back up for the roll back
                            SystemCall.backupFile(srcFile, dstFile);
                        }
                    }
                }
                else
                {
                    // only files are backed up here, not directories
                    if (!Files.isDirectory(srcFile))
                    {
                        if (isFileObf)
                        {
                            ObfuscationUtil.obfuscateFileContent(srcFile, dstFile, false);
                        }
                        else
                        {
                            // back up for the roll back
                            SystemCall.backupFile(srcFile, dstFile);
                        }
                    }
                }
            } // done RawIsDirectory
            else
            {
                if (!Files.isDirectory(srcFile))
                {
                    boolean backedUp = false;
                    try
                    {
                        // Names over 254 characters turn backupZip off for this instance for good,
                        // so later calls also keep the plain copy.
                        if (deleteName.length() > 254)
                        {
                            // long names are not backed up in zip
                            OLogger.justlog(OLogger.INFO,
                                    "File:" + deleteName
                                            + " is too long to be backed up in zip for rollback. Backup_in_zip is turned off");
                            this.backupZip = false;
                        }
                        if (isFileObf)
                        {
                            ObfuscationUtil.obfuscateFileContent(srcFile, dstFile, false);
                            backedUp = true;
                            // The encoded copy is archived into dstNonObf + "+" and then deleted,
                            // leaving only the archive.
                            if (this.backupZip)
                            {
                                ZipUtilities.compressZip(dstNonObf + "+", dstObf);
                                Files.delete(dstFile);
                            }
                        }
                        else
                        {
                            SystemCall.backupFile(srcFile, dstFile);
                            backedUp = true;
                            if (this.backupZip)
                            {
                                // In the plain case, the archive is built from the home file src,
                                // not from the copy, and the copy is then deleted.
                                ZipUtilities.compressZip(dst + "+", src);
                                Files.delete(dstFile);
                            }
                        }
                    }
                    catch (final Exception e)
                    {
                        // we got an exception, so we leave it
                        // not compressed in the patch storage
                        if (!backedUp)
                        {
                            throw new RuntimeException(e.getMessage());
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns deleteName, or path when deleteName is empty, since in that case the path itself
     * names the target.
     */
    public String getSourceFile()
    {
        if ("".equals(this.deleteName))
        {
            return this.path;
        }
        else
        {
            return this.deleteName;
        }
    }

    /**
     * nonRollbackableDesc is taken from the last failing rollbackable() call and joined with
     * OUI-67152 naming component, source and target.
     */
    @Override
    public String getRollbackableDesc(final String oracleHomePath, final String owningComponent)
    {
        final String src = getSourceFile();
        final String dst = getParentFilePath(oracleHomePath);

        final String desc = this.nonRollbackableDesc + "\n"
                + OLogger.getString(
                        "OUI-67152",
                        new Object[] { owningComponent, src, dst });
        return desc;
    }

    @Override
    public String getBackupForRollbackDesc(final String oracleHomePath)
    {
        return this.backupForRollbackFailureDesc;
    }

    @Override
    public String getRollbackDescription(final String oracleHomePath)
    {
        return "Copy the delete file from backup to ORACLE_HOME.";
    }

    /**
     * Tests whether the session backup can be taken. The target must be readable if it exists, and
     * the backup directory's parent, created here if missing, must exist and be writable.
     */
    @Override
    public boolean restorable(final String oracleHomePath, final String cookedPatchID)
    {
        StringBuffer buff;
        buff = new StringBuffer("DeleteAction::restorable()");
        OLogger.debug(buff);
        final String source = getParentFilePath(oracleHomePath);

        final String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID);
        final StringBuffer path = new StringBuffer(backupDir);
        path.append(File.separator);
        path.append(this.fileName);
        final String dst = path.toString();
        buff = new StringBuffer("  Action details: src = \"");
        buff.append(source);
        buff.append("\", dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        final Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        if (Files.exists(srcFile) && !Files.isReadable(srcFile))
        {
            return false;
        }

        final Path parentFile = dstFile.getParent();
        if (!Files.exists(parentFile))
        {
            try
            {
                Files.createDirectories(parentFile);
            }
            catch (final Exception e)
            {
                OLogger.debug(e.getMessage());
            }
        }

        if (Files.exists(parentFile) && Files.isWritable(parentFile))
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the target into the session backup directory. A missing target is not an error, and
     * directories are never copied.
     */
    @Override
    public void backupForRestore(final String oracleHomePath, final String cookedPatchID)
            throws RuntimeException
    {
        StringBuffer buff;
        buff = new StringBuffer("DeleteAction::backupForRestore()");
        OLogger.debug(buff);
        final String source = getParentFilePath(oracleHomePath);
        buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID));
        buff.append(File.separator);
        buff.append(this.fileName);
        final String dst = buff.toString();

        final Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);
        if (!Files.exists(srcFile))
        {
            buff = new StringBuffer(
                    "DeleteAction::backupForRestore(): source file \"");
            buff.append(source);
            buff.append("\"");
            buff.append(" does not exist.");
            OLogger.debug(buff);
            return; // nothing to be backed up, no exception

        }
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        try
        {
            // When checkCreateSimlink approves, the backup location becomes a link to the rollback
            // copy instead of a second copy. Any Throwable here falls through to the ordinary
            // copy.
            if (PatchObjectUtil.checkCreateSimlink(this,
                    OPatchEnv.getAutoRollbackList()))
            {
                final StringBuffer temp = new StringBuffer(
                        OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
                temp.append(File.separator);
                temp.append(this.fileName);
                final String target = temp.toString();
                final String simlinkLoc = dst;
                buff = new StringBuffer("DeleteAction::backForRestore(): create simlink \""); //$NON-NLS-1$
                buff.append(simlinkLoc);
                buff.append("\" to \"");
                buff.append(target);
                buff.append("\"");
                OLogger.debug(buff);
                OLogger.printlnOnLog("Creating simlink at \"" //$NON-NLS-1$
                        + simlinkLoc + "\"" + " to " + "\"" + target + "\"");

                OUIReplacer.createSimlink(target, simlinkLoc);
                return;
            }
        }
        catch (final Throwable t)
        {
            OLogger.printlnOnLog(
                    "Exception occured while trying to create "
                            + "simlink, so reverting back to previous way of copying the file");
            OLogger.printlnOnLog("Details are : " + t.getMessage());
        }

        try
        {
            buff = new StringBuffer("DeleteAction::backupForRestore(): back up \"");
            buff.append(source);
            buff.append("\" to \"");
            buff.append(dst);
            buff.append("\"");
            OLogger.debug(buff);
            if (Files.isDirectory(srcFile))
            {
                // directories are not backed up
                return;
            }
            SystemCall.backupFile(srcFile, dstFile);
        }
        catch (final Throwable t)
        {
            final RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }
    }

    /**
     * Copies the session backup back over the target. The backup directory is looked up by
     * sessionID, so it must be the id that backupForRestore received as cookedPatchID.
     */
    @Override
    public void restore(final String oracleHomePath, final String sessionID,
            final boolean apply, final boolean rollback, final String cookedPatchID) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("DeleteAction::restore()");
        OLogger.debug(buff);
        buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, sessionID));
        buff.append(File.separator);
        buff.append(this.fileName);
        final String src = buff.toString();

        final String dst = getParentFilePath(oracleHomePath);
        final Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        final Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        try
        {
            buff = new StringBuffer("DeleteAction::restore(): restore file from \"");
            buff.append(src);
            buff.append("\" to \"");
            buff.append(dst);
            buff.append("\"");
            OLogger.debug(buff);
            SystemCall.copyFile(srcFile, dstFile);
        }
        catch (final RuntimeException e)
        {
            throw e;
        }
    }

    /**
     * The description is just the full target path.
     */
    @Override
    public String getBackupForRestoreDesc(final String oracleHomePath, final String cookedPatchID)
    {
        final StringBuffer buff = new StringBuffer();
        buff.append(getParentFilePath(oracleHomePath));
        return buff.toString();
    }

    @Override
    public String getChildPath()
    {
        return "";
    }

    /**
     * Before apply, a target that is missing counts as new, which does not fit a delete action.
     * After apply, a missing rollback copy counts as new.
     */
    @Override
    public boolean isNewFile(final String oracleHomePath, final String cookedPatchID, final boolean beforeApply)
    {
        StringBuffer buff = null;
        if (beforeApply)
        {
            final Path deleteFile = WrapperFactory.getNioServiceWrapper().getPath(
                    getParentFilePath(oracleHomePath));
            if (Files.exists(deleteFile))
            {
                buff = new StringBuffer("File \"");
                buff.append(deleteFile.toString());
                buff.append("\" is not a new file.\n");
                OLogger.debug(buff);
                return false;
            }
            else
            {
                buff = new StringBuffer("File \"");
                buff.append(deleteFile.toString());
                buff.append("\" is a new file, it's not correct for delete action.\n");
                OLogger.debug(buff);
                return true;
            }
        }

        // the file was deleted, which is possible, 
        // but need to check the backup for the delete file
        final StringBuffer tmpfile = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        tmpfile.append(File.separator);
        tmpfile.append(this.fileName);
        final Path deleteFile = WrapperFactory.getNioServiceWrapper().getPath(tmpfile.toString());
        if (!Files.exists(deleteFile))
        {
            buff = new StringBuffer("File \"");
            buff.append(deleteFile.toString());
            buff.append("\" is not present, so its a new file.\n");
            OLogger.debug(buff);
            return true;
        }
        else
        {
            buff = new StringBuffer("File \"");
            buff.append(deleteFile.toString());
            buff.append("\" is present, so its not a new file.\n");
            OLogger.debug(buff);
            return false;
        }
    }

    /**
     * Example: a home of "/u01/oh", path "lib" and deleteName "libx.so" give
     * "/u01/oh/lib/libx.so". An empty deleteName gives "/u01/oh/lib".
     */
    @Override
    public String getParentFilePath(final String oracleHomePath)
    {
        // If the deleteName is empty, the path itself is the target
        final StringBuffer buff = new StringBuffer(getParentDirPath(oracleHomePath));
        if (!"".equals(this.deleteName))
        {
            buff.append(File.separator);
            buff.append(this.deleteName);
        }
        return buff.toString();
    }

    /**
     * A null home is replaced by the separator, so path "lib" on Unix yields "//lib".
     */
    public String getParentDirPath(String oracleHomePath)
    {
        // if oracleHome is null, use the root directory
        if (oracleHomePath == null)
        {
            oracleHomePath = File.separator;
        }

        final StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append(this.path);
        return buff.toString();
    }

    @Override
    public String getActionName()
    {
        return "DeleteAction";
    }

    @Override
    public String getActionDesc()
    {
        return "Delete a file from OH. ";
    }

    /**
     * With an empty deleteName, the result ends in a separator, for example "lib/".
     */
    public String getRelativePath()
    {
        return this.path + File.separator + this.deleteName;
    }

    /**
     * Returns a single pair: the source name from getSourceFile and the full target path.
     */
    @Override
    public ArrayList getFilesTouched(final String oracleHomePath)
    {
        final String[] s = new String[2];
        s[0] = getSourceFile();
        s[1] = getParentFilePath(oracleHomePath);
        final ArrayList a = new ArrayList();
        a.add(s);
        return a;
    }

    @Override
    public String toString()
    {

        final StringBuffer buff = new StringBuffer();
        buff.append("[DeleteAction: ");
        buff.append("deleteName=\"");
        buff.append(this.deleteName);
        buff.append("\", ");
        buff.append("path=\"");
        buff.append(this.path);
        buff.append("\", ");
        buff.append("fileName=\"");
        buff.append(this.fileName);
        buff.append("\", ");
        buff.append("isReq=\"");
        buff.append(this.isReq);
        buff.append("\", ");
        buff.append("lineNumber=\"");
        buff.append(this.lineNumber);
        buff.append("\", ");
        buff.append("parentPath=\"");
        // "%ORACLE_HOME%" stands in for the home, so the text is the same for any home.
        buff.append(getParentFilePath("%ORACLE_HOME%"));
        buff.append("\", ");
        buff.append("opatchBinary=\"");
        buff.append(this.opatchBinary);
        buff.append("\", ");
        buff.append("rawDeleteAction=\"");
        buff.append(getRawActionEntry());
        buff.append("\"");
        buff.append("]");
        return buff.toString();
    }

    /**
     * Hashes the lengths of the three strings that equals compares, so equal actions always hash
     * alike. For example, fileName "a.so", deleteName "a.so" and path "lib" give
     * ((17*37+4)*37+4)*37+3 = 866728.
     */
    @Override
    public int hashCode()
    {
        // hash on the same fields that equals compares
        int result = 17;
        result = 37 * result + this.fileName.length();
        result = 37 * result + this.deleteName.length();
        result = 37 * result + this.path.length();
        return result;
    }

    /**
     * Identity is fileName, path and deleteName only. Two actions on the same file that differ in
     * version, isReq or isDir count as equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o instanceof DeleteAction)
        {
            final String myFileName = getFileName();
            final String myPath = getPath();
            final String myDeleteName = getDeleteName();
            final DeleteAction it = (DeleteAction) o;
            final String itFileName = it.getFileName();
            final String itPath = it.getPath();
            final String itDeleteName = it.getDeleteName();
            if (myFileName.equals(itFileName) && myPath.equals(itPath)
                    && myDeleteName.equals(itDeleteName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a directory tree depth-first, ignoring the results of individual file deletes.
     * Files.delete on the directory then throws if anything remained. A non-directory path is left
     * alone.
     */
    private void deleteDirs(final Path dstFile) throws IOException
    {
        if (Files.isDirectory(dstFile))
        {
            final File[] files = dstFile.toFile().listFiles();
            for (final File file : files)
            {
                if (!file.isDirectory())
                {
                    file.delete();
                }
                else
                {
                    deleteDirs(file.toPath());
                }
            }
            Files.delete(dstFile);
        }
    }

}
