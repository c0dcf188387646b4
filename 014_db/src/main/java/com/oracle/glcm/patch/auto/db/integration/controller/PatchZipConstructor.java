package com.oracle.glcm.patch.auto.db.integration.controller;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.helper.util.HelperUtility;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * This class is responsible for creating the patch zip. The zip is created with an Oracle home of the local host,
 * running as the owner of that home, in the session info directory of the Oracle base config.
 */


public class PatchZipConstructor
{
    private static final Logger _log = Logger.getLogger(PatchZipConstructor.class.getName());

    /**
     * Below method is used to create the patch zip using an Oracle home of the first local host in the topology.
     *
     * @param topology
     * @param patchLocation
     */
    public void createzip(Topology topology, String patchLocation) throws OPatchAutoException
    {
        // Only the first local host is used, and the loop stops after it. If every host is remote,
        // no zip is created and no error is raised.
        for (Host host : topology.getHosts()) {
            if (!host.isRemote()) {
                String homeForZipCreation = identifyHomeForZipCreation(host);
                // The zip runs as the owner of this home's oraInst.loc, so the created file
                // belongs to the home owner.
                String ohOwner = OUIDriver.checkFileOwner(new File(homeForZipCreation, "oraInst.loc"));
                createZip(patchLocation, homeForZipCreation, ohOwner,
                    host.getPassword() == null ? null : new String(host.getPassword()).getBytes());
                break;
            }
        }
    }

    /**
     * We need Oracle Home for zip creation. This method is used to find an Oracle home for the same.
     *
     * @param host : local host
     * @return oracle home entry required for zip creation.
     */
    private String identifyHomeForZipCreation(Host host)
    {
        String homeLocation = null;
        Set<Home> homes = host.getHomes();
        // A SIHA or CRS home is chosen before any other home. The inner break only leaves the
        // product loop, so the check below stops the outer loop.
        for (Iterator<Home> homeIterator = homes.iterator(); homeIterator.hasNext(); ) {
            Home home = homeIterator.next();
            Iterator<ProductType> productIterator = home.getProductTypes().iterator();
            while (productIterator.hasNext()) {
                ProductType productType = productIterator.next();
                // Prefer a SIHA or CRS home
                if (productType.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())
                    || productType.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                    // This sets the flag on the shared singleton. That flag decides whether every
                    // later remote operation in RemoteContentTransferHandler is serialized.
                    RemoteContentTransferHandler.getInstance().setSharedLocation(home.isSharedHome());
                    homeLocation = home.getLocation();
                    break;
                }
            }
            if (!StringUtil.isNullOrEmpty(homeLocation)) {
                break;
            }
        }
        // If there is no SIHA or CRS home, the first home in the set's iteration order is used. A
        // host with no homes fails here with NoSuchElementException.
        if (StringUtil.isNullOrEmpty(homeLocation)) {
            // One of the home from the host
            Home home = (Home) homes.iterator().next();
            // Set the flag if its a Shared Location
            RemoteContentTransferHandler.getInstance().setSharedLocation(home.isSharedHome());
            homeLocation = home.getLocation();
        }
        return homeLocation;
    }

    /**
     * Below method is responsible for creating patch zip. If patch zip is not already present, zip will be created in
     * the session info directory of the Oracle base config.
     *
     * @param patchLocation        : patch location
     * @param homeForZipCreation   : home which will be used for patch zip creation
     * @param homeOwner            : oracle home owner
     * @param password             : password of host
     * @throws OPatchAutoException
     */
    public void createZip(String patchLocation, String homeForZipCreation, String homeOwner, byte[] password)
        throws OPatchAutoException
    {

        String pathForPatchCopy = getPathForPatchCopy(patchLocation,
            homeForZipCreation);
        File zipFilePath = new File(pathForPatchCopy);
        // This is registered before the existence check, so a zip that already exists is also
        // removed when the JVM exits.
        zipFilePath.deleteOnExit();
        // The property is set before the early return so later steps can find the zip whether it
        // was reused or newly created.
        System.setProperty("patch.zip.location", pathForPatchCopy);
        if (zipFilePath.exists()) {
            _log.info("Zip file already exists in specified path :: " + pathForPatchCopy);
            return;
        }

        String perlPath = homeForZipCreation + File.separator + "perl" + File.separator + "bin"
            + File.separator + "perl";
        // The trailing "zip " with its space separates the mode from the arguments. The command
        // becomes: perl ZipUnzip.pl zip <patchLocation> <zipPath>.
        String scriptPath = homeForZipCreation + File.separator + "OPatch" + File.separator
            + "auto" + File.separator + "database" + File.separator + "bin" + File.separator
            + "ZipUnzip.pl zip ";
        // Home is used for zip creation which will be local host
        String command = perlPath + " " + scriptPath + patchLocation + " " + pathForPatchCopy;
        GISystemCall.ExecReturn ret = GISystemCall.process(command, homeOwner, password);
        // This runs whether or not the zip succeeded, and its result is ignored. Only the zip
        // command's result decides whether an exception is thrown.
        GISystemCall.process("chmod +r " + pathForPatchCopy, homeOwner, password);
        if (!ret.isOK()) {
            throw new OPatchAutoException("Failed to create zip from patch..." + ret.getErrorMessage(), new Object[0]);
        }
        _log.info("Zip creation completed.");
    }

    /**
     * Below method constructs the path which will be used for zip creation.
     * @param patchLocation : location of patch
     * @param homeForZipCreation : oracle home for zip creation
     * @return : path where patch copy needs to happen
     */
    private String getPathForPatchCopy(String patchLocation, String homeForZipCreation)
    {
        // For example, patch location /stage/12345 gives 12345.zip. The parts are appended without
        // separators, so any separators must already be in the base path and the constants.
        String zipName = new File(patchLocation).getName() + ".zip";
        return new StringBuilder(HelperUtility.detectOraBaseConfig(homeForZipCreation))
            .append(DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR)
            .append(DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR)
            .append(zipName)
            .toString();
    }
}
