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
        InetAddress local;
        try {
            local = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // An unresolvable local host fails the call; null means only that no name matched.
            throw new OPatchAutoException(e);
        }
        // Tried in this order and the first match wins, so an entry under the short host name
        // beats the canonical name and the address.
        String[] hosts = { local.getHostName(), local.getCanonicalHostName(), local.getHostAddress() };
        for (String host : hosts) {
            Credential credential = manager.getCredential(host);
            if (credential != null) {
                return credential;
            }
        }
        return null;
    }
}
