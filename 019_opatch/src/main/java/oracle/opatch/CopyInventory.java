/*
 * Recursively mirrors a file or directory tree: directories are created at the destination and
 * walked entry by entry, and files are copied over any existing target together with their
 * attributes.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies an inventory folder tree, keeping file times and permissions.
 */
public class CopyInventory
{
    public void copyDir(File src, File dst) throws IOException
    {
        if (src.isDirectory())
        {
            Files.createDirectories(dst.toPath());
            String[] names = src.list();
            // src.list() returns null when the folder cannot be read, and the null check then
            // skips its contents instead of failing.
            for (int i = 0; names != null && i < names.length; i++)
                copyDir(new File(src, names[i]), new File(dst, names[i]));
        }
        else
        {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
