/*
 * Implements the wrapper provider for platform libraries without the NIO service. Paths are built
 * with Paths or File on the default file system, and getInternalPath returns them unchanged. The
 * repository file system calls report no support, do nothing or throw, so callers test
 * isRepoFileSystemSupported first. getPatchInfo turns a PatchObject and its check results into a
 * platform PatchInfo.
 */
package oracle.opatch.wrappers;

import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.opatch.PatchObject;

/**
 * Provider for platform libraries older than 13.9.5, which have no NIO service: every path is
 * on the default file system and repository file systems are not supported.
 */
public class WrapperProvider1394Impl extends CommonWrapperProvider
{
    public boolean isRepoFileSystemSupported()
    {
        return false;
    }

    public void configureRepoFileSystem()
    {
        // This exception is unchecked, whereas both newFileSystem variants throw a checked
        // IOException.
        throw new UnsupportedOperationException("Repository file systems need platform 13.9.5 or later.");
    }

    public void resetDefaultFileSystem()
    {
        // always on the default file system
    }

    public void newFileSystem(Path fileSystemPath) throws IOException
    {
        throw new IOException("Repository file systems need platform 13.9.5 or later.");
    }

    public void newFileSystem(Path fileSystemPath, Map<String, Object> env) throws IOException
    {
        // Ignores the env map and throws the same IOException as the one-argument form.
        newFileSystem(fileSystemPath);
    }

    public URI getURI(String pathString) throws URISyntaxException
    {
        // toUri makes a relative string absolute against the current directory and gives a file:
        // URI.
        return Paths.get(pathString).toUri();
    }

    public Path getPath(File file)
    {
        return file.toPath();
    }

    public Path getPath(String first, String... more)
    {
        return Paths.get(first, more);
    }

    public Path getPath(URI uri)
    {
        // Paths.get fails for a URI whose scheme has no installed file system provider.
        return Paths.get(uri);
    }

    /** No file system is ever opened on a path here. */
    public FileSystem getFileSystem(Path path)
    {
        return null;
    }

    public Path getInternalPath(Path path)
    {
        return path;
    }

    public URL getURL(Path path) throws MalformedURLException
    {
        return path.toUri().toURL();
    }

    public PatchInfo getPatchInfo(PatchObject patchObject, boolean rollback, PatchCheckResults patchCheckResults,
            Map<FileState, List<Path>> affectedFilePaths)
    {
        // Check results arrive keyed by patch inventory component and are rekeyed by ComponentInfo
        // before they go into the PatchInfo.
        Map<oracle.glcm.opatch.common.api.PatchInventory.Component, ComponentCheckResult> results =
                patchCheckResults.getComponentCheckResults();
        // Passes list views of the bug and prerequisite arrays, a single Locale built from the
        // whole language string (for example "en"), and a new ArrayList copied from the subset
        // patch IDs.
        return HomeOperationsFactory.getInstance().getPatchInfoWithPaths(patchObject.getPatchID(),
                patchObject.getPatchUniqID(),
                PatchSubType.fromValue(patchObject.getPatchSubType()),
                convertToComponentInfo(results),
                affectedFilePaths,
                rollback,
                Arrays.asList(patchObject.getBugsToFixAsString()),
                patchObject.getOneOffEntryObj().getPatchDesc(),
                Arrays.asList(patchObject.getPrereqOneOffs()),
                Arrays.asList(new Locale(patchObject.getPatchLanguage())),
                new ArrayList<String>(patchObject.getOneOffEntryObj().getSubsetPatchIDs()));
    }

    public OracleHomeInventory getOracleHomeInventory(Path homeDir) throws InventoryException
    {
        return InventoryFactory.getOracleHomeInventory(homeDir);
    }
}
