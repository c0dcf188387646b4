package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Zips the patch of a shard session on the local host, so that it can be copied to the shards'
 * homes and unzipped there: the zip holds the patch directory under its own name, lies in the
 * session's sessioninfo directory as &lt;patch name&gt;.zip, and its path is published as the
 * "patch.zip.location" property that the file handlers and the shard actions read.
 */
public class PatchZipCreator {
    private static final Logger _log = Logger.getLogger(PatchZipCreator.class.getName());

    /**
     * Runs on the local host only; the credential is null when no credential manager is given.
     */
    public void createzipOnLocal(String patchLocation, CredentialManager credentialManager)
            throws OPatchAutoException {
        File patchDir = new File(patchLocation);
        // A missing path and a plain file both fail here with message 68032, which names the path.
        if (!patchDir.isDirectory()) {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68032", patchLocation));
        }
        // The patch directory's owner is used both to fetch the credential and to create the
        // sessioninfo directory.
        String owner = OUIDriver.checkFileOwner(patchDir);
        Credential credential = credentialManager == null ? null
                : credentialManager.getCredential(OPatchAutoHelper.getOPatchAutoHost(), null, owner);
        File zipDir = new File(SessionData.getConfigDir(), "sessioninfo");
        DBPatchingUtil.mkdirs(zipDir.getPath(), owner, credential);
        File zipFile = new File(zipDir, patchDir.getName() + ".zip");
        // Entry names are taken relative to the parent, so they start with the patch directory's
        // name: /stage/p1/etc/a.sql gives "p1/etc/a.sql".
        Path base = patchDir.getAbsoluteFile().toPath().getParent();
        try (Stream<Path> walk = Files.walk(patchDir.getAbsoluteFile().toPath());
                OutputStream out = new FileOutputStream(zipFile);
                ZipOutputStream zip = new ZipOutputStream(out)) {
            // Sorting puts each directory before its contents, because a parent path is a prefix
            // of its children. The first entry is the patch directory itself.
            List<Path> paths = walk.sorted().collect(Collectors.toList());
            for (Path path : paths) {
                // Zip entry names use '/' whatever the platform separator is.
                String name = base.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    // A trailing slash makes this a directory entry with no data.
                    zip.putNextEntry(new ZipEntry(name + "/"));
                    zip.closeEntry();
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            // Only the message of the IOException is kept.
            throw new OPatchAutoException(e.getMessage());
        }
        _log.info("Patch zip created : " + zipFile.getAbsolutePath());
        // Set only after the zip has closed without error. This is a JVM-wide property, and each
        // call overwrites it.
        System.setProperty("patch.zip.location", zipFile.getAbsolutePath());
    }
}
