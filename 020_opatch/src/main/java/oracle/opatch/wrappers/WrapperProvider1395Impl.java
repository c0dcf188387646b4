/*
 * Wraps file-system, patch-description and inventory calls for the rest of the program. All path,
 * URI and file-system calls go through one NioService kept in a field. That field starts as the
 * factory's service. configureRepoFileSystem replaces it with a Cas-type service, and
 * resetDefaultFileSystem swaps it back, so each later delegating call uses whichever service was
 * set last. getPatchInfo turns a patch's check results into a PatchInfo in one of two ways, chosen
 * by OPatchEnv.isCUP2Supported(). The inventory methods pass straight through to InventoryFactory,
 * InventoryUtil or InventoryComponentInfo.
 */
package oracle.opatch.wrappers;

import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.InventoryUtil;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.common.nio.FileSystemType;
import oracle.glcm.common.nio.NioService;
import oracle.glcm.common.nio.NioServiceFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.cup.CUPAdapter;

public class WrapperProvider1395Impl extends CommonWrapperProvider 
{
  /**
   * Every delegating method below reads this field when it is called, so results depend on the
   * last configure or reset call, not on the service fetched at construction.
   */
  private NioService _nioService;

  public WrapperProvider1395Impl()
  {
    super();

    _nioService = NioServiceFactory.getNioService();
  }
  
  @Override
  public boolean isRepoFileSystemSupported()
  {
    // Returning true tells callers that configureRepoFileSystem may be used with this provider.
    return true;
  }

  @Override
  public void configureRepoFileSystem()
  {
    // Keeps the service that configureDefault returns, so later getPath, getURI and newFileSystem
    // calls run on the Cas-type file system.
    _nioService = NioServiceFactory.configureDefault(FileSystemType.Cas);
  }

  @Override
  public void resetDefaultFileSystem()
  {
    // The factory is reset before the service is fetched again; fetching first would leave the
    // field holding the service set by configureRepoFileSystem.
    NioServiceFactory.resetDefault();
    _nioService = NioServiceFactory.getNioService();
  }

  @Override
  public void newFileSystem(Path fileSystemPath) throws IOException
  {
    _nioService.newFileSystem(fileSystemPath);
  }

  @Override
  public void newFileSystem(Path fileSystemPath, Map<String, Object> env) throws IOException
  {
    _nioService.newFileSystem(fileSystemPath, env);
  }

  @Override
  public URI getURI(String pathString) throws URISyntaxException
  {
    return _nioService.getURI(pathString);
  }

  @Override
  public Path getPath(File file)
  {
    return _nioService.getPath(file);
  }

  @Override
  public Path getPath(String first, String... more)
  {
    return _nioService.getPath(first, more);
  }

  @Override
  public Path getPath(URI uri)
  {
    return _nioService.getPath(uri);
  }

  @Override
  public FileSystem getFileSystem(Path path)
  {
    return _nioService.getFileSystem(path);
  }

  @Override
  public Path getInternalPath(Path path)
  {
    return _nioService.getInternalPath(path);
  }

  public URL getURL(Path path) throws MalformedURLException
  {
    return _nioService.getURL(path);
  }

  public PatchInfo getPatchInfo(PatchObject patchObject, final boolean rollback, PatchCheckResults patchCheckResults,
  Map<FileState, List<Path>> affectedFilePaths) {
    // One map of component results feeds two conversions.
    Map<PatchInventory.Component, ComponentCheckResult> temp = patchCheckResults.getComponentCheckResults();

    // This map, keyed by ComponentInfo, goes to the builder in one branch and to the factory
    // method in the other.
    Map<ComponentInfo, ComponentCheckResult> 
        componentCheckResults = convertToComponentInfo(temp);
    // This string-keyed map is used only by CUPAdapter in the CUP2 branch.
    Map<String, ComponentCheckResult> component = convertToInventoryComponentInfo(temp);
    PatchInfo patchInfo;
    // Both branches pass the same patch values, so a new patch field has to be added in both
    // places.
    if(OPatchEnv.isCUP2Supported()) {
        // Call the builder to create the patchInfo object
        final PatchInfo.Builder patchInfoBuilder = HomeOperationsFactory.getInstance().getPatchInfoBuilder();

        final PatchInfo.Builder builder = patchInfoBuilder.
                patchId(patchObject.getPatchID()).
                patchUpi(patchObject.getPatchUniqID()).
                patchSubType(PatchSubType.fromValue(patchObject.getPatchSubType())).
                patchComponents(componentCheckResults).
                affectedPaths(affectedFilePaths).
                rollBack(rollback).
                bugList(Arrays.asList(patchObject.getBugsToFixAsString())).
                description(patchObject.getOneOffEntryObj().getPatchDesc()).
                preReqs(Arrays.asList(patchObject.getPrereqOneOffs())).
                languages(Arrays.asList(new Locale(patchObject.getPatchLanguage()))).
                supersededPatches(new ArrayList<String>(
                    patchObject.getOneOffEntryObj().getSubsetPatchIDs()));
        CUPAdapter cupAdapter = new CUPAdapter(patchObject);
        // CUPAdapter gets the partly filled builder and the string-keyed components and produces
        // the final PatchInfo.
        patchInfo = cupAdapter.createPatchInfoObj(builder, component);
    } else {
        // The arguments are positional, so their order must match the factory method's parameters.
        patchInfo = HomeOperationsFactory.getInstance().getPatchInfoWithPaths(patchObject.getPatchID(),
                patchObject.getPatchUniqID(),
                PatchSubType.fromValue(patchObject.getPatchSubType()),
                componentCheckResults,
                affectedFilePaths,
                rollback,
                Arrays.asList(patchObject.getBugsToFixAsString()),
                patchObject.getOneOffEntryObj().getPatchDesc(),
                Arrays.asList(patchObject.getPrereqOneOffs()),
                Arrays.asList(new Locale(patchObject.getPatchLanguage())),
                new ArrayList<String>(
                    patchObject.getOneOffEntryObj().getSubsetPatchIDs()));
    }
    return patchInfo;
}

  /**
   * Gets the InventoryUtil through the factory, while initInventoryUtil below builds a new
   * instance on each call.
   */
  public InventoryUtil getInventoryUtil(Path homeDir) throws InventoryException {
      return InventoryFactory.getInventoryUtil(homeDir);
  }
  
  public InventoryUtil initInventoryUtil(Path homeDir) throws InventoryException {
    return new InventoryUtil(homeDir);
  }

  public OracleHomeInventory getOracleHomeInventory(Path homeDir) throws InventoryException {
    return InventoryFactory.getOracleHomeInventory(homeDir);
  }

  /**
   * Returns the affected paths that the component info holds, grouped by file state;
   * addAffectedFile adds to this view.
   */
  public Map<FileState, List<Path>> getAffectedFiles(InventoryComponentInfo newInvComponentInfo) {
    return newInvComponentInfo.getAffectedFilePaths();
  }

  public void addAffectedFile(InventoryComponentInfo inventoryComponentInfo, FileState fs, Path homeFile) {
    inventoryComponentInfo.addAffectedFile(fs,homeFile);
  }

  /**
   * Links a home file to its backup copy on the given component info.
   */
  public void addBackupFile(InventoryComponentInfo inventoryComponentInfo, Path homeFile, Path backupFile) {
    inventoryComponentInfo.addBackupFile(homeFile, backupFile);
  }
}
