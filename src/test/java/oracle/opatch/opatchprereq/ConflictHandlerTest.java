/*
 * Tests ConflictHandler with anonymous OneOffEntry patches and CopyAction entries under the home
 * /oh. Bug checks compare a new bug list with installed patches. Superset means it fixes all their
 * bugs. Subset means all its bugs are already fixed. Bug conflict means some bugs are shared but
 * neither side holds the other. The found bugs or files are written into a one-element out array.
 * File checks cover shared copy targets, an archive against its members, and whether a new patch
 * covers every file of an older one.
 */
package oracle.opatch.opatchprereq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.opatch.CopyAction;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;

/** The rules that tell a superset, a subset, a bug conflict and a file conflict between patches. */
class ConflictHandlerTest
{
    static final String OH = "/oh";

    // isFileSuperset works on the session's Oracle Home
    @BeforeAll
    static void setHome()
    {
        System.setProperty("OPatch.ORACLE_HOME", OH);
    }

    @AfterAll
    static void clearHome()
    {
        // Cleared after all tests so the property does not reach other test classes in the same
        // JVM.
        System.clearProperty("OPatch.ORACLE_HOME");
    }

    /** A patch with the given bugs and actions. */
    static OneOffEntry patch(String id, String[] bugs, PatchAction... actions)
    {
        // Only ID, bugs and actions are overridden; other methods keep OneOffEntry's behaviour.
        return new OneOffEntry() {
            public String getID() { return id; }
            public String[] getBugIDsFixed() { return bugs; }
            public PatchAction[] getPatchActions() { return actions; }
        };
    }

    static PatchAction copy(String file) throws Exception
    {
        // Splits at the last slash, e.g. lib/libsample1.so gives name libsample1.so and dir lib. A
        // path without a slash makes substring(0, -1) throw.
        String name = file.substring(file.lastIndexOf('/') + 1);
        String dir = file.substring(0, file.lastIndexOf('/'));
        return new CopyAction(new PatchComponent("oracle.rdbms", "19.0.0.0.0", true), name, dir, file, 1);
    }

    static String[] bugs(String... b)
    {
        return b;
    }

    /**
     * JUnit builds a new instance per test method, so each test gets a fresh handler.
     */
    final ConflictHandler handler = new ConflictHandler();

    @Test
    void aPatchFixingAllBugsOfTheOthersIsASuperset() throws Exception
    {
        OneOffEntry[] installed = {patch("1", bugs("10", "11")), patch("2", bugs("12"))};
        String[] out = new String[1];
        // Installed bugs 10, 11 and 12 all appear in 10 to 13, so this is a superset. out lists
        // them in installed order, each followed by a comma and space.
        assertTrue(handler.isBugSuperset(installed, bugs("10", "11", "12", "13"), out));
        assertEquals("10, 11, 12, ", out[0]);
        assertFalse(handler.isBugSubset(installed, bugs("10", "11", "12", "13"), new String[1]));
        // Without 12 the installed bugs are no longer all covered.
        assertFalse(handler.isBugSuperset(installed, bugs("10", "11", "13"), new String[1]));
    }

    @Test
    void aPatchWhoseBugsAreAllFixedIsASubset() throws Exception
    {
        OneOffEntry[] installed = {patch("1", bugs("10", "11", "12"))};
        String[] out = new String[1];
        // Bug 11 is already fixed by patch 1, so the list is a subset; adding the unfixed 14
        // breaks that.
        assertTrue(handler.isBugSubset(installed, bugs("11"), out));
        assertEquals("11, ", out[0]);
        assertFalse(handler.isBugSuperset(installed, bugs("11"), new String[1]));
        assertFalse(handler.isBugSubset(installed, bugs("11", "14"), new String[1]));
    }

    @Test
    void sharedBugsWithoutInclusionAreABugConflict() throws Exception
    {
        OneOffEntry[] installed = {patch("1", bugs("10", "11"))};
        String[] out = new String[1];
        // 11 is shared, but 12 is new and 10 is only installed, so neither set holds the other.
        assertTrue(handler.isBugConflict(installed, bugs("11", "12"), out));
        assertEquals("11, ", out[0]);
        // no shared bug, or one side holds the other: no bug conflict
        assertFalse(handler.isBugConflict(installed, bugs("12", "13"), new String[1]));
        assertFalse(handler.isBugConflict(installed, bugs("10", "11", "12"), new String[1]));
        assertFalse(handler.isBugConflict(installed, bugs("10"), new String[1]));
    }

    @Test
    void patchesTouchingTheSameFileHaveAGenericConflict() throws Exception
    {
        OneOffEntry[] installed = {patch("1", bugs("10"), copy("lib/libsample1.so"))};
        String[] out = new String[1];
        // Only the shared target is reported, as the full path under /oh followed by a comma;
        // libsample2.so touches nothing installed.
        assertTrue(handler.isGenericConflict(OH, installed,
            new PatchAction[] {copy("lib/libsample2.so"), copy("lib/libsample1.so")}, out));
        assertEquals("/oh/lib/libsample1.so,", out[0]);
        assertFalse(handler.isGenericConflict(OH, installed, new PatchAction[] {copy("lib/libsample2.so")},
            new String[1]));
    }

    @Test
    void aTestTurnedOffNeverHoldsAndANullPatchIsRefused() throws Exception
    {
        // With the fourth constructor flag false, the same shared file below no longer counts as a
        // generic conflict.
        ConflictHandler noFiles = new ConflictHandler(true, true, true, false);
        OneOffEntry[] installed = {patch("1", bugs("10"), copy("lib/libsample1.so"))};
        assertFalse(noFiles.isGenericConflict(OH, installed, new PatchAction[] {copy("lib/libsample1.so")},
            new String[1]));
        // A null installed patch throws BugSupersetException instead of being skipped.
        assertThrows(BugSupersetException.class, () -> handler.isBugSuperset(new OneOffEntry[] {null},
            bugs("10"), new String[1]));
    }

    @Test
    void anArchiveConflictsWithItsMembersButMembersNotWithEachOther()
    {
        // One element is a whole file; two elements are an archive and a member. The archive
        // conflicts with its members and a member with itself. Two members of one archive do not
        // conflict, nor do two different archives.
        String[] archive = {"/oh/lib/libx.a"};
        String[] member1 = {"/oh/lib/libx.a", "a.o"};
        String[] member2 = {"/oh/lib/libx.a", "b.o"};
        assertTrue(ConflictHandler.compareFilesForConflict(archive, member1));
        assertTrue(ConflictHandler.compareFilesForConflict(member1, member1));
        assertFalse(ConflictHandler.compareFilesForConflict(member1, member2));
        assertFalse(ConflictHandler.compareFilesForConflict(archive, new String[] {"/oh/lib/liby.a"}));
    }

    @Test
    void aFileSupersetCoversEveryFileOfTheOlderPatch() throws Exception
    {
        OneOffEntry old = patch("1", bugs("10"), copy("lib/libsample1.so"), copy("lib/libsample2.so"));
        // Every file of the old patch appears among the new actions in any order, and extra files
        // are allowed. Leaving out libsample2.so makes it no longer a superset.
        assertTrue(handler.isFileSuperset(old,
            new PatchAction[] {copy("lib/libsample2.so"), copy("lib/libsample1.so"), copy("lib/libsample3.so")}));
        assertFalse(handler.isFileSuperset(old, new PatchAction[] {copy("lib/libsample1.so")}));
    }
}
