package com.oracle.cie.gdr.nio;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies files and folders, replacing what is at the destination and keeping file attributes.
 */
public class NioCopy
{
    private NioCopy()
    {
    }

    /**
     * Copies one file, making the destination's parent folders.
     */
    public static void copyFile(Path source, Path dest) throws IOException
    {
        // A single-name relative path has no parent.
        if (dest.getParent() != null)
        {
            Files.createDirectories(dest.getParent());
        }
        // Replaces a file at dest; a folder at dest that is not empty makes this fail.
        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies a file, or a folder with its content, to dest.
     */
    public static void copy(final Path source, final Path dest) throws IOException
    {
        // A missing source is not a folder, so copyFile reports it.
        if (!Files.isDirectory(source))
        {
            copyFile(source, dest);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
            {
                // Relative parts are resolved as text, so source and dest may be on different file
                // systems. The root gives "" and so dest itself.
                Files.createDirectories(dest.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            // The walk does not follow links, so a link to a folder comes here instead of being
            // walked into.
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                copyFile(file, dest.resolve(source.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
