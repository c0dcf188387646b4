package oracle.opatch.opatchsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The opatch SDK helpers (RU, RUR, RHP, OJVM, two-phase rolling) answering from the patches at a
 * location: a single patch, and a composite whose constituents each sit in their own folder.
 */
class PatchHelpersTest
{
    private static final Path SAMPLES = Paths.get("stubs", "patches");

    @TempDir
    Path tmp;

    /** Copies a sample patch to dest, adding the given elements to its inventory. */
    private static void copyPatch(String id, Path dest, String extraInventory) throws IOException
    {
        Path src = SAMPLES.resolve(id);
        try (Stream<Path> all = Files.walk(src)) {
            // The walk is collected first and lists folders before their contents, so each folder
            // exists before its files are copied.
            for (Path p : all.collect(Collectors.toList())) {
                Path to = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        Path inv = dest.resolve("etc/config/inventory.xml");
        // The extra elements go in just before the closing tag; if the inventory lacks that tag,
        // nothing is added.
        Files.writeString(inv, Files.readString(inv).replace("</oneoff_inventory>", extraInventory + "</oneoff_inventory>"));
    }

    private static List<Path> paths(List<String> files)
    {
        return files.stream().map(Paths::get).collect(Collectors.toList());
    }

    @Test
    void singlePatchReadsItsInventoryAndLocatesFilesOfItsActions() throws Exception
    {
        String plain = SAMPLES.resolve("36000001").toString();
        // A sample with no RU element gives an empty version rather than null.
        assertEquals("", RUHelperFactory.getInstance().getRUVersionForPatchApply(plain));
        assertFalse(RHPHelperFactory.getInstance().isRHPPatchForPatchApply(plain));
        assertFalse(OJVMHelperFactory.getInstance().isOJVMPatchForPatchApply(plain));
        assertFalse(TwoPhaseRPHelperFactory.getInstance().isTwoPhaseRollingPatchForPatchApply(plain));

        Path patch = tmp.resolve("36000001");
        // ojvm and rrp_rolling carry true as text here; in the composite test the empty elements
        // count as true as well.
        copyPatch("36000001", patch, "<ru version=\"19.21.0.0.0\"/><rur version=\"19.20.1.0.0\"/>"
                + "<rhp/><ojvm>true</ojvm><rrp_rolling>true</rrp_rolling>");
        String loc = patch.toString();
        assertEquals("19.21.0.0.0", RUHelperFactory.getInstance().getRUVersionForPatchApply(loc));
        assertEquals("19.20.1.0.0", RURHelperFactory.getInstance().getRURVersionForPatchApply(loc));
        assertTrue(RHPHelperFactory.getInstance().isRHPPatchForPatchApply(loc));
        assertTrue(OJVMHelperFactory.getInstance().isOJVMPatchForPatchApply(loc));
        assertTrue(TwoPhaseRPHelperFactory.getInstance().isTwoPhaseRollingPatchForPatchApply(loc));

        // A file is found by its bare name among the files the copy actions take from files/.
        OJVMHelper ojvm = OJVMHelperFactory.getInstance();
        assertEquals(List.of(patch.resolve("files/lib/libsample2.so")),
                     paths(ojvm.getFileLocationForPatchApply(loc, "libsample2.so")));
        // Only a bare file name matches. A name with a folder, or a file the patch does not carry,
        // gives an empty list.
        assertEquals(List.of(), ojvm.getFileLocationForPatchApply(loc, "lib/libsample2.so"));
        assertEquals(List.of(), ojvm.getFileLocationForPatchApply(loc, "libsample3.so"));
    }

    @Test
    void compositeAnswersFromItsConstituents() throws Exception
    {
        // The first constituent in apply order carries the RU version and composite.xml; the
        // second one carries the flags.
        Path top = tmp.resolve("composite");
        copyPatch("36000002", top.resolve("36000002"), "<ru version=\"19.22.0.0.0\"/>");
        copyPatch("36000003", top.resolve("36000003"), "<ru version=\"19.23.0.0.0\"/>"
                + "<rhp/><ojvm/><rrp_rolling/>");
        // composite.xml lists the constituents in apply order, so 36000002 comes first and its
        // 19.22 wins over 19.23.
        Files.writeString(top.resolve("36000002/etc/config/composite.xml"),
                "<composite><sub_patch patch_id=\"36000002\"/><sub_patch patch_id=\"36000003\"/></composite>");
        String loc = top.toString();

        assertEquals("19.22.0.0.0", RUHelperFactory.getInstance().getRUVersionForPatchApply(loc));
        assertTrue(RHPHelperFactory.getInstance().isRHPPatchForPatchApply(loc));
        assertTrue(OJVMHelperFactory.getInstance().isOJVMPatchForPatchApply(loc));
        assertTrue(TwoPhaseRPHelperFactory.getInstance().isTwoPhaseRollingPatchForPatchApply(loc));

        // Each constituent's files lie in the folder named by its patch ID.
        assertEquals(List.of(top.resolve("36000002/files/lib/libsample3.so"),
                             top.resolve("36000003/files/lib/libsample3.so")),
                     paths(OJVMHelperFactory.getInstance().getFileLocationForPatchApply(loc, "libsample3.so")));
    }
}
