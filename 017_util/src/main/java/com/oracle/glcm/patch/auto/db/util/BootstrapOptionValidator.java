/*
 * validateOptions builds the supported options from the common set plus either the rollback or the
 * apply set. It adds the sharded set when -sdb or -dg is present, or the -sidbonly set otherwise.
 * It then removes the out-of-place options for a grid version before 12.2. Finally it collects
 * every argument after the command that starts with '-' and is not supported. All invalid options
 * are reported together in one published-message exception, so the user sees the full list at
 * once.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Checks the options of an apply or rollback that BootstrapHandler bootstraps: each option must
 * be one of the command's; the sharded options come with -sdb/-dg (or -sidbonly), and the
 * out-of-place options only for a grid version of 12.2 or later.
 */
public class BootstrapOptionValidator {

    private static final Logger _logger = Logger.getLogger(BootstrapOptionValidator.class.getName());

    private static final List<String> COMMON_OPTIONS = Arrays.asList("-oh", "-log", "-logLevel", "-analyze",
            "-invPtrLoc", "-wallet", "-walletPassword", "-shardremote", "-nonrolling", "-rolling", "-generatesteps",
            "-norestart", "-database", "-systemsnapshotfilepath", "-phBaseDir", "-parentid", "-family",
            "-sshuserequivalence", "-sshaccesskey", "-inplace", "-help", "-deployonly", "-report-analyze-failure",
            "-outofplace", "-switch-clone", "-silent", "-port", "-sidb", "-sid", "-customLogDir", "-customConfigDir");

    private static final List<String> APPLY_OPTIONS = Arrays.asList("-ocmrf", "-force_conflict", "-prepare-clone");

    private static final List<String> ROLLBACK_OPTIONS = Arrays.asList("-id");

    private static final List<String> SDB_OPTIONS = Arrays.asList("-sdb", "-dg", "-host", "-service", "-topology",
            "-shardgroup", "-shardspace");

    private static final List<String> SIDB_ONLY_OPTIONS = Arrays.asList("-sidbonly", "-topology");

    private static final List<String> OOP_OPTIONS = Arrays.asList("-inplace", "-outofplace", "-prepare-clone",
            "-switch-clone", "-silent");

    public void validateOptions(List<String> mainArgList, String gridVersion) throws OPatchAutoException {
        // The list must hold the command first; surrounding double quotes are stripped, so a
        // quoted "rollback" still matches.
        String command = mainArgList.get(0).replaceAll("^\"|\"$", "");
        List<String> supported = new ArrayList<String>(COMMON_OPTIONS);
        // Any command other than rollback gets the apply options.
        supported.addAll("rollback".equals(command) ? ROLLBACK_OPTIONS : APPLY_OPTIONS);
        // -sdb or -dg takes precedence; -sidbonly alone adds only its own set, so -topology is
        // allowed with either.
        if (mainArgList.contains("-sdb") || mainArgList.contains("-dg")) {
            supported.addAll(SDB_OPTIONS);
        } else if (mainArgList.contains("-sidbonly")) {
            supported.addAll(SIDB_ONLY_OPTIONS);
        }
        // A null or empty grid version keeps the out-of-place options; 12.1.0.2.0 removes them, so
        // -outofplace is rejected, while 12.2.0.1.0 keeps them.
        if (!StringUtil.isNullOrEmpty(gridVersion) && !BootstrapHelper.isVersionEqualOrlater(gridVersion, "12.2.0.0.0")) {
            // Disable options for database 12c Release 1 (12.1)
            supported.removeAll(OOP_OPTIONS);
        }
        List<String> invalidOptions = new ArrayList<String>();
        // Option values pass only because they do not start with '-'; a value that begins with '-'
        // is checked as an option.
        for (int i = 1; i < mainArgList.size(); i++) {
            String arg = mainArgList.get(i).replaceAll("^\"|\"$", "");
            if (arg.startsWith("-") && !supported.contains(arg)) {
                invalidOptions.add(arg);
            }
        }
        if (!invalidOptions.isEmpty()) {
            _logger.info("Invalid arguments: " + invalidOptions);
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72053),
                    new Object[] { invalidOptions.toString() }), new Object[0]);
        }
    }
}
