/*
 * Holds a username, an optional password kept only in encrypted form inside a ValueHolder, and an
 * access key location for key-based login. Because the password field is transient, serialization
 * keeps the username and key location but not the password. Equality and hash code depend on the
 * username alone.
 */
package com.oracle.glcm.patch.auto.credential;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.Serializable;

public class Credential implements Serializable {
    private String _username;
    /**
     * A deserialized copy has a null password, so getPassword returns null on it.
     */
    private transient ValueHolder _password;
    private String _accessKeyLocation;

    public Credential()
    {
    }

    public Credential(String username, ValueHolder _password) throws OPatchAutoException
    {
        this.setUsername(username);
        this._password = _password;
    }

    public Credential(String username, char[] password) throws OPatchAutoException
    {
        this.setUsername(username);
        this.setPassword(password);
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        this._username = username;
    }

    public char[] getPassword() throws OPatchAutoException
    {
        return _password != null ? _password.getValue() : null;
    }

    public void setPassword(char[] password) throws OPatchAutoException
    {
        // A null or empty array stores no holder, so getPassword later returns null rather than an
        // empty array.
        this._password = password != null && password.length > 0 ? new ValueHolder(password) : null;
    }

    /**
     * Used for Access Key/Public Key Authentication.
     */
    public String getAccessKeyLocation()
    {
        return _accessKeyLocation;
    }

    /**
     * Used for Access Key/Public Key Authentication.
     */
    public void setAccessKeyLocation(String _accessKeyLocation)
    {
        this._accessKeyLocation = _accessKeyLocation;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Credential)) return false;

        Credential that = (Credential) o;

        // Password and key location are ignored, so credentials with the same username, or both
        // with null usernames, compare equal.
        if (_username != null ? !_username.equals(that._username) : that._username != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return _username != null ? _username.hashCode() : 0;
    }
}
