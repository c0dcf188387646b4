package oracle.opatch.opatchsdkv2.ce;

import java.nio.file.Path;

/**
 * What an OPatchSDKv2 session works on: the Oracle home, its inventory pointer file, and an
 * optional folder for the logs (null for the default).
 */
public class OperationConfiguration {
    private final Path oracleHomePath;
    private final Path invPtr;
    /**
     * May be null, in which case the default log folder is used.
     */
    private final Path customLogPath;

    /**
     * No argument is checked; every value, null included, is stored as given.
     */
    public OperationConfiguration(Path oracleHomePath, Path invPtr, Path customLogPath) {
        this.oracleHomePath = oracleHomePath;
        this.invPtr = invPtr;
        this.customLogPath = customLogPath;
    }

    public Path getOracleHomePath() {
        return oracleHomePath;
    }

    public Path getInvPtr() {
        return invPtr;
    }

    public Path getCustomLogPath() {
        return customLogPath;
    }
}
