package oracle.opatch.opatchprereq;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.opatch.ConflictDetectable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.sysman.oii.oiii.OiiiCompInstallID;

/**
 * Compares a patch (its fixed bugs and its actions) with a list of other patches.
 *
 * The bug tests take the bugs of the patches in ckList together and the bugs of the patch being
 * checked (bugsToFix). When a test holds, the first slot of the out array receives the bugs or
 * files concerned, each followed by ", " for bugs and joined by "," for files.
 */
public class ConflictHandler
{
    private boolean checkSuperset;
    private boolean checkSubset;
    private boolean checkBugConflict;
    private boolean checkGenericConflict;

    public ConflictHandler()
    {
        this(true, true, true, true);
    }

    /**
     * Each flag turns one test on; a test that is off always answers false.
     */
    public ConflictHandler(boolean checkSuperset, boolean checkSubset,
                           boolean checkBugConflict, boolean checkGenericConflict)
    {
        this.checkSuperset = checkSuperset;
        this.checkSubset = checkSubset;
        this.checkBugConflict = checkBugConflict;
        this.checkGenericConflict = checkGenericConflict;
    }

    /**
     * True when bugsToFix holds every bug of ckList.
     */
    public boolean isBugSuperset(OneOffEntry[] ckList, String[] bugsToFix,
                                 String[] bugsThatSuperset) throws BugSupersetException
    {
        // Null input throws even when the test is off, because this check comes before the flag. A
        // null entry in ckList counts too.
        if (ckList == null || bugsToFix == null || hasNull(ckList))
            throw new BugSupersetException("ConflictHandler::isBugSuperset() gets a null patch or bug list");
        if (!checkSuperset)
            return false;
        Set<String> ckBugs = getBugs(ckList);
        Set<String> newBugs = new LinkedHashSet<String>(Arrays.asList(bugsToFix));
        // Either side empty answers false, so a patch fixing no bugs is never a superset. Equal
        // sets count as a superset.
        if (ckBugs.isEmpty() || newBugs.isEmpty() || !newBugs.containsAll(ckBugs))
            return false;
        // Reports the bugs of ckList: ckList {1, 2} with bugsToFix {1, 2, 3} gives "1, 2, ".
        setOut(bugsThatSuperset, joinBugs(ckBugs));
        return true;
    }

    /**
     * True when ckList holds every bug of bugsToFix.
     */
    public boolean isBugSubset(OneOffEntry[] ckList, String[] bugsToFix,
                               String[] bugsThatSubset) throws BugSubsetException
    {
        if (ckList == null || bugsToFix == null || hasNull(ckList))
            throw new BugSubsetException("ConflictHandler::isBugSubset() gets a null patch or bug list");
        if (!checkSubset)
            return false;
        Set<String> ckBugs = getBugs(ckList);
        Set<String> newBugs = new LinkedHashSet<String>(Arrays.asList(bugsToFix));
        // Equal sets pass here as well as in isBugSuperset, so one pair can be both.
        if (ckBugs.isEmpty() || newBugs.isEmpty() || !ckBugs.containsAll(newBugs))
            return false;
        // Reports the bugs of the checked patch: bugsToFix {1} with ckList {1, 2} gives "1, ".
        setOut(bugsThatSubset, joinBugs(newBugs));
        return true;
    }

    /**
     * True when the two sides share some bugs while neither holds all bugs of the other; the
     * shared bugs are returned.
     */
    public boolean isBugConflict(OneOffEntry[] ckList, String[] bugsToFix,
                                 String[] bugsThatConflict) throws BugConflictException
    {
        if (ckList == null || bugsToFix == null || hasNull(ckList))
            throw new BugConflictException("ConflictHandler::isBugConflict() gets a null patch or bug list");
        if (!checkBugConflict)
            return false;
        Set<String> ckBugs = getBugs(ckList);
        Set<String> newBugs = new LinkedHashSet<String>(Arrays.asList(bugsToFix));
        // Containment either way is left to the superset and subset tests. An empty side is
        // contained in any set, so it never conflicts here.
        if (ckBugs.containsAll(newBugs) || newBugs.containsAll(ckBugs))
            return false;
        Set<String> common = new LinkedHashSet<String>(newBugs);
        common.retainAll(ckBugs);
        // Only a partial overlap counts. {1, 2} against {2, 3} reports "2, ", while {1} against
        // {2} shares nothing and answers false.
        if (common.isEmpty())
            return false;
        setOut(bugsThatConflict, joinBugs(common));
        return true;
    }

    /**
     * True when an action of the patch touches a file that an action of a patch in ckList
     * touches. Only actions that can detect conflicts are asked.
     */
    public boolean isGenericConflict(String oracleHomePath, OneOffEntry[] ckList,
                                     PatchAction[] patchActions, String[] filesThatConflict)
        throws GenericConflictException
    {
        if (ckList == null || patchActions == null || hasNull(ckList))
            throw new GenericConflictException("ConflictHandler::isGenericConflict() gets a null patch or action list");
        if (!checkGenericConflict)
            return false;
        StringBuffer files = new StringBuffer();
        for (PatchAction action : patchActions) {
            // Actions that cannot detect conflicts, or decline for this Oracle Home, add nothing.
            if (!(action instanceof ConflictDetectable))
                continue;
            ConflictDetectable cd = (ConflictDetectable) action;
            if (!cd.conflictDetectable(oracleHomePath))
                continue;
            String conflict = cd.checkConflict(oracleHomePath, ckList);
            if (conflict == null || conflict.length() == 0)
                continue;
            files.append(conflict);
            // Entries from checkCommonConflict already end in ",". The comma is added only when
            // missing, so entries stay separated by one comma.
            if (!conflict.endsWith(","))
                files.append(",");
        }
        if (files.length() == 0)
            return false;
        setOut(filesThatConflict, files.toString());
        return true;
    }

    /**
     * True when every file touched by the given patch is also touched by one of the actions.
     */
    public boolean isFileSuperset(OneOffEntry oneOff, PatchAction[] patchActions)
    {
        // Uses the Oracle Home of the environment, not a parameter; oneOff must not be null.
        String oracleHomePath = OPatchEnv.getOracleHome();
        PatchAction[] oldActions = oneOff.getPatchActions();
        // A missing action list on either side answers false. An old patch with no
        // conflict-detecting action answers true, since nothing needs covering.
        if (oldActions == null || patchActions == null)
            return false;
        for (PatchAction oldAction : oldActions) {
            if (!(oldAction instanceof ConflictDetectable))
                continue;
            String[] oldFiles = ((ConflictDetectable) oldAction).filesTouched(oracleHomePath);
            boolean covered = false;
            for (int i = 0; i < patchActions.length && !covered; i++) {
                // Uses the prefix rule of compareFilesForConflict, so an archive and any one of
                // its members cover each other.
                if (patchActions[i] instanceof ConflictDetectable)
                    covered = compareFilesForConflict(oldFiles,
                        ((ConflictDetectable) patchActions[i]).filesTouched(oracleHomePath));
            }
            if (!covered) {
                OLogger.debug(new StringBuffer("ConflictHandler::isFileSuperset() ")
                              .append(Arrays.toString(oldFiles)).append(" of patch ")
                              .append(oneOff.getID()).append(" is not covered"));
                return false;
            }
        }
        return true;
    }

    /**
     * The install ID of the installed component named like the patch component, preferring one of
     * the same version; null when none has that name.
     */
    public OiiiCompInstallID getComponentInstallID(InstalledComponent[] installedComponents,
                                                   PatchComponent patchComponent)
    {
        InstalledComponent byName = null;
        // installedComponents must not be null; null entries are skipped. An exact version match
        // returns at once, otherwise the first match by name is kept.
        for (InstalledComponent ic : installedComponents) {
            if (ic == null || !patchComponent.getName().equals(ic.getID()))
                continue;
            if (patchComponent.getVersion() != null
                && patchComponent.getVersion().equals(ic.getVersion()))
                return ic.getCompInstallID();
            if (byName == null)
                byName = ic;
        }
        return byName == null ? null : byName.getCompInstallID();
    }

    /**
     * Compares the files touched by the action with those of every conflict-detecting action of
     * the given patches. Returns the conflicting files as "file:member," entries, or "" if none.
     */
    public static String checkCommonConflict(String oracleHomePath, OneOffEntry[] oneoffs,
                                             ConflictDetectable action) throws RuntimeException
    {
        String[] files = action.filesTouched(oracleHomePath);
        Set<String> conflicts = new LinkedHashSet<String>();
        for (OneOffEntry oneoff : oneoffs) {
            // A patch without actions adds nothing; oneoffs and its entries must not be null.
            PatchAction[] actions = oneoff.getPatchActions();
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (!(actions[i] instanceof ConflictDetectable))
                    continue;
                String[] other = ((ConflictDetectable) actions[i]).filesTouched(oracleHomePath);
                if (compareFilesForConflict(files, other)) {
                    // The entry keeps only the parts both names have. {"lib.a", "x.o"} against
                    // {"lib.a"} gives "lib.a", and against {"lib.a", "x.o"} gives "lib.a:x.o".
                    int n = Math.min(files.length, other.length);
                    String entry = String.join(":", Arrays.asList(files).subList(0, n));
                    // A file touched by several patches is listed once, in the order first found.
                    conflicts.add(entry);
                    OLogger.debug(new StringBuffer("ConflictHandler::checkCommonConflict() \"")
                                  .append(entry).append("\" is also touched by patch ")
                                  .append(oneoff.getID()));
                }
            }
        }
        StringBuffer buff = new StringBuffer();
        for (String entry : conflicts)
            buff.append(entry).append(",");
        return buff.toString();
    }

    /**
     * Each array names one file as a path, optionally followed by a member inside it (an archive
     * and its object). Two such names conflict when they agree on every part both have, so a whole
     * archive conflicts with any of its members but two different members do not.
     */
    public static boolean compareFilesForConflict(String[] files1, String[] files2)
    {
        // Null or empty names never conflict.
        if (files1 == null || files2 == null || files1.length == 0 || files2.length == 0)
            return false;
        int n = Math.min(files1.length, files2.length);
        for (int i = 0; i < n; i++) {
            // {"lib.a", "x.o"} matches {"lib.a"} and {"lib.a", "x.o"} but not {"lib.a", "y.o"}. A
            // null part in files1 never matches.
            if (files1[i] == null || !files1[i].equals(files2[i]))
                return false;
        }
        return true;
    }

    private static boolean hasNull(OneOffEntry[] list)
    {
        for (OneOffEntry e : list) {
            if (e == null)
                return true;
        }
        return false;
    }

    private static Set<String> getBugs(OneOffEntry[] list)
    {
        Set<String> bugs = new LinkedHashSet<String>();
        for (OneOffEntry e : list) {
            // A patch with no bug list adds nothing. Repeated bugs are kept once, in first-seen
            // order.
            String[] b = e.getBugIDsFixed();
            if (b != null)
                bugs.addAll(Arrays.asList(b));
        }
        return bugs;
    }

    private static String joinBugs(Set<String> bugs)
    {
        StringBuffer buff = new StringBuffer();
        // Every bug, the last included, is followed by ", ", so {1, 2} gives "1, 2, ".
        for (String bug : bugs)
            buff.append(bug).append(", ");
        return buff.toString();
    }

    private static void setOut(String[] out, String value)
    {
        // With no out slot the result is dropped, and the caller still gets true.
        if (out != null && out.length > 0)
            out[0] = value;
    }
}
