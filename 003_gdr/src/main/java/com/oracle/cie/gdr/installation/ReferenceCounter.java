/*
 * Each counter is a snapshot of one key. getReferenceCounter reads the file once, the caller
 * changes the count in memory, and releaseReferenceCounter reads the file again and replaces only
 * that key.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * How many installed items use a feature set, a component or a target of a replicable
 * component of a home. The counts of one kind are kept in
 * &lt;home&gt;/inventory/refcounts/&lt;kind&gt;.properties as name:version[:qualifier]=count;
 * a count read with getReferenceCounter is written back by releaseReferenceCounter (a count of 0
 * removes the entry).
 */
public class ReferenceCounter
{
    /**
     * The constant names become the file names through name(), so renaming a constant moves its
     * counts to another file.
     */
    public enum RefType
    {
        featuresets,
        components
    }

    private final Path _file;
    private final String _key;
    private int _refCount;

    private ReferenceCounter(Path file, String key, int refCount)
    {
        _file = file;
        _key = key;
        _refCount = refCount;
    }

    public static ReferenceCounter getReferenceCounter(Path home, RefType type, String name, String version)
        throws GdrException
    {
        return getReferenceCounter(home, type, name, version, null);
    }

    public static ReferenceCounter getReferenceCounter(Path home, RefType type, String name, String version,
                                                       String qualifier)
        throws GdrException
    {
        Path file = home.resolve("inventory").resolve("refcounts").resolve(type.name() + ".properties");
        // For example, name lib, version 2.1 and qualifier q give the key lib:2.1:q, and without a
        // qualifier the key is lib:2.1.
        String key = name + ":" + version + (qualifier == null ? "" : ":" + qualifier);
        String count = load(file).getProperty(key);
        // A missing key starts at 0. Surrounding spaces are trimmed, and a value that is not a
        // number makes parseInt throw NumberFormatException, which is not wrapped in GdrException.
        return new ReferenceCounter(file, key, count == null ? 0 : Integer.parseInt(count.trim()));
    }

    /**
     * Writes the count of the counter back.
     */
    public static synchronized void releaseReferenceCounter(ReferenceCounter refCounter) throws GdrException
    {
        // The file is read again at release time, so keys written by other counters since this one
        // was read are kept.
        Properties counts = load(refCounter._file);
        // Zero and below are removed rather than stored, including a negative count set through
        // setRefCount.
        if (refCounter._refCount > 0)
        {
            counts.setProperty(refCounter._key, Integer.toString(refCounter._refCount));
        }
        else
        {
            counts.remove(refCounter._key);
        }
        try
        {
            // Creates the refcounts directory on the first write, since load treats a missing file
            // as holding no counts.
            Files.createDirectories(refCounter._file.getParent());
            try (OutputStream out = Files.newOutputStream(refCounter._file))
            {
                // Properties.store rewrites the whole file and writes a date comment line even
                // when the comment is null.
                counts.store(out, null);
            }
        }
        catch (IOException e)
        {
            throw new GdrException("Unable to write the reference counts " + refCounter._file, e);
        }
    }

    private static synchronized Properties load(Path file) throws GdrException
    {
        Properties counts = new Properties();
        // A missing file gives an empty Properties, so the first reference to anything reads as 0.
        if (Files.exists(file))
        {
            try (InputStream in = Files.newInputStream(file))
            {
                counts.load(in);
            }
            catch (IOException e)
            {
                throw new GdrException("Unable to read the reference counts " + file, e);
            }
        }
        return counts;
    }

    public int getRefCount()
    {
        return _refCount;
    }

    public void setRefCount(int refCount)
    {
        // No bounds check is done here; any value of 0 or below removes the key on release.
        _refCount = refCount;
    }

    public void increment()
    {
        _refCount++;
    }

    /**
     * Never goes below 0.
     */
    public void decrement()
    {
        if (_refCount > 0)
        {
            _refCount--;
        }
    }
}
