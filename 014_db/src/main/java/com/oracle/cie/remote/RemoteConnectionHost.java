package com.oracle.cie.remote;

/**
 * A host to connect to and the account to connect with.
 */
public interface RemoteConnectionHost
{
    /**
     * Hosts are map keys in RemoteConnectionManager, so their equals and hashCode decide which
     * hosts share one handler.
     */
    String getHost();

    /** null for the default port of the connection type */
    Integer getPort();

    String getUsername();

    char[] getPassword() throws RemoteConnectionException;

    String getProxyHost();

    Integer getProxyPort();

    /** the file transfer type, "sftptransfer" or "linuxtransfer"; null for the default */
    String getFileTransferType();

    /** the type of connection handler, as RemoteConnectionHandler.getType(); null for "ssh" */
    String getRemoteConnectionType();
}
