package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;

/**
 * Checks on this host that the file system of each clone home to create has room for a copy of
 * its original home and the patch. Runs in the session, or as a program of its own (as the home
 * owner, or on another host) given -OBJECTLOC=<serialized request>, writing the result to the
 * request's response file (-OBJECTLOC <file> as RemoteHostExecutor.pl passes it works too).
 */
public class DiskSpaceCheckHelper {
    private static final Logger logger = Logger.getLogger(DiskSpaceCheckHelper.class.getName());

    public static void main(String[] args) {
        String requestLocation = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-OBJECTLOC=")) {
                requestLocation = args[i].substring("-OBJECTLOC=".length());
            } else if (args[i].equals("-OBJECTLOC") && i + 1 < args.length) {
                // ++i consumes the value, so it is not read as an option.
                requestLocation = args[++i];
            }
        }
        if (requestLocation == null) {
            System.err.println("Usage: DiskSpaceCheckHelper -OBJECTLOC=<request file>");
            // Without a request there is no response file to write, so the exit code is the only
            // signal.
            System.exit(1);
        }
        try {
            DiskSpaceCheckRequestParam request = (DiskSpaceCheckRequestParam) FileUtility.deserializeDataObj(requestLocation);
            // The result is written even when the check itself failed (status 1); only reading the
            // request or writing the response ends in exit code 1.
            FileUtility.persistDataObj(request.getResponseObjectLocation(), new DiskSpaceCheckHelper().checkDiskSpace(request), true);
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("Disk space check failed: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Checks the clone homes of this host (the request's entry whose name is this host's). */
    public DiskSpaceCheckResult checkDiskSpace(DiskSpaceCheckRequestParam request) {
        DiskSpaceCheckResult result = new DiskSpaceCheckResult();
        String localHost = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());
        try {
            for (Map.Entry<String, Map<String, String>> host : request.getHostWithHomes().entrySet()) {
                // Only this host's entry is checked; "node1.dom" matches "NODE1".
                if (!DBPatchingHelper.getHostNameWithoutDomain(host.getKey()).equalsIgnoreCase(localHost)) {
                    continue;
                }
                for (Map.Entry<String, String> home : host.getValue().entrySet()) {
                    // needed = bytes of the original home's regular files + patch size, e.g.
                    // 8,000,000,000 + 500,000,000 = 8,500,000,000.
                    long needed = size(new File(home.getKey()).toPath()) + request.getPatchSize();
                    // The clone does not exist yet, so free space is measured at its nearest
                    // existing ancestor.
                    long free = existingParent(new File(home.getValue())).getUsableSpace();
                    boolean enough = free >= needed;
                    String detail = "Clone home " + home.getValue() + " needs " + needed + " bytes, " + free + " free";
                    logger.info(detail);
                    // The verdict is kept as a string, so each status stays a list of strings.
                    result.addHomeStatus(host.getKey(), home.getValue(), Arrays.asList(String.valueOf(enough), detail));
                }
            }
            // Status 0 means the check ran, not that there was enough room. An IOException sets
            // status 1, keeps the homes already added and skips the rest.
            result.setResultStatus(0);
        } catch (IOException e) {
            result.setResultStatus(1);
            result.setResultMessage(e.getMessage());
        }
        return result;
    }

    private static File existingParent(File file) {
        File f = file.getAbsoluteFile();
        // File.getUsableSpace gives 0 for a path that does not exist, hence the walk up; the
        // absolute path lets the walk reach the root.
        while (!f.exists() && f.getParentFile() != null) {
            f = f.getParentFile();
        }
        return f;
    }

    private static long size(Path dir) throws IOException {
        // The try block closes the directory handles the walk opens.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }
}
