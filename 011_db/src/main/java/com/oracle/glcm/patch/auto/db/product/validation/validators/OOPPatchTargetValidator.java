/*
 * Checks, during an out-of-place prepare or apply on the first node of a CRS cluster not in
 * SIDB-only mode, that each selected home exists on every host that carries any selected home.
 * validatePatchTargets matches topology homes to the config graph's OracleHome targets by path. It
 * builds each home's host set and the union of all hosts, then keeps, for each home, the hosts it
 * lacks. findFailedHomeDetails reports these and joins the failed home paths with commas for an
 * OOP_PARTIAL_RAC_SETUP failure. Exactly one result is returned in every case.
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

public class OOPPatchTargetValidator implements IValidator {

    Logger _logger = Logger.getLogger(OOPPatchTargetValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        // This starts as SUCCESS and is replaced only when at least one home is missing from some
        // host, including when the check is skipped.
        ValidationResult result = new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null);
        boolean isOOPEnabled = false;

        // The null check lets a missing key count as false instead of failing to unbox.
        if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
            isOOPEnabled = (boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal());
        }

        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        boolean isSidbOnlyMode = false;
        if (params.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
            isSidbOnlyMode = (boolean) params.get(ValidationParamKey.SIDB_ONLY.ordinal());
        }
        // Evaluation stops at the first false condition, so the cluster type and first-node
        // lookups are reached only when out-of-place is on and SIDB-only mode is off.
        if (isOOPEnabled && !isSidbOnlyMode && ClusterInformationLoader.getInstance().getCRSType() == ClusterInformationLoader.CrsType.CRS
                && OOPSessionInfoHandler.getInstance().isFirstNode(DBPatchingHelper.getLocalHost())
                && isValidSession(params)) {
            // When all conditions hold, the config graph and topology must both be present, since
            // they are used without a null check.
            ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
            Topology topology = (Topology) params.get(ValidationParamKey.TOPOLOGY.ordinal());
            Map<File, Set<Host>> failedList = validatePatchTargets(configGraph, topology);
            if (!failedList.isEmpty()) {
                // The map is known to be non-empty here, which findFailedHomeDetails needs in
                // order to trim its trailing comma.
                String failedHomeLList = findFailedHomeDetails(failedList);
                result = new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.OOP_PARTIAL_RAC_SETUP, failedHomeLList);
            }
        } else {
            _logger.info("OOP patch target validation skipped");
        }

        multipleValidationResult.addValidationResult(result);
        return multipleValidationResult;
    }

    private boolean isValidSession(ValidationParam params) {
        // A missing operation type compares unequal to both values, so the check is skipped.
        OOPSessionCookie.OOPOperationType type = (OOPSessionCookie.OOPOperationType) params.get(ValidationParamKey.OOP_OPERATION_TYPE.ordinal());
        return (type == OOPSessionCookie.OOPOperationType.PREPARE || type == OOPSessionCookie.OOPOperationType.APPLY);
    }

    private String findFailedHomeDetails(Map<File, Set<Host>> failedList) {
        StringBuilder failedHomes = new StringBuilder();
        // One heading is reported first, then one detail line per failed home naming its path and
        // the hosts it is missing from.
        Reporting.report(OPatchAutoHelper.getLocalizedString("OOPPatchTargetValidator.partial.rac.home.message",
                new Object[0]));
        Set<Map.Entry<File, Set<Host>>> hostEntrySet = failedList.entrySet();
        for (Map.Entry<File, Set<Host>> hostEntry : hostEntrySet) {
            failedHomes.append(hostEntry.getKey());
            failedHomes.append(",");
            Set<Host> hostList = hostEntry.getValue();
            Iterator<Host> itr = hostList.iterator();
            // Host names are joined in a separate builder used only for the report line; the
            // returned string holds home paths only.
            StringBuilder hostName = new StringBuilder();
            while (itr.hasNext()) {
                hostName.append(itr.next().getHostName());
                if (itr.hasNext()) {
                    hostName.append(",");
                }
            }
            Reporting.report(OPatchAutoHelper.getLocalizedString("OOPPatchTargetValidator.partial.rac.home.details",
                    new Object[]{hostEntry.getKey().getAbsolutePath(), hostName.toString()}));
        }
        // This drops the trailing comma. For example, failed homes /u01/a and /u01/b give
        // "/u01/a,/u01/b", in HashMap iteration order. It needs a non-empty map, since an empty
        // builder would make the index -1 and throw.
        failedHomes.deleteCharAt(failedHomes.length() - 1);
        return failedHomes.toString();
    }

    /**
     * Determine the selected homes that are not present on every host of the selected homes,
     * mapped to the hosts they are missing from.
     */
    private Map<File, Set<Host>> validatePatchTargets(ConfigGraph configGraph, Topology topology) {
        Map<File, Set<Host>> failedValidationList = new HashMap<>();
        Map<File, Set<Host>> homeToHostList = new HashMap<>();
        Set<Home> selectedHomeList = topology.getHomes();
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        Set<Host> completeHostList = new HashSet<>();
        // Get unique list of hosts from topology-set homes
        for (Home selectedHome : selectedHomeList) {
            for (OracleHome home : oracleHomes) {
                // A selected home can match several OracleHome targets, and their hosts are
                // merged. A selected home that matches none gets no entry and is never checked.
                if (DBPatchingHelper.compareFilePath(selectedHome.getLocation(), home.getPath())) {
                    List<Host> ohHostList = home.getHosts();
                    completeHostList.addAll(ohHostList);
                    // This segment is required to map topology homes
                    // with their respective targetted machines.
                    File homePath = new File(selectedHome.getLocation());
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
            // The union is copied for each home so that removing one home's hosts leaves the
            // others' comparison intact.
            Set<Host> tmpList = new HashSet<>(completeHostList);
            Set<Host> selectedHostList = hostEntry.getValue();
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Home selected::" + hostEntry.getKey().getAbsolutePath());
                for (Host tmp : selectedHostList) {
                    // These per-host lines are logged at FINE, so they appear only when FINE is
                    // enabled, even though the guard tests INFO.
                    _logger.fine("Home belongs to host::" + tmp.getHostName());
                }
            }
            // Whatever is left is the set of hosts lacking this home. For example, home A on host1
            // and host2 and home B on host1 give the union {host1, host2}: A leaves nothing, and B
            // fails with {host2}.
            tmpList.removeAll(selectedHostList);

            if (!tmpList.isEmpty()) {
                _logger.info("Failed for home:" + hostEntry.getKey().getAbsolutePath());
                failedValidationList.put(hostEntry.getKey(), tmpList);
            }
        }

        // An empty map means every matched home is on every host in the union, including when
        // nothing matched.
        return failedValidationList;
    }
}
