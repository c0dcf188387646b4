/*
 * Checks that database homes grouped together by a target filter all report the same OPatch
 * version. validate first skips generate-step runs, shard runs, single-home topologies and empty
 * groupings. Otherwise it runs "opatch version" in each home that needs a check. Local homes run
 * directly and at once. Remote hosts each get a queued thread that reports back through
 * notifyResult. The extracted output is stored per home, and each home's output is then compared
 * line by line with the output of the reference home chosen for its group. All outcomes go into
 * one shared MultipleValidationResult, and any failure recorded while collecting ends validation
 * before the comparison step.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.integration.PatchTargetFilter;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.utils.remote.IRemoteCommandResult;
import com.oracle.glcm.patch.auto.db.utils.remote.RemoteCommandExecutor;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class OPatchVersionValidator implements IValidator, IRemoteCommandResult {
    private static final String OPATCH_DEBUG = "OPATCH_DEBUG";
    private static final String VERSION = "version";
    private static final String OPATCH = "opatch";
    private static final String OPATCH_FOLDER = "OPatch";
    /**
     * Holds the extracted version line per home. It is written by the local loop and by
     * notifyResult on remote worker threads, which can run at the same time, hence a concurrent
     * map.
     */
    private Map<Home, String> opatchOutPutMap = new ConcurrentHashMap<>();
    /**
     * One collector shared by validate, the helper methods and the remote callbacks. Instance
     * fields are not reset, so results build up across calls on the same instance.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    private Logger logger = Logger.getLogger(OPatchVersionValidator.class.getName());
    /**
     * Holds one thread per remote host that has homes to check; they are started and joined only
     * in startRemoteExecution.
     */
    private List<Thread> remoteHandlers = new ArrayList<>();
    /**
     * Set from PatchTargetFilter.filter: each key identifies a group and maps to the homes in that
     * group. It is null until validate reaches the filter step, and isHomeNeedsToValidated and
     * findVersionOfHome both read it.
     */
    private Map<String, List<Home>> versionToHomeMap = null;
    /**
     * Stays null when no wallet location is given or the wallet cannot be opened. In that case
     * null is passed on when credentials are looked up.
     */
    private CredentialManager credManager;

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // GENERATE_STEP_OPTION must be present, because a null value fails when unboxed to
        // boolean. SHARD below may be absent, and then counts as false.
        boolean isGenerateStep = (boolean) params.get(ValidationParamKey.GENERATE_STEP_OPTION.ordinal());
        boolean isShard = false;
        if(params.get(ValidationParamKey.SHARD.ordinal()) != null){
            isShard = (boolean) params.get(ValidationParamKey.SHARD.ordinal());
        }

        if (isGenerateStep || isShard) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                    "Validation not required"));
            return multipleValidationResult;
        }

        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());

        // With exactly one home there is nothing to compare against. A null home set falls through
        // to the filter.
        if (topology.getHomes() != null && topology.getHomes().size() == 1) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                    "Validation not required"));
            return multipleValidationResult;
        }
        PatchTargetFilter patchTargetFilter = new PatchTargetFilter();

        versionToHomeMap = patchTargetFilter.filter(topology, configGraph);
        // An empty grouping means no home shares a group, so no version check is needed.
        if (versionToHomeMap.isEmpty()) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                    "Validation not required"));
            return multipleValidationResult;
        }
        // pwd is never assigned, so the wallet is opened with a null password.
        char[] pwd = null;
        String wallet = (String) params.get(ValidationParamKey.WALLET_LOC.ordinal());
        if (!StringUtil.isNullOrEmpty(wallet, true)) {
            credManager = new CredentialManager();
            logger.fine("Using wallet file from " + wallet);
            try {
                credManager.setWallet(new File(wallet), pwd);
            } catch (OPatchAutoException e) {
                // A wallet error is swallowed here; commands then run with credentials resolved
                // without a manager.
                credManager = null;
            }
        }

        Set<Host> hosts = topology.getHosts();
        Iterator<Host> itr = hosts.iterator();
        while (itr.hasNext()) {
            Host host = itr.next();
            // An OPatchAutoException from one host is logged, and the remaining hosts are still
            // checked.
            try {
                if (host.isRemote()) {
                    findOpatchVersionOnRemoteHost(host);
                } else {
                    findOpatchVersionOnLocalHost(host);
                }
            } catch (OPatchAutoException e) {
                logger.warning("OPatchAutoException: " + e.getMessage());
            }
        }

        // Must run after the host loop has queued the threads and before any reading of
        // opatchOutPutMap. Remote outputs and failures arrive through notifyResult while it runs.
        startRemoteExecution();
        // Any FAILED result, either from a local command or from a nonzero remote result, returns
        // before versions are compared.
        if (!multipleValidationResult.isEmpty()) {
            List<ValidationResult> resultList = multipleValidationResult.getValidationResultList();
            for (ValidationResult result : resultList) {
                if (result.getStatus() == ValidationStatus.FAILED) {
                    return multipleValidationResult;
                }
            }
        }
        // Maps each group key to the home whose output serves as the baseline. The home this tool
        // runs from is passed in, and it may be null.
        Map<String, Home> opatchReferenceHomeList = patchTargetFilter.findReferenceOpatchHome(versionToHomeMap,
                findCurrentOpatchHome(topology));
        verifyOpatchVersions(opatchReferenceHomeList);
        return multipleValidationResult;
    }

    /**
     * Starts every thread before joining any, so remote hosts run in parallel. An interrupted join
     * is only logged, and that host's output may then be missing.
     */
    private void startRemoteExecution() {
        for (Thread t : remoteHandlers) {
            t.start();
        }

        for (Thread t : remoteHandlers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                logger.warning("InterruptedException: " + e.getMessage());
            }
        }
    }

    /**
     * Adds one result in each case. It adds SUCCESS when no output was collected or no reference
     * homes exist, SUCCESS when every home matches, and otherwise one FAILED after reporting every
     * mismatching home.
     */
    private void verifyOpatchVersions(Map<String, Home> opatchReferenceHomeList) {
        if (opatchOutPutMap.isEmpty()) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                    "No target to verify"));
        } else {
            if (opatchReferenceHomeList.isEmpty()) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                        "No target to verify"));
                return;
            }
            Set<Home> homeList = opatchOutPutMap.keySet();
            List<Home> failedHomes = new ArrayList<>();
            String versionToCompare = null;
            for (Home home : homeList) {
                versionToCompare = findVersionToCompare(opatchReferenceHomeList, home);
                String opatchVersion = opatchOutPutMap.get(home);
                // Example: a reference of "OPatch Version: 12.2.0.1.21" against "OPatch Version:
                // 12.2.0.1.17" differs on the only line, so that home is added to failedHomes.
                if (!compareString(versionToCompare, opatchVersion)) {
                    logger.warning("OPatch Version Check failed for Home " + home.getLocation() + " on host "
                            + home.getHost().getHost());
                    failedHomes.add(home);
                }
            }
            if (failedHomes.isEmpty()) {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                        "All opatch version verified successfully"));
            } else {
                Reporting.report(OPatchAutoHelper.
                        getLocalizedString("OPatchVersionValidator.execution.failed"));
                for (Home home : failedHomes) {
                    Reporting.report("Host:" + home.getHost().getHost() + ", Home:" + home.getLocation() + "\n");
                }

                ValidationResult validationResult = new ValidationResult(ValidationStatus.FAILED,
                        DBValidationFailureReason.OPATCH_VERSION_CHECK_FAILED, "Different opatch version");
                multipleValidationResult.addValidationResult(validationResult);
            }
        }
    }

    /**
     * Goes from the home to its group key, then to the reference home for that key, then to that
     * home's stored output. It returns null when the home is in no group, and compareString treats
     * null as a match.
     */
    private String findVersionToCompare(Map<String, Home> opatchReferenceHomeList, Home home) {
        String versionToCompare = null;
        String homeVersion = findVersionOfHome(home);
        if (homeVersion != null) {
            Home referenceHome = opatchReferenceHomeList.get(homeVersion);
            versionToCompare = opatchOutPutMap.get(referenceHome);
        }
        logger.finest("Version to compare for home: " + home.getLocation() + " in host:" + home.getHost().getHost()
                + "=" + versionToCompare);
        return versionToCompare;
    }

    /**
     * Scans the groups in map order, and the first group containing the home wins. It returns null
     * when no group contains the home.
     */
    private String findVersionOfHome(Home home) {
        String homeVersion = null;
        Set<String> versionList = versionToHomeMap.keySet();
        for (String version : versionList) {
            List<Home> homeList = versionToHomeMap.get(version);
            if (homeList.contains(home)) {
                homeVersion = version;
                break;
            }
        }
        return homeVersion;
    }

    /**
     * Returns true when either side is null or empty. Otherwise both sides are split on runs of
     * CR/LF, so blank lines vanish: "a\r\n\r\nb" becomes [a, b]. The line counts must then be
     * equal and each pair of lines exactly equal, whitespace included.
     */
    private boolean compareString(String baseString, String stringToCompare) {
        boolean isSame = true;
        logger.finest("Base Version for comparing: " + baseString);
        logger.finest("Home OPatch Version: " + stringToCompare);
        // A missing version on either side is not treated as a mismatch
        if (!StringUtil.isNullOrEmpty(baseString) && !StringUtil.isNullOrEmpty(stringToCompare)) {
            String[] baseStringList = baseString.split("[\\r\\n]+");
            String[] stringListToCompare = stringToCompare.split("[\\r\\n]+");
            if (baseStringList.length == stringListToCompare.length) {
                for (int i = 0; i < baseStringList.length; i++) {
                    if (!baseStringList[i].equals(stringListToCompare[i])) {
                        isSame = false;
                        break;
                    }
                }
            } else {
                isSame = false;
            }
        }

        return isSame;
    }

    /**
     * Finds the topology home that matches the directory and short host name of the running tool.
     * If several homes match, the last one wins. It returns null when the home location cannot be
     * read or nothing matches.
     */
    private Home findCurrentOpatchHome(Topology topology) {
        Home currentOpatchHome = null;
        String currentHome = null;
        String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
        if (currentHostName != null && currentHostName.indexOf(".") != -1) {
            // Keeps only the part before the first dot, e.g. "hostA.domain" becomes "hostA", to
            // compare with topology host names.
            currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
        }
        try {
            currentHome = PatchPlanUtils.removeFileSeperatorAtEnd(OPatchAutoHelper.getOPatchAutoHome());
        } catch (OPatchAutoException e) {
            return currentOpatchHome;
        }
        Set<Home> homeList = topology.getHomes();
        for (Home tmp : homeList) {
            // Trailing separators are removed on both sides, so "/u01/db/" matches "/u01/db".
            if (PatchPlanUtils.removeFileSeperatorAtEnd(tmp.getLocation()).equals(currentHome)
                    && tmp.getHost().getHost().equals(currentHostName)) {
                currentOpatchHome = tmp;
            }
        }
        return currentOpatchHome;
    }

    /**
     * Nothing runs here. The commands for all eligible homes go into one map handled by a single
     * queued thread. A host with no homes, or with none needing a check, just adds SUCCESS "No
     * target to verify".
     */
    private void findOpatchVersionOnRemoteHost(Host host) {
        RemoteCommandExecutor remoteHandler = new RemoteCommandExecutor(host, this);
        Iterator<Home> itr = host.getHomes().iterator();
        Map<Home, String> commandList = new HashMap<Home, String>();
        if (itr.hasNext()) {
            while (itr.hasNext()) {
                Home home = itr.next();
                if (!isHomeNeedsToValidated(home)) {
                    continue;
                }
                logger.fine("checking opatch version for home: " + home.getLocation() + " in host:" + host.getHost());
                String command = getCommandToExecute(home);
                commandList.put(home, command);
            }
            if (!commandList.isEmpty()) {
                remoteHandler.setCommandToExecuteInHomes(commandList);
                remoteHandler.setEnvVariables(getEnvVariable());
                Thread t = new Thread(remoteHandler);
                remoteHandlers.add(t);
            } else {
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                        "No target to verify"));
            }
        } else {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationStatus.SUCCESS, null,
                    "No target to verify"));
        }

    }

    private String getCommandToExecute(Home home) {
        String ohPath = home.getLocation();
        // Example: "/u01/db" becomes "/u01/db/OPatch/opatch version". The separator comes from the
        // local JVM, even for remote hosts.
        String command = ohPath + File.separator + OPATCH_FOLDER + File.separator + OPATCH + " " + VERSION;
        return command;
    }

    /**
     * Runs each command at once and in order. The first failure records FAILED and skips the
     * remaining homes on this host, while other hosts are still visited.
     */
    private void findOpatchVersionOnLocalHost(Host host) {
        Iterator<Home> itr = host.getHomes().iterator();
        while (itr.hasNext()) {
            Home home = itr.next();
            if (!isHomeNeedsToValidated(home)) {
                continue;
            }
            logger.fine("checking opatch version for home: " + home.getLocation() + " in current host");
            GISystemCall.ExecReturn ret = executeCommand(host, home);
            if (!ret.isOK()) {
                Reporting.report(OPatchAutoHelper.getLocalizedString(
                        "OPatchVersionValidator.version.command.execution.failed", host.getHost(),
                        home.getLocation(), ret.getErrorMessage()));
                multipleValidationResult
                        .addValidationResult(new ValidationResult(ValidationStatus.FAILED,
                                DBValidationFailureReason.OPATCH_VERSION_COMMAND_EXECUTION_FAILED,
                                "Not able to retrieve version"));
                break;
            } else {
                logger.finest("OPatch version for home: " + home.getLocation() + ":" + ret.getNormalMessage());
                opatchOutPutMap.put(home, extractOPatchVersion(ret.getNormalMessage()));
            }
        }
    }

    /**
     * Returns the first line containing "OPatch Version:". If no line has it, the whole output is
     * returned, so the comparison still runs on the full text.
     */
    private String extractOPatchVersion(String output) {
        String[] lines = output.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf("OPatch Version:") != -1) {
                return lines[i];
            }
        }
        return output;
    }

    private GISystemCall.ExecReturn executeCommand(Host host, Home home) {
        String commandToExecute = getCommandToExecute(home);
        // Resolves the credential of the home owner, or of the current user, through the wallet
        // manager, which may be null.
        Credential credential = DBPatchingHelper.getOwnerOrCurrentUserCred(host.getHost(), home.getOwner(), credManager);
        GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, home.getOwner(), credential);
        return ret;
    }

    /**
     * Only remote commands receive OPATCH_DEBUG=false; the local path does not set it.
     */
    private Map<String, String> getEnvVariable() {
        Map<String, String> env = new HashMap<String, String>();
        env.put(OPATCH_DEBUG, "false");
        return env;
    }

    /**
     * Returns true only when the home belongs to a group of two or more homes. Single-home groups
     * have no peer to compare with, and homes outside every group are skipped.
     */
    private boolean isHomeNeedsToValidated(Home home) {
        boolean isRequired = false;
        Set<String> versionList = versionToHomeMap.keySet();
        for (String version : versionList) {
            List<Home> homeList = versionToHomeMap.get(version);
            logger.finest("home list size for version " + version + ":" + homeList.size());
            if (homeList.contains(home) && homeList.size() > 1) {
                isRequired = true;
                break;
            }
        }
        logger.fine("Is home needs to be validated: " + home.toString() + ","
                + home.getHost().toString() + "=" + isRequired);
        return isRequired;
    }

    @Override
    public void notifyResult(int resultID, String resultMsg, Host host, Home home, Thread executedThread, Object payload) {
        ValidationResult validationResult = null;
        if (resultID == 0) {
            logger.finest("OPatch version for home: " + home.getLocation() + ", in " + host.getHost() + " :" + resultMsg);
            opatchOutPutMap.put(home, extractOPatchVersion(resultMsg));
        } else {
            validationResult = new ValidationResult(ValidationStatus.FAILED,
                    DBValidationFailureReason.OPATCH_VERSION_COMMAND_EXECUTION_FAILED, resultMsg);
            logger.info("Validation failed: "
                    + DBValidationFailureReason.OPATCH_VERSION_COMMAND_EXECUTION_FAILED.name());
            Reporting.report(OPatchAutoHelper.getLocalizedString(
                    "OPatchVersionValidator.version.command.execution.failed", host.getHost(), home.getLocation(),
                    resultMsg));
            multipleValidationResult.addValidationResult(validationResult);
        }
    }
}
