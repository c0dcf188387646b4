package com.oracle.glcm.patch.auto.db.product.driver.crs;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

/**
 * The cluster product driver of a session that must not ask the cluster again (non-rolling
 * out-of-place runs, remote nodes): it reads the system instance saved in a file earlier.
 */
public class CRSDummyProductDriver extends AbstractCrsProductDriver implements DummyProductDriver {
    private static final Logger logger = Logger.getLogger(CRSDummyProductDriver.class.getName());
    /**
     * Must be set before buildSystemInstance, because this file is the only source of the
     * instance.
     */
    private File dummyConfigFile;

    @Override
    public void setDummyConfigFile(File configFile) {
        this.dummyConfigFile = configFile;
    }

    @Override
    public File getDummyConfigFile() {
        return dummyConfigFile;
    }

    @Override
    public SystemInstance buildSystemInstance() {
        logger.info("Reading the system instance from " + dummyConfigFile);
        try {
            return new SystemInstance().readFile(dummyConfigFile);
        } catch (FileNotFoundException e) {
            // The exception is unchecked, as buildSystemInstance declares none; a missing file is
            // reported as an InvalidConfiguration error.
            throw new ProductDriverException("The system instance file " + dummyConfigFile + " does not exist", e,
                    ProductDriverException.Type.InvalidConfiguration);
        }
    }
}
