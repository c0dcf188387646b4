/*
 * Builds system and one-off patch directories from the sample patches and checks how
 * SessionPatches sorts a path into SYSTEM_PATCH, ONE_OFF, UNKNOWN or ERROR, and which sub-patch
 * paths it lists. A system patch expands to the locations in its bundle.xml that exist on disk, in
 * bundle order; a one-off expands to itself. Registration adds a one-off, then the same one-off
 * under another spelling, then the whole parent directory, and expects each patch registered once,
 * in the order added. Directories that are not patches are reported as SKIPPED.
 */
package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import oracle.opatchauto.core.binary.SessionPatches.PatchType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How SessionPatches classifies and registers patch locations: one-offs, system patches expanded
 * from their bundle.xml, and duplicates or unknown directories skipped.
 */
public class SessionPatchesTest {

    /**
     * JUnit supplies a fresh temporary directory for each test method.
     */
    @TempDir
    Path tmp;

    /**
     * Copies sample patch id recursively into into/id; Files.walk yields each directory before its
     * contents, so a parent always exists before a file is copied into it.
     */
    private static void copyPatch(String id, Path into) throws IOException {
        Path src = Path.of("stubs/patches", id);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path dst = into.resolve(id).resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst); else Files.copy(p, dst);
            }
        }
    }

    /** A system patch listing 36000001 (crs), 36000002 (db) and a sub-patch that is not there. */
    private Path systemPatch(Path parent) throws IOException {
        Path sys = Files.createDirectories(parent.resolve("sys"));
        copyPatch("36000001", sys);
        copyPatch("36000002", sys);
        // The third location has no directory, so getAllSubpatches is expected to leave it out.
        Files.writeString(sys.resolve("bundle.xml"), "<system_patch_bundle_xml patch_id=\"35000000\"><subpatches>"
                + "<subpatch location=\"36000001\"><target_type type=\"crs\"/></subpatch>"
                + "<subpatch location=\"36000002\"><target_type type=\"db\"/></subpatch>"
                + "<subpatch location=\"36099999\"><target_type type=\"crs\"/></subpatch>"
                + "</subpatches></system_patch_bundle_xml>");
        return sys;
    }

    @Test
    void classifiesAndExpandsPatchLocations() throws Exception {
        Path sys = systemPatch(tmp);
        String oneOff = sys.resolve("36000001").toString();
        // Its bundle.xml lists only a missing sub-patch and carries no patch_id.
        Path empty = Files.createDirectories(tmp.resolve("emptysys"));
        Files.writeString(empty.resolve("bundle.xml"), "<system_patch_bundle_xml><subpatches>"
                + "<subpatch location=\"36099999\"/></subpatches></system_patch_bundle_xml>");

        assertEquals(PatchType.SYSTEM_PATCH, SessionPatches.getPatchType(sys.toString()));
        // Order follows bundle.xml, and each entry is the full path of the sub-patch under the
        // system patch directory.
        assertEquals(Arrays.asList(oneOff, sys.resolve("36000002").toString()),
                SessionPatches.getAllSubpatches(sys.toString()));

        assertEquals(PatchType.ONE_OFF, SessionPatches.getPatchType(oneOff));
        assertEquals(List.of(oneOff), SessionPatches.getAllSubpatches(oneOff));
        // A one-off is not composite, and its single id comes from its own metadata.
        assertFalse(OPatchAutoBinaryUtil.isComposite(oneOff));
        assertEquals(List.of("36000001"), OPatchAutoBinaryUtil.getAllPatchIds(oneOff, false));

        // a bundle.xml whose sub-patches are all missing is no system patch, and nothing else either
        assertEquals(PatchType.UNKNOWN, SessionPatches.getPatchType(empty.toString()));
        assertTrue(SessionPatches.getAllSubpatches(empty.toString()).isEmpty());
        // A path that does not exist gives ERROR, while an existing directory that matches neither
        // kind gives UNKNOWN.
        assertEquals(PatchType.ERROR, SessionPatches.getPatchType(tmp.resolve("nothere").toString()));
        assertFalse(SessionPatches.isPatchValid(tmp.resolve("nothere").toString()));
    }

    @Test
    void registersEachPatchOnceAndSkipsUnknownDirectories() throws Exception {
        Path parent = Files.createDirectories(tmp.resolve("stage"));
        // Canonical paths are used because the registered list is compared against them below.
        String sys = systemPatch(parent).toFile().getCanonicalPath();
        copyPatch("38000001", parent);
        String oneOff = parent.resolve("38000001").toFile().getCanonicalPath();
        Files.createDirectories(parent.resolve("junk"));

        SessionPatches session = new SessionPatches();
        // Each add returns its results; one path added gives one result.
        assertEquals(PatchResult.SUCCESS, session.addPatch(oneOff).getAllResults().get(0).getResult());
        // the same patch under another spelling of its path
        String again = parent.resolve(".").resolve("38000001").toString();
        assertEquals(PatchResult.SKIPPED, session.addPatch(again).getAllResults().get(0).getResult());

        List<String> seen = new ArrayList<String>();
        // Scans the parent's entries: 38000001 is already registered, junk is not a patch and sys
        // is new. The sub-patches inside sys are not reported on their own.
        for (PatchResult r : session.addParentLocn(parent.toString()).getAllResults()) {
            seen.add(new File(r.getPatchLocn()).getName() + "=" + r.getResult());
        }
        // The order of a directory listing is not fixed, so the names are sorted into natural
        // order before comparing.
        seen.sort(null);
        assertEquals(List.of("38000001=SKIPPED", "junk=SKIPPED", "sys=SUCCESS"), seen);
        // Registration order is the order of addition, so this list is compared unsorted.
        assertEquals(List.of(oneOff, sys), session.getAllRegisteredPatches());
        // A repeat scan of the same parent reports nothing at all, not even a SKIPPED result for
        // junk.
        assertTrue(session.addParentLocn(parent.toString()).getAllResults().isEmpty());

        // Only the two patch directories are listed, not junk, and in the same canonical form as
        // the registered paths.
        List<String> listed = SessionPatches.readParentLocation(parent.toString());
        listed.sort(null);
        assertEquals(List.of(oneOff, sys), listed);
    }

    @Test
    void aMissingParentLocationGivesNoPatches() {
        String missing = tmp.resolve("nothere").toString();
        // A missing parent gives an empty list rather than an exception.
        assertTrue(SessionPatches.readParentLocation(missing).isEmpty());
        assertTrue(new SessionPatches().addParentLocn(missing).getAllResults().isEmpty());
    }
}
