package oracle.sysman.oii.oiix;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * File permission, ownership and link operations (POSIX file systems).
 */
public class OiixFileOps
{
    /**
     * Index i is bit i of the mode: OTHERS_EXECUTE is 1 and OWNER_READ is 0400. So rwxr-xr-x is
     * 0755, that is 493.
     */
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
        // A symbolic link counts 0 bytes whether it points to a file or a folder, so linked trees
        // are never walked or counted twice.
        if (Files.isSymbolicLink(file.toPath()) || !file.isDirectory())
        {
            return Files.isSymbolicLink(file.toPath()) ? 0 : file.length();
        }
        long size = 0;
        // listFiles gives null for an unreadable folder, which then counts 0.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            // Without recursive, only files directly in the folder count; subfolders add nothing.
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
        // Only the low nine bits are read; setuid, setgid and sticky bits (above 0777) are
        // ignored.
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
            // Wrapped unchecked so callers need no throws clause. On a non-POSIX file system
            // UnsupportedOperationException passes through unwrapped.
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
            // After blanks are removed, fromString needs exactly nine characters such as
            // "rwxrw-rw-"; anything else becomes an IOException.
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
        // The link is made at simlink and points to location; it fails when simlink already
        // exists.
        Files.createSymbolicLink(Paths.get(simlink), Paths.get(location));
    }

    public static void chown(String fileName, String owner, String group) throws IOException
    {
        Path path = Paths.get(fileName);
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        // The view is null on a file system without POSIX attributes.
        if (view == null)
        {
            throw new IOException("Cannot change the owner of " + fileName);
        }
        UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
        // A null or empty owner or group leaves that one unchanged. An unknown name fails with
        // UserPrincipalNotFoundException, an IOException.
        if (owner != null && owner.length() > 0)
        {
            view.setOwner(lookup.lookupPrincipalByName(owner));
        }
        if (group != null && group.length() > 0)
        {
            view.setGroup(lookup.lookupPrincipalByGroupName(group));
        }
    }

    /**
     * Creates the folder and its missing parents; true when it exists afterwards.
     */
    public static boolean mkdirs(File dir)
    {
        // mkdirs returns false for a folder that already exists, so isDirectory decides that case.
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Copies the file source to dest. An existing dest is left as it is unless overwrite, and is
     * first saved into backupDir when one is given; createDirs makes dest's missing folders;
     * followLinks copies what a link points to (else the link); with setPermission dest gets the
     * octal permission (such as "0640"); owner and group, when given, become dest's; keepTime
     * keeps source's modification time.
     */
    public static void copyFile(String source, String dest, boolean overwrite, boolean createDirs,
                                boolean followLinks, boolean setPermission, String permission, String owner,
                                String group, String backupDir, boolean keepTime) throws IOException
    {
        Path from = Paths.get(source);
        Path to = Paths.get(dest);
        // NOFOLLOW_LINKS makes a link at dest count as existing even when its target is gone.
        if (Files.exists(to, LinkOption.NOFOLLOW_LINKS))
        {
            if (!overwrite)
            {
                return;
            }
            if (backupDir != null)
            {
                Files.createDirectories(Paths.get(backupDir));
                // The backup takes dest's file name inside backupDir and replaces an earlier
                // backup of that name. The copy follows links, and a folder is copied without its
                // contents.
                Files.copy(to, Paths.get(backupDir).resolve(to.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (createDirs && to.getParent() != null)
        {
            Files.createDirectories(to.getParent());
        }
        List<CopyOption> options = new ArrayList<CopyOption>();
        // Replacing is always allowed here, because a dest that must be kept has already returned
        // above.
        options.add(StandardCopyOption.REPLACE_EXISTING);
        if (!followLinks)
        {
            options.add(LinkOption.NOFOLLOW_LINKS);
        }
        if (keepTime)
        {
            // COPY_ATTRIBUTES keeps the modification time and may carry other attributes; the
            // permission and owner set below are applied after it.
            options.add(StandardCopyOption.COPY_ATTRIBUTES);
        }
        Files.copy(from, to, options.toArray(new CopyOption[0]));
        if (setPermission && permission != null)
        {
            // Parsed as octal: "0640" gives 416, that is rw-r-----. Text that is not octal throws
            // NumberFormatException.
            changePermission(dest, Integer.parseInt(permission, 8));
        }
        if (owner != null || group != null)
        {
            chown(dest, owner, group);
        }
    }
}
