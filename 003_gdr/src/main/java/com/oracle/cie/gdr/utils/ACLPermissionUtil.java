/*
 * Static helpers over the NIO ACL attribute view. They read a path's ACL, check that a principal
 * name resolves, render a principal's entries as text, compare permission sets between such texts,
 * and prepend a parsed entry to a path's ACL. The text that getPermissionsForPrincipal produces is
 * the form permissionNames and setPermissions parse: fields split on ":" and lists on "/".
 */
package com.oracle.cie.gdr.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ACL permissions of files (where the file system has ACLs). The text of one entry is
 * AclEntry.toString(): principal:permissions:flags:type.
 */
public class ACLPermissionUtil
{
    private ACLPermissionUtil()
    {
    }

    public static List<AclEntry> getPermissions(Path path) throws IOException
    {
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        // A file system without ACLs gives an empty list rather than an error.
        return view == null ? Collections.<AclEntry>emptyList() : view.getAcl();
    }

    public static boolean isPrincipalFound(String principal)
    {
        try
        {
            // Only whether the lookup succeeds matters; the principal found is discarded.
            FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(principal);
            return true;
        }
        catch (UserPrincipalNotFoundException e)
        {
            return false;
        }
        catch (IOException | UnsupportedOperationException e)
        {
            // Other lookup failures, and a file system with no lookup service, also count as not
            // found.
            return false;
        }
    }

    /**
     * The entries of the principal on the path, as text joined by ";", or "" when it has none.
     */
    public static String getPermissionsForPrincipal(Path path, String principal) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (AclEntry entry : getPermissions(path))
        {
            // Names are compared exactly, case included, against the principal's getName form.
            if (entry.principal().getName().equals(principal))
            {
                if (sb.length() > 0)
                {
                    sb.append(';');
                }
                sb.append(entry.toString());
            }
        }
        return sb.toString();
    }

    /**
     * True when every permission of entry text a is also in entry text b.
     */
    public static boolean isPermissionsAinPermissionsB(String a, String b)
    {
        // Compares permission names only, pooled across all entries of each text; principals,
        // flags and types are ignored. For example, "u:READ_DATA::ALLOW" counts as inside
        // "u:READ_DATA/WRITE_DATA::DENY", and an empty a is always inside b.
        return permissionNames(b).containsAll(permissionNames(a));
    }

    private static Set<String> permissionNames(String entries)
    {
        Set<String> names = new HashSet<String>();
        for (String entry : entries.split(";"))
        {
            String[] parts = entry.split(":");
            // An entry with no colon adds no names.
            if (parts.length > 1)
            {
                names.addAll(Arrays.asList(parts[1].split("/")));
            }
        }
        return names;
    }

    /**
     * Adds the entry given as text (principal:PERM/PERM:FLAG/FLAG:TYPE) to the ACL of the path.
     */
    public static void setPermissions(Path path, String permission) throws IOException
    {
        String[] parts = permission.split(":");
        // The principal is looked up in the default file system, not in the path's; an unknown
        // name throws UserPrincipalNotFoundException.
        UserPrincipal principal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(parts[0].trim());
        AclEntry.Builder builder = AclEntry.newBuilder().setPrincipal(principal)
            .setType(java.nio.file.attribute.AclEntryType.valueOf(parts[parts.length - 1].trim()));
        Set<java.nio.file.attribute.AclEntryPermission> perms = new HashSet<java.nio.file.attribute.AclEntryPermission>();
        for (String p : parts[1].split("/"))
        {
            if (!p.trim().isEmpty())
            {
                // Names must match the enum constants exactly after trimming, otherwise valueOf
                // throws IllegalArgumentException.
                perms.add(java.nio.file.attribute.AclEntryPermission.valueOf(p.trim()));
            }
        }
        builder.setPermissions(perms);
        if (parts.length > 3)
        {
            Set<java.nio.file.attribute.AclEntryFlag> flags = new HashSet<java.nio.file.attribute.AclEntryFlag>();
            for (String f : parts[2].split("/"))
            {
                if (!f.trim().isEmpty())
                {
                    flags.add(java.nio.file.attribute.AclEntryFlag.valueOf(f.trim()));
                }
            }
            builder.setFlags(flags);
        }
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (view == null)
        {
            throw new IOException("No ACL support for " + path);
        }
        List<AclEntry> acl = new ArrayList<AclEntry>(view.getAcl());
        // The new entry is inserted at the front, ahead of the existing entries; existing entries
        // for the same principal are kept, not replaced.
        acl.add(0, builder.build());
        view.setAcl(acl);
    }
}
