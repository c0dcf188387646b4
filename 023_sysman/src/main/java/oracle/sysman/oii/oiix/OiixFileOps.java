package oracle.sysman.oii.oiix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashSet;
import java.util.Set;

/**
 * File permission, ownership and link operations (POSIX file systems).
 */
public class OiixFileOps
{
    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };

    /**
     * The permission bits of the file as an int (0755 for rwxr-xr-x); -1 when they cannot be read.
     */
    public static int getPermission(String fileName)
    {
        try
        {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(Paths.get(fileName));
            int mode = 0;
            for (int i = 0; i < BITS.length; i++)
            {
                if (perms.contains(BITS[i]))
                {
                    mode |= (1 << i);
                }
            }
            return mode;
        }
        catch (IOException | UnsupportedOperationException e)
        {
            return -1;
        }
    }

    /**
     * The size in bytes of the file, or of the files in the folder (with recursive, at any depth);
     * symbolic links are not followed.
     */
    public static long getTotalFileSize(File file, boolean recursive)
    {
        if (Files.isSymbolicLink(file.toPath()) || !file.isDirectory())
        {
            return Files.isSymbolicLink(file.toPath()) ? 0 : file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            if (recursive || !children[i].isDirectory())
            {
                size += getTotalFileSize(children[i], recursive);
            }
        }
        return size;
    }

    /**
     * Sets the permission bits given as an int such as 0755.
     */
    public static void changePermission(String fileName, int perm)
    {
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        for (int i = 0; i < BITS.length; i++)
        {
            if ((perm & (1 << i)) != 0)
            {
                perms.add(BITS[i]);
            }
        }
        try
        {
            Files.setPosixFilePermissions(Paths.get(fileName), perms);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sets permissions given as text such as "rwx rw- rw-" (blanks are ignored).
     */
    public static void setPermissions(String fileName, String perms) throws IOException
    {
        try
        {
            Files.setPosixFilePermissions(Paths.get(fileName),
                                          PosixFilePermissions.fromString(perms.replace(" ", "")));
        }
        catch (IllegalArgumentException | UnsupportedOperationException e)
        {
            throw new IOException("Cannot set permissions \"" + perms + "\" on " + fileName, e);
        }
    }

    /**
     * Creates the symbolic link simlink pointing to location.
     */
    public static void createLink(String location, String simlink) throws IOException
    {
        Files.createSymbolicLink(Paths.get(simlink), Paths.get(location));
    }

    public static void chown(String fileName, String owner, String group) throws IOException
    {
        Path path = Paths.get(fileName);
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view == null)
        {
            throw new IOException("Cannot change the owner of " + fileName);
        }
        UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
        if (owner != null && owner.length() > 0)
        {
            view.setOwner(lookup.lookupPrincipalByName(owner));
        }
        if (group != null && group.length() > 0)
        {
            view.setGroup(lookup.lookupPrincipalByGroupName(group));
        }
    }
}
