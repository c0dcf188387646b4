/*
 * A mutable holder with one getter and one setter per field and no checks. Each setter stores its
 * value exactly as given. Every string starts as null and the proxy port starts at 0 until it is
 * set.
 */
package com.oracle.cie.gdr.external.impl;

/**
 * How to reach the patch download service: the support account, the proxy, and the folder
 * downloads go to.
 */
public class ARUConfiguration
{
    private String _userName;
    /**
     * Kept as a plain String and returned exactly as stored.
     */
    private String _userPassword;
    private String _proxyHost;
    /**
     * Zero until setProxyPort is called; the setter accepts any int as it is.
     */
    private int _proxyPort;
    /**
     * The account used at the proxy, separate from the support account in _userName.
     */
    private String _userProxy;
    /**
     * Paired with _userProxy, in the same way that _userPassword pairs with _userName.
     */
    private String _userPasswordProxy;
    /**
     * Stored as a String path, not a File, and never resolved or created here.
     */
    private String _downloadLocation;

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getUserPassword()
    {
        return _userPassword;
    }

    public void setUserPassword(String userPassword)
    {
        _userPassword = userPassword;
    }

    public String getProxyHost()
    {
        return _proxyHost;
    }

    public void setProxyHost(String proxyHost)
    {
        _proxyHost = proxyHost;
    }

    public int getProxyPort()
    {
        return _proxyPort;
    }

    public void setProxyPort(int proxyPort)
    {
        _proxyPort = proxyPort;
    }

    public String getUserProxy()
    {
        return _userProxy;
    }

    public void setUserProxy(String userProxy)
    {
        _userProxy = userProxy;
    }

    public String getUserPasswordProxy()
    {
        return _userPasswordProxy;
    }

    public void setUserPasswordProxy(String userPasswordProxy)
    {
        _userPasswordProxy = userPasswordProxy;
    }

    public String getDownloadLocation()
    {
        return _downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation)
    {
        _downloadLocation = downloadLocation;
    }
}
