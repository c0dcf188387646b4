/*
 * Checks that PatchHelper unpacks zip patches and copies patch folders from an input folder into
 * an output folder. It also checks that extraction refuses an entry whose path leads out of the
 * target. zip writes a one-entry archive, holding the single byte x, under tmp/in.
 */
package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Unpacking the patches of an updates folder. */
class PatchHelperTest
{
    @TempDir
    Path tmp;

    private Path zip(String name, String entry) throws Exception
    {
        Path zip = tmp.resolve("in/" + name);
        Files.createDirectories(zip.getParent());
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out))
        {
            z.putNextEntry(new ZipEntry(entry));
            z.write("x".getBytes());
        }
        return zip;
    }

    @Test
    void archivesAreUnpackedAndFoldersCopied() throws Exception
    {
        // p1.zip holds its patch one level down, under 1/.
        zip("p1.zip", "1/etc/config/inventory.xml");
        Files.createDirectories(tmp.resolve("in/2/etc/config"));
        Files.writeString(tmp.resolve("in/2/etc/config/inventory.xml"), "y");
        Files.createDirectories(tmp.resolve("in/notes/etc"));   // no patch: not copied
        List<File> folders = PatchHelper.getInstance().extractPatches(tmp.resolve("in").toFile(), tmp.resolve("out").toFile(), true);
        // The archive unpacks into a folder named after the file without .zip. The list is
        // expected with out/2 before out/p1, which is their name order.
        assertEquals(List.of(tmp.resolve("out/2").toFile(), tmp.resolve("out/p1").toFile()), folders);
        assertTrue(Files.isRegularFile(tmp.resolve("out/p1/1/etc/config/inventory.xml")));
        assertTrue(Files.isRegularFile(tmp.resolve("out/2/etc/config/inventory.xml")));
    }

    @Test
    void anEntryOutsideTheFolderIsRefused() throws Exception
    {
        // The entry name climbs one level above the out folder.
        Path zip = zip("bad.zip", "../evil.txt");
        assertThrows(GdrException.class, () -> PatchHelper.getInstance().extractPatch(zip.toFile(), tmp.resolve("out").toFile()));
        // Nothing is written at tmp/evil.txt, where the entry would land relative to out.
        assertFalse(Files.exists(tmp.resolve("evil.txt")));
    }
}
