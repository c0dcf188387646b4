package com.oracle.cie.gdr;

/**
 * One file or folder of a component target: its entry in the source (jar or folder) and its
 * destination relative to the home, with the action its file entry names, if any.
 */
public class FileTarget
{
    private final String _source;
    private final String _dest;
    private final boolean _directory;
    private final String _action;

    public FileTarget(String source, String dest, boolean directory, String action)
    {
        _source = source;
        // dest is '/'-separated and relative to the home, with the root dir already prefixed.
        _dest = dest;
        _directory = directory;
        // Null when no file entry names this target.
        _action = action;
    }

    public String getSource()
    {
        return _source;
    }

    public String getDest()
    {
        return _dest;
    }

    public boolean isDirectory()
    {
        return _directory;
    }

    public boolean isFile()
    {
        return !_directory;
    }

    public String getAction()
    {
        return _action;
    }

    @Override
    public String toString()
    {
        return _source + " -> " + _dest;
    }
}
