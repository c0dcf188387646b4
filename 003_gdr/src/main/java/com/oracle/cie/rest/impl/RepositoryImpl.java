package com.oracle.cie.rest.impl;

import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;

import java.io.File;
import java.net.URI;

/**
 * A repository at a URL (a local one at a file: URL or a plain path), with the account to reach
 * it, or a cache repository in a folder.
 */
public class RepositoryImpl implements Repository
{
    private final String _id;
    private final RepositoryType _type;
    private final String _url;
    private final File _cacheLocation;
    private final String _userName;
    private final String _password;

    public RepositoryImpl(String id, RepositoryType type, String url, File cacheLocation, String userName, String password)
    {
        _id = id;
        _type = type;
        _url = url;
        _cacheLocation = cacheLocation;
        _userName = userName;
        _password = password;
    }

    public RepositoryType getType()
    {
        return _type;
    }

    public File getCacheLocation()
    {
        return _cacheLocation;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getUserName()
    {
        return _userName;
    }

    /**
     * The folder of the repository: the cache folder, or the folder a local URL names; null for a
     * repository on a server.
     */
    public File getFolder()
    {
        if (_type.isCache())
        {
            // A cache repository always gives its cache folder, even when a URL is set.
            return _cacheLocation;
        }
        if (_url == null)
        {
            return null;
        }
        if (_url.startsWith("file:"))
        {
            // URI.create throws IllegalArgumentException on malformed text, and File(URI) needs an
            // absolute file URI, e.g. "file:/repo" gives /repo.
            return new File(URI.create(_url));
        }
        return _url.contains("://") ? null : new File(_url);
    }

    @Override
    public String toString()
    {
        // Shows the id and the location only; the account is left out.
        return (_id != null ? _id + " " : "") + (_type.isCache() ? String.valueOf(_cacheLocation) : _url);
    }
}
