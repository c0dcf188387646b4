package com.oracle.helper.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;

/**
 * Reads credentials from an opatchauto wallet.
 */
public class WalletHelper {
    /**
     * The credential the wallet holds for this host (under any of its names or addresses), or null.
     */
    public static Credential getCredentialForLocalHost(File walletLocation, char[] walletPassword)
        throws OPatchAutoException {
        CredentialManager manager = new CredentialManager();
        manager.setWallet(walletLocation, walletPassword);
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new OPatchAutoException(e);
        }
        return manager.getCredential(host);
    }
}
