package oracle.opatch;

import java.io.File;

import oracle.opatch.ipm.IPMUtil;

/**
 * The decisions OPatch takes from its options and the home's patching model: what a listing
 * prints, whether a step may write, how conflicts and errors are handled.
 */
public class Rules
{
    /** Number of actions above which backing up is announced as slow. */
    static final int BACKUP_DELAY_ACTIONS = 1000;

    /** Order in which the nodes of a RAC home are patched. */
    public enum RacPatchOrder
    {
        /**
         * LOCAL patches only this node. ALL_NODE takes every node down at once. ROLLING does one
         * remote node at a time. MIN_DOWNTIME does half the remote nodes with the local node, then
         * the rest.
         */
        LOCAL, ALL_NODE, ROLLING, MIN_DOWNTIME
    }

    /**
     * Precedence runs local, then minDowntime, then allNode. ROLLING results only when rolling is
     * set and neither minDowntime nor allNode is. For example, rolling and allNode together give
     * ALL_NODE. A null racType always gives LOCAL.
     */
    public static RacPatchOrder getRacPatchOrder(Rac.RacType racType, boolean local,
                                                 boolean rolling, boolean minDowntime,
                                                 boolean allNode, boolean silent)
    {
        if (local || racType == null)
            return RacPatchOrder.LOCAL;
        if (minDowntime)
            return RacPatchOrder.MIN_DOWNTIME;
        if (allNode || !rolling)
            return RacPatchOrder.ALL_NODE;
        return RacPatchOrder.ROLLING;
    }

    private static boolean isSnowballHome(String oracleHomePath)
    {
        return PatchingModel.returnModelCode(oracleHomePath) == 2;
    }

    // ---- lsinventory: what to print ----

    public static boolean printHomes(boolean all, boolean xml, boolean match, boolean patch,
                                     boolean detail)
    {
        // The homes are listed only with all, and never in XML output.
        return all && !xml;
    }

    public static boolean printTopLevelProducts(boolean all, boolean xml, boolean match,
                                                boolean patch, boolean detail)
    {
        // The default listing. Any of match, patch or detail replaces it.
        return !xml && !match && !patch && !detail;
    }

    public static boolean printAllProducts(boolean all, boolean xml, boolean match,
                                           boolean patch, boolean detail)
    {
        // detail lists all products instead of only the top-level ones.
        return !xml && !match && !patch && detail;
    }

    public static boolean printMatchedProducts(boolean all, boolean xml, boolean match,
                                               boolean patch, boolean detail)
    {
        return !xml && match;
    }

    public static boolean printOneOffs(boolean all, boolean xml, boolean match, boolean patch,
                                       boolean detail, boolean bugsFixed, boolean trans)
    {
        // bugsFixed and trans switch to their own listings, so the one-offs are not also printed.
        return !xml && !match && !bugsFixed && !trans;
    }

    public static boolean printDetails(boolean all, boolean xml, boolean match, boolean patch,
                                       boolean detail, boolean bugsFixed, boolean trans)
    {
        // Details are printed only along with the one-offs.
        return printOneOffs(all, xml, match, patch, detail, bugsFixed, trans) && detail;
    }

    public static boolean printByBugsFixed(boolean all, boolean xml, boolean match,
                                           boolean patch, boolean detail, boolean bugsFixed)
    {
        return !xml && !match && bugsFixed;
    }

    public static boolean printLangPatch(boolean all, boolean xml, boolean match, boolean patch,
                                         boolean detail, boolean trans)
    {
        return !xml && !match && trans;
    }

    // ---- lspatches: what to do ----

    public static boolean shouldVerifyPatchExist(boolean id, boolean loc, boolean required,
                                                 boolean bugs, boolean verify, boolean queryFile)
    {
        // Verifying an installed patch needs id and verify, and must not be combined with a
        // location or a query file.
        return id && verify && !loc && !queryFile;
    }

    public static boolean printInstalledPatchInfo(boolean id, boolean loc, boolean required,
                                                  boolean bugs, boolean verify, boolean queryFile)
    {
        // loc switches to staged patches. verify and queryFile suppress both listings.
        return !loc && !verify && !queryFile;
    }

    public static boolean printStagedPatchInfo(boolean id, boolean loc, boolean required,
                                               boolean bugs, boolean verify, boolean queryFile)
    {
        return loc && !verify && !queryFile;
    }

    public static boolean shouldQueryFile(boolean id, boolean loc, boolean required,
                                          boolean bugs, boolean verify, boolean queryFile)
    {
        // The other options do not affect this decision.
        return queryFile;
    }

    public static boolean verifyStagedPatch(boolean id, boolean loc, boolean required,
                                            boolean bugs, boolean verify, boolean queryFile)
    {
        return loc && verify && !queryFile;
    }

    // ---- whether a step may read or write ----

    public static boolean OUIRead_continue()
    {
        // Reading is allowed in every mode, including report.
        return true;
    }

    /** Nothing is written to the inventory when only reporting. */
    public static boolean OUIWrite_continue()
    {
        return !OPatchEnv.isReport();
    }

    /** Nothing is written to the file system when only reporting. */
    public static boolean SystemWrite_continue()
    {
        return !OPatchEnv.isReport();
    }

    // ---- conflicts and patching model ----

    /** In a snowball home patches are cumulative, so their overlaps are no errors. */
    public static boolean shouldErrorOnConflict(OneOffEntry incoming, OneOffEntry installed,
                                                String oracleHomePath)
    {
        // The two entries do not affect the result; only the home's patching model does.
        return !isSnowballHome(oracleHomePath);
    }

    public static boolean shouldErrorOnConflictAmongPatches(OneOffEntry first,
                                                            OneOffEntry second,
                                                            String oracleHomePath)
    {
        return !isSnowballHome(oracleHomePath);
    }

    public static boolean shouldMergedOneOffsInHand(String oracleHomePath)
    {
        return !isSnowballHome(oracleHomePath);
    }

    public static boolean shouldPromptInCaseOfConflict(String oracleHomePath)
    {
        return !isSnowballHome(oracleHomePath);
    }

    public static boolean shouldSwitchONAutoRollback(String oracleHomePath)
    {
        // In a snowball home, auto-rollback is on only when rolling back subsets is enabled.
        return !isSnowballHome(oracleHomePath) || OPatchEnv.isAutoRollbackSubsets();
    }

    public static boolean shouldErrorOnBugSuperset()
    {
        // A bug superset is an error only when that option is set.
        return OPatchEnv.isNoBugSuperset();
    }

    // ---- errors and prompts ----

    public static boolean shouldIgnoreErrorToContinue()
    {
        return OPatchEnv.isForce();
    }

    public static boolean shouldContinueInCaseOfPrePostError(String question)
    {
        // force answers yes without asking. Otherwise the default answer is no.
        if (OPatchEnv.isForce())
            return true;
        return OPatchEnv.proceedWithOperationDefaultNo(question);
    }

    /** False when force and silent are both given: the extra choice is then taken unasked. */
    public static boolean shouldCreateProductByForceSilent()
    {
        return !(OPatchEnv.isForce() && OPatchEnv.isSilent());
    }

    /** False in silent mode, where nobody can be asked. */
    public static boolean shouldCreateProductBySilent()
    {
        return !OPatchEnv.isSilent();
    }

    public static boolean shouldTryToErrorOutOnRunSql()
    {
        return !OPatchEnv.isRunSql();
    }

    // ---- other decisions ----

    /**
     * A patch is read from the inventory of the home being patched unless a patch location was
     * given and that home does not hold the patch.
     */
    public static boolean shouldReadPatchFromInv(String oracleHomePath, String patchID)
    {
        String loc = OPatchEnv.getPatchloc();
        // With no patch location, the patch always comes from the inventory. Otherwise the
        // inventory is used only when the home holds that patch's one-off directory.
        return loc == null || loc.equals("")
            || new File(IPMUtil.getOneoffsLocation(oracleHomePath, patchID)).isDirectory();
    }

    /** Checksums of installed patches are only needed to show or verify them. */
    public static boolean shouldSkipLoadChecksumXmlForOHPatches()
    {
        return !OPatchEnv.isPatchChecksum() && !OPatchEnv.isLsp_Verified();
    }

    public static boolean shouldDoMiddlewareHomeOCM()
    {
        return OPatchFmwEnv.isUserSpecifiedMWH();
    }

    public static boolean isMkPatchRequired()
    {
        // make is not run on Windows.
        return !OPatchEnv.isWindows();
    }

    public static boolean shouldSearchOrInvokeFuser(String[] executables)
    {
        // A null or empty executable list, or OPATCH_NO_FUSER, means fuser is not used.
        return executables != null && executables.length > 0 && !OPatchEnv.isOPATCH_NO_FUSER();
    }

    public static boolean shouldWarnAboutBackupForRestoreDelay(int nActions)
    {
        // Strictly greater, so 1000 actions give no warning and 1001 do.
        return nActions > BACKUP_DELAY_ACTIONS;
    }

    public static boolean shouldWarnAboutBackupForRollbackDelay(int nActions)
    {
        return nActions > BACKUP_DELAY_ACTIONS;
    }

    /** Remote nodes need a relink when the patch has make commands and relinking is on. */
    public static boolean shouldWarnAboutRemoteRelink(String oracleHomePath, PatchObject patchObject)
    {
        // With nolink nothing is relinked, so there is no warning.
        if (OPatchEnv.isNolink())
            return false;
        String cmds = patchObject.getListOfMakeCmdsOnRemoteNodes(oracleHomePath);
        // A null or whitespace-only command list means no remote relink.
        return cmds != null && !cmds.trim().equals("");
    }

    /** A middleware patch can be automated when it ships an automation file. */
    public static boolean isAutomatable(PatchObject patchObject)
    {
        String loc = patchObject.getPatchLocation();
        // A null location gives false. The automation file must be a regular file, not a
        // directory.
        return loc != null
            && new File(PatchObject.getAutomationFilePath(loc)).isFile();
    }

    public String toString()
    {
        return "Rules: report=" + OPatchEnv.isReport() + ", force=" + OPatchEnv.isForce()
            + ", silent=" + OPatchEnv.isSilent();
    }
}
