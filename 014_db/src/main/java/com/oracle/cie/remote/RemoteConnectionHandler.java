package com.oracle.cie.remote;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A connection to one remote host: runs commands there and moves files to and from it.
 */
public interface RemoteConnectionHandler
{
    /** the connection type this handler serves, as RemoteConnectionHost.getRemoteConnectionType() */
    String getType();

    RemoteConnectionHost getHost();

    void setHost(RemoteConnectionHost host);

    void connect() throws RemoteConnectionException;

    boolean isConnected();

    String getFileHandlerType();

    void put(String location, File sourceFile) throws RemoteConnectionException;

    void put(String location, File sourceFile, boolean resume) throws RemoteConnectionException;

    void put(String location, InputStream is) throws RemoteConnectionException;

    void putObject(String location, Serializable object) throws RemoteConnectionException;

    void get(String location, File targetLocation) throws RemoteConnectionException;

    void get(String location, File targetLocation, boolean resume) throws RemoteConnectionException;

    void get(String location, OutputStream os) throws RemoteConnectionException;

    /** reads an object that was written with putObject, resolving its classes with the loader */
    Object getObject(String location, ClassLoader classLoader) throws RemoteConnectionException;

    void delete(String location, boolean force, boolean ignoreFailure) throws RemoteConnectionException;

    /** the location is deleted (forced, failures ignored) when the connection is closed */
    void deleteOnClose(String location);

    boolean exists(String location) throws RemoteConnectionException;

    long size(String location) throws RemoteConnectionException;

    boolean isDirectory(String location) throws RemoteConnectionException;

    void mkdir(String location) throws RemoteConnectionException;

    void mkdirs(String location) throws RemoteConnectionException;

    /** runs the command on the host; a non-zero exit status is a RemoteConnectionException */
    default void exec(String command, OutputStream output, Map<String, String> envVars) throws RemoteConnectionException
    {
        exec(command, output, envVars, null);
    }

    /** as exec(command, output, envVars), with the input, when not null, as the command's standard input (a password for sudo -S, kept off the command line) */
    void exec(String command, OutputStream output, Map<String, String> envVars, InputStream input) throws RemoteConnectionException;

    /** runs the command on the host with no extra environment; a non-zero exit status is a RemoteConnectionException */
    default void exec(String command, OutputStream output) throws RemoteConnectionException
    {
        exec(command, output, null);
    }

    /** runs the command on the host and returns its output */
    String exec(String command) throws RemoteConnectionException;

    void chmod(String location, int mode) throws RemoteConnectionException;

    boolean isWindows() throws RemoteConnectionException;

    List<String> ls(String location) throws RemoteConnectionException;

    /** deletes the locations registered with deleteOnClose, then closes the connection */
    void close();
}
