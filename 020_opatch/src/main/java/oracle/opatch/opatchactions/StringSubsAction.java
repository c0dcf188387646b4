/*
 * Applies one string-substitution line of a patch component to a file already in the Oracle home.
 * The framework calls applicable to check the file, backupForRollback to copy it under the
 * rollback directory, then apply to rewrite it in place; rollback, or the shell line from
 * getRollbackScriptEntry, copies that backup back over the file. Target and backup paths are both
 * built from getChildPath, so they mirror each other.
 */
package oracle.opatch.opatchactions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * String substitution: replaces the tokens "%NAME%" in a file of the Oracle home by their values.
 * Values come from ORACLE_HOME, the home's var.properties and the patch's
 * files/stringsubs/var.properties, the patch's winning. The file is backed up to the rollback
 * directory of the patch first, and rollback copies the backup back.
 */
public class StringSubsAction extends OrderedPatchAction
{
    /** directory of the file, relative to ORACLE_HOME */
    private String path;

    private String fileName;

    /**
     * Set only by applicable when its check fails and read by getApplicableDesc; a later
     * successful check does not clear it.
     */
    private String nonApplicableDesc = "";

    public StringSubsAction(PatchComponent pc, String path, String fileName, int lineNumber)
    {
        super(pc, lineNumber);
        // Checked before filterString is called, so neither field is ever null afterwards.
        if (path == null || fileName == null)
            throw new NullPointerException("The string substitution action needs path and file name");
        this.path = PatchObjectUtil.filterString(path);
        this.fileName = fileName;
    }

    public String getChildPath()
    {
        // An empty path means the file sits at the top of the home; for example path "lib" and
        // file "a.txt" give "lib/a.txt" on Unix, while path "" gives just "a.txt".
        return path.equals("") ? fileName : path + File.separator + fileName;
    }

    public String getParentFilePath(String oracleHomePath)
    {
        return oracleHomePath + File.separator + getChildPath();
    }

    private Path target(String oracleHomePath)
    {
        return WrapperFactory.getNioServiceWrapper().getPath(getParentFilePath(oracleHomePath));
    }

    private Path backup(String oracleHomePath, String cookedPatchID)
    {
        // The backup keeps the child path under the rollback directory, so files of the same name
        // in different directories do not overwrite each other's backup.
        return WrapperFactory.getNioServiceWrapper().getPath(
            OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID), getChildPath());
    }

    public boolean isNewFile(String oracleHomePath, String cookedPatchID, boolean isRollback)
    {
        // Substitution only rewrites a file that is already there, so it never counts as new.
        return false;
    }

    public String getActionName()
    {
        return "StringSubsAction";
    }

    public String getActionDesc()
    {
        return "Substitute the string tokens of a file inside ORACLE_HOME.";
    }

    public boolean applicable(String oracleHomePath, String patchLocation)
    {
        Path f = target(oracleHomePath);
        // Apply reads and rewrites the file in place, so it must be a regular file that can be
        // both read and written.
        if (Files.isRegularFile(f) && Files.isReadable(f) && Files.isWritable(f))
            return true;
        nonApplicableDesc = "File \"" + f + "\" is missing or cannot be read and written.";
        return false;
    }

    public String getApplicableDesc(String oracleHomePath, String owningComp)
    {
        return "String substitution for component " + owningComp + ": " + nonApplicableDesc;
    }

    public String getApplyDescription(String oracleHomePath)
    {
        return "Substitute the string tokens of \"" + getParentFilePath(oracleHomePath) + "\".";
    }

    private static void load(Properties p, String file)
    {
        Path f = WrapperFactory.getNioServiceWrapper().getPath(file);
        if (!Files.isRegularFile(f))
            return;
        try (InputStream in = Files.newInputStream(f))
        {
            // Properties.load overwrites keys already present; a missing file is skipped and a
            // read error is only logged, so apply continues with the values gathered so far.
            p.load(in);
        }
        catch (IOException e)
        {
            OLogger.debug(new StringBuffer("StringSubsAction: cannot read " + file + ": " + e.getMessage()));
        }
    }

    public void apply(String oracleHomePath, String patchLocation) throws RuntimeException
    {
        Properties vars = new Properties();
        // Order matters: later loads override earlier keys, so the patch's values win over the
        // home's, and either file can override ORACLE_HOME.
        vars.setProperty("ORACLE_HOME", oracleHomePath);
        load(vars, OPatchEnv.getStringSubsVarPropertiesFilePath(oracleHomePath));
        load(vars, OPatchEnv.getPatchPropertiesFilePath(patchLocation));
        Path f = target(oracleHomePath);
        try
        {
            String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            // Each token is replaced literally; for example with ORACLE_HOME=/u01/oh,
            // "%ORACLE_HOME%/bin" becomes "/u01/oh/bin", and tokens with no value are left as they
            // are.
            for (String name : vars.stringPropertyNames())
                text = text.replace("%" + name + "%", vars.getProperty(name));
            Files.write(f, text.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // Marks the action failed before throwing, so the caller sees the failure state as
            // well as the exception.
            setApplyFailed();
            throw new RuntimeException("String substitution of \"" + f + "\" failed: " + e.getMessage(), e);
        }
    }

    public boolean rollbackable(String oracleHomePath, String cookedPatchID)
    {
        // Only readability of the target is checked, since the backup just copies it.
        return Files.isReadable(target(oracleHomePath));
    }

    public String getRollbackableDesc(String oracleHomePath, String owningComp)
    {
        return "String substitution for component " + owningComp + ": file \""
            + getParentFilePath(oracleHomePath) + "\" cannot be read for backup.";
    }

    public void backupForRollback(String oracleHomePath, String cookedPatchID) throws RuntimeException
    {
        Path dst = backup(oracleHomePath, cookedPatchID);
        try
        {
            // The rollback directory may not yet hold the file's subdirectories.
            Files.createDirectories(dst.getParent());
            Files.copy(target(oracleHomePath), dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot back up \"" + getParentFilePath(oracleHomePath) + "\" to \""
                                       + dst + "\": " + e.getMessage(), e);
        }
    }

    public String getBackupForRollbackDesc(String oracleHomePath)
    {
        return "Back up \"" + getParentFilePath(oracleHomePath) + "\" before string substitution.";
    }

    public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID)
    {
        String cmd = OPatchEnv.isWindows() ? "copy /Y " : "\\cp -f ";
        // The leading newline puts each entry on its own line of the script; the backslash before
        // cp skips any shell alias of cp.
        return "\n" + cmd + backup(oracleHomePath, cookedPatchID) + " " + getParentFilePath(oracleHomePath);
    }

    public void rollback(String oracleHomePath, String cookedPatchID) throws RuntimeException
    {
        Path src = backup(oracleHomePath, cookedPatchID);
        // No backup means nothing was saved, so rollback returns without marking a failure.
        if (!Files.exists(src))
            return;
        try
        {
            Files.copy(src, target(oracleHomePath), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            setRollbackFailed();
            throw new RuntimeException("Cannot restore \"" + getParentFilePath(oracleHomePath) + "\" from \""
                                       + src + "\": " + e.getMessage(), e);
        }
    }

    public String getRollbackDescription(String oracleHomePath)
    {
        return "Copy the file from backup to ORACLE_HOME.";
    }

    public String toString()
    {
        return "[StringSubsAction: file=\"" + getChildPath() + "\" raw=\"" + getRawActionEntry() + "\"]";
    }
}
