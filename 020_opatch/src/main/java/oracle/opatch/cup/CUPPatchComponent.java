/*
 * Models one patched inventory component (a name plus a version) with the file paths a patch
 * touches, and copies those files between the Oracle home and two per-patch backup directories.
 * Components built with a patch object resolve both backup roots in the constructor.
 * backupForRollback saves into the rollback root that rollback reads back, and backupForRestore
 * saves into the restore root that restore reads back, so each copy-back only has what its
 * matching backup call saved. The static helpers find components whose name and version exactly
 * match an inventory entry and register their backup and affected file paths on it through the
 * common API wrapper.
 */
package oracle.opatch.cup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class CUPPatchComponent extends PatchComponent
{
    String compName;
    String version;
    /**
     * Paths relative to the Oracle home, e.g. lib/x.so; each is joined with File.separator both to
     * the home and to a backup root.
     */
    List<String> affectedFiles   = null;
    /**
     * Relative paths grouped by file state; addAffectedFiles passes each key unchanged together
     * with every path listed under it.
     */
    Map<FileState, List<String>> fileStateMap = null;
    PatchObject patchObject  = null;
    /**
     * Both backup roots stay null when no patch object is given, and every backup path is then
     * built by string concatenation from that null.
     */
    String backupPathForRollback;
    String backupPathForRestore;

    //constructor from an inventory component
    public CUPPatchComponent(final PatchInventory.Component comp)
    {
        // Only the superclass, compName and version are set here, so affectedFiles and
        // fileStateMap stay null; static helpers and the file loops must not be given components
        // built this way.
        super(comp.getName(), comp.getVersion(), true);
        this.compName = comp.getName();
        this.version = comp.getVersion();
    }

    //Constructor for saving file information
    //Saves the file list and file states and, when a patch is given,
    //resolves the backup directories for rollback and restore
    public CUPPatchComponent(final String compName,
                             final String version,
                             final List<String> files,
                             final Map<FileState, List<String>> fileStateMap,
                             final PatchObject po)
    {
        this.compName = compName;
        this.version = version;
        this.affectedFiles = files;
        this.fileStateMap = fileStateMap;
        this.patchObject = po;
        if (patchObject != null)
        {
            String oracleHome = OPatchEnv.getOracleHome();
            // Both roots come from the same home and the patch's cooked ID, so all components of
            // one patch share the same two backup directories.
            backupPathForRollback = OPatchEnv.getRollbackDirectoryPath(oracleHome, po.getCookedPatchID());
            backupPathForRestore = OPatchEnv.getBackupDirectoryPath(oracleHome, po.getCookedPatchID());
        }
    }

    //Add the backup files according to the info in invComp to the backup hashmap
    public static void addBackupFiles(final List<CUPPatchComponent> components, final InventoryComponentInfo invComp)
    {
        InventoryComponentInfo.Action action = invComp.getAction();

        // Add backup files only when one action is add or remove.
        if (action.isAdd() || action.isRemove())
        {
            Map<File, File> bkfiles = invComp.getBackupFiles();
            // Files are added only while the entry has no backup files yet; an entry whose backup
            // map already holds files is left untouched.
            if (bkfiles == null || bkfiles.isEmpty())
            {
                String compName = invComp.getName();
                String version = invComp.getVersion();
                for (CUPPatchComponent component : components)
                {
                    // Every matching component contributes, so two list entries with the same name
                    // and version each add all their files.
                    if (component.compName.equals(compName) &&
                        component.version.equals(version))
                    {
                        for (String fileName : component.affectedFiles)
                        {
                            // The home file and its rollback copy are registered as a pair, e.g.
                            // lib/x.so gives <home>/lib/x.so and <rollback root>/lib/x.so.
                            Path oraHomeFile = component.getOracleHomeFile(fileName);
                            Path backupFile = component.getBackupFile(fileName);
                            WrapperFactory.getCommonApiWrapper().addBackupFile(invComp, oraHomeFile, backupFile);
                        }
                    }
                }
            }
        }
    }

    //Add the affected files to the invComp
    public static void addAffectedFiles(final List<CUPPatchComponent> components, final InventoryComponentInfo invComp)
    {
        InventoryComponentInfo.Action action = invComp.getAction();

        // Add affected files only when one action is add or remove.
        if (action.isAdd() || action.isRemove())
        {
            Map<?, ?> affectedfiles = invComp.getAffectedFiles();
            // Same guard as addBackupFiles: only an entry with no affected files yet gets them
            // filled in from the matching components.
            if (affectedfiles == null || affectedfiles.isEmpty())
            {
                String compName = invComp.getName();
                String version = invComp.getVersion();
                for (CUPPatchComponent component : components)
                {
                    if (component.compName.equals(compName) &&
                        component.version.equals(version))
                    {
                        Map<FileState, List<String>> fileStateMap = component.fileStateMap;
                        // Each path is registered with the state it is listed under, so a path
                        // listed under two states is registered twice.
                        for (Map.Entry<FileState, List<String>> entry : fileStateMap.entrySet())
                        {
                            for (String fileName : entry.getValue())
                            {
                                Path oraHomeFile = component.getOracleHomeFile(fileName);
                                WrapperFactory.getCommonApiWrapper().addAffectedFile(invComp, entry.getKey(), oraHomeFile);
                            }
                        }
                    }
                }
            }
        }
    }

    //backup for rollback action
    //For each file, if it no longer exists in the home, then delete the backup
    //else back it up.
    public void backupForRollback()
    {
        for (String fileName : affectedFiles)
        {
            Path oraHomeFile = getOracleHomeFile(fileName);
            Path backupFile = getBackupFile(fileName);
            // A file missing from the home gets no backup, and an earlier copy is deleted, so that
            // rollback later sees no backup and treats the file as one the patch added.
            if (!Files.exists(oraHomeFile))
            {
                if (Files.exists(backupFile))
                {
                    OLogger.debug("CUP:backupForRollback(): delete exist file" + backupFile);
                    try
                    {
                        Files.delete(backupFile);
                    }
                    catch (IOException e)
                    {
                        OLogger.debug(e.getMessage());
                    }
                }
            }
            else
            {
                // Directories are skipped with a warning; only regular files are copied into the
                // backup tree.
                if (Files.isDirectory(oraHomeFile))
                {
                    OLogger.justlog(OLogger.WARNING, "CUP: backupForRollback(): " +
                                    "will not back up directory: " + oraHomeFile);
                }
                else
                {
                    Path parentPath = backupFile.getParent();
                    // Parent directories are created on demand; a failure to create them is only
                    // logged and the copy is still attempted.
                    if (!Files.exists(parentPath))
                    {
                        try
                        {
                            Files.createDirectories(parentPath);
                        }
                        catch (IOException e)
                        {
                            OLogger.debug(e.getMessage());
                        }
                    }
                    OLogger.debug("CUP:backupForRollback(): backup from " + oraHomeFile + " to " + backupFile);
                    SystemCall.backupFile(oraHomeFile, backupFile);
                }
            }
        }
    }

    public void rollback()
    {
        OLogger.justlog(OLogger.INFO, "CUP2: CUPPatchComponent.rollback() compName: " + getCompName() +
                        " version: " + getVersion());
        // The rollback root decides each file's action: a backup copy present means it is copied
        // back over the home file, and no copy means the home file is deleted if it exists and is
        // writable.
        for (String fileName : affectedFiles)
        {
            Path backupFile = getBackupFile(fileName);
            Path oraHomeFile = getOracleHomeFile(fileName);
            if (Files.exists(backupFile))
            {
                OLogger.justlog(OLogger.INFO, "CUP2: rollback() from : " + backupFile +
                                " to : " + oraHomeFile);
                // This copy writes over whatever the patch left at the home path, so the file
                // returns to its state when backupForRollback ran.
                SystemCall.copyFile(backupFile, oraHomeFile);
            }
            else if (Files.exists(oraHomeFile) && Files.isWritable(oraHomeFile))
            {
                // No backup means the file was added by the patch; only writable files are deleted
                OLogger.justlog(OLogger.INFO, "CUP2: rollback() delete : " + oraHomeFile);
                try
                {
                    Files.delete(oraHomeFile);
                }
                catch (IOException e)
                {
                    // A failed delete is only logged, and the loop goes on with the next file.
                    OLogger.debug(e.getMessage());
                }
            }
        }
    }

    public void backupForRestore()
    {
        for (String fileName : affectedFiles)
        {
            Path oraHomeFile = getOracleHomeFile(fileName);
            Path backupFile = getBackupFileForRestore(fileName);
            // Unlike backupForRollback, an unreadable home file counts as missing too, so any
            // earlier restore copy of it is deleted instead of being refreshed.
            if (!Files.exists(oraHomeFile) || !Files.isReadable(oraHomeFile))
            {
                if (Files.exists(backupFile))
                {
                    OLogger.debug("CUP:backupForRestore(): delete exist file" + backupFile);
                    try
                    {
                        Files.delete(backupFile);
                    }
                    catch (IOException e)
                    {
                        OLogger.debug(e.getMessage());
                    }
                }
            }
            else
            {
                if (Files.isDirectory(oraHomeFile))
                {
                    OLogger.justlog(OLogger.WARNING, "CUP: backupForRestore(): " +
                                    "will not back up directory: " + oraHomeFile);
                }
                else
                {
                    Path parentPath = backupFile.getParent();
                    if (!Files.exists(parentPath))
                    {
                        try
                        {
                            Files.createDirectories(parentPath);
                        }
                        catch (IOException e)
                        {
                            OLogger.debug(e.getMessage());
                        }
                    }
                    OLogger.debug("CUP:backupForRestore(): backup from " + oraHomeFile + " to " + backupFile);
                    SystemCall.backupFile(oraHomeFile, backupFile);
                }
            }
        }
    }

    public void restore()
    {
        OLogger.justlog(OLogger.INFO, "CUP2: CUPPatchComponent.restore() " +
                        "compName: " + getCompName() + " version: " + getVersion());
        for (String fileName : affectedFiles)
        {
            Path backupFile = getBackupFileForRestore(fileName);
            Path oraHomeFile = getOracleHomeFile(fileName);
            // Files without a restore copy are left in place, unlike rollback, which deletes home
            // files that have no backup.
            if (Files.exists(backupFile))
            {
                OLogger.justlog(OLogger.INFO, "CUP2: restore() from : " + backupFile +
                                " to : " + oraHomeFile);
                SystemCall.copyFile(backupFile, oraHomeFile);
            }
        }
    }

    public void cleanBackupForRestore()
    {
    }

    /**
     * Rebuilds the component list of each patch through CUPAdapter and restores every component in
     * list order; an empty array does nothing.
     */
    public static void restore(PatchObject[] plist)
    {
        for (PatchObject po : plist)
        {
            CUPAdapter cupAdapter = new CUPAdapter(po);
            List<CUPPatchComponent> components = cupAdapter.getCUPPatchComponentList();
            for (CUPPatchComponent component : components)
            {
                component.restore();
            }
        }
    }

    public String getCompName()
    {
        return compName;
    }
    public void setCompName(String compName)
    {
        this.compName = compName;
    }
    /**
     * Returns this class's own field, which setVersion can change without touching the value
     * passed to the superclass.
     */
    @Override
    public String getVersion()
    {
        return version;
    }
    public void setVersion(String version)
    {
        this.version = version;
    }

    private Path getOracleHomeFile(String fileName)
    {
        // The home is read on every call, so paths follow the current OPatchEnv value rather than
        // one fixed when the component was built.
        String oracleHome = OPatchEnv.getOracleHome();
        return WrapperFactory.getNioServiceWrapper().getPath(oracleHome + File.separator + fileName);
    }

    private Path getBackupFile(String fileName)
    {
        // Joins the rollback root and the relative name, e.g. <rollback root>/lib/x.so; restore
        // copies use the separate restore root below.
        return WrapperFactory.getNioServiceWrapper().getPath(backupPathForRollback + File.separator + fileName);
    }

    private Path getBackupFileForRestore(String fileName)
    {
        return WrapperFactory.getNioServiceWrapper().getPath(backupPathForRestore + File.separator + fileName);
    }

    public Map<FileState, List<String>> getFileMap()
    {
        // Returns the stored map itself, so changes made through it are what addAffectedFiles
        // later iterates.
        return fileStateMap;
    }
}
