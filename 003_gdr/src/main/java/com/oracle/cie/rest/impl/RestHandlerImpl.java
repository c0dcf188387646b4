/*
 * Searches for and fetches Maven-style artifacts straight from repository folders on disk. Each
 * public method first maps a repository to a folder through folder(), which throws a RestException
 * for a repository with no folder. gavcSearch walks the name and version sub-folders with list()
 * and typeOf() to build artifacts. retrieveArtifact scans repositories in list order and can copy
 * what it finds into the first cache repository; retrieveArtifacts and getArchiveEntryContents
 * both go through it. No state is kept between calls.
 */
package com.oracle.cie.rest.impl;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.nextgen.common.version.VersionHelper;
import com.oracle.cie.rest.GavcSearchResult;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Works on repositories kept in folders (Maven layout: group/as/folders/name/version/files): a
 * cache repository, or a repository at a file: URL or path. A repository on a server cannot be
 * reached from here; asking it fails with a RestException.
 */
public class RestHandlerImpl implements RestHandler
{
    /**
     * A null name or version means every sub-folder at that level, and a null classifier means the
     * artifact's main file. Each version folder yields at most one artifact, typed by its first
     * matching file.
     */
    public GavcSearchResult gavcSearch(String groupId, String name, String version, String classifier,
                                       Repository repository, boolean baseVersionsOnly) throws RestException
    {
        // Dots become separators, so groupId com.acme is looked up under com/acme in the
        // repository folder.
        File group = new File(folder(repository), groupId.replace('.', File.separatorChar));
        GavcSearchResult result = new GavcSearchResult();
        // The key is name:version, or name:base version when baseVersionsOnly is set. With it set,
        // version folders sharing a base version collapse to the one VersionHelper.compare ranks
        // higher; without it, each version folder has its own key.
        Map<String, Artifact> byBase = new LinkedHashMap<String, Artifact>();
        for (File nameDir : list(group, name))
        {
            for (File versionDir : list(nameDir, version))
            {
                // The file prefix is name-version[-classifier]: for name foo, version 1.0 and
                // classifier sources it is foo-1.0-sources, which matches foo-1.0-sources.jar.
                String type = typeOf(versionDir, nameDir.getName() + "-" + versionDir.getName()
                    + (classifier == null ? "" : "-" + classifier));
                // A version folder with no file of that prefix, for example one holding only
                // another classifier, gives no artifact.
                if (type == null)
                {
                    continue;
                }
                Artifact a = DependencyManagementFactory.getInstance().getArtifact(groupId, nameDir.getName(),
                    versionDir.getName(), type, classifier == null ? null : new String[] { classifier });
                String key = nameDir.getName() + ":" + (baseVersionsOnly ? a.getBaseVersion() : a.getVersion());
                Artifact seen = byBase.get(key);
                // On a tie compare returns 0, and the artifact put first stays.
                if (seen == null || VersionHelper.compare(seen.getVersion(), a.getVersion()) < 0)
                {
                    byBase.put(key, a);
                }
            }
        }
        // The result order follows the sorted folder walk, since the LinkedHashMap keeps
        // first-seen key order and a replaced entry keeps its place. Each artifact goes in with an
        // empty property map.
        for (Artifact a : byBase.values())
        {
            result.addArtifact(a, new HashMap<String, String>());
        }
        return result;
    }

    /**
     * A repository on a server makes this throw a RestException rather than return false.
     */
    public boolean artifactExists(Artifact artifact, Repository repository) throws RestException
    {
        return artifact.getLocalLocation(folder(repository)).isFile();
    }

    /**
     * Repositories are tried in list order, and the first holding the artifact as a regular file
     * wins. The found file is returned in place when cache is off, when no cache repository has a
     * location, or when the hit already sits at the cache path. Otherwise it is copied over any
     * existing cache copy, creating folders as needed, and the copy is returned.
     */
    public File retrieveArtifact(Artifact artifact, List<Repository> repositories, boolean cache)
        throws RestException, IOException
    {
        RestException unreachable = null;
        for (Repository repository : repositories)
        {
            File file;
            try
            {
                file = artifact.getLocalLocation(folder(repository));
            }
            catch (RestException e)
            {
                // Only the latest unreachable repository is remembered, and it supplies the
                // message and cause only if no repository holds the file.
                unreachable = e;
                continue;
            }
            if (file.isFile())
            {
                File cached = cache ? cacheLocation(artifact, repositories) : null;
                if (cached == null || cached.equals(file))
                {
                    return file;
                }
                Files.createDirectories(cached.getParentFile().toPath());
                Files.copy(file.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return cached;
            }
        }
        // An empty repository list skips the loop and ends at the last throw.
        if (unreachable != null)
        {
            throw new RestException("The artifact " + artifact + " was not found: " + unreachable.getMessage(), unreachable);
        }
        throw new RestException("The artifact " + artifact + " is in none of the repositories " + repositories);
    }

    public void retrieveArtifacts(Set<Artifact> artifacts, List<Repository> repositories, boolean cache,
                                  int maxConcurrent) throws RestException, IOException
    {
        for (Artifact artifact : artifacts)
        {
            // Artifacts are retrieved one after another in the set's iteration order, and the
            // first exception stops the rest.
            retrieveArtifact(artifact, repositories, cache);
        }
    }

    public byte[] getArchiveEntryContents(Artifact artifact, String entryPath, List<Repository> repositories)
        throws RestException, IOException
    {
        // The file is fetched without caching, and a file that is not a zip archive makes ZipFile
        // throw an IOException. Try-with-resources closes the archive even when the entry is
        // missing.
        try (ZipFile zip = new ZipFile(retrieveArtifact(artifact, repositories, false)))
        {
            ZipEntry entry = zip.getEntry(entryPath);
            if (entry == null)
            {
                throw new RestException("The artifact " + artifact + " has no entry " + entryPath);
            }
            try (InputStream in = zip.getInputStream(entry))
            {
                return in.readAllBytes();
            }
        }
    }

    private static File folder(Repository repository) throws RestException
    {
        // A RepositoryImpl gives its own folder and any other repository its cache location; null
        // from either means a server repository.
        File folder = repository instanceof RepositoryImpl ? ((RepositoryImpl) repository).getFolder()
            : repository.getCacheLocation();
        if (folder == null)
        {
            throw new RestException("The repository " + repository + " is on a server, which cannot be reached.");
        }
        return folder;
    }

    private static File cacheLocation(Artifact artifact, List<Repository> repositories)
    {
        for (Repository repository : repositories)
        {
            // The copy target is the first repository in list order that is a cache and has a
            // location; null means no copy is made.
            if (repository.getType().isCache() && repository.getCacheLocation() != null)
            {
                return artifact.getLocalLocation(repository.getCacheLocation());
            }
        }
        return null;
    }

    /** the sub-folders of dir, or only the one named when a name is given */
    private static List<File> list(File dir, String name)
    {
        if (name != null)
        {
            File one = new File(dir, name);
            // A named sub-folder that is missing, or is a plain file, gives an empty list.
            return one.isDirectory() ? Arrays.asList(one) : Arrays.<File>asList();
        }
        File[] dirs = dir.listFiles(File::isDirectory);
        // listFiles returns null when dir does not exist or cannot be read, as with an unknown
        // groupId, so the search finds nothing instead of failing.
        if (dirs == null)
        {
            return Arrays.<File>asList();
        }
        // Sorting makes the walk, and so the result order, the same on every file system.
        Arrays.sort(dirs);
        return Arrays.asList(dirs);
    }

    /** the type (extension) of the first file of the folder named prefix.type; null for none */
    private static String typeOf(File dir, String prefix)
    {
        String[] files = dir.list();
        if (files != null)
        {
            Arrays.sort(files);
            for (String f : files)
            {
                // Names are sorted first, so with foo-1.0.jar and foo-1.0.pom the prefix foo-1.0
                // gives jar. The length check skips a bare foo-1.0. with nothing after the dot.
                if (f.startsWith(prefix + ".") && f.length() > prefix.length() + 1)
                {
                    return f.substring(prefix.length() + 1);
                }
            }
        }
        return null;
    }
}
