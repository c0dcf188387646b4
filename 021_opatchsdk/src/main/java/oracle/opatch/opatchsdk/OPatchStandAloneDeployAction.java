/*
 * Describes deploying one file that sits at a relative path under the Oracle Home.
 * getCompleteDeployFilePath joins the home, the relative path and the file name. constructMap
 * builds the environment map for the deploy, creating a fixed temporary folder under the patch
 * storage directory if it is absent. clone layers the file name and path on top of the parent's
 * copy.
 */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Fusion Applications compliant action deploying a single file located relative to the Oracle Home.
 * 
 * 
 */
public class OPatchStandAloneDeployAction extends OPatchFAAutomationAction{

    private String relativeDeployFilePath = "";
    private String deployFileName = "";
    /**
     * Fixed subfolder name that constructMap appends to the patch storage directory, so every
     * instance shares one temporary location per Oracle Home.
     */
    private String tempStorage = "StandAloneDeploy";
    
    /**
     * Because this constructor is private, package code and subclasses must use the two-argument
     * constructor.
     */
    private OPatchStandAloneDeployAction() {
    }
    
    protected OPatchStandAloneDeployAction(String deployName,String relativePath) {
        this.deployFileName = deployName;
        this.relativeDeployFilePath = relativePath;
    }
    
    
    /**
     * To set the relative deploy Path
     * 
     * @param relativePath
     */
    protected void setRelativeDeployFilePath(String relativePath){
        this.relativeDeployFilePath = relativePath;
    }
    
    /**
     * Get the relative deploy Path
     * 
     * @return {@link String}
     */
    public String getRelativeDeployFilePath(){
        return relativeDeployFilePath;
    }
    
    /**
     * To set the file name
     * 
     * @param fileName
     */
    protected void setDeployFileName(String fileName){
        this.deployFileName = fileName;
    }
    
    /**
     * Get the deploy file name
     * 
     * @return {@link String}
     */
    public String getDeployFileName(){
        return this.deployFileName;
    }
    
    /**
     * Primarily appending the relative file with Oracle Home Path
     * 
     * @return {@link String}
     */
    public String getCompleteDeployFilePath(){
        // For example, home /u01/oh, relative path a/b and file x.war give /u01/oh/a/b/x.war on
        // Unix; an empty relative path gives /u01/oh//x.war.
        StringBuffer buff = new StringBuffer();
        buff.append(getOracleHome());
        buff.append(File.separator);
        buff.append(getRelativeDeployFilePath());
        buff.append(File.separator);
        buff.append(getDeployFileName());
        return buff.toString();
    }
    
    @Override
    protected Map constructMap(){
        Map env = new HashMap();
        String tempLoc = OPatchEnv.getPatchStorageDirectoryPath(getOracleHome())+File.separator+tempStorage;
        if(tempLoc != null && !tempLoc.equals("")){
            Path f = WrapperFactory.getNioServiceWrapper().getPath(tempLoc,
                new String[]{});
            if(!Files.exists(f)){
                try{
                    // A failure here is only logged at debug level, and the map still records the
                    // path.
                    Files.createDirectories(f);
                }
                catch(IOException e){
                    OLogger.debug(e.getMessage());
                } 
            }
        }
        
        env.put(OPatchSDKStringConstants.TEMP_WORK_LOCATION, tempLoc);
        env.put("OPatch.ORACLE_HOME", getOracleHome());
        // Unlike the parent's map, the deploy path is always the Oracle Home, even in a dry run.
        env.put("OPatch.RELATIVE_DEPLOY_PATH", getOracleHome());
        return env;
    }
    
    @Override
    public Object clone(){
        // The parent's clone gives the copy its own interview elements and normalized home paths;
        // the file name and path are then copied from this instance.
        OPatchStandAloneDeployAction dAction = (OPatchStandAloneDeployAction) super.clone();
        dAction.setDeployFileName(this.getDeployFileName());
        dAction.setRelativeDeployFilePath(this.getRelativeDeployFilePath());
        return dAction;
    }
}
