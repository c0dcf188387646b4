package oracle.dbsysmodel.driver.sdk.productdriver;

import java.io.File;

/**
 * A product driver that does not discover the system but reads a system instance written
 * earlier (for example the saved topology of a non-rolling out-of-place session).
 */
public interface DummyProductDriver {

    /** The system-instance XML file the driver builds its system instance from. */
    void setDummyConfigFile(File configFile);

    /**
     * The counterpart of setDummyConfigFile: the file the system instance is read from.
     */
    File getDummyConfigFile();
}
