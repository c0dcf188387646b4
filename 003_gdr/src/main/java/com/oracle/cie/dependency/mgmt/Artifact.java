/*
 * Holds the coordinates of one repository artifact and turns them into either a path under a local
 * repository folder or a colon-separated string. The version and base version come from the
 * wrapped Version.
 */
package com.oracle.cie.dependency.mgmt;

import java.io.File;

/**
 * A file of a repository: group, name, version, type and optional classifier, kept in a
 * repository folder as group/as/folders/name/version/name-version[-classifier].type.
 */
public class Artifact
{
    private final String _groupId;
    private final String _name;
    private final Version _version;
    private final String _type;
    private final String _classifier;

    public Artifact(String groupId, String name, Version version, String type, String classifier)
    {
        _groupId = groupId;
        _name = name;
        _version = version;
        _type = type;
        _classifier = classifier;
    }

    public String getGroupId()
    {
        return _groupId;
    }

    public String getName()
    {
        return _name;
    }

    public String getVersion()
    {
        return _version.getVersion();
    }

    public String getBaseVersion()
    {
        return _version.getBaseVersion();
    }

    public String getType()
    {
        return _type;
    }

    /**
     * Where the artifact is in the repository folder.
     */
    public File getLocalLocation(File repository)
    {
        String file = _name + "-" + getVersion() + (_classifier == null ? "" : "-" + _classifier) + "." + _type;
        // Example: group a.b, name core, version 1.0, type jar and no classifier give
        // repository/a/b/core/1.0/core-1.0.jar; the dots of the group become folder separators.
        return new File(new File(new File(repository, _groupId.replace('.', File.separatorChar)), _name), getVersion() + File.separator + file);
    }

    @Override
    public String toString()
    {
        // Example: a.b:core:1.0:jar, with :classifier appended only when one is set.
        return _groupId + ":" + _name + ":" + getVersion() + ":" + _type + (_classifier == null ? "" : ":" + _classifier);
    }
}
