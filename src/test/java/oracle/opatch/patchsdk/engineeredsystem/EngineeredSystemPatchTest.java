/*
 * Builds a small engineered-system patch in a temporary directory for each hash function id. It
 * stores the hash that function computes over its own file list in bundle.xml, then edits one file
 * at a time to see which edits flip isPatchValid. build writes bundle.xml twice: first with an
 * empty hash so the function can read the sub-patch list, then with the computed value. intact
 * turns a PatchPackageException whose message says "modified" into false and rethrows any other,
 * so a wrong function id or a broken bundle still fails the test.
 */
package oracle.opatch.patchsdk.engineeredsystem;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.opatch.automation.AutomationHelper;
import oracle.opatch.automation.AutomationXMLValidationException;
import oracle.opatch.patchsdk.OPatchEngineeredSystemPatchValidatorAndGenerator;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.patchsdk.util.BundleXmlHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Engineered-system patch: which files each hash function covers, bundle.xml and automation XML checks. */
class EngineeredSystemPatchTest {
    /**
     * Shared by both tests and by intact; each call is given only the patch directory as a string.
     */
    static final OPatchEngineeredSystemPatchValidatorAndGenerator V = new OPatchEngineeredSystemPatchValidatorAndGenerator();
    /**
     * One patching phase with two actions, only the first holding a step; the second test expects
     * getActions to count these 2. Strict reading accepts this shape, while a phase with a bare
     * step and no action fails it.
     */
    static final String AUTO = "<automation><patching_phase><action name=\"a\"><step/></action><action/></patching_phase></automation>\n";

    /** Two sample one-offs as sub-patches, automation XMLs, and a bundle.xml hashed by function fid. */
    static Path build(Path root, String fid) throws Exception {
        // Each function id gets its own directory (esp1, esp2, esp3) under the same root, so the
        // three rounds of the first test never share files.
        Path p = Files.createDirectories(root.resolve("esp" + fid));
        for (String id : new String[] { "36000001", "36000002" })
            for (String f : new String[] { "etc/config/actions.xml", "etc/config/inventory.xml" }) {
                // Files.copy does not create missing parent directories, so they are made first.
                Files.createDirectories(p.resolve(id + "/" + f).getParent());
                Files.copy(Path.of("stubs/patches", id, f), p.resolve(id + "/" + f));
            }
        Files.createDirectories(p.resolve("automation"));
        Files.writeString(p.resolve("automation/apply_automation.xml"), AUTO);
        Files.writeString(p.resolve("automation/rollback_automation.xml"), AUTO);
        // Written with an empty hash first because fileList needs the parsed bundle, including its
        // sub-patch locations, before any hash exists.
        bundle(p, fid, "");
        // hashFunctions is keyed by Integer, so the string id is parsed before the lookup.
        HashComputeFunction h = EngineeredSystemPatchValidatorAndGenerator.hashFunctions.get(Integer.valueOf(fid));
        List<String> files = h.fileList(p.toString(), new BundleXmlHelper().readBundle(p.resolve("bundle.xml")));
        // Two sub-patches times two config files gives 4 files; function 2 adds apply and rollback
        // automation for 6. Either count leaves out bundle.xml, so rewriting it with the hash does
        // not change what is hashed.
        assertEquals(fid.equals("2") ? 6 : 4, files.size());
        bundle(p, fid, h.computeHash(files));
        return p;
    }

    static void bundle(Path p, String fid, String hash) throws Exception {
        Files.writeString(p.resolve("bundle.xml"), "<system_patch_bundle_xml patch_id=\"37000000\"><fvalue function=\""
                + fid + "\">" + hash + "</fvalue><subpatches><subpatch location=\"36000001\" patching_tool=\"opatch\"/>"
                + "<subpatch location=\"36000002\" patching_tool=\"opatch\"/></subpatches></system_patch_bundle_xml>");
    }

    /** True if the stored hash matches, false if the patch is reported as modified. */
    static boolean intact(Path p) throws PatchPackageException {
        try {
            return V.isPatchValid(p.toString());
        } catch (PatchPackageException e) {
            if (e.getMessage().contains("modified")) return false;
            throw e;
        }
    }

    @Test
    void eachHashFunctionCoversItsFilesAndATamperedSubPatchIsInvalid(@TempDir Path root) throws Exception {
        // Each edit that restores a file returns the patch to its hashed state before the next
        // edit, so every assertion sees the effect of one change only.
        for (String fid : new String[] { "1", "2", "3" }) {
            Path p = build(root, fid);
            assertTrue(intact(p), fid);
            // payload files and unique_patch_id lines are outside the hash
            Files.writeString(Files.createDirectories(p.resolve("36000001/files")).resolve("x.so"), "x");
            Path inv = p.resolve("36000002/etc/config/inventory.xml");
            Files.writeString(inv, Files.readString(inv).replace("26000002", "99999999"));
            assertTrue(intact(p), fid);
            // automation XMLs count only for function 2
            Files.writeString(p.resolve("automation/rollback_automation.xml"), AUTO + "<!-- x -->\n");
            // Expected result: function 2 reports the patch as modified (false); functions 1 and 3
            // still accept it (true).
            assertEquals(!fid.equals("2"), intact(p), fid);
            // Restores the exact hashed content so the next step starts from an intact patch.
            Files.writeString(p.resolve("automation/rollback_automation.xml"), AUTO);
            // blank lines count only for function 1
            Files.writeString(inv, Files.readString(inv).replace("\n   <base_bugs>", "\n\n   <base_bugs>"));
            // Only function 1 fails here, so functions 2 and 3 ignore blank lines.
            assertEquals(!fid.equals("1"), intact(p), fid);
            // Copying the sample back undoes both the blank line and the earlier unique_patch_id
            // edit; the true result that follows shows the patch is intact again.
            Files.copy(Path.of("stubs/patches/36000002/etc/config/inventory.xml"), inv, REPLACE_EXISTING);
            assertTrue(intact(p), fid);
            // any real change to a sub-patch's actions or inventory makes it invalid
            Path act = p.resolve("36000001/etc/config/actions.xml");
            // The patch is left modified, which does not matter because the next function id
            // builds a fresh directory.
            Files.writeString(act, Files.readString(act).replace("libsample2.so\"", "libevil.so\""));
            assertFalse(intact(p), fid);
        }
    }

    @Test
    void badBundleXmlUnknownFunctionAndBrokenAutomationAreRejected(@TempDir Path root) throws Exception {
        // Function 2 is used so both automation files exist for the checks at the end.
        Path p = build(root, "2");
        // Function id 9 is not one of the ids exercised above, and validation throws with "not
        // supported" instead of returning false.
        bundle(p, "9", "abc");
        assertTrue(assertThrows(PatchPackageException.class, () -> V.isPatchValid(p.toString()))
                .getMessage().contains("not supported"));
        // With no fvalue and no sub-patches, validation returns false rather than throwing.
        Files.writeString(p.resolve("bundle.xml"), "<system_patch_bundle_xml patch_id=\"1\"><subpatches/></system_patch_bundle_xml>");
        assertFalse(V.isPatchValid(p.toString()));
        Files.delete(p.resolve("bundle.xml"));
        assertFalse(V.isPatchValid(p.toString()));

        AutomationHelper a = AutomationHelper.getInstance();
        Path apply = p.resolve("automation/apply_automation.xml");
        // The second argument true asks for strict reading; the first patching phase of AUTO holds
        // two action elements.
        assertEquals(2, AutomationHelper.getActions(a.readAutomation(apply, true).getPatchingPhase().get(0)).size());
        Files.writeString(apply, "<automation><patching_phase><step/></patching_phase></automation>");
        assertThrows(AutomationXMLValidationException.class, () -> a.readAutomation(apply, true));
        // The same file read with false gives a result instead of throwing, so that argument
        // switches the structural check.
        assertNotNull(a.readAutomation(apply, false));
    }
}
