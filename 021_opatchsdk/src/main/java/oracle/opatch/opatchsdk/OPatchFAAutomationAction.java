package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.opatch.FMWClientFactory;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchverbs.AutomationElement;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Base class for Fusion Applications compliant actions like {@link OPatchDeployAction} and {@link OPatchStandAloneDeployAction} 
 * 
 */
public class OPatchFAAutomationAction extends OPatchAutomationAction implements Cloneable{

    /**
     * Shared by every instance, since it is static rather than per action.
     */
    protected static String execLog = "";
    protected static String configLog = "";
    
    protected OPatchFAAutomationAction() {    
    }
    
    protected OPatchFAAutomationAction(AutomationElement auto_el) {
        ael = auto_el;
    }
    
    /**
     * May be null when the no-argument constructor is used; isPreAction then throws
     * NullPointerException.
     */
    protected AutomationElement ael = null;
    
    // below are used internally for performing one FA patch
    private String commonHome ="";
    private boolean isBound = false;
    /**
     * Starts true, so an action that never ran an operation reports success.
     */
    private boolean isOK = true;
    private boolean isDryRun = false;
    private String oracleHomePath = "";
    private String logFile ="";
    private OPatchPatch wrapperPatch = null;
    private FAExecutionContext faContext = null;
    
    private OPatchStepOperation failedPrereqStep = null;
    private OPatchStepOperation failedClosingStep = null;
    
    /**
     * Starts as an empty array, not null, so getInterviewProperties and clone can loop over it
     * without a check.
     */
    protected OPatchInterviewAction[] interviewElements = new OPatchInterviewAction[0];

    private OPatchFAOperation prereqOperation = null;
    
    private String execLogFile = "";
    private String configLogFile = "";
    
    private boolean displayLogFile = true;
    
    
    /**
     * Sets the Oracle common components path
     * 
     * @param commonHome The Oracle common components path
     */
    protected void setCommonComponentsHome(String commonHome){
        this.commonHome = commonHome;
    }
    
    
    /**
     * @return The value for Oracle common components path
     */
    protected String getCommonComponentsHome(){
        return commonHome;
    }
    
    
    /**
     * @return The absolute value for oracle home
     */
    protected String getOracleHome(){
        return oracleHomePath;
    }
    
    protected void setExecLogFile(String logFile){
        this.execLogFile = logFile;
    }
    
protected void setConfigLogFile(String logFile){
        this.configLogFile = logFile;
    }
    
   protected void setPrereqOperation(OPatchFAOperation operation){
       this.prereqOperation = operation;
   }
   
   
   /**
    * 
    * @return The last set operation by SDK.
    */
   protected OPatchFAOperation getLastSetPrereqOperation(){
       return this.prereqOperation;
   }
   
   /**
    * 
    * Print the log file content on log
    * 
    */
   protected void setDisplayLogFile(boolean display){
       this.displayLogFile = display;
   }
   
   /**
    * 
    * @return Returns true if log file details is configured to be displayed on log
    */
   protected boolean getDisplayLogFile(){
       return this.displayLogFile;
   }
   
   
    /**
     * @param interviewElements The interview elements set at artifact level by custom interview handler
     */
    public void setInterviewList(OPatchInterviewAction[] interviewElements){
        this.interviewElements = interviewElements;
    }
    
    
    
    /**
     * @return The interview elements set at artifact level
     */
    public OPatchInterviewAction[] getInterviewElements(){
        return interviewElements;
    }
    
    /**
     * @return The interview elements set at artifact level by custom interview handler
     */
    protected Properties getInterviewProperties(){
        Properties p = new Properties();
        // Later elements with the same key overwrite earlier ones. Properties rejects null keys
        // and values, so an element with a null key or default value throws here.
        for(int i = 0; i < interviewElements.length; i++){
            String key = ((OPatchInterviewAction) interviewElements[i]).getKey();
            String value = ((OPatchInterviewAction) interviewElements[i]).getDefaultValue();
            p.setProperty(key,value);
        }
        return p;
    }
    
    
    /**
     * 
     * To set the interview value against a specific interview element
     * 
     * @param interAction Interview element whose value is to be set
     * @param value Value to be set as default for the interview
     */
    public void setInterviewValue(OPatchInterviewAction interAction,String value)throws OPatchException{
        // Matches by identity, not equals, so only the exact element object from
        // getInterviewElements is accepted; an equal copy or clone throws.
        for(int i = 0; i < interviewElements.length; i++){
            if(interAction == this.interviewElements[i]){
                ((OPatchInterviewAction) interviewElements[i]).setDefaultValue(value);
                return;
            }
        }
        throw new OPatchException("The input interview object is not part of the interview elements set in the artifact list by OPatch.");
    }
    
    
    /**
     * 
     * @return The get pathname string of the execlog file for the configured Fusion Application specific SDK helper.
     *         An empty string will be returned in case the configured helper or the implementation 
     *         specific to helper doesnot support this feature.
     */
    public String getExecLogFile(){
        return execLogFile;
    }
    
    
    /**
     * 
     * @return The get pathname string of the configure log file for the configured Fusion Application specific SDK helper.
     *         An empty string will be returned in case the configured helper or the implementation 
     *         specific to helper doesnot support this feature.
     */
public String getConfigLogFile(){
        return configLogFile;
}
    
    /**
     * 
     * @return The get pathname string of the execution log file of last executed operation for the configured Fusion Application specific SDK helper.
     * An empty string will be returned in case the configured helper or the implementation 
     * specific to helper doesnot support this feature.
     */
    public String getLastOperatedLogFile(){
        return logFile;
    }
    
    /**
     * 
     * @return {@link OPatchPatch}
     */
    protected OPatchPatch getWrapperPatch(){
        return wrapperPatch;
    }
    
    /**
     * 
     * Sets absolute Oracle Home value
     * 
     * @param oh The absolute Oracle Home Path
     */
    protected void setOracleHomePath(String oh){
        // Null is stored as an empty string so getOracleHome never returns null.
        if(oh == null){
            oh= "";
        }
        this.oracleHomePath = oh;
    }
    
    /**
     * 
     * @param step
     */
    protected void setFailedPrereqStep(OPatchStepOperation step){
        this.failedPrereqStep = step;
    }
    
    /**
     * 
     * @param step
     */
    protected void setFailedClosingStep(OPatchStepOperation step){
        this.failedClosingStep = step;
    }
    
    
    /**
     * 
     * To get the step operation which failed during Prerequisite check execution.
     * 
     * @return {@link OPatchStepOperation}
     */
    public OPatchStepOperation getFailedPrereqStep(){
        return failedPrereqStep;
    }
    
    
    /**
     * 
     * To get the step operation which failed during Close Step execution.
     * 
     * @return {@link OPatchStepOperation}
     */
    public OPatchStepOperation getFailedClosingStep(){
        return failedClosingStep;
    }
   
    
    /**
     * 
     * @return The Dry Run status
     * 
     */
    protected boolean isDryRun(){
        return isDryRun;
    }
    
    
    /**
     * 
     * Sets the DryRun Status.
     * 
     * @param in The action for performing a dryrun
     */
    protected void setDryRun(boolean in){
        this.isDryRun = in;
    }
    
    
    /**
     * 
     * Whether the performed operation is successful
     * 
     * @return The status of the latest performed operation
     */
    public boolean isOK(){
        return isOK;
    }
    
    /**
     * 
     * @param in OK status
     */
    protected void setOK(boolean in){
        this.isOK = in;
    }
    
    /**
     * 
     * @param logFile {@link String}
     */
    public void setLogFile(String logFile){
        // Null becomes an empty string, so getLastOperatedLogFile never returns null.
        if(logFile == null){
            logFile = "";
        }
        this.logFile = logFile;
    }
    
    
    /**
     * 
     * @param wrapperPatch {@link OPatchPatch}
     */
    protected void setWrapperPatch(OPatchPatch wrapperPatch){
        this.wrapperPatch = wrapperPatch;
    }
    
    /**
     * Set the operating fa context of the fa artifact operating on it.
     * 
     * @param faContext {@link FAExecutionContext}
     */
    protected void setOperatingFAContext(FAExecutionContext faContext){
        this.faContext = faContext;
    }
    
    
    /**
     * 
     * @return {@link FAExecutionContext}
     */
    protected FAExecutionContext getOperatingFAContext(){
        return this.faContext;
    }
    
    /**
     * This method is used to construct Map
     * 
     * @return {@link Map}
     */
    protected Map constructMap(){
        // For an OPatchDeployAction with a non-empty inputPatchLoc, the patch is built from that
        // location; otherwise the wrapper patch is used.
        OPatchPatch patch = null; 
        
        if(this instanceof OPatchDeployAction){
            OPatchDeployAction oda = (OPatchDeployAction)this;
            if(oda.inputPatchLoc != null && !oda.inputPatchLoc.equals("")){
                // If the patch cannot be built, the underlying error is rethrown unchecked.
                try{
                    patch = new OPatchPatch(oda.inputPatchLoc);
                }
                catch(OPatchException e){
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            else{
                patch = getWrapperPatch();
            }
        }
        else{
            patch = getWrapperPatch();
        }
        return constructMap(patch);
    }
    
    /**
     * Needs wrapperPatch to be set even when another patch is passed in, because the temp location
     * and PATCH_ID come from wrapperPatch.
     */
    private Map constructMap(OPatchPatch patch){
        Map env = new HashMap();
        String tempLoc = FMWClientFactory.getTempLocation(this.oracleHomePath, wrapperPatch.getCookedPatchID());
        if(tempLoc != null){

            // Creates the temp directory in advance; a failure is only logged, and the path is
            // still put into the map.
            Path f = WrapperFactory.getNioServiceWrapper().getPath(tempLoc,
                new String[]{});
            if(!Files.exists(f)){
                try{
                    Files.createDirectories(f);
                }
                catch(IOException e){
                    OLogger.debug(e.getMessage());
                } 
            }
        }
        // The value may be null when no temp location was found.
        env.put(OPatchSDKStringConstants.TEMP_WORK_LOCATION, tempLoc);
        env.put(OPatchSDKStringConstants.PATCH_ID, wrapperPatch.getPatchLanguageId());
        env.put("OPatch.ORACLE_HOME", getOracleHome());
        String patchOH = patch.getOracleHome();
        // With no patch Oracle Home, or on a dry run, the deploy path is <patch location>/files
        // inside the patch; only a real run deploys into the Oracle Home.
        if(patchOH == null || patchOH.equals("")){
            env.put("OPatch.RELATIVE_DEPLOY_PATH", patch.getPatchLocation() + File.separator
                    + "files");
            
        }
        else{
            if(isDryRun()){
                env.put("OPatch.RELATIVE_DEPLOY_PATH", patch.getPatchLocation() + File.separator
                        + "files");
            }
            else{
                env.put("OPatch.RELATIVE_DEPLOY_PATH", getOracleHome());
            }
        }
        return env;
    }
    
    /**
     * 
     * @return {@link boolean}
     */
    public boolean isArtifactBoundtoConfigInstance() {
        return this.isBound;
    }
    
    
    
    /**
     * 
     * @param isBound
     */
    protected void setBoundToConfigInstance(boolean isBound){
        this.isBound = isBound;
    }

    /**
     * This method is overridden to return prereq status of artifact satisfying this condition.
     * 
     * @return {@link boolean}
     */
    @Override
    public boolean isPreAction(){
        // Throws NullPointerException when ael is null, as it is after the no-argument
        // constructor.
        return ael.isPreAction();
    }
    
    @Override
    public String toString(){
        // Always empty, so actions cannot be told apart by toString in logs.
        return "";
    }
    
    
    /**
     * Creates a copy of this action with its own copies of the interview elements
     * 
     * @return {@link Object}
     */
    @Override
    public Object clone(){
        // super.clone copies fields shallowly; the interview elements are then cloned one by one
        // so the copy's defaults can change without touching this action.
        OPatchFAAutomationAction faAction = (OPatchFAAutomationAction) super.clone();
        // The paths on the copy are normalized, so they can differ from the source's raw strings.
        faAction.oracleHomePath = OPatchUtils.norm(this.oracleHomePath);
        faAction.commonHome = OPatchUtils.norm(this.commonHome);
        // wrapperPatch and faContext stay shared with the source, not copied.
        faAction.wrapperPatch = this.wrapperPatch;
        faAction.isDryRun = this.isDryRun;
        faAction.faContext = this.faContext;
        OPatchInterviewAction[] myElements = new OPatchInterviewAction[this.interviewElements.length];
        for(int i=0; i < myElements.length; i++){
            myElements[i] = (OPatchInterviewAction) interviewElements[i].clone();
        }
        faAction.setInterviewList(myElements);
        return faAction;
    }
}
