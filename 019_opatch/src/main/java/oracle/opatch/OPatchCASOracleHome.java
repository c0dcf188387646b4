/*
 * Holds an Oracle home path, its CAS storage path and a custom log path, all fixed at construction
 * and exposed through getters.
 */
package oracle.opatch;

import java.nio.file.Path;

public class OPatchCASOracleHome {
    final String oh;
    final String cas_oh;
    final Path customLog;

    public OPatchCASOracleHome(String oh, String cas_oh, Path customLog){
        this.oh = oh;
        this.cas_oh = cas_oh;
        this.customLog = customLog;
    }

    public String getCASStoragePath(){
        return cas_oh;
    }

    public String getOracleHomePath(){
        return oh;
    };

    /**
     * Log location and command-line arguments are always null here.
     */
    public String getLogLocation() {return null;} ;

    public Path getCustomLogPath() {	return customLog;}

    public String[] getCommandLineArgs() {return null;};
}
