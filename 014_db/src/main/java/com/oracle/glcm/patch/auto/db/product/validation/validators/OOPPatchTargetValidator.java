/*
 * For out-of-place patching on a CRS cluster, finds the homes selected for patching that are
 * missing from some host that another selected home spans. validate runs the check only when all
 * of these hold: OOP is enabled, SIDB-only mode is off, the CRS type is CRS, the local host is the
 * first node of the OOP session, and the operation is PREPARE or APPLY. Otherwise it returns a
 * single success. validatePatchTargets maps each selected home to its hosts and compares each
 * against the union of all those hosts. findFailedHomeDetails reports each gap and returns the
 * home list used as the failure message.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

/**
 * This validator will output all the missing host homes for all the homes selected when OOP is intended
 */
public class OOPPatchTargetValidator implements IValidator {
    Logger _logger = Logger.getLogger(OOPPatchTargetValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // Starts as success and is replaced only when a gap is found, so the result always holds
        // exactly one entry.
        ValidationResult result = new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null);
        boolean isOOPEnabled = false;
        // An absent flag leaves the default false; a present value is unboxed as a Boolean.
        if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
            isOOPEnabled = (Boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal());
        }

        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        boolean isSidbOnlyMode = false;
        if (params.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
            isSidbOnlyMode = (Boolean) params.get(ValidationParamKey.SIDB_ONLY.ordinal());
        }

        // The conditions are evaluated left to right, so the cluster type, the session state and
        // the operation type are consulted only once the earlier flags pass.
        if (isOOPEnabled && !isSidbOnlyMode && (ClusterInformationLoader.getInstance().getCRSType() == ClusterInformationLoader.CrsType.CRS)
                && OOPSessionInfoHandler.getInstance().isFirstNode(DBPatchingHelper.getLocalHost())
                && isValidSession(params)) {
            ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
            Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());
            Map<File, Set<Host>> failedList = validatePatchTargets(configGraph, topology);
            if (!failedList.isEmpty()) {
                String failedHomeLList = findFailedHomeDetails(failedList);
                result = new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.OOP_PARTIAL_RAC_SETUP, failedHomeLList);
            }
        } else {
            _logger.info("OOP patch target validation skipped");
        }
        multipleValidationResult.addValidationResult(result);
        return multipleValidationResult;
    }

    /**
     * OOP validation should only be done either in Prepare or Apply phase
     *
     * @param params Validation parameters passed to the validator
     * @return <code>true</code> for valid operation type else <code>false</code>
     */
    private boolean isValidSession(ValidationParam params) {
        OOPSessionCookie.OOPOperationType type = (OOPSessionCookie.OOPOperationType) params.get(ValidationParamKey.OOP_OPERATION_TYPE.ordinal());
        // A missing operation type gives null and fails both comparisons, which skips the check.
        return (type == OOPSessionCookie.OOPOperationType.PREPARE || type == OOPSessionCookie.OOPOperationType.APPLY);
    }

    /**
     * Reports the details of all the failed homes and builds their list
     *
     * @param failedList a map of failed location and set of all the hosts associated with the location
     * @return comma-separated failed homes as a <code>String</code>
     */
    private String findFailedHomeDetails(Map<File, Set<Host>> failedList) {
        StringBuilder failedHomes = new StringBuilder();
        // The general message is reported once, before the per-home detail lines.
        Reporting.report(OPatchAutoHelper.getLocalizedString("OOPPatchTargetValidator.partial.rac.home.message",
                new Object[0]));
        Set<Map.Entry<File, Set<Host>>> hostEntrySet = failedList.entrySet();
        for (Map.Entry<File, Set<Host>> hostEntry : hostEntrySet) {
            // Each home path is followed by a comma, and the hosts it lacks are joined with commas
            // for the detail line only.
            failedHomes.append(hostEntry.getKey());
            failedHomes.append(",");
            Set<Host> hostList = hostEntry.getValue();
            Iterator<Host> itr = hostList.iterator();
            StringBuilder hostName = new StringBuilder();
            while (itr.hasNext()) {
                hostName.append(itr.next().getHostName());
                if (itr.hasNext()) {
                    hostName.append(",");
                }
            }
            Reporting.report(OPatchAutoHelper.getLocalizedString("OOPPatchTargetValidator.partial.rac.home.details", new Object[]{hostEntry.getKey().getAbsolutePath(), hostName.toString()}));
        }
        // Removes the trailing comma. The map is never empty when this is called, so the buffer
        // holds at least one path. For example, homes A and B give "A,B", in hash map order.
        failedHomes.deleteCharAt(failedHomes.length() - 1);
        return failedHomes.toString();
    }

    /**
     * Validate the patch targets for OOP.
     *
     * @param configGraph Global configuration graph
     * @param topology    Topology
     * @return Map of homes and host entities that fail the validation
     */
    private Map<File, Set<Host>> validatePatchTargets(ConfigGraph configGraph, Topology topology) {
        Map<File, Set<Host>> failedValidationList = new HashMap<>();
        Map<File, Set<Host>> homeToHostList = new HashMap<>();
        // Only homes that are both selected in the topology and present in the graph take part; a
        // selected home with no graph match adds no hosts.
        Set<Home> selectedHomeList = topology.getHomes();
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        Set<Host> completeHostList = new HashSet<>();
        for (Home selectedHome : selectedHomeList) {
            for (OracleHome home : oracleHomes) {
                // Every graph home matching a selected path contributes its hosts, and also adds
                // them to the union used for the comparison below.
                if (DBPatchingHelper.compareFilePath(selectedHome.getLocation(), home.getPath())) {
                    List<Host> ohHostList = home.getHosts();
                    completeHostList.addAll(ohHostList);
                    File homePath = new File(selectedHome.getLocation());
                    // Keys are File objects, so selected locations that compare equal as File
                    // merge their host sets.
                    if (homeToHostList.containsKey(homePath)) {
                        homeToHostList.get(homePath).addAll(ohHostList);
                    } else {
                        Set<Host> hosts = new HashSet<>();
                        hosts.addAll(ohHostList);
                        homeToHostList.put(homePath, hosts);
                    }
                }
            }
        }

        Set<Map.Entry<File, Set<Host>>> hostEntrySet = homeToHostList.entrySet();
        for (Map.Entry<File, Set<Host>> hostEntry : hostEntrySet) {
            // Each home is compared against a fresh copy, so removing hosts never shrinks the
            // union for the next home.
            Set<Host> tmpList = new HashSet<>(completeHostList);
            Set<Host> selectedHostList = hostEntry.getValue();
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.fine("Home selected::" + hostEntry.getKey().getAbsolutePath());
                for (Host tmp : selectedHostList) {
                    _logger.fine("Home belongs to host::" + tmp.getHostName());
                }
            }

            // The hosts left over are those of other selected homes that this home lacks. For
            // example, with A on h1 and h2 and B on h1, the union is {h1, h2}, so B fails with
            // {h2} and A passes.
            tmpList.removeAll(selectedHostList);
            if (!tmpList.isEmpty()) {
                _logger.fine("Failed for home:" + hostEntry.getKey().getAbsolutePath());
                failedValidationList.put(hostEntry.getKey(), tmpList);
            }
        }
        return failedValidationList;
    }
}
