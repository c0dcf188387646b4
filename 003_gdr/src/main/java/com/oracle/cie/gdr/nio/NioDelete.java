/*
 * Deletes a path tree from the bottom up. delete first checks that the path exists, then walk has
 * the file tree walker remove each file as it is visited and each folder only after its entries,
 * so every folder is already empty when it is deleted.
 */
package com.oracle.cie.gdr.nio;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes a file or a folder with its content; a missing path is no error. Links are removed,
 * not followed. A failure is an UncheckedIOException.
 */
public class NioDelete
{
    private NioDelete()
    {
    }

    public static void delete(Path path)
    {
        // Checked without following links, so a dangling link still counts as present and is
        // deleted rather than skipped.
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS))
        {
            return;
        }
        try
        {
            walk(path);
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException("Unable to delete " + path, e);
        }
    }

    private static void walk(Path path) throws IOException
    {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
            {
                // A folder whose entries could not all be listed passes that error here;
                // rethrowing it stops the walk instead of deleting a folder that is not empty.
                if (e != null)
                {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
