package oracle.opatch.opatchfafmw;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import oracle.integration.platform.blocks.deploy.CompositeDeploymentService;
import oracle.integration.platform.blocks.deploy.patch.PatchStatus;

/**
 * Deploys and queries the SOA composites of the SOA server of a domain. Composites are named by
 * their DN "partition/name!revision".
 */
public class SOACompositeManager {

    private final CompositeDeploymentService service;

    public SOACompositeManager(CompositeDeploymentService service) {
        this.service = service;
    }

    /** True if soa-infra accepts deployment requests. */
    public boolean isSOAPlatformReady() {
        return service.isPlatformReady();
    }

    public void disableEDNEvents() throws IOException {
        service.setEventsDelivery(false);
    }

    public void enableEDNEvents() throws IOException {
        service.setEventsDelivery(true);
    }

    /**
     * Deploys the SAR file with the config plan (null for none).
     *
     * @return false if the SAR file does not exist
     * @throws SOATimeoutException if the server did not answer in time
     */
    public boolean deployComposite(String sarFile, String configPlan) throws SOATimeoutException, IOException {
        File sar = new File(sarFile);
        // A directory or a missing path both return false without calling the service.
        if (!sar.isFile()) {
            return false;
        }
        try {
            // A null plan is passed as null, not as a File.
            service.deploy(sar, configPlan == null ? null : new File(configPlan));
        } catch (SocketTimeoutException e) {
            // Only socket timeouts become SOATimeoutException; other IOExceptions propagate
            // unchanged.
            throw new SOATimeoutException("Deploying " + sarFile + " timed out", e);
        }
        return true;
    }

    /** True if the composite DN is deployed. */
    public boolean isDeployed(String compositeDN) {
        return service.isDeployed(compositeDN);
    }

    /** True if any revision of the composite is deployed. */
    public boolean isBaseCompositeDeployed(String name) throws IOException {
        for (String dn : service.listComposites()) {
            // The name must include the partition, as in DNs: "default/Order" matches
            // "default/Order!1.0", but not "default/OrderBook!1.0".
            if (dn.startsWith(name + "!")) {
                return true;
            }
        }
        return false;
    }

    /** The deployed composites, one "name[revision]" a line, "(stopped)" after a stopped one. */
    public String listDeployedComposites() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String dn : service.listComposites()) {
            // Splits at the last '!', so "default/Order!1.0" gives "default/Order[1.0]".
            int i = dn.lastIndexOf('!');
            sb.append(dn, 0, i).append('[').append(dn.substring(i + 1)).append(']');
            // Makes one isActive call to the service for each composite listed.
            sb.append(service.isActive(dn) ? "" : " (stopped)").append('\n');
        }
        return sb.toString();
    }

    /** Undeploys the composite DN; false if it was not deployed. */
    public boolean undeployComposite(String compositeDN) throws IOException {
        return service.undeploy(compositeDN);
    }

    /** Starts (true) or stops (false) the deployed composite DN. */
    public void setCompositeState(String compositeDN, boolean active) throws IOException {
        service.setState(compositeDN, active);
    }

    /** The default revision of the composite, null if it has none. */
    public String getDefaultRevision(String name) throws IOException {
        return service.getDefaultRevision(name);
    }

    /** Validates a single deployment of the SAR file without deploying it. */
    public PatchStatus prereqSingleDeploy(String sarFile, boolean noneConfigPlan) {
        // Unlike deployComposite, this does not check that the SAR file exists.
        return service.validate(new File(sarFile), noneConfigPlan);
    }
}
