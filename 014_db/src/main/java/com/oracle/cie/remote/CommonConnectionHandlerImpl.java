/*
 * Implements the transport-independent half of RemoteConnectionHandler, leaving the transfers,
 * deletes, command runs and closeInternal to subclasses. Objects are serialized into memory and
 * sent through put(location, InputStream), then read back through get(location, OutputStream) and
 * deserialized. A command run without an output stream has its output gathered into a string.
 * Locations registered for deletion are kept in a list shared under the object's lock, and close
 * deletes them before shutting the transport.
 */
package com.oracle.cie.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The part of a connection handler that does not depend on the transport: the host, objects as
 * serialized files, command output as a string and the deletes on close.
 */
public abstract class CommonConnectionHandlerImpl implements RemoteConnectionHandler
{
    private static final Logger _logger = Logger.getLogger(CommonConnectionHandlerImpl.class.getName());

    private RemoteConnectionHost _host;
    /**
     * Registration order, without duplicates, guarded by this; close walks it backwards.
     */
    private final List<String> _deleteOnClose = new ArrayList<String>();

    public RemoteConnectionHost getHost()
    {
        return _host;
    }

    public void setHost(RemoteConnectionHost host)
    {
        _host = host;
    }

    /**
     * Closes the transport; the registered deletes have been done by then.
     */
    public abstract void closeInternal();

    public void put(String location, File sourceFile) throws RemoteConnectionException
    {
        // The plain transfer never resumes a partial copy.
        put(location, sourceFile, false);
    }

    public void get(String location, File targetLocation) throws RemoteConnectionException
    {
        get(location, targetLocation, false);
    }

    public void putObject(String location, Serializable object) throws RemoteConnectionException
    {
        // The whole object is serialized before anything is sent, so a serialization failure
        // leaves the remote location untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
        {
            oos.writeObject(object);
        }
        catch (IOException e)
        {
            throw new RemoteConnectionException("Failed to serialize the object for " + location + ": " + e.getMessage(), e);
        }
        put(location, new ByteArrayInputStream(bytes.toByteArray()));
    }

    public Object getObject(String location, final ClassLoader classLoader) throws RemoteConnectionException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        get(location, bytes);
        // Classes are looked up in the given loader first; with a null loader, or a class that
        // loader lacks, the stream's default resolution is used.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (classLoader != null)
                {
                    try
                    {
                        return Class.forName(desc.getName(), false, classLoader);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        })
        {
            // Only the first object in the file is read, matching the single object putObject
            // writes.
            return ois.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new RemoteConnectionException("Failed to read the object at " + location + " on host " + getHost() + ": " + e.getMessage(), e);
        }
    }

    public String exec(String command) throws RemoteConnectionException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A null environment adds no variables; a failing command throws before any output is
        // returned.
        exec(command, output, null);
        // The bytes are decoded with the platform default charset.
        return output.toString();
    }

    public synchronized void deleteOnClose(String location)
    {
        // A location registered twice is still deleted only once.
        if (!_deleteOnClose.contains(location))
        {
            _deleteOnClose.add(location);
        }
    }

    public synchronized void close()
    {
        // Newest first, so a file registered after its directory goes before it.
        for (int i = _deleteOnClose.size() - 1; i >= 0; i--)
        {
            try
            {
                // Deletion is forced and told to ignore failures; anything still thrown is logged
                // at FINE, and the loop goes on with the older entries.
                delete(_deleteOnClose.get(i), true, true);
            }
            catch (RemoteConnectionException e)
            {
                _logger.log(Level.FINE, "Failed to delete " + _deleteOnClose.get(i), e);
            }
        }
        // Emptying the list means a second close deletes nothing again.
        _deleteOnClose.clear();
        // The transport is closed only after the deletes, because they run over it.
        closeInternal();
    }

    @Override
    public String toString()
    {
        return getType() + " " + getHost();
    }
}
