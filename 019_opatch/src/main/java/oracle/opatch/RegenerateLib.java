package oracle.opatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Library regeneration for a next-gen home: the library files of the home (jars built from other
 * files of the home) whose sources the patches change are rebuilt by the home's library generator
 * (the installer's com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl, loaded at run time).
 * The patch files are those of the jar, delete jar, copy, delete and string substitution actions.
 */
public class RegenerateLib
{
    /**
     * Named rather than imported. It is loaded by reflection in call(), so a missing installer
     * class only surfaces as a RuntimeException on first use.
     */
    private static final String GENERATOR = "com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl";

    private PatchObject[] patches;

    private String oracleHomePath;

    private Path home;

    /**
     * Created on the first call() and reused afterwards.
     */
    private Object generator = null;

    public RegenerateLib(PatchObject patch, String oracleHomePath)
    {
        this(new PatchObject[] { patch }, oracleHomePath);
    }

    public RegenerateLib(PatchObject[] patches, String oracleHomePath)
    {
        this.patches = patches;
        this.oracleHomePath = oracleHomePath;
        this.home = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);
    }

    /**
     * Files of the home the patches touch, relative to the home.
     */
    private Set<Path> getModifiedFiles()
    {
        // A set, so a file touched by several actions or patches is counted once.
        Set<Path> files = new HashSet<Path>();
        for (PatchObject po : patches)
        {
            ListIterator[] lists = { po.getAllJarActionForRLib(), po.getAllDeleteJarActionForRLib(),
                                     po.getAllCopyActionForRLib(), po.getAllDeleteActionForRLib(),
                                     po.getAllStringSubsActionForRLib() };
            for (ListIterator it : lists)
            {
                while (it.hasNext())
                {
                    PatchAction pa = (PatchAction) it.next();
                    Path f = WrapperFactory.getNioServiceWrapper().getPath(pa.getParentFilePath(oracleHomePath));
                    // toAbsolutePath() is needed because relativize only works between paths of
                    // the same kind. For example, home /u01/oh and file /u01/oh/lib/a.jar give
                    // lib/a.jar.
                    files.add(home.relativize(f.toAbsolutePath()));
                }
            }
        }
        return files;
    }

    private Object call(String name, Class<?>[] types, Object... args)
    {
        try
        {
            if (generator == null)
                generator = Class.forName(GENERATOR).getConstructor(Path.class).newInstance(home);
            // getMethod matches only public methods with exactly these declared parameter types
            // (Set, Map, String), not the runtime classes of the arguments.
            Method m = generator.getClass().getMethod(name, types);
            return m.invoke(generator, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapped so the generator's own message and cause are reported, not the reflection
            // wrapper.
            throw new RuntimeException("Library regeneration failed in " + name + ": "
                                       + e.getCause().getMessage(), e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            // Covers a missing class, constructor or method.
            throw new RuntimeException("The library generator of the installer cannot be loaded: " + e, e);
        }
    }

    /**
     * Library file to its source files, all relative to the home; for a rollback the metadata of
     * the patches is taken out for the query.
     */
    @SuppressWarnings("unchecked")
    private Map<Path, Set<Path>> querySources(boolean isApply)
    {
        Set<Path> modified = getModifiedFiles();
        // With no modified files, the generator is never loaded.
        if (modified.isEmpty())
            return new HashMap<Path, Set<Path>>();
        if (isApply)
            return (Map<Path, Set<Path>>) call("queryLibrarySource", new Class<?>[] { Set.class }, modified);
        // The rollback query also needs the unique IDs of the patches being rolled back.
        Set<String> upis = new HashSet<String>();
        for (PatchObject po : patches)
            upis.add(po.getPatchUniqID());
        return (Map<Path, Set<Path>>) call("queryLibraryRollbackSource",
                                           new Class<?>[] { Set.class, Set.class }, modified, upis);
    }

    public boolean isRegenerationNeeded()
    {
        // Always asks the apply question, even during a rollback.
        return !querySources(true).isEmpty();
    }

    /**
     * The files, relative to the home, a shadow home needs to regenerate the libraries: the
     * library files and, unless snowball patching rebuilds them from the patch, their sources.
     */
    public Map<Path, String> getuRLibFiles(boolean isSnowballPatching, boolean isApply)
    {
        // Insertion order keeps each library ahead of its sources. A path named twice is stored
        // once.
        Map<Path, String> files = new LinkedHashMap<Path, String>();
        for (Map.Entry<Path, Set<Path>> e : querySources(isApply).entrySet())
        {
            files.put(e.getKey(), e.getKey().toString());
            if (!isSnowballPatching)
                for (Path src : e.getValue())
                    files.put(src, src.toString());
        }
        OLogger.justlog(OLogger.INFO, "RegenerateLib: files for library regeneration " + files);
        return files;
    }

    /**
     * Backs the libraries up to the session's library backup directory, then regenerates them;
     * in a rollback the metadata of each patch is rolled back first.
     */
    public void regenerate()
    {
        // A rollback is either the nrollback utility or a session named "rollback"; everything
        // else is treated as apply.
        boolean isApply = !OPatchEnv.isNRollback() && !"rollback".equals(OPatchEnv.getSessionName());
        Map<Path, Set<Path>> libs = querySources(isApply);
        if (libs.isEmpty())
        {
            OLogger.printlnOnLog("RegenerateLib: no library needs regeneration.");
            return;
        }
        String backupDir = OPatchEnv.getRLibBackupDir();
        // Without a backup directory no backup is taken. Libraries absent from the home are
        // skipped.
        if (backupDir != null && !backupDir.equals(""))
        {
            for (Path lib : libs.keySet())
            {
                Path src = home.resolve(lib);
                if (Files.exists(src))
                    SystemCall.copyFile(src, WrapperFactory.getNioServiceWrapper().getPath(backupDir).resolve(lib));
            }
        }
        // In a rollback, each patch's libraries are rolled back in array order, and no
        // regeneration follows.
        if (!isApply)
        {
            for (PatchObject po : patches)
                call("rollbackLibraries", new Class<?>[] { String.class }, po.getPatchUniqID());
            return;
        }
        // Each modified file is passed with an empty set of strings.
        Map<Path, Set<String>> modified = new HashMap<Path, Set<String>>();
        for (Path f : getModifiedFiles())
            modified.put(f, new HashSet<String>());
        // The last patch's unique ID names the regeneration. The array is non-empty here, since a
        // non-empty libs needs at least one modified file.
        call("regenerateLibraryPaths", new Class<?>[] { Map.class, String.class }, modified,
             patches[patches.length - 1].getPatchUniqID());
    }
}
