/*
 * Checks that each host has enough free disk space to create the clone homes needed for
 * out-of-place patching. validate sums the size of the patch directory and builds, per host, a map
 * from original home to clone home path. It wraps the size and these maps in a
 * DiskSpaceCheckRequestParam. As root, it writes that request to a file, runs DiskSpaceCheckHelper
 * as the home owner through su and a perl script, and reads the serialized response back.
 * Otherwise it calls the helper in this process. handleResult turns the per-home statuses into
 * failures, and a success entry is added only when nothing else was recorded.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

public class CloneHomeSpaceValidator implements IValidator {
    /**
     * Collects every entry added by validate, handleResult and addSuccessResult. Nothing here
     * clears it, so entries from one call stay in this instance.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    Logger logger = Logger.getLogger(CloneHomeSpaceValidator.class.getName());

    /**
     * This checks the free space in each host.
     * This is required only if out of place patching is performed.
     *
     * @param params Parameters for the validator.
     * @return the validation results
     */
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // A null patch location leaves nothing to size, so the check is skipped with a single
        // success entry.
        String patchLoc = (String) params.get(ValidationParamKey.PATCH_LOC.ordinal());
        if (patchLoc == null) {
            addSuccessResult();
            return multipleValidationResult;
        }

        Map<String, Map<String, String>> hostWithHomes = new HashMap<>();
        long patchSize = getDirectorySize(new File(patchLoc));
        logger.fine("Size of patch directory " + patchSize);
        Map<String, String> cloneHomeMap =
                (Map<String, String>) params.get(ValidationParamKey.CLONE_HOME_MAP.ordinal());

        // The keys are the original home paths; each maps to the path where its clone is to be
        // created.
        Set<String> originalHomeSet = cloneHomeMap.keySet();

        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        // The chosen home supplies the location of the serialized request and response files, the
        // owner for su, and the perl and script paths.
        String homePath = getHomePathToBeUsed(originalHomeSet, configGraph);
        logger.fine("Home path to be used: " + homePath);
        List<Host> hostList = configGraph.getTargets(Host.class);
        for (Host host : hostList) {
            String hostName = host.getHostName();
            logger.fine("hostName: " + hostName);
            // The local host matches case-insensitively against its own name without domain; for
            // example "NODE1" matches "node1". It gets the full clone map with no per-home
            // filtering.
            if (hostName.equalsIgnoreCase(DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
                hostWithHomes.put(hostName, cloneHomeMap);
            } else {
                // A remote host gets only the homes that isCheckRequiredForHome accepts for it. A
                // host with none of them is left out of the request entirely.
                Map<String, String> remoteCloneMap = new HashMap<>();
                Iterator<String> itr = originalHomeSet.iterator();

                while (itr.hasNext()) {
                    String home = itr.next();
                    if (isCheckRequiredForHome(home, configGraph, hostName)) {
                        remoteCloneMap.put(home, cloneHomeMap.get(home));
                    }
                }
                if (!remoteCloneMap.isEmpty()) {
                    hostWithHomes.put(hostName, remoteCloneMap);
                }
            }
        }

        // The response location is fixed before the branch. In the root branch the helper writes
        // there and the code below reads it back.
        DiskSpaceCheckRequestParam request = new DiskSpaceCheckRequestParam(patchSize, hostWithHomes,
                getSerializedObjLoc(homePath, "checkSpaceResponse.obj"));

        // As root, the check is handed to the home owner through su instead of running in this
        // process.
        if (OsysUtility.isRootAccess()) {
            // The owner is read from the oraInst.loc file inside the chosen home, and the request
            // file is created with that owner passed along.
            String homeOwner = FileUtility.checkFileOwner(new File(homePath, "oraInst.loc"));
            String filePath = getSerializedObjLoc(homePath, "checkSpaceReq.obj");
            DBPatchingUtil.createNewFile(filePath, homeOwner, null);
            try {
                FileUtility.persistDataObj(filePath, request, false);
            } catch (IOException e) {
                // If the request cannot be written, validation ends at once with one failed entry
                // and no success entry.
                multipleValidationResult.addValidationResult(
                        new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                DBValidationFailureReason.DISK_SPACE_CHECK_FAILED,
                                e.getMessage()));
                return multipleValidationResult;
            }

            ArrayList<String> cmdArr = new ArrayList<>();
            cmdArr.add(OsysUtility.getSuCommand());
            cmdArr.add(homeOwner);

            // The -m flag (keep the caller's environment) is added on every OS except SunOS; -c
            // passes the whole helper command as one string.
            String os = System.getProperty("os.name").toLowerCase();
            if (!os.startsWith("sunos")) {
                cmdArr.add("-m");
            }
            cmdArr.add("-c");
            // This rebuilds the same path as filePath, so the helper reads the request just
            // written.
            cmdArr.add(getNonRootScriptCommand(getSerializedObjLoc(homePath, "checkSpaceReq.obj"), homePath));

            OsysUtility.CommandExecutionResult executionResult = OsysUtility.executeCmd(cmdArr);

            // The request file is removed after the command returns, whatever its outcome, and
            // before the response is read.
            File requestFile = new File(filePath);
            if (requestFile.exists()) {
                requestFile.delete();
            }

            try {
                // A non-OK exit becomes one failed entry carrying the command's error message, and
                // no response file is read in that case.
                if (executionResult.isOk()) {
                    // The home owner writes the response, so only the classes of a result are read.
                    DiskSpaceCheckResult result = (DiskSpaceCheckResult) FileUtility.deserializeDataObj(
                            request.getResponseObjectLocation(), DiskSpaceCheckResult.class.getName()
                            + ";java.util.LinkedHashMap;java.util.HashMap;java.util.Map$Entry"
                            + ";java.util.Arrays$ArrayList;java.lang.String");
                    handleResult(result);
                } else {
                    multipleValidationResult.addValidationResult(
                            new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                    DBValidationFailureReason.DISK_SPACE_CHECK_FAILED, executionResult.getErrorMessage()));
                }
            } catch (ClassNotFoundException e) {
                // Errors while reading the response are reported the same way as I/O errors, with
                // the exception message appended.
                multipleValidationResult.addValidationResult(
                        new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                DBValidationFailureReason.DISK_SPACE_CHECK_FAILED,
                                "Disk space check failed due to " + e.getMessage()));
            } catch (IOException e) {
                multipleValidationResult.addValidationResult(
                        new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                DBValidationFailureReason.DISK_SPACE_CHECK_FAILED,
                                "Disk space check failed due to " + e.getMessage()));
            }
        } else {
            // Without root, the same request is checked in this process, and the response file
            // location goes unused here.
            DiskSpaceCheckHelper helper = new DiskSpaceCheckHelper();
            DiskSpaceCheckResult result = helper.checkDiskSpace(request);
            handleResult(result);
        }
        // Any failure recorded above suppresses the success entry.
        if (multipleValidationResult.isEmpty()) {
            logger.fine("Space check successful");
            addSuccessResult();
        }
        return multipleValidationResult;
    }

    /**
     * Returns the first selected home whose own graph hosts cover every host. If none does, it
     * falls back to the first home in set order.
     */
    private String getHomePathToBeUsed(Set<String> originalHomeSet, ConfigGraph configGraph) {
        // Example: hosts h1 and h2, set order A then B, A on h1 only, B on h1 and h2. A's
        // collected set {h1} lacks h2, so B is returned.
        Iterator<String> homeIterator = originalHomeSet.iterator();
        String homePath = null;
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        List<Host> hostList = configGraph.getTargets(Host.class);
        while (homeIterator.hasNext()) {
            String tmpPath = homeIterator.next();
            // Each home is judged by its own hosts only.
            Set<Host> tmpList = new HashSet<>();
            for (OracleHome home : oracleHomes) {
                // File equality compares abstract pathnames without resolving them, so "/u01/db"
                // and "/u01/db/" are treated as the same path.
                if (new File(tmpPath).equals(new File(home.getPath()))) {
                    tmpList.addAll(home.getHosts());
                }
            }
            if (tmpList.containsAll(hostList)) {
                homePath = tmpPath;
                break;
            }
        }
        if (homePath == null) {
            logger.finest("Home is not located in all host");
            // The fallback takes the first key, so the clone map is expected to hold at least one
            // home.
            homePath = originalHomeSet.iterator().next();
        }
        return homePath;
    }

    private void handleResult(DiskSpaceCheckResult result) {
        // Status 0 means the check ran. Each host then maps clone home to a list whose first
        // element is a boolean text and whose second element is a reason.
        if (result.getResultStatus() == 0) {
            Iterator<String> hostItr = result.getResult().keySet().iterator();
            while (hostItr.hasNext()) {
                String hostName = hostItr.next();
                Map<String, List<String>> homeSpaceStatus = (Map<String, List<String>>) result.getResult().get(hostName);
                Iterator<String> cloneHomeItr = homeSpaceStatus.keySet().iterator();
                while (cloneHomeItr.hasNext()) {
                    String cloneHome = cloneHomeItr.next();
                    List<String> cloneHomeStatus = homeSpaceStatus.get(cloneHome);
                    // Boolean.valueOf is false for any text other than "true" (ignoring case); for
                    // example ["false", reason] adds one failure and logs the reason.
                    if (!Boolean.valueOf(cloneHomeStatus.get(0))) {
                        logger.info("Space check failed: " + cloneHomeStatus.get(1));
                        multipleValidationResult.addValidationResult(
                                new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                                        DBValidationFailureReason.INSUFFICIENT_DISK_SPACE_FOR_OOP,
                                        "Insufficient disk space for creating a clone home on local node, please"
                                        + " refer to logs for more details."));
                    }
                }
            }
        } else {
            // A non-zero status means the check itself did not complete, and is reported as one
            // failure with the helper's message.
            multipleValidationResult.addValidationResult(
                    new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.DISK_SPACE_CHECK_FAILED,
                            "Disk space check failed due to " + result.getResultMessage()));
        }
    }

    private String getNonRootScriptCommand(String requestObjLoc, String homePath) {
        // Builds one string for su -c from three parts: the perl under the home,
        // RemoteHostExecutor.pl under the home's opatchauto bin, and the request file.
        // DiskSpaceCheckHelper is named as the handler class to run.
        StringBuilder perlPath = new StringBuilder();
        perlPath.append(homePath).append(File.separator).append(ProductDriverConstants.PERL_PATH);

        StringBuilder remoteCommand = new StringBuilder();
        remoteCommand.append(perlPath);
        remoteCommand.append(homePath);
        remoteCommand.append(ProductDriverConstants.OPATCHAUTO_BIN);
        remoteCommand.append("RemoteHostExecutor.pl ");
        remoteCommand.append(" -OBJECTLOC=").append(requestObjLoc);
        remoteCommand.append(
                " -JVM_HANDLER=com/oracle/glcm/patch/auto/db/product/validation/validators/DiskSpaceCheckHelper ");
        return remoteCommand.toString();
    }

    private boolean isCheckRequiredForHome(String path, ConfigGraph graph, String hostName) {
        // Example: home /u01/db on h1 and h2, asking for h2. If the home is not shared the result
        // is true, and if it is shared the result is false. If the home is only on h1, the result
        // is false.
        boolean isCheckRequiredForHome = true;
        boolean homeFound = false;
        List<OracleHome> ohList = graph.getTargets(OracleHome.class);
        for (OracleHome oh : ohList) {
            if (DBPatchingHelper.compareFilePath(path, oh.getPath())) {
                List<Host> hostList = oh.getHosts();
                for (Host host : hostList) {
                    logger.fine("host: " + host.getHostName());
                    if (hostName.equals(host.getHostName())) {
                        homeFound = true;
                        if (oh.getIsShared()) {
                            logger.fine("Home is shared so skipping validation on remote");
                            isCheckRequiredForHome = false;
                        }
                        // This break leaves only the host loop; other graph homes with the same
                        // path are still examined, and any shared match clears the flag.
                        break;
                    }
                }
            }
        }
        // A home that does not sit on this host needs no check there.
        if (!homeFound) {
            isCheckRequiredForHome = false;
        }
        logger.fine("Check required for home " + path + ":" + isCheckRequiredForHome);
        return isCheckRequiredForHome;
    }

    private String getSerializedObjLoc(String homePath, String fileName) {
        // The value is a plain concatenation of the base location detected for the home, the
        // constant and the file name; no separator is inserted here.
        String objLoc = HelperUtility.detectOraBaseHome(homePath)
                + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB
                + fileName;
        return objLoc;
    }

    private void addSuccessResult() {
        multipleValidationResult.addValidationResult(
                new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Success"));
    }

    /**
     * Gets the total size of the directory.
     */
    private long getDirectorySize(File path) {
        long size = 0;
        // Recursively sums the lengths of regular files, and descends into anything that is not a
        // regular file. For example, files of 10 and 20 bytes plus a subdirectory holding 5 bytes
        // give 35.
        Iterator<File> pathIterator = Arrays.asList(path.listFiles()).iterator();

        while (pathIterator.hasNext()) {
            File currentFile = pathIterator.next();

            if (currentFile.isFile()) {
                size += currentFile.length();
            } else {
                size += getDirectorySize(currentFile);
            }
        }

        return size;
    }
}
