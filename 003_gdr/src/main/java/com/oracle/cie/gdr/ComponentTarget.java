package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.services.ServiceHolder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The files of one file map of a component laid under one root directory of a home: the entries
 * of the file map's source (a jar, or a folder, in the component archive), each under the root
 * directory at its entry path (or the destination its file entry gives). Jar metadata (META-INF)
 * is not laid down. Where the source is not there (an installed home keeps only the definitions),
 * the files the file map lists are the targets.
 */
public class ComponentTarget
{
    private final Component _component;
    private final FileMap _fileMap;
    private final ServiceHolder _serviceHolder;
    private final Mapping _rootDir;
    private Path _archiveLocation;
    private List<FileTarget> _fileTargets;

    public ComponentTarget(Component component, FileMap fileMap, ServiceHolder serviceHolder, Mapping rootDir)
    {
        _component = component;
        _fileMap = fileMap;
        _serviceHolder = serviceHolder;
        _rootDir = rootDir;
        // Starts at the component's own archive; setArchiveLocation can point elsewhere.
        _archiveLocation = component.getArchiveLocationPath();
    }

    public Component getComponent()
    {
        return _component;
    }

    public FileMap getComponentFileMap()
    {
        return _fileMap;
    }

    public ServiceHolder getServiceHolder()
    {
        return _serviceHolder;
    }

    public String getSymbol()
    {
        return _fileMap.getSymbol();
    }

    /**
     * The directory of the home the files go to; null when there is none (packaging).
     */
    public Mapping getRootDir()
    {
        return _rootDir;
    }

    public void setArchiveLocation(Path archiveLocation)
    {
        _archiveLocation = archiveLocation;
        // The targets were read from the old location, so they are read again on next use.
        _fileTargets = null;
    }

    public Path getSourceFilePath()
    {
        // The source is resolved against the archive location; an absolute source path replaces
        // it.
        return _archiveLocation.resolve(_fileMap.getSource());
    }

    public File getSourceFile()
    {
        return getSourceFilePath().toFile();
    }

    /**
     * What names the target among the targets of its component: symbol, source and root dir.
     */
    public String getReferenceQualifier()
    {
        // For example, symbol S, source lib/a.jar and root dir oracle_common give
        // "S:lib/a.jar:oracle_common". With no root dir the string ends in a colon. Target states
        // from the registry are keyed by strings of this form.
        return getSymbol() + ":" + _fileMap.getSource() + ":" + (_rootDir == null ? "" : _rootDir.getDirectory());
    }

    /**
     * The files and folders of the source, folders before their content.
     */
    public synchronized List<FileTarget> getFileTargets()
    {
        // The method is synchronized, so concurrent callers read the source once and share one
        // list.
        if (_fileTargets == null)
        {
            List<FileTarget> targets = new ArrayList<FileTarget>();
            Path source = getSourceFilePath();
            try
            {
                // Without the source, as in an installed home, the files the file map lists stand
                // in, all taken as files.
                if (!Files.exists(source))
                {
                    for (com.oracle.cie.gdr.dao.cpd.File file : _fileMap.getFiles())
                    {
                        add(targets, file.getName(), false);
                    }
                }
                else if (Files.isDirectory(source))
                {
                    try (Stream<Path> s = Files.walk(source))
                    {
                        // The walk root itself is skipped. Sorting puts each folder before its
                        // content. Separators become '/' so entries match file map names on any
                        // platform.
                        s.filter(p -> !p.equals(source)).sorted()
                         .forEach(p -> add(targets, source.relativize(p).toString().replace(File.separatorChar, '/'), Files.isDirectory(p)));
                    }
                }
                else
                {
                    try (ZipFile zip = new ZipFile(source.toFile()))
                    {
                        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                        {
                            ZipEntry entry = e.nextElement();
                            String name = entry.getName();
                            // Jar metadata is never laid down.
                            if (!name.startsWith("META-INF/"))
                            {
                                // Zip folder names end in '/'. It is dropped so folders have the
                                // same form as in a folder walk.
                                add(targets, entry.isDirectory() ? name.substring(0, name.length() - 1) : name, entry.isDirectory());
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Rethrown unchecked since the method declares no exception. _fileTargets stays
                // null, so the next call reads the source again.
                throw new UncheckedIOException("Unable to read the source " + source + " of " + _component, e);
            }
            _fileTargets = targets;
        }
        return _fileTargets;
    }

    private void add(List<FileTarget> targets, String entry, boolean directory)
    {
        String dest = entry;
        String action = null;
        // Without a matching file entry, the entry path is the destination. Where several entries
        // match, the last one wins.
        for (com.oracle.cie.gdr.dao.cpd.File file : _fileMap.getFiles())
        {
            if (file.getName().equals(entry))
            {
                dest = file.getDest();
                action = file.getAction();
            }
        }
        // Backslashes become '/' to match the entry paths.
        String root = _rootDir == null ? "" : _rootDir.getDirectory().replace('\\', '/');
        // An empty or "." root dir means the home itself, so dest stays as it is. For example,
        // root "a\b" with entry lib/x.jar gives a/b/lib/x.jar.
        if (!root.isEmpty() && !root.equals("."))
        {
            dest = root + (root.endsWith("/") ? "" : "/") + dest;
        }
        targets.add(new FileTarget(entry, dest, directory, action));
    }

    @Override
    public String toString()
    {
        return _component + " " + getReferenceQualifier();
    }
}
