package com.oracle.glcm.patch.auto.credential;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;
import oracle.security.pki.exception.OracleSecretNotFoundException;

public class CredentialManager {
    private static final Logger _log = Logger.getLogger(CredentialManager.class.getName());

    public static final String DEFAULT_PROTOCOL = "ssh";

    private static final String KEY_STORE_MAP_NAME = "oracle";
    private static final String KEY_STORE_CONSTANT = "@#3#@";

    private File _walletLocation;
    private ValueHolder _walletPassword;
    private OracleWallet _wallet;
    private Map<String, Credential> _cache = new HashMap<String, Credential>();


    public void setWallet(File walletLocation, char[] walletPassword) throws OPatchAutoException
    {
        validateWalletLocation(walletLocation);
        _walletLocation = walletLocation;

        _wallet = new OracleWallet();
        try
        {
            _wallet.open(_walletLocation.getAbsolutePath(), walletPassword);
            setWalletPassword(walletPassword);
        }
        catch (IOException e)
        {
            if(walletPassword == null || walletPassword.length < 1)
            {
                _log.log(Level.FINEST, "Failed to open wallet " + _walletLocation +
                        " and no wallet password was given, prompting...", e);

                walletPassword = OPatchAutoHelper.getPasswordFromConsole(
                        OPatchAutoHelper.getLocalizedString("CredentialManager.wallet.password.prompt"));
                try{
                    _wallet.open(_walletLocation.getAbsolutePath(), walletPassword);
                    setWalletPassword(walletPassword);
                }
                catch (IOException e1) {
                    throw new OPatchAutoException("68083", e1, _walletLocation);
                }
            }
            else {
                throw new OPatchAutoException("68083", e, _walletLocation);
            }
        }
    }

    public void setWallet(File walletLocation, ValueHolder walletPassword) throws OPatchAutoException
    {
        validateWalletLocation(walletLocation);
        _walletLocation = walletLocation;
        _walletPassword = walletPassword;

        _wallet = new OracleWallet();
        try
        {
            _wallet.open(_walletLocation.getAbsolutePath(), walletPassword != null ?  walletPassword.getValue() : null);
        }
        catch (IOException e)
        {
            throw new OPatchAutoException("68083", e, _walletLocation);
        }
    }

    private void validateWalletLocation(File walletLocation) throws OPatchAutoException
    {
        if(walletLocation == null){
            throw new OPatchAutoException("68081");
        }

        if(!walletLocation.exists())
        {
            throw new OPatchAutoException("68082", walletLocation);
        }
    }

    public Credential getCredential(String host) throws OPatchAutoException
    {
        return getCredential(host, null, null);
    }

    public Credential getCredential(String host, String protocol) throws OPatchAutoException
    {
        return getCredential(host, protocol, null);
    }

    public Credential getCredential(String host, String protocol, String username) throws OPatchAutoException
    {
        Credential credential = null;
        if (!StringUtil.isNullOrEmpty(host)) {
            // Generates set of host addresses for the host name host.
            Set<String> hostAddresses = null;
            try {
                hostAddresses = OPatchAutoHelper.getHostAddresses(host);
            }
            catch (OPatchAutoException e) {
                _log.log(Level.WARNING, "Failed to get host addresses for " + host, e);
                hostAddresses = new LinkedHashSet<String>();
                hostAddresses.add(host);
            }

            for (String hostAddress : hostAddresses) {
                String key = getCredentialKey(hostAddress, protocol, false, username);
                credential = getCredentialByKey(key);

                // try to get credential, same host, protocol in upper case
                if(credential == null) {
                    key = getCredentialKey(hostAddress, protocol, true, username);
                    credential = getCredentialByKey(key);
                }
                if(credential != null) {
                    break;
                }
            }

            if (credential == null && !StringUtil.isNullOrEmpty(username, true))
            {
                // Fall back to the credential stored without username; it must match the given username.
                credential = getCredential(host, protocol);
                if (credential != null && !username.equals(credential.getUsername())) {
                    credential = null;
                }
            }
        }
        return credential;
    }

    public Credential getCredentialByKey(String key) throws OPatchAutoException
    {
        Credential credential = _cache.get(key);
        if(credential == null)
        {
            OracleWallet wallet = getWallet();
            if(wallet != null)
            {
                try {
                    OracleSecretStore oracleSecretStore = wallet.getSecretStore();
                    credential = new Credential(
                            oracleSecretStore.getUsernameCredential(KEY_STORE_MAP_NAME, key),
                            oracleSecretStore.getPasswordCredential(KEY_STORE_MAP_NAME, key));
                    _cache.put(key, credential);
                }
                catch(OracleSecretNotFoundException e) {
                    //Log as warning if key contains both user and host key. This is happen when
                    //looked by username
                    if(keyContainsUser(key)){
                            _log.warning("Failed to locate credential for " + key);
                            if(_log.isLoggable(Level.FINEST)) {
                                _log.log(Level.FINEST, "Failed to locate credential for " + KEY_STORE_MAP_NAME + ":" + key, e);
                            }
                    }
                }
                catch (Exception e)
                {
                    throw new OPatchAutoException("68084", e, _walletLocation);
                }
            }
        }
        //look for credential without username
        if(credential == null && !keyContainsUser(key))
        {
            credential = getCredentialByHost(key);
        }
        return credential;
    }

    /**
     * Looks up a credential stored under any username for the host and protocol of the key.
     *
     * @return credential - null if none are found.
     * @throws OPatchAutoException - if the wallet cannot be accessed.
     */
    public Credential getCredentialByHost(String key) throws OPatchAutoException
    {
        String key2 = removeUserFromKey(key);
        Credential credential = _cache.get(key2);
        if(credential == null)
        {
            int startIndex = key2.indexOf(':');
            if(startIndex == -1)
            {
                startIndex = key2.indexOf('/');
            }
            String host = key2.substring(0, startIndex);
            String identifier = "";
            OracleWallet wallet = getWallet();
            if(wallet != null)
            {
                try {
                    OracleSecretStore oracleSecretStore = wallet.getSecretStore();
                    Enumeration enumeration = oracleSecretStore.internalAliases();
                    while (enumeration.hasMoreElements()) {
                        identifier = enumeration.nextElement().toString();
                        if (identifier.startsWith(KEY_STORE_MAP_NAME + KEY_STORE_CONSTANT) && identifier.endsWith(":" + key2)) {
                            int keyIndex = identifier.indexOf(KEY_STORE_CONSTANT);
                            String actualKey = identifier.substring(keyIndex + KEY_STORE_CONSTANT.length());
                            credential = new Credential(
                                    oracleSecretStore.getUsernameCredential(KEY_STORE_MAP_NAME, actualKey),
                                    oracleSecretStore.getPasswordCredential(KEY_STORE_MAP_NAME, actualKey));
                            _cache.put(key2, credential);
                            break;
                        }
                    }
                } catch (OracleSecretNotFoundException e) {
                    _log.warning("Failed to read wallet " + wallet.getLocation());
                    if (_log.isLoggable(Level.FINEST)) {
                        _log.log(Level.FINEST, "Failed to access wallet alias " + identifier, e);
                    }
                } catch (Exception e)
                {
                    throw new OPatchAutoException("68084", e, _walletLocation);
                }
            }
            if(credential == null) {
                _log.warning("Failed to locate any credential for host " + host);
            }
        }
        return credential;
    }

    /**
     * Adds an access key based Credential to the cache for the host and using
     * the default protocol.
     *
     * @param host The host
     * @param accessKey The access key
     */
    public void addCredential(String host, String accessKey)
    {
        addCredential(host, DEFAULT_PROTOCOL, accessKey);
    }

    public void addCredential(String host, String protocol, String accessKey)
    {
        Credential credential = new Credential();
        credential.setAccessKeyLocation(accessKey);
        _cache.put(getCredentialKey(host, protocol), credential);
    }

    public void addCredential(String host, String username, char[] password) throws OPatchAutoException
    {
        addCredential(host, DEFAULT_PROTOCOL, username, password);
    }

    public void addCredential(String host, String protocol, String username, char[] password) throws OPatchAutoException
    {
        Credential credential = new Credential(username, password);
        // key with username
        _cache.put(getCredentialKey(host, protocol, false, username), credential);
        // also under the key without username
        if(!StringUtil.isNullOrEmpty(username, true)) {
            _cache.put(getCredentialKey(host, protocol, false, null), credential);
        }
    }

    public String getCredentialKey(String host, String protocol)
    {
        return getCredentialKey(host, protocol, false, null);
    }

    private String getCredentialKey(String host, String protocol, boolean upperCaseProtocol, String username)
    {
        if(StringUtil.isNullOrEmpty(protocol, true))
        {
            protocol = DEFAULT_PROTOCOL;
        }
        if(upperCaseProtocol) {
            protocol = protocol.toUpperCase();
        }
        if(StringUtil.isNullOrEmpty(username, true)) {
            return host + ":" + protocol;
        }
        else {
            return username + ":" + host + ":" + protocol;
        }
    }

    private boolean keyContainsUser(String key) {
        String[] tokens = key.split(":");
        return tokens.length == 3;
    }

    private String removeUserFromKey(String key) {
        int index;
        int counter = key.split(":").length;
        if(counter == 3) {
            index = key.indexOf(':');
            return key.substring(index + 1, key.length());
        }
        return key;
    }

    public File getWalletLocation()
    {
        return _walletLocation;
    }

    public char[] getWalletPassword() throws OPatchAutoException
    {
        return _walletPassword != null ? _walletPassword.getValue() : null;
    }

    public void setWalletPassword(char[] walletPassword) throws OPatchAutoException
    {
        if(walletPassword != null && walletPassword.length > 0) {
            this._walletPassword = new ValueHolder(walletPassword);
            Arrays.fill(walletPassword, '\u0000');
        }
        else {
            this._walletPassword = null;
        }
    }


    public ValueHolder getValueHolder() throws OPatchAutoException
    {
        return _walletPassword;
    }

    public OracleWallet getWallet()
    {
        return _wallet;
    }
}
