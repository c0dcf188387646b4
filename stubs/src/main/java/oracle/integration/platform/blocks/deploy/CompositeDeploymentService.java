// Stands in for the composite deployment service of a running SOA server (soa-infra), which is
// not available here.
package oracle.integration.platform.blocks.deploy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.integration.platform.blocks.deploy.patch.PatchStatus;

/**
 * The server is a folder: a deployed composite is the file "name!revision.jar" in it, the
 * default revision of a composite is kept in "name.default", the file "edn.disabled" is there
 * while EDN event delivery is off, and "name!revision.stopped" while a deployed composite is
 * stopped. A SAR file is named "sca_name_revREVISION.jar".
 */
public class CompositeDeploymentService {

    private static final Pattern SAR_NAME = Pattern.compile("sca_(.+)_rev(.+)\\.jar");
    private static final String EDN_DISABLED = "edn.disabled";

    private final Path folder;

    public CompositeDeploymentService(File folder) {
        this.folder = folder.toPath();
    }

    /** The server is ready when its folder exists. */
    public boolean isPlatformReady() {
        return Files.isDirectory(folder);
    }

    /** Turns EDN event delivery on or off. */
    public void setEventsDelivery(boolean enabled) throws IOException {
        Path flag = folder.resolve(EDN_DISABLED);
        if (enabled) {
            Files.deleteIfExists(flag);
        } else if (!Files.exists(flag)) {
            Files.createFile(flag);
        }
    }

    /**
     * Deploys the SAR as "name!revision" and makes that revision the default one. The config plan
     * is not read here.
     */
    public void deploy(File sar, File configPlan) throws IOException {
        String[] id = parse(sar);
        Files.copy(sar.toPath(), folder.resolve(id[0] + "!" + id[1] + ".jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.write(folder.resolve(id[0] + ".default"), id[1].getBytes(StandardCharsets.UTF_8));
    }

    /** True if the composite "partition/name!revision" (or "name!revision") is deployed. */
    public boolean isDeployed(String compositeDN) {
        String dn = compositeDN.substring(compositeDN.indexOf('/') + 1);
        return Files.isRegularFile(folder.resolve(dn + ".jar"));
    }

    /** The deployed composites as "name!revision". */
    public List<String> listComposites() throws IOException {
        List<String> list = new ArrayList<String>();
        try (Stream<Path> files = Files.list(folder)) {
            files.forEach(f -> {
                String n = f.getFileName().toString();
                if (n.endsWith(".jar") && n.indexOf('!') > 0) {
                    list.add(n.substring(0, n.length() - ".jar".length()));
                }
            });
        }
        return list;
    }

    /** The default revision of the composite, or null if it was never deployed. */
    public String getDefaultRevision(String name) throws IOException {
        Path f = folder.resolve(name + ".default");
        return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim() : null;
    }

    /** Removes the composite "partition/name!revision" (or "name!revision"); false if it was not deployed. */
    public boolean undeploy(String compositeDN) throws IOException {
        String dn = compositeDN.substring(compositeDN.indexOf('/') + 1);
        Files.deleteIfExists(folder.resolve(dn + ".stopped"));
        return Files.deleteIfExists(folder.resolve(dn + ".jar"));
    }

    /** Starts (true) or stops (false) a deployed composite. */
    public void setState(String compositeDN, boolean active) throws IOException {
        String dn = compositeDN.substring(compositeDN.indexOf('/') + 1);
        Path flag = folder.resolve(dn + ".stopped");
        if (active) {
            Files.deleteIfExists(flag);
        } else if (!Files.exists(flag)) {
            Files.createFile(flag);
        }
    }

    /** True unless the composite was stopped. */
    public boolean isActive(String compositeDN) {
        return !Files.exists(folder.resolve(compositeDN.substring(compositeDN.indexOf('/') + 1) + ".stopped"));
    }

    /** Checks that the SAR is named right and readable, without deploying it. */
    public PatchStatus validate(File sar, boolean noneConfigPlan) {
        try {
            String[] id = parse(sar);
            if (!sar.canRead()) {
                return new PatchStatus(PatchStatus.PATCH_STATE.validateFailure, "Cannot read " + sar);
            }
            return new PatchStatus(PatchStatus.PATCH_STATE.validateSuccess,
                    "Validated composite " + id[0] + " revision " + id[1]
                    + (noneConfigPlan ? " without config plan" : " with the base config plan"));
        } catch (IOException e) {
            return new PatchStatus(PatchStatus.PATCH_STATE.validateFailure, e.getMessage());
        }
    }

    private static String[] parse(File sar) throws IOException {
        Matcher m = SAR_NAME.matcher(sar.getName());
        if (!m.matches()) {
            throw new IOException("Not a SAR file name (sca_name_revREVISION.jar): " + sar.getName());
        }
        return new String[] { m.group(1), m.group(2) };
    }
}
