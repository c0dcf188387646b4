/*
 * Resolves which patches a prereq command checks, runs one check through PrereqAPI, prints its
 * outcome and fails the command when needed. The option methods phbasedir and phbasefile store
 * locations in static fields, so they must run before a check; unsetPatchHome clears them.
 * getPatchLocations reads those fields, or else OPatchEnv.getPatchloc(), and getPatchObjects turns
 * the locations into PatchObjects, expanding a composite into its sub-patches. run executes a
 * check, turns any exception into a result and prints one line; runEach does this once per patch.
 * end then throws a RuntimeException if any result is FAILED or NOT_EXECUTED.
 */
package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * The "prereq" command: runs one prerequisite check on the patches given by -ph, -phBaseDir or
 * -phBaseFile and prints its outcome. Each public method named in lower case is a check the
 * command accepts; the "...AndPrint" methods run a check for the apply flow, on the given patch
 * objects or, when these are null, on the patches given to this session.
 */
public class PQSession
{
    /**
     * Set by phbasedir and read by getPatchLocations, where it takes priority over patchBaseFile.
     * Being static, it keeps its value across checks until unsetPatchHome resets it.
     */
    private static String patchBaseDir = "";

    /**
     * Set by phbasefile; getPatchLocations reads it only when no base directory has been given.
     */
    private static String patchBaseFile = "";

    /**
     * Instances exist only so argumentError has an object to pass to OPatchACL.
     */
    private PQSession()
    {
    }

    /** One prerequisite check, as run by the methods below. */
    private interface Check
    {
        /**
         * Any exception thrown here reaches run, which turns it into a result instead of letting
         * it escape.
         */
        PrereqResult run() throws Exception;
    }

    /** One prerequisite check on a single patch. */
    private interface PatchCheck
    {
        /**
         * Used by runEach, which calls it once for each patch.
         */
        PrereqResult run(PatchObject po) throws Exception;
    }

    // ---------------------------------------------------------------- options

    /**
     * Thrown if a sub-method is referenced with unknown option.
     */
    public static void defaultOption(String oracleHomePath)
    {
        throw new RuntimeException("Unknown prereq check on Oracle Home \"" + oracleHomePath + "\"");
    }

    /**
     * Used if a check has default (arbitrary) arguments.
     */
    public static void defaultArgument(String arg)
    {
        OLogger.log(OLogger.FINE, "PQSession::defaultArgument(), arg = " + arg);
    }

    /**
     * A directory holding the patches to check, or itself a patch.
     */
    public static void phbasedir(String arg)
    {
        // Only existence is tested, so a file passes as well; getPatchLocations later decides
        // whether the path is a patch or a directory of patches.
        if (Files.exists(WrapperFactory.getNioServiceWrapper().getPath(arg))) {
            patchBaseDir = arg;
        } else {
            // On failure the stored directory keeps its earlier value and the error is recorded
            // through argumentError.
            OLogger.println("The argument \"" + arg + "\" does not exists.\n");
            argumentError("Patch base location is not valid.");
        }
    }

    /**
     * A file listing the patches to check, one location a line.
     */
    public static void phbasefile(String arg)
    {
        Path f = WrapperFactory.getNioServiceWrapper().getPath(arg);
        // Existence and readability are both tested so that getPatchLocations can later open the
        // file as a reader.
        if (Files.exists(f) && Files.isReadable(f)) {
            patchBaseFile = arg;
        } else {
            OLogger.println("The argument \"" + arg + "\" does not exists or is not readable.\n");
            argumentError("Patch base file is not valid.");
        }
    }

    /**
     * Forgets the patches given so far, so that the context can give new ones.
     */
    public static void unsetPatchHome(OPatchContext caller)
    {
        // With both fields reset, getPatchLocations falls back to the -ph location from OPatchEnv.
        patchBaseDir = "";
        patchBaseFile = "";
    }

    private static void argumentError(String msg)
    {
        // An IllegalAccessException from OPatchACL is dropped, so the option method returns
        // normally either way.
        try {
            OPatchACL.setArgumentError(new PQSession(), msg);
        } catch (IllegalAccessException e) {
        }
    }

    // ---------------------------------------------------------------- patch locations

    public static boolean isComposite(String patchLocation)
    {
        return OUSession.isComposite(patchLocation);
    }

    /**
     * A patch location holds entries named "etc" and "files", or is an engineered system patch.
     */
    public static boolean isValidPatchLoc(String loc)
    {
        // The engineered system test comes first, so such a patch is accepted without the
        // directory scan below.
        if (OPatchSessionHelper.checkIsEsysPatch(loc))
            return true;
        Path dir = WrapperFactory.getNioServiceWrapper().getPath(loc);
        if (!Files.isDirectory(dir))
            return false;
        boolean hasEtc = false;
        boolean hasFiles = false;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                String name = entry.getFileName().toString();
                // A substring test, so any entry whose name contains "etc" or "files" counts, for
                // example "myfiles" as well as "files".
                hasEtc |= name.indexOf("etc") != -1;
                hasFiles |= name.indexOf("files") != -1;
            }
        } catch (IOException e) {
            // An IOException while listing is only logged; the flags set before it decide the
            // answer.
            OLogger.debug(e.getMessage());
        }
        return hasEtc && hasFiles;
    }

    /**
     * True for a patch stored in a composite patch.
     */
    public static boolean isCompositeSubPatch(String patchLocation)
    {
        Path parent = WrapperFactory.getNioServiceWrapper().getPath(patchLocation).getParent();
        // For "/p/comp/123" this asks whether "/p/comp" is composite; a path with no parent, such
        // as a root, gives false.
        return parent != null && isComposite(parent.toString());
    }

    /**
     * The single composite among the locations, or null when there is none; more than one is an
     * error.
     */
    public static String allowOnlyOneComposite(String[] patchLocs)
    {
        // A null answer means no composite was found among the locations.
        String compositeLocs = OUSession.findCompositePatchLocations(patchLocs);
        if (compositeLocs == null)
            return null;
        // The first character is skipped and the rest split on line ends, so "\n/a\n/b" gives two
        // locations and the error below.
        String[] locs = compositeLocs.substring(1).split("\n");
        if (locs.length > 1)
            throw new RuntimeException("Only one composite patch can be checked at a time. "
                                       + "The composite patches given are:" + compositeLocs);
        // Exactly one composite was found; its location is returned.
        return locs[0];
    }

    /**
     * The sub-patches of the composite patch at the location.
     */
    public static OneOffEntry[] getSubPatches(String compositeLoc, String oracleHomePath)
    {
        return toOneOffs(oracleHomePath, CompositePatchObject.getCompositeSubPatches(compositeLoc));
    }

    /**
     * The sub-patches of one composite as the list the conflict checks take: the sub-patches of
     * the composite of the first one, each once, in their given order.
     */
    public static OneOffEntry[] createCombinedComposite(OneOffEntry[] subPatches)
    {
        List<OneOffEntry> combined = new ArrayList<OneOffEntry>();
        List<String> ids = new ArrayList<String>();
        // With sub-patches A(X), B(X), A(X), C(Y), where X and Y are constituent active fields,
        // the second A is dropped as a repeated ID and C as differing from A's field, leaving A,
        // B.
        for (OneOffEntry sub : subPatches) {
            if (ids.contains(sub.getID()) || !sub.getIsComposite()
                || !sub.getConstituentActiveField().equals(subPatches[0].getConstituentActiveField()))
                continue;
            ids.add(sub.getID());
            combined.add(sub);
        }
        return combined.toArray(new OneOffEntry[combined.size()]);
    }

    /**
     * The patch locations given to the session: the entries of -phBaseDir (or the directory when
     * it is a patch), the lines of -phBaseFile, or else the -ph location. Composite patches are
     * kept as one location.
     */
    private static String[] getPatchLocations() throws IOException
    {
        // A base directory wins over a base file, and both win over the -ph location.
        if (!patchBaseDir.equals("")) {
            // The directory itself is one patch or one composite patch, so its entries are not
            // listed.
            if (isValidPatchLoc(patchBaseDir) || isComposite(patchBaseDir))
                return new String[] { patchBaseDir };
            List<String> locs = new ArrayList<String>();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(
                     WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir))) {
                for (Path entry : entries) {
                    // Plain files in the base directory are not taken as patches.
                    if (Files.isDirectory(entry))
                        locs.add(entry.toString());
                }
            }
            String[] sorted = locs.toArray(new String[locs.size()]);
            // Sorting makes the order of the patches independent of the order the directory
            // listing returns.
            Arrays.sort(sorted);
            // Called only for its exception when two composites are given; the location it returns
            // is not needed here.
            allowOnlyOneComposite(sorted);
            return sorted;
        }
        if (!patchBaseFile.equals("")) {
            try (BufferedReader br = Files.newBufferedReader(
                     WrapperFactory.getNioServiceWrapper().getPath(patchBaseFile), Charset.forName("UTF-8"))) {
                // The lines are parsed by OPatchChecks; the reader is closed by the try block even
                // if parsing or the composite test throws.
                String[] locs = OPatchChecks.parseBaseFile(br);
                allowOnlyOneComposite(locs);
                return locs;
            }
        }
        String loc = OPatchEnv.getPatchloc();
        // With no location at all the array is empty, so the per-patch checks produce no results
        // and end lets the command pass.
        return (loc == null || loc.equals("")) ? new String[0] : new String[] { loc };
    }

    /**
     * The given patch objects, or those of the session's patch locations, with a composite
     * patch standing for its sub-patches.
     */
    private static PatchObject[] getPatchObjects(List patchObjects) throws Exception
    {
        // Patch objects given by the caller win and the session's locations are not read; every
        // element must be a PatchObject, or toArray throws ArrayStoreException.
        if (patchObjects != null)
            return (PatchObject[]) patchObjects.toArray(new PatchObject[patchObjects.size()]);
        List<PatchObject> pos = new ArrayList<PatchObject>();
        for (String loc : getPatchLocations()) {
            // A composite adds one PatchObject per sub-patch, so checks see its sub-patches rather
            // than the composite itself.
            if (isComposite(loc))
                pos.addAll(Arrays.asList(CompositePatchObject.getCompositeSubPatches(loc)));
            else
                pos.add(PatchObject.getInstance(loc));
        }
        return pos.toArray(new PatchObject[pos.size()]);
    }

    private static OneOffEntry[] toOneOffs(String oracleHomePath, PatchObject[] pos)
    {
        OneOffEntry[] oneOffs = new OneOffEntry[pos.length];
        // Each entry keeps the index of its PatchObject, so callers can pair the two arrays by
        // position.
        for (int i = 0; i < pos.length; i++)
            oneOffs[i] = pos[i].toOneOffEntry(oracleHomePath);
        return oneOffs;
    }

    private static OneOffEntry[] getOneOffs(String oracleHomePath, List patchObjects) throws Exception
    {
        return toOneOffs(oracleHomePath, getPatchObjects(patchObjects));
    }

    // ---------------------------------------------------------------- running and printing

    /**
     * Runs the check and prints its outcome; an exception gives a not executed result.
     */
    private static PrereqResult run(String name, Check check)
    {
        PrereqResult res;
        try {
            // An exception from the check, including one from getPatchObjects inside it, is caught
            // below.
            res = check.run();
        } catch (ExitOPatchException e) {
            // a check that stops the patching (e.g. an identical patch is installed) fails here
            res = PrereqResult.getPrereqResult(PrereqResult.ExecuteStatus.FAILED, e.getMessage());
        } catch (Exception e) {
            // Unlike the case above, other exceptions are logged with their stack trace and give
            // NOT_EXECUTED, which end treats as a failure too.
            OLogger.printStackTrace(e);
            res = PrereqResult.getPrereqResult(PrereqResult.ExecuteStatus.NOT_EXECUTED, e.getMessage());
        }
        StringBuffer buff = new StringBuffer("Prerequisite check \"").append(name).append("\"");
        // Any status other than FAILED or NOT_EXECUTED is printed as passed.
        if (res.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff.append(" failed.").append(res.toString());
        } else if (res.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            buff.append(" was not executed.").append(res.toString());
        } else {
            buff.append(" passed.");
        }
        // The outcome is printed here, so the "...AndPrint" methods need no printing of their own.
        OLogger.println(buff.toString());
        return res;
    }

    /**
     * Runs the check on each patch, one result a patch.
     */
    private static ArrayList runEach(String name, List patchObjects, PatchCheck check)
    {
        ArrayList results = new ArrayList();
        PatchObject[] pos;
        try {
            pos = getPatchObjects(patchObjects);
        } catch (Exception e) {
            // The lambda rethrows e, so the failure is classified and printed by run exactly as a
            // failed check would be; one result stands for all patches.
            results.add(run(name, () -> { throw e; }));
            return results;
        }
        for (PatchObject po : pos)
            results.add(run(name + "\" on patch \"" + po.getPatchID(), () -> check.run(po)));
        return results;
    }

    /**
     * Ends a prereq command: any result other than passed fails it.
     */
    private static void end(String name, List results)
    {
        // An empty list throws nothing, so a command with no results passes.
        for (Object res : results) {
            if (((PrereqResult) res).getResult() == PrereqResult.ExecuteStatus.FAILED
                || ((PrereqResult) res).getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                throw new RuntimeException("Prerequisite check \"" + name + "\" failed.");
        }
    }

    private static void end(String name, PrereqResult res)
    {
        // Wraps the single result so both overloads share one rule.
        end(name, Arrays.asList(res));
    }

    // ---------------------------------------------------------------- checks

    public static PrereqResult checkMinimumOpatchVersionAndPrint(final String oracleHomePath)
    {
        return run("CheckMinimumOPatchVersion",
                   () -> PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, getPatchObjects(null)));
    }

    public static PrereqResult checkPatchingModelAndPrint(final String oracleHomePath)
    {
        return run("CheckPatchingModel",
                   () -> PrereqAPI.checkPatchingModel(oracleHomePath, getPatchObjects(null)));
    }

    public static PrereqResult checkFusionAppsCompatibleAndPrint(final String oracleHomePath)
    {
        return run("CheckFusionAppsCompatible", () -> PrereqAPI.checkFusionAppsCompatible(oracleHomePath));
    }

    public static PrereqResult checkSystemSpaceAndPrint(final String oracleHomePath)
    {
        return run("CheckSystemSpace", () -> {
            PatchObject[] pos = getPatchObjects(null);
            // locs[i] is the location of pos[i], matching the one-off entry at the same index.
            String[] locs = new String[pos.length];
            for (int i = 0; i < pos.length; i++)
                locs[i] = pos[i].getPatchLocation();
            return PrereqAPI.checkSystemSpace(oracleHomePath, toOneOffs(oracleHomePath, pos), locs);
        });
    }

    public static ArrayList checkSystemCommandAvailableAndPrint(final String oracleHomePath)
    {
        return runEach("CheckSystemCommandAvailable", null,
                       po -> PrereqAPI.checkSystemCommandAvailable(oracleHomePath,
                           po.toOneOffEntry(oracleHomePath), po.getExecutables(oracleHomePath)));
    }

    public static ArrayList checkPatchApplicableOnCurrentPlatformAndPrint(final String oracleHomePath)
    {
        return runEach("CheckPatchApplicableOnCurrentPlatform", null,
                       po -> PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath,
                                                                             new PatchObject[] { po }));
    }

    public static ArrayList checkPatchApplyDependentsAndPrint(final String oracleHomePath)
    {
        ArrayList results = new ArrayList();
        // The one result is put in a list so this method returns the same type as the per-patch
        // methods.
        results.add(run("CheckPatchApplyDependents",
                        () -> PrereqAPI.checkPatchApplyDependents(oracleHomePath, getOneOffs(oracleHomePath, null))));
        return results;
    }

    public static ArrayList checkActiveFilesAndExecutablesAndPrint(final String oracleHomePath, List patchObjects)
    {
        return runEach("CheckActiveFilesAndExecutables", patchObjects,
                       po -> PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, po));
    }

    public static ArrayList checkApplicableAndPrint(final String oracleHomePath, List patchObjects)
    {
        return runEach("CheckApplicable", patchObjects,
                       po -> PrereqAPI.checkApplicable(oracleHomePath, new PatchObject[] { po }));
    }

    public static ArrayList checkPatchShipHomeAndPrint(List patchObjects)
    {
        return runEach("CheckPatchShipHome", patchObjects,
                       po -> PrereqAPI.checkPatchShipHome(new String[] { po.getPatchLocation() }));
    }

    public static PrereqResult checkCentralInventoryLocationAndPrint()
    {
        return run("CheckCentralInventoryLocation",
                   () -> PrereqAPI.checkCentralInventoryLocation(OPatchEnv.getCentralInvLoc()));
    }

    public static PrereqResult checkRequiredLibsAndPrint(final String oracleHomePath)
    {
        return run("CheckRequiredLibs",
                   () -> PrereqAPI.checkRequiredLibs(oracleHomePath, PrereqResource.reqdLibs));
    }

    public static PrereqResult checkConflictAgainstOHWithDetailAndPrint(final String oracleHomePath,
                                                                        final List patchObjects)
    {
        return run("CheckConflictAgainstOHWithDetail",
                   () -> PrereqAPI.checkConflictAgainstOHWithDetail(oracleHomePath,
                                                                    getOneOffs(oracleHomePath, patchObjects)));
    }

    public static PrereqResult checkConflictAmongPatchesAndPrint(final String oracleHomePath,
                                                                 final List patchObjects)
    {
        return run("CheckConflictAmongPatchesWithDetail",
                   () -> PrereqAPI.checkConflictAmongPatchesWithDetail(oracleHomePath,
                                                                       getOneOffs(oracleHomePath, patchObjects)));
    }

    public static PrereqResult checkForIdenticalPatchInOracleHomeAndPrint(final String oracleHomePath,
                                                                          final List patchObjects)
    {
        return run("CheckForIdenticalPatchInOracleHome",
                   () -> PrereqAPI.checkIdenticalPatch(oracleHomePath, new ArrayList(),
                                                       getOneOffs(oracleHomePath, patchObjects)));
    }

    public static PrereqResult checkForInputValuesAndPrint(final String oracleHomePath, final List patchObjects)
    {
        return run("CheckForInputValues",
                   () -> PrereqAPI.checkForInputValues(oracleHomePath, getOneOffs(oracleHomePath, patchObjects)));
    }

    public static PrereqResult checkIfRequiredDeleteActionExistAndPrint(final String oracleHomePath,
                                                                        final List patchObjects)
    {
        return run("CheckIfRequiredDeleteActionExist",
                   () -> PrereqAPI.checkIfRequiredDeleteActionExist(oracleHomePath, getPatchObjects(patchObjects)));
    }

    /**
     * The no-op check, failing when all (IF_ALL_NO_OPS), some but not all (IF_SOME_NO_OPS) or any
     * (IF_NONE_NO_OPS) of the patches have nothing to do on the Oracle Home.
     */
    public static PrereqResult checkForNooppatchesAndPrint(final String oracleHomePath,
                                                           final CheckNoOpPatchesOption option,
                                                           final List patchObjects)
    {
        return run("CheckNoOpPatches (" + option + ")", () -> {
            PatchObject[] pos = getPatchObjects(patchObjects);
            // Filled by checkNoOpPatches with the patches that have nothing to do.
            Vector noOps = new Vector();
            PrereqResult res = PrereqAPI.checkNoOpPatches(oracleHomePath, pos, noOps);
            // With no no-op patches, or with IF_NONE_NO_OPS, the result of checkNoOpPatches is
            // returned unchanged.
            if (noOps.isEmpty() || option == CheckNoOpPatchesOption.IF_NONE_NO_OPS)
                return res;
            // True when every patch is a no-op, e.g. 3 of 3; 1 of 3 gives false.
            boolean all = noOps.size() >= pos.length;
            // The result is kept when the case matches the option: all no-ops under IF_ALL_NO_OPS,
            // or some under IF_SOME_NO_OPS.
            if (all == (option == CheckNoOpPatchesOption.IF_ALL_NO_OPS))
                return res;
            // Otherwise it passes, with the details kept; e.g. 1 of 3 no-ops under IF_ALL_NO_OPS
            // passes here.
            return new PrereqResult(PrereqResult.ExecuteStatus.PASSED, res.getResultDetails());
        });
    }

    // ---------------------------------------------------------------- prereq commands

    public static void checkconflictagainstohwithdetail(String oracleHomePath)
    {
        end("CheckConflictAgainstOHWithDetail", checkConflictAgainstOHWithDetailAndPrint(oracleHomePath, null));
    }

    public static void checkconflictagainstoh(final String oracleHomePath)
    {
        end("CheckConflictAgainstOH", run("CheckConflictAgainstOH",
            () -> PrereqAPI.checkConflictAgainstOH(oracleHomePath, getOneOffs(oracleHomePath, null))));
    }

    public static void checkconflictamongpatcheswithdetail(String oracleHomePath)
    {
        end("CheckConflictAmongPatchesWithDetail", checkConflictAmongPatchesAndPrint(oracleHomePath, null));
    }

    public static void checkforidenticalpatchinoraclehome(String oracleHomePath)
    {
        end("CheckForIdenticalPatchInOracleHome",
            checkForIdenticalPatchInOracleHomeAndPrint(oracleHomePath, null));
    }

    public static void checkforinputvalues(String oracleHomePath)
    {
        end("CheckForInputValues", checkForInputValuesAndPrint(oracleHomePath, null));
    }

    public static void checkifrequireddeleteactionexist(String oracleHomePath)
    {
        end("CheckIfRequiredDeleteActionExist", checkIfRequiredDeleteActionExistAndPrint(oracleHomePath, null));
    }

    public static void checknooppatches(String oracleHomePath)
    {
        // IF_NONE_NO_OPS makes the result of checkNoOpPatches decide alone, as traced above.
        end("CheckNoOpPatches",
            checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_NONE_NO_OPS, null));
    }

    public static void checkminimumopatchversion(String oracleHomePath)
    {
        end("CheckMinimumOPatchVersion", checkMinimumOpatchVersionAndPrint(oracleHomePath));
    }

    public static void checkpatchingmodel(String oracleHomePath)
    {
        end("CheckPatchingModel", checkPatchingModelAndPrint(oracleHomePath));
    }

    public static void checkfusionappscompatible(String oracleHomePath)
    {
        end("CheckFusionAppsCompatible", checkFusionAppsCompatibleAndPrint(oracleHomePath));
    }

    public static void checksystemspace(String oracleHomePath)
    {
        end("CheckSystemSpace", checkSystemSpaceAndPrint(oracleHomePath));
    }

    public static void checksystemcommandavailable(String oracleHomePath)
    {
        end("CheckSystemCommandAvailable", checkSystemCommandAvailableAndPrint(oracleHomePath));
    }

    public static void checkpatchapplicableoncurrentplatform(String oracleHomePath)
    {
        end("CheckPatchApplicableOnCurrentPlatform", checkPatchApplicableOnCurrentPlatformAndPrint(oracleHomePath));
    }

    public static void checkpatchapplydependents(String oracleHomePath)
    {
        end("CheckPatchApplyDependents", checkPatchApplyDependentsAndPrint(oracleHomePath));
    }

    public static void checkactivefilesandexecutables(String oracleHomePath)
    {
        end("CheckActiveFilesAndExecutables", checkActiveFilesAndExecutablesAndPrint(oracleHomePath, null));
    }

    public static void checkapplicable(String oracleHomePath)
    {
        end("CheckApplicable", checkApplicableAndPrint(oracleHomePath, null));
    }

    public static void checkpatchshiphome(String oracleHomePath)
    {
        // Only the patch locations are checked, so the Oracle Home is not passed on.
        end("CheckPatchShipHome", checkPatchShipHomeAndPrint(null));
    }

    public static void checkcentralinventorylocation(String oracleHomePath)
    {
        end("CheckCentralInventoryLocation", checkCentralInventoryLocationAndPrint());
    }

    public static void checkcomponents(final String oracleHomePath)
    {
        // Each patch gets a new, empty Vector.
        end("CheckComponents", runEach("CheckComponents", null,
            po -> PrereqAPI.checkComponents(oracleHomePath, po, new Vector())));
    }

    /**
     * Whether the patches given by -id are installed in the Oracle Home.
     */
    public static void checkinstalledoneoffs(final String oracleHomePath)
    {
        // The patches come from the IDs the user supplied, not from the patch locations, and fresh
        // empty Vectors are passed each time.
        end("CheckInstalledOneOffs", run("CheckInstalledOneOffs",
            () -> PrereqAPI.checkInstalledOneOffs(oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                                                  new Vector(), new Vector())));
    }

    public static void checkrequiredlibs(String oracleHomePath)
    {
        end("CheckRequiredLibs", checkRequiredLibsAndPrint(oracleHomePath));
    }
}
