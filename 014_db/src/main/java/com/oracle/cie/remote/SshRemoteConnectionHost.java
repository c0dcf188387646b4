package com.oracle.cie.remote;

/**
 * A host reached over SSH, possibly with a private key instead of a password.
 */
public interface SshRemoteConnectionHost extends RemoteConnectionHost
{
    /**
     * Location of the private key to authenticate with instead of a password.
     */
    String getSSHPrivateKeyLocation();
}
