/*
 * Regenerates or queries the libraries of an installed home after files in it change, and can also
 * run as a command-line tool through main. The query and regeneration calls pass the modified
 * files to RegenerationHelper.setUp, optionally reprocess the inventory patches, and then run the
 * private regenerateLibrary. That method builds library targets for each installed distribution
 * and merges them into one map, which an installer wrapper hands to the library and POM
 * processors. Query methods read their answer back from the RegenerationHelper singleton after
 * that run, so results depend on state held outside this class. Feature sets and components
 * registered through addFeatureSetToAdd and addExtraComponents are included only in runs that
 * start after they were added.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.LibraryGenerator;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.RegenInstallerWrapper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryProcessor;
import com.oracle.cie.gdr.libraries.LibraryProcessorManager;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.maven.PomProcessor;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.patch.PatchHandlerFactory;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Each instance holds one home path and its own maps of extra feature sets and components. The
 * logger is static, so its level and file handlers are shared by every instance.
 */
public class LibraryGeneratorImpl implements LibraryGenerator {


    /**
     * The constructor sets this logger to FINEST and configureLog attaches a file handler to it.
     * Both changes reach all instances because the logger is shared.
     */
    private static final Logger _log = Logger.getLogger(LibraryGeneratorImpl.class.getName());

    /**
     * Path of this instance's regeneration log file. It is fixed in the constructor, returned by
     * getLogFile and opened by configureLog.
     */
    private String _logPath;
    /**
     * Handler added by the latest configureLog, which closeLog detaches and closes. It stays null
     * if the FileHandler could not be created, and closeLog then does nothing.
     */
    private FileHandler _handler;

    /**
     * Root against which the inventory, metadata, log and tempInventory paths are resolved.
     */
    private Path _oracleHome;

    //feature sets to add, per distribution
    private Map< Distribution, Set< FeatureSet > > _featureSetsToAdd
            = new HashMap< Distribution, Set< FeatureSet > >();

    //list of additional components/patches
    private Map< Distribution,
            Map< FeatureSet, Set< Component > > > _extraComponents
            = new HashMap< Distribution,
            Map< FeatureSet, Set< Component > > >();

    /**
     * Converts the File through NioHelper and delegates, so both constructors set up the same log
     * path.
     */
    public LibraryGeneratorImpl( File oracleHome ) {
        this( NioHelper.getInstance().getPath( oracleHome ) );
    }

    public LibraryGeneratorImpl( Path oracleHome ) {
        this._oracleHome = oracleHome;

        // The pattern uses a 12-hour hour plus the AM/PM marker, so runs at the same clock time in
        // the morning and the evening get different names, such as
        // libraryRegeneration<year>-<month>-<day>_<hour>-<minute>-<second>-<AM or PM>.log.
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd_hh-mm-ss-a" );

        // Logs go under cfgtoollogs/oui inside the absolute home path.
        Path logParent = oracleHome.toAbsolutePath().resolve(
                "cfgtoollogs" ).resolve( "oui" );
        // A failure to create the folder is only logged, so the constructor still finishes.
        // configureLog then reports its own failure at fine level.
        if ( !Files.exists( logParent ) ) {
            try {
                Files.createDirectories( logParent );
            } catch ( IOException e ) {
                _log.log( Level.SEVERE, "Unable to create path "
                        + logParent, e );
            }
        }

        this._logPath = logParent.resolve(
                "libraryRegeneration"
                        + df.format( new Date() ) + ".log" ).toString();

        // Sets the level on the shared static logger so that FINEST records reach whatever
        // handlers are attached.
        _log.setLevel( Level.FINEST );

    }


    /**
     * Opens a new file handler at _logPath and attaches it to the static logger. Any error is
     * swallowed and logged at fine level, so a run continues without a file log. regenerateLibrary
     * and rollbackLibraries pair this call with closeLog in a finally block.
     */
    public void configureLog() {
        try {
            _handler = new FileHandler( _logPath );

            SimpleFormatter formatterTxt = new SimpleFormatter();
            _handler.setFormatter( formatterTxt );

            _log.addHandler( _handler );
        } catch ( Exception e ) {
            _log.fine( "Unable to configure the log" );
        }
    }

    /**
     * Detaches the handler before closing it, so no record is published to a closed handler.
     */
    public void closeLog() {
        if ( _handler != null ) {
            _log.removeHandler( _handler );
            _handler.close();
        }

    }


    public String getLogFile() {
        return _logPath;
    }

    /**
     * Runs the query without inventory patch processing; the three-argument form does the work.
     */
    public Set< File > queryLibraries(
            Map< File, Set< String > > modifiedFiles ) throws LibraryException {
        return queryLibraries( modifiedFiles, false );
    }


    public Set< Path > queryLibraryPaths(
            Map< Path, Set< String > > modifiedFiles ) throws LibraryException {
        return queryLibraryPaths( modifiedFiles, false );
    }

    /**
     * Converts the File keys to Paths through Paths.get on their string form. The class-name sets
     * are put in as the same objects, not copied. The Paths returned by queryLibraryPaths are
     * turned back into Files.
     */
    public Set< File > queryLibraries(
            Map< File, Set< String > > modifiedFiles,
            boolean processInventoryPatches ) throws LibraryException {
        Map< Path, Set< String > > modifiedFilePaths =
                new HashMap< Path, Set< String > >();
        for ( File file : modifiedFiles.keySet() ) {
            Set< String > value = modifiedFiles.get( file );
            modifiedFilePaths.put( Paths.get( file.toString() ), value );
        }

        Set< Path > paths = queryLibraryPaths(
                modifiedFilePaths, processInventoryPatches );
        Set< File > files = new HashSet< File >();
        for ( Path path : paths ) {
            files.add( path.toFile() );
        }
        return files;

    }

    /**
     * Runs the regeneration in query mode and then returns the union of two sets: the single files
     * and the keys of the source-file map that RegenerationHelper holds after that run. Both are
     * read from the singleton, so they reflect the latest setUp.
     */
    public Set< Path > queryLibraryPaths(
            Map< Path, Set< String > > modifiedFiles,
            boolean processInventoryPatches ) throws LibraryException {

        this.processLibraryQuery( modifiedFiles, processInventoryPatches );

        Set< Path > filesToRegenerate = new HashSet< Path >();
        Set< Path > singleFiles = RegenerationHelper.getInstance().
                getFilesToRegenerate();

        // A null or empty set of single files adds nothing to the result.
        if ( singleFiles != null && !singleFiles.isEmpty() ) {
            filesToRegenerate.addAll( singleFiles );
        }

        Set< Path > sourceFiles = RegenerationHelper.getInstance().
                getSourceFilesToRegenerate().keySet();

        if ( sourceFiles != null && !sourceFiles.isEmpty() ) {
            filesToRegenerate.addAll( sourceFiles );
        }

        return filesToRegenerate;

    }

    /**
     * Processes the inventory patches before the query, unlike the default of queryLibraryPaths.
     * It returns the helper's source-file map, whose keys queryLibraryPaths reports as files to
     * regenerate.
     */
    public Map< Path, Set< Path > > queryLibrarySource(
            Set< Path > modifiedFilePaths ) throws LibraryException {
        return processLibraryQuery( modifiedFilePaths, true );
    }

    /**
     * Stages component patch files into this home's inventory, runs the query with inventory
     * patches processed, and then undoes the staging. Each component path must be absolute and
     * contain "inventory/Components/" exactly once; the part after it is copied to the same
     * relative place in this home. For example, /stage/inventory/Components/c/1.0/patch/p.xml
     * becomes <home>/inventory/Components/c/1.0/patch/p.xml.
     */
    public Map< Path, Set< Path > > queryLibrarySource(
            Set< Path > modifiedFilePaths,
            Set< Path > modifiedCompPaths ) throws LibraryException {

        // Copy the component patch paths temporarily into the
        // inventory so that they are picked up and processed as patches.
        Set< Path > createdFiles = new HashSet< Path >();
        // createdFiles records every staged destination so that the finally block can remove it.
        // backups maps a destination to the temporary copy of the file it overwrote.
        Map< Path, Path > backups = new HashMap< Path, Path >();

        // The forward slash is used on every platform. The path string is formatted with the same
        // separator so that the split pattern can match it.
        String fileSeparator = "/";
        try{
           if (modifiedCompPaths != null && !modifiedCompPaths.isEmpty())
           {
                 String separator = "inventory" + fileSeparator + "Components" + fileSeparator;

                 for (Path compPath : modifiedCompPaths )
                 {
                     if (compPath.isAbsolute())
                     {
                         String absolutePath = FileUtils.formatPath(compPath.toString(), fileSeparator);
                         // split takes a regular expression, and this one has no special
                         // characters. Trailing empty pieces are dropped, so a path ending in the
                         // separator gives one part and is rejected, and a path containing the
                         // separator twice gives three parts and is rejected too.
                         String[] pathParts = absolutePath.split(separator);

                         if (pathParts.length != 2)
                         {
                             throw new LibraryException("Could not parse component path: " + compPath);
                         }
                         Path compPathDest = _oracleHome.resolve("inventory").resolve("Components").resolve(pathParts[1]);

                         // Three parents up from the destination is the component folder, c in the
                         // example. Without a compDef.xml there, the file is skipped and logged as
                         // not installed.
                         if (Files.exists(compPathDest.getParent().getParent().getParent().resolve("compDef.xml")) )
                         {
                             _log.info("Copying component patch file to " + compPathDest);
                             Files.createDirectories(compPathDest.getParent());
                             // Overwrites an existing file at the destination. That file is kept
                             // in a temporary copy and put back by the finally block.
                             if (!createdFiles.contains(compPathDest) && Files.exists(compPathDest))
                             {
                                 // A backup is taken only the first time a destination is met, and
                                 // only if a file already exists there. A repeated destination
                                 // therefore keeps its first backup, which holds the file that was
                                 // there before staging.
                                 Path backup = Files.createTempFile("compPatch", ".bak");
                                 Files.copy(compPathDest, backup, StandardCopyOption.REPLACE_EXISTING);
                                 backups.put(compPathDest, backup);
                             }
                             Files.copy(compPath, compPathDest, StandardCopyOption.REPLACE_EXISTING );
                             createdFiles.add(compPathDest);
                         }
                         else
                         {
                             _log.info("Ignoring component patch file " + compPathDest + " since component is not installed.");
                         }
                     }
                     else
                     {
                         throw new LibraryException("Provided modified component path was not absolute: " + compPath);
                     }
                 }
           }

           // The staged files must be in place before this call, because it processes the
           // inventory patches and so picks them up.
           return queryLibrarySource(modifiedFilePaths);
        }
        catch ( IOException e )
        {
            throw new LibraryException(e);
        }
        finally
        {
            try
            {
                // Runs even when the query or the staging threw, so files staged before a failure
                // are undone too. Each staged file is deleted, its backup is moved back, and its
                // immediate folder is deleted if it is now empty. Higher folders created by
                // createDirectories are left in place.
                if (!createdFiles.isEmpty())
                {
                   for(Path createdFile : createdFiles)
                   {
                      Files.deleteIfExists(createdFile);
                      Path backup = backups.get(createdFile);
                      if (backup != null)
                      {
                         Files.move(backup, createdFile, StandardCopyOption.REPLACE_EXISTING);
                      }
                      Path patchDir = createdFile.getParent();
                      try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(patchDir))
                      {
                         if (!dirStream.iterator().hasNext())
                         {
                            Files.delete(patchDir);
                         }
                      }
                   }

                   // Reprocesses the inventory patches once the original files are back. An
                   // exception thrown here replaces any exception or return value from the try
                   // block.
                   this.processInventoryPatches();
                }
            }
            catch(GdrException | IOException e)
            {
                throw new LibraryException(e);
            }
        }
    }

    /**
     * Rolls back the metadata of the given patch UPIs, then queries without reprocessing inventory
     * patches. The finally block restores the rollback backups and reprocesses the inventory
     * patches, in that order, even when the query fails. A failure while restoring replaces the
     * query's result or exception.
     */
    public Map<Path, Set<Path>> queryLibraryRollbackSource(
                                    Set<Path> modifiedFilePaths,
                                    Set<String> patchUPIs) throws LibraryException
    {
       try
       {
          RegenerationHelper.getInstance().rollBackMetadata(_oracleHome, patchUPIs);
          return processLibraryQuery(modifiedFilePaths, false );
       }
       finally
       {
           try
           {
               RegenerationHelper.getInstance().restorePatchRollbackBackupPaths();
               this.processInventoryPatches();
           }
           catch (IOException | GdrException e)
           {
               throw new LibraryException("Failed to restore backup metadata patches.", e);
           }
       }
    }

    /**
     * Gives every modified path the same empty set of class names. Any exception, including a
     * LibraryException from the inner overload, is wrapped in a new LibraryException.
     */
    private Map< Path, Set< Path > > processLibraryQuery(
            Set< Path > modifiedFilePaths, boolean processInventoryPatches)
                                                    throws LibraryException
    {
        try
        {
           Set< String > modifiedClasses = new HashSet< String >();
           Map< Path, Set< String > > modifiedFilesMap = new HashMap< Path, Set< String > >();
           for ( Path modifiedFile : modifiedFilePaths )
           {
              // One HashSet instance is shared by all keys, so a change made through one key's
              // value shows under every key.
              modifiedFilesMap.put( modifiedFile, modifiedClasses );
           }

           this.processLibraryQuery( modifiedFilesMap, processInventoryPatches );
           return RegenerationHelper.getInstance().getSourceFilesToRegenerate();
        }
        catch (Exception e)
        {
           throw new LibraryException(e);
        }
    }


    /**
     * Calls setUp with true as its second argument and null library types. The regeneration path
     * in regenerateLibrary passes false and the requested types instead. Inventory patches are
     * processed after setUp and before the run, so the run sees them.
     */
    private void processLibraryQuery(
            Map< Path, Set< String > > modifiedFiles,
            boolean processInventoryPatches ) throws LibraryException {
        try {

            RegenerationHelper.setUp( modifiedFiles, true, null );

            if (processInventoryPatches )
            {
               this.processInventoryPatches();
            }
            this.regenerateLibrary();
            return;

        } catch ( Exception e ) {
            throw new LibraryException( e );
        }

    }

    /**
     * Calls the three-argument File form with processInventoryPatches true. That form converts the
     * keys to Paths, and the chain ends in regenerateLibrary(paths, patchID, null, true).
     */
    public boolean regenerateLibrary(
            Map< File, Set< String > > modifiedFiles,
            String patchID ) throws LibraryException {
        return this.regenerateLibrary( modifiedFiles, patchID, true );
    }

    public boolean regenerateLibraryPaths(
            Map< Path, Set< String > > modifiedFiles,
            String patchID ) throws LibraryException {
        return this.regenerateLibraryPaths( modifiedFiles, patchID, true );
    }

    public boolean regenerateLibrary(
            Map< File, Set< String > > modifiedFiles,
            String patchID,
            boolean processInventoryPatches ) throws LibraryException {
        // Converts the keys the same way as queryLibraries; the value sets are shared, not copied.
        Map< Path, Set< String > > modifiedFilePaths =
                new HashMap< Path, Set< String > >();
        for ( File file : modifiedFiles.keySet() ) {
            Set< String > value = modifiedFiles.get( file );
            modifiedFilePaths.put( Paths.get( file.toString() ), value );
        }

        return this.regenerateLibraryPaths(
                modifiedFilePaths, patchID, processInventoryPatches );
    }

    public boolean regenerateLibraryPaths(
            Map< Path, Set< String > > modifiedFiles,
            String patchID,
            boolean processInventoryPatches ) throws LibraryException {
        return regenerateLibrary(
                modifiedFiles, patchID, null, processInventoryPatches );
    }

    /**
     * With explicit library types, inventory patches are processed, because the Path form passes
     * true.
     */
    public boolean regenerateLibrary( Map< File, Set< String > > modifiedFiles,
                                      String patchID,
                                      String targetLibraryTypes )
            throws LibraryException {
        Map< Path, Set< String > > modifiedFilePaths =
                new HashMap< Path, Set< String > >();
        for ( File file : modifiedFiles.keySet() ) {
            Set< String > value = modifiedFiles.get( file );
            modifiedFilePaths.put( Paths.get( file.toString() ), value );
        }

        return this.regenerateLibraryPaths(
                modifiedFilePaths, patchID, targetLibraryTypes );
    }

    public boolean regenerateLibraryPaths( Map< Path, Set< String > > modifiedFiles,
                                           String patchID,
                                           String targetLibraryTypes )
            throws LibraryException {
        return regenerateLibrary(
                modifiedFiles, patchID, targetLibraryTypes, true );
    }

    /**
     * Every public regeneration overload ends here. An empty map is only logged and returns true
     * without calling setUp. On failure, if inventory patches were processed and a patchID is
     * given, that patch's metadata is rolled back before the wrapped exception is thrown. The
     * method never returns false: it returns true or throws.
     */
    public boolean regenerateLibrary( Map< Path, Set< String > > modifiedFiles,
                                      String patchID,
                                      String targetLibraryTypes,
                                      boolean processInventoryPatches )
            throws LibraryException {
        this.configureLog();

        try {
            if ( !modifiedFiles.isEmpty() ) {
                // The false argument selects the regeneration form of setUp, as opposed to the
                // query form used in processLibraryQuery.
                RegenerationHelper.setUp( modifiedFiles, false,
                                          targetLibraryTypes );
                if ( processInventoryPatches ) {
                    this.processInventoryPatches();
                }
                this.regenerateLibrary();
                _log.info( "Successfully regenerated libraries." );
            } else {
                _log.info( "Modified files is empty, there are no " +
                                   "libraries to be regenerated." );
            }
        } catch ( Exception e ) {
            _log.fine( "Library regeneration failed." );

            // rollBackMetadata runs inside the catch block. If it throws, its exception leaves the
            // method instead of the wrapped one, and closeLog still runs.
            if ( processInventoryPatches && !StringUtil.isNullOrEmpty(
                    patchID, true ) ) {
                RegenerationHelper.getInstance().rollBackMetadata( _oracleHome,
                                                                   patchID );
            }

            LibraryException libraryException = new LibraryException( e );
            _log.throwing( this.getClass().getName(), "regenerateLibrary",
                           libraryException );
            throw libraryException;
        } finally {
            this.closeLog();
        }

        return true;
    }

    /**
     * Does nothing unless RegenerationHelper reports modified metadata. It does not call setUp
     * itself, so it depends on an earlier call having recorded changes in the helper. A failure is
     * logged with throwing and the same exception is rethrown.
     */
    public void regenerateLibraries()
            throws LibraryException {
        if ( RegenerationHelper.hasModifiedMetaData() ) {
            try {
                this.regenerateLibrary();
            } catch ( LibraryException e ) {
                _log.throwing( this.getClass().getName(), "regenerateLibraries",
                               e );
                throw e;
            }

        }
    }

    /**
     * Gets the patch handler for this home and runs its update-patch step, passing the same
     * RegenerationHelper singleton that the query and regeneration steps read. Query and rollback
     * methods also call it during cleanup.
     */
    public void processInventoryPatches() throws GdrException {
        PatchHandlerFactory.getPatchHandler( _oracleHome )
                .processUpdatePatch( "unknown", false,
                                     RegenerationHelper.getInstance() );
    }

    /**
     * Collects the installed feature sets of all installed distributions, one entry per group of
     * equal feature sets. When a later distribution reports an equal feature set that has
     * upgrades, the first entry is replaced once by a copy and the later set's upgrades are added
     * to that copy. The objects held by the distribution targets are therefore left unchanged. For
     * example, if A lists F and B lists F with upgrades {G}, the result holds a copy of F with G
     * added. Equal sets without upgrades are dropped.
     */
    public static Set<FeatureSet> getInstalledFeatures( Home home )
            throws GdrException
    {
        List< FeatureSet > installed = new ArrayList<>();
        // list of copied featuresets
        List< FeatureSet > copied = new ArrayList<>();

        Collection<DistributionTarget> installedDists =
                home.getInstalledDistributions();
        if ( installedDists != null && !installedDists.isEmpty() ) {
            for ( DistributionTarget target : installedDists ) {
                Collection< FeatureSet > featuresets = target
                        .getInstalledFeatureSets();
                for ( FeatureSet featureSet : featuresets ) {
                    // indexOf uses equals, so distinct objects that compare equal are merged into
                    // one entry.
                    int index = installed.indexOf( featureSet );
                    if ( index > -1 ) {
                        if ( featureSet.isUpgrades() ) {
                            // check whether this has been copied
                            FeatureSet existing = installed.get( index );
                            // The copy is recorded so that a third occurrence adds to the same
                            // copy instead of copying again.
                            if ( !copied.contains( existing ) ) {
                                // copy and set
                                FeatureSet copy = existing.copy();
                                copied.add( copy );
                                // Removing and appending moves the copy to the end of the list;
                                // the order is lost anyway in the returned HashSet.
                                installed.remove( index );
                                installed.add( copy );
                                existing = copy;
                            }

                            // add information of the new fset to the
                            // installed one
                            Collection< FeatureSet > upgrades =
                                    featureSet.getUpgrades();
                            if ( upgrades != null ) {
                                for ( FeatureSet upgraded : upgrades ) {
                                    existing.addUpgrades( upgraded );
                                }
                            }
                            upgrades = featureSet.getUpgradesInHome();
                            if ( upgrades != null ) {
                                for ( FeatureSet upgraded : upgrades ) {
                                    existing.addUpgradesInHome( upgraded );
                                }
                            }
                        }
                    } else {
                        installed.add( featureSet );
                    }
                }
            }
        }

        return new HashSet<>( installed );
    }


    /**
     * Registers a feature set to add to a distribution's installed feature sets in later runs.
     * regenerateLibrary matches these entries by distribution name, not by Distribution equality.
     * Equal feature sets collapse in the HashSet.
     */
    public void addFeatureSetToAdd(Distribution dist,FeatureSet feature)
    {
        if(!this._featureSetsToAdd.containsKey( dist ))
        {
            Set< FeatureSet > features = new HashSet<>(  );
            features.add( feature );
            this._featureSetsToAdd.put( dist, features );
        }
        else
        {
            this._featureSetsToAdd.get( dist ).add( feature );
        }
    }

    /**
     * Registers extra components per feature set for a distribution; in regenerateLibrary they
     * replace the installed components of the same feature sets. The first map given for a
     * distribution is stored as it is, so later calls for that distribution put their entries into
     * that caller's map.
     */
    public void addExtraComponents( Distribution dist,
            Map<FeatureSet, Set< Component >> components)
    {
        if(!this._extraComponents.containsKey( dist ))
        {
            this._extraComponents.put( dist, components );
        }
        else
        {
            this._extraComponents.get( dist ).putAll( components );
        }
    }

    /**
     * Builds and merges library targets for every installed distribution, processes each
     * distribution's libraries and POMs in feature order, and then deletes tempInventory under the
     * home. Any exception is wrapped in a LibraryException. tempInventory is deleted only when
     * every earlier step succeeds.
     */
    private void regenerateLibrary() throws LibraryException {
        try {
            Home oraHome = Home.getHome( _oracleHome );
            // One service holder is shared by the component and target lookups of all
            // distributions.
            ServiceHolder serviceHolder  = new ServiceHolder();
            //Build Library targets for all featureSet
            Map<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>>
                    distributionLibraryTargets = new
                    LinkedHashMap<DistributionTarget,
                                  Map<FeatureSet, LibraryTargetHolder>>();
            // Both LinkedHashMaps keep the order in which getInstalledDistributions returns the
            // distributions, and the second loop processes them in that order.
            Map<FeatureSet, LibraryTargetHolder> globalLibraryTargets = new
                    LinkedHashMap<FeatureSet, LibraryTargetHolder>();
            // Merged component collections that are handed to the installer wrapper as the POM
            // metadata cache.
            Map<FeatureSet, Collection<Component>> globalComponents =
                    new HashMap<FeatureSet, Collection<Component>>();
            FeatureSetHelper featureHelper =
                    FeatureSetHelper.getInstance(oraHome.getClassLoader());


            for ( DistributionTarget dist :
                    oraHome.getInstalledDistributions() ) {

                //get the installed components of the distribution
                Map< FeatureSet, Collection< Component > > installedComponents =
                        HomeHelper.getInstalledComponents(
                                dist, serviceHolder,
                                oraHome.getMetaDataHome() );

                // Extra components are looked up by the Distribution object, and putAll replaces
                // the installed components for the same feature sets.
                if( _extraComponents.containsKey( dist.getDistribution() ) &&
                !_extraComponents.get( dist.getDistribution() ).isEmpty() )
                {
                    installedComponents.putAll(
                            _extraComponents.get(dist.getDistribution()) );
                }

                // The installed features of the whole home are recomputed for each distribution
                // and passed as the reference set.
                Set< FeatureSet > installedFeaturesets = HomeHelper
                        .getInstalledFeaturesets(
                                dist, featureHelper,
                                LibraryGeneratorImpl
                                        .getInstalledFeatures( oraHome ) );

                //feature sets to add
                for( Map.Entry<Distribution, Set< FeatureSet >> entry :
                        this._featureSetsToAdd.entrySet() )
                {
                    // Requested feature sets are matched by distribution name and added to this
                    // distribution's installed feature sets.
                    if(entry.getKey().getName()
                            .equals( dist.getDistributionName() ))
                    {
                        if(!entry.getValue().isEmpty())
                        {
                            installedFeaturesets.addAll( entry.getValue() );
                        }
                    }
                }

                // in federated homes, dummy features should be queried from
                // distributions installed in the given home, not from external
                // home distributions
                Set< FeatureSet > externalDummyFeatures = null;
                // Outside a federated home, null is passed as the external dummy features.
                if ( oraHome.isFederatedHome() ) {
                    externalDummyFeatures =
                            HomeHelper.getExternalDummyFeatures(
                                    oraHome.getInstalledDistributions() );
                }

                // Targets are computed from the feature sets, requested ones included, and from
                // the component map, extra components included.
                Map< FeatureSet, LibraryTargetHolder > libraryTargets =
                        featureHelper.getLibraryTargets(installedFeaturesets,
                                                        externalDummyFeatures,
                                                        oraHome,
                                                        installedComponents,
                                                        serviceHolder,
                                                        dist.getDirectoryMap() );
                distributionLibraryTargets.put( dist, libraryTargets );

                //Add all library targets to the universal map
                for ( Map.Entry< FeatureSet, LibraryTargetHolder > entry :
                        libraryTargets.entrySet() ) {
                    //The targets could be the same when moving up and across
                    // releases.
                    //Ignore one of them, the keys would be the same
                    if ( globalLibraryTargets.containsKey( entry.getKey() ) &&
                            ( entry.getValue() == null ||
                                    entry.getValue().getLibraryKeys() == null ||
                                    entry.getValue().getLibraryKeys().isEmpty() )
                            ) {
                        // For example, if F maps to keys {k1} from distribution A and distribution
                        // B also has F with no keys, A's holder is kept. If B's holder has keys,
                        // it replaces A's.
                        continue;
                    }
                    globalLibraryTargets.put( entry.getKey(), entry.getValue() );
                }

                for ( Map.Entry< FeatureSet, Collection< Component >> entry :
                        installedComponents.entrySet() ) {
                    //The components could be the same when moving up and across
                    // releases.
                    //ignore
                    if ( globalComponents.containsKey( entry.getKey() ) &&
                            ( entry.getValue() == null ||
                                    entry.getValue().isEmpty() ) ) {
                        // The same rule applies to components: a null or empty collection from a
                        // later distribution does not replace an earlier one.
                        continue;
                    }
                    globalComponents.put( entry.getKey(), entry.getValue() );
                }
            }


            // The map is made final so that the anonymous wrapper can capture it. The wrapper
            // answers getLibraryTargets with the targets merged across all distributions.
            final Map<FeatureSet, LibraryTargetHolder> globalTargets =
                    globalLibraryTargets;
            RegenInstallerWrapper installerWrapper =
                    new RegenInstallerWrapper( oraHome) {

                        @Override
                        public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets( )
                                throws GdrException, DataHandlerException, DependencyException, IOException {
                            return globalTargets;
                        }
                    };

            //set the cache to be used for POM processing
            installerWrapper.addMetadataCache( globalComponents );

            // Set as soon as any distribution generates POMs, so that pending POMs are processed
            // once after all distributions.
            boolean globalPomGen = false;
            for ( Map.Entry< DistributionTarget,
                            Map< FeatureSet, LibraryTargetHolder > > entry :
                    distributionLibraryTargets.entrySet() ) {
                boolean distPomGen =
                        entry.getKey().getDistribution().hasPomGen();

                Map< FeatureSet, LibraryTargetHolder > libraryTargets =
                        entry.getValue();

                if ( libraryTargets != null && !libraryTargets.isEmpty() ) {
                    // The order comes from FeatureSelectionTargetFactory over all feature sets of
                    // the distribution, with null as the second argument. Only installed feature
                    // sets in that order are processed.
                    FeatureSelectionTarget selectionTarget =
                            FeatureSelectionTargetFactory
                                    .getFeatureSelectionTarget(
                                            entry.getKey().getFeatureSets(),
                                            null );

                    for ( FeatureSet feature :
                            selectionTarget.getOrderedItems() ) {
                        if ( feature.getStatus().isInstalled() ) {
                            LibraryTargetHolder holder =
                                    libraryTargets.get( feature );

                            // A missing holder for an installed feature set aborts the whole
                            // regeneration through the outer catch.
                            if ( holder == null ) {
                                throw new LibraryException(
                                        "Library target holder for feature set" +
                                                " did not exist " +
                                                feature );
                            }

                            // The library processor receives the merged targets through the
                            // wrapper, not just this distribution's targets.
                            LibraryProcessor.process( holder, oraHome,
                                                      installerWrapper,
                                                      Mode.DEINSTALL );

                            if ( distPomGen ) {
                                globalPomGen = true;
                                PomProcessor.process( feature,
                                                      installerWrapper,
                                                      selectionTarget,
                                                      Mode.DEINSTALL,
                                                      entry.getKey()
                                                              .getDirectoryMap(),
                                                      holder, true );
                            } else {
                                _log.info( "POM generation for distribution " +
                                                   entry.getKey()
                                                           .getDistribution() +
                                                   " has been disabled. " +
                                                   "Skipping POM generation " +
                                                   "for FeatureSet " + feature );
                            }
                        }
                    }
                    // Called once for each distribution that has targets, after all of its feature
                    // sets are processed.
                    LibraryProcessorManager.processLibraries();
                }
            }
            if ( globalPomGen ) {
                PomProcessor.processPendingPOMs( installerWrapper,
                                                 Mode.DEINSTALL );
            } else {
                _log.info( "POM generation disabled for all distributions in " +
                                   "the current Oracle Home. Skipping POM " +
                                   "generation post processing." );
            }

            // Removes the temporary inventory under the home at the end of a successful run.
            NioDelete.delete( _oracleHome.resolve( "tempInventory" ) );
        } catch ( Exception e ) {
            throw new LibraryException( e );
        }
    }

    /**
     * Opens the log, rolls back the given patch's metadata, and then regenerates all libraries. It
     * returns true or throws. It does not call setUp, so the run uses whatever state
     * RegenerationHelper already holds.
     */
    public boolean rollbackLibraries( String patchID ) throws LibraryException {
        this.configureLog();

        RegenerationHelper.getInstance().rollBackMetadata( _oracleHome,
                                                           patchID );
        try {
            this.regenerateLibrary();
        } catch ( LibraryException e ) {
            _log.throwing( this.getClass().getName(), "rollbackLibraries", e );
            throw e;
        } finally {
            this.closeLog();
        }
        return true;

    }


    /**
     * Command-line entry point. It reads -oracleHome (required), -patchID, -modifiedFiles as a
     * comma-separated list, -libraryType, -logLevel and the -query flag, sets up logging, and then
     * either lists the libraries that need regeneration or regenerates them. A parse failure is
     * only logged. A missing -oracleHome throws a LibraryException out of main.
     */
    public static void main( String... args )
            throws LibraryException {
        String oracleHome = "";
        String patchID = "";
        Map< Path, Set< String > > libraryFiles =
                new LinkedHashMap< Path, Set< String > >();
        boolean query = false;
        String libraryType = "";

        _log.info( "Invoked libraries regeneration." );

        Inputs inputs = InputHandler.getInputs();

        try {
            ArrayList< String > cmdWithOpMode =
                    new ArrayList< String >( Arrays.asList( args ) );
            // Appends the fixed -regenerateLibraries argument so the parser sees this operation
            // alongside the user's options.
            cmdWithOpMode.add( "-regenerateLibraries" );

            boolean success = inputs.parseCommandLineArgs(
                    cmdWithOpMode.toArray( new String[cmdWithOpMode.size()] ),
                    false );
            if ( success ) {
                String log = "stdout";
                // Logging goes to stdout at INFO by default; -logLevel overrides only the level.
                String logLevel = Level.INFO.getName();

                if ( inputs.isHelpRequested() ) {
                    _log.info( "Basic regeneration example:" );
                    _log.info(
                            "LibraryGeneratorImpl -oracleHome <OracleHome> " +
                                    "-patchID <patchString> " +
                                    "-modifiedFiles <comma separated list " +
                                    "of paths that were modified>" );
                    _log.info( "Query example:" );
                    _log.info(
                            "LibraryGeneratorImpl -oracleHome <OracleHome> " +
                                    "-modifiedFiles <comma separated list of " +
                                    "paths that were modified> -query" );
                } else {
                    // Each option is read from the parser's valid-options map and cast to Option,
                    // and isValueSet is checked before its value is read.
                    if ( !( (Option) inputs.getOptions().getValidOptions()
                            .get( "oracleHome" ) ).isValueSet() ) {
                        throw new LibraryException(
                                "-oracleHome parameter must be set." );
                    }

                    oracleHome = ( (Option) inputs.getOptions().getValidOptions()
                            .get( "oracleHome" ) ).getValue().toString();

                    if ( ( (Option) inputs.getOptions().getValidOptions().get( "patchID" ) )
                            .isValueSet() ) {
                        patchID = ( (Option) inputs.getOptions().getValidOptions()
                                .get( "patchID" ) ).getValue().toString();
                    }

                    // -query is a flag, so only its presence is checked.
                    query = ( (Option) inputs.getOptions().getValidOptions()
                            .get( "query" ) ).isValueSet();

                    if (( (Option) inputs.getOptions().getValidOptions()
                            .get("libraryType") ).isValueSet()) {
                        libraryType = ( (Option) inputs.getOptions().getValidOptions()
                                .get("libraryType") ).getValue().toString();
                    }
                    if ( ( (Option) inputs.getOptions().getValidOptions()
                            .get( "modifiedFiles" ) ).isValueSet() ) {
                        String modifiedFiles = ( (Option) inputs.getOptions()
                                .getValidOptions()
                                .get( "modifiedFiles" ) ).getValue().toString();
                        // Each comma-separated entry becomes a key with an empty class-name set.
                        // Entries are not trimmed, and a repeated entry collapses into the first
                        // key, which keeps its place in the LinkedHashMap order.
                        for ( String file : modifiedFiles.split( "," ) ) {
                            libraryFiles.put(
                                    NioHelper.getInstance().getPath( file ),
                                    new LinkedHashSet< String >() );
                        }
                    }

                    if ( ( (Option) inputs.getOptions().getValidOptions().get( "logLevel" ) )
                            .isValueSet() ) {
                        logLevel = ( (Option) inputs.getOptions().getValidOptions()
                                .get( "logLevel" ) ).getValue().toString();
                    }
                }

                // Logging is set up only after the options are read, so earlier messages use the
                // previous configuration.
                LogFactory.getFactory()
                        .setupLogging( log, logLevel );

                LibraryGenerator generator =
                        new LibraryGeneratorImpl( NioHelper.getInstance()
                                                          .getPath( oracleHome ) );
                _log.info( "Processing libraries at " +
                                   FileUtils.formatPath( oracleHome ) );

                if ( libraryFiles.size() > 0 ) {
                    String msg = "Files to be proccessed: \n\r";
                    for ( Path file : libraryFiles.keySet() ) {
                        msg = msg + file + "\n\r";
                    }

                    _log.info( msg );
                }

                // Query mode ignores patchID and libraryType and does not process inventory
                // patches.
                if ( query ) {
                    Set< Path > result =
                            generator.queryLibraryPaths( libraryFiles );
                    if ( result.size() > 0 ) {
                        _log.info( "Libraries that need regeneration: " );

                        for ( Path library : result ) {
                            _log.info( library.toString() );
                        }
                    } else {
                        _log.info( "There aren't any libraries that need " +
                                           "regeneration." );
                    }
                } else {
                    // Without -libraryType an empty string, not null, is passed as the library
                    // types, and inventory patches are processed.
                    generator.regenerateLibraryPaths( libraryFiles, patchID,
                    libraryType );
                }

                _log.info( "Completed library regeneration at " +
                                   FileUtils.formatPath( oracleHome ) );

            } else {
                _log.info( "Failed to parse library regeneration arguments: " +
                                   inputs.getErrorMessages() );
            }
        } catch ( InputHandlerException e ) {
            // An InputHandlerException from parsing is printed; any other exception leaves main.
            e.printStackTrace();
        }

    }
}
