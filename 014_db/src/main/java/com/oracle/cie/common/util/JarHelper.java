package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Reads or writes one jar. Made with a file only, it opens the jar for reading; made with a mode
 * (1: write), it writes a new jar, opened at the first append.
 */
public class JarHelper
{
    /**
     * Any other mode reads: open only opens the jar when the mode is not WRITE.
     */
    public static final int WRITE = 1;

    private final File _file;
    private final int _mode;
    private final Manifest _manifest;
    private JarFile _jar;
    private JarOutputStream _out;
    /**
     * Entry names written so far; a repeated name is skipped, since a jar stream rejects duplicate
     * entries. The first content given for a name is kept.
     */
    private final Set<String> _written = new HashSet<String>();

    public JarHelper(String file) throws IOException
    {
        this(new File(file));
    }

    public JarHelper(Path file) throws IOException
    {
        this(file.toFile());
    }

    public JarHelper(File file) throws IOException
    {
        _file = file;
        _mode = 0;
        _manifest = null;
        // A reader is opened at once, so a missing or unreadable jar fails here.
        open();
    }

    public JarHelper(String file, int mode)
    {
        this(new File(file), mode, null);
    }

    public JarHelper(File file, int mode)
    {
        this(file, mode, null);
    }

    public JarHelper(File file, int mode, Manifest manifest)
    {
        _file = file;
        _mode = mode;
        _manifest = manifest;
    }

    /**
     * Opens the jar for reading again after close.
     */
    public void open() throws IOException
    {
        // Opening twice does nothing, and in WRITE mode nothing is opened. Without open, the
        // reading methods find no jar.
        if (_mode != WRITE && _jar == null)
        {
            _jar = new JarFile(_file);
        }
    }

    public JarFile getJar()
    {
        return _jar;
    }

    public Manifest getManifest() throws IOException
    {
        // Null when the jar has no manifest.
        return _jar.getManifest();
    }

    public Collection<String> getEntries()
    {
        Collection<String> names = new ArrayList<String>();
        for (Enumeration<JarEntry> e = _jar.entries(); e.hasMoreElements();)
        {
            names.add(e.nextElement().getName());
        }
        return names;
    }

    public JarEntry getJarEntry(String name)
    {
        return _jar.getJarEntry(name);
    }

    /**
     * The content of the entry, or null when the jar has no such entry.
     */
    public InputStream getInputStream(String entry) throws IOException
    {
        JarEntry je = _jar.getJarEntry(entry);
        return je == null ? null : _jar.getInputStream(je);
    }

    /**
     * Writes the entry to out (a folder for a folder entry), making the parent folders.
     */
    public void extract(JarEntry entry, File out) throws IOException
    {
        // Looked up by name in this jar, so an entry taken from another jar also works.
        JarEntry je = _jar.getJarEntry(entry.getName());
        if (je == null)
        {
            throw new IOException("No entry " + entry.getName() + " in " + _file);
        }
        if (je.isDirectory())
        {
            Files.createDirectories(out.toPath());
            return;
        }
        if (out.getParentFile() != null)
        {
            Files.createDirectories(out.getParentFile().toPath());
        }
        try (InputStream in = _jar.getInputStream(je))
        {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Adds the file (a folder adds a folder entry) under the entry name.
     */
    public void append(String entryName, File file) throws IOException
    {
        if (file.isDirectory())
        {
            // A trailing "/" is what marks a folder entry in a jar; "lib" and "lib/" become the
            // same entry.
            String name = entryName.endsWith("/") ? entryName : entryName + "/";
            if (_written.add(name))
            {
                output().putNextEntry(new JarEntry(name));
                _out.closeEntry();
            }
            return;
        }
        try (InputStream in = new FileInputStream(file))
        {
            append(entryName, in);
        }
    }

    public void append(String entryName, InputStream in) throws IOException
    {
        // A repeated name is skipped without reading in; the caller still owns and closes the
        // stream.
        if (!_written.add(entryName))
        {
            return;
        }
        output().putNextEntry(new JarEntry(entryName));
        in.transferTo(_out);
        _out.closeEntry();
    }

    private JarOutputStream output() throws IOException
    {
        // Opened lazily: a writer that never appends creates no file, and an existing jar at the
        // path is only overwritten at the first append.
        if (_out == null)
        {
            if (_file.getParentFile() != null)
            {
                Files.createDirectories(_file.getParentFile().toPath());
            }
            OutputStream os = new FileOutputStream(_file);
            // The manifest is written as the jar's first entry.
            _out = _manifest == null ? new JarOutputStream(os) : new JarOutputStream(os, _manifest);
            if (_manifest != null)
            {
                // Marks the manifest as written, so an appended manifest entry is skipped rather
                // than duplicated.
                _written.add(JarFile.MANIFEST_NAME);
            }
        }
        return _out;
    }

    /**
     * Decides the content of an entry that both jars of a merge hold; by default the entry of the
     * jar merged in.
     */
    public static class DefaultMergeConflictResolver
    {
        public InputStream resolve(JarFile destJar, JarFile mergeJar, String jarEntry) throws IOException
        {
            // Subclasses override this to pick other content; merge closes the stream it returns.
            return mergeJar.getInputStream(mergeJar.getJarEntry(jarEntry));
        }
    }

    /**
     * Writes to out a jar with the entries of this jar and of mergeJar; an entry of both gets what
     * the resolver gives. out may be the file of this jar, which is closed afterwards.
     */
    public void merge(JarHelper mergeJar, File out, DefaultMergeConflictResolver resolver) throws IOException
    {
        open();
        mergeJar.open();
        JarFile dest = getJar();
        JarFile merge = mergeJar.getJar();
        // The temporary jar sits in out's folder, so the final move replaces out within one file
        // system, and out may be this jar while it is still being read.
        File dir = out.getAbsoluteFile().getParentFile();
        Files.createDirectories(dir.toPath());
        // createTempFile needs a prefix of at least three characters, so an out name shorter than
        // that throws.
        File tmp = File.createTempFile(out.getName(), ".tmp", dir);
        Set<String> written = new HashSet<String>();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(tmp)))
        {
            // This jar's entries come first; a name already written from it is skipped when
            // mergeJar's turn comes.
            for (JarFile jar : new JarFile[] { dest, merge })
            {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
                {
                    JarEntry entry = entries.nextElement();
                    if (!written.add(entry.getName()))
                    {
                        continue;
                    }
                    // A new entry lets the stream work out size and compression, instead of
                    // carrying the source's values.
                    jos.putNextEntry(new JarEntry(entry.getName()));
                    if (!entry.isDirectory())
                    {
                        // Only while this jar is read can an entry be in both; the resolver then
                        // decides its content.
                        boolean both = jar == dest && merge.getJarEntry(entry.getName()) != null;
                        try (InputStream in = both ? resolver.resolve(dest, merge, entry.getName())
                                                   : jar.getInputStream(entry))
                        {
                            in.transferTo(jos);
                        }
                    }
                    jos.closeEntry();
                }
            }
        }
        // This jar's file must be closed before it can be replaced; mergeJar stays open.
        close();
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Closes the jar; a failure to write the end of a jar being written is thrown unchecked.
     */
    public void close()
    {
        try
        {
            if (_jar != null)
            {
                // Cleared so that open can read again after close.
                _jar.close();
                _jar = null;
            }
            if (_out != null)
            {
                // Closing writes the end of the jar; before that the written jar cannot be read.
                _out.close();
                _out = null;
            }
        }
        catch (IOException e)
        {
            // Unchecked, so close can be called without a throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
