/*
 * Builds and runs a patching command for one target home, then turns the command's console output
 * into a text summary stored in a PatchActionResult. execute asks a subclass for the command
 * through createSteps and runs it through executeScript, both abstract. createOhSteps and
 * getInitialCommand assemble that command line from session options. processCommandFailure and
 * processOHCommandOutput search the console text for localized marker strings to pull out the
 * host, a status line, a reason and a log file. For remote runs, prepareRemoteActionExecutionHost
 * fills the executor container with options, patch paths and wallet details. The fields
 * oracleHomeLoc and patchZipLocation carry paths between those remote-preparation steps, so the
 * steps must run in their set order.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.helper.SDBPatchActionHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBFamily;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.helper.util.HelperUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply createSteps, which builds the command text, and executeScript, which runs it.
 * Execution, output parsing and remote container setup are shared from here.
 */
public abstract class SDBCommonPatchAction extends CommonPatchAction
{
  public SDBCommonPatchAction(Goal... goal)
  {
    super(goal);
  }

  /**
   * Most methods assign a new helper before using it, so no state passes between calls through
   * this field.
   */
  protected SDBPatchActionHelper helper = null;
  /**
   * Set by prepareRemoteActionExecutionHost from the first target's home and read by
   * getDBTmpLocation. It stays empty until then.
   */
  protected String oracleHomeLoc = "";
  /**
   * Written only in the non-rollback-by-id branch of getDBTmpLocation and read by
   * copyPatchToContainer. Both run under the same rollback-by-id test, so the value is set before
   * it is read.
   */
  protected String patchZipLocation = "";
  boolean reportAnalyzeFailure = false;

  /**
   * Final entry point. When createSteps returns null or an empty string, the method reports that
   * there are no steps and returns a default-constructed result. Any exception from building or
   * running the step becomes a failed result whose single detail line is a failure summary.
   */
  public final PatchActionResult execute(PatchTarget patchTarget)
  {
    PatchActionResult patchActionResult = new PatchActionResult();
    String sdbExecutionStep = null;
    // Created before the try block because the catch block also needs the helper to format the
    // failure.
    helper = new SDBPatchActionHelper();
    try
    {      
      // create steps 
      sdbExecutionStep = createSteps(patchTarget);
      if(sdbExecutionStep!=null && !sdbExecutionStep.isEmpty())
      {
        // execute and collect output            
        patchActionResult = executeAndCollectOutput(sdbExecutionStep, patchTarget);      
      }
      else
      {
        _logger.info("No steps found on " + patchTarget.getHost());
        Reporting.report(OPatchAutoHelper.getLocalizedString("PatchAction.no.step.execution"));        
      }
    }
    catch (Exception e)
    {
      _logger.warning("Exception while generating step: "+e.getMessage());
      patchActionResult = new PatchActionResult(e);
      _logger.throwing("Detailed Execption while generating steps : ", e.getMessage(), e);
      StringBuilder builder = new StringBuilder();
      List<String> details = new ArrayList<String>();
      
      // The failure text comes from the stored exception's toString, so it holds the exception
      // class name as well as its message.
      builder = helper.makeFailureOutput(patchTarget, patchActionResult.getException().toString(), getPatchSession());
      details.add(builder.toString());
      patchActionResult.setDetails(details);
    }
    
    return patchActionResult;
  }
  
  /**
   * Runs the step and maps the execution status to success or failure. If executeScript returns
   * null, this method returns null and execute passes that null on. The details list always holds
   * exactly one string when a result exists.
   */
  protected PatchActionResult executeAndCollectOutput(String executionStep, PatchTarget patchTarget) throws OPatchAutoException
  {
    ExecutionResult.CommandExecutionResult result = null;
    PatchActionResult patchActionResult = null;
    List<String> details = new ArrayList<String>();
    StringBuilder builder = new StringBuilder();
    
    helper = new SDBPatchActionHelper();
    
    result = executeScript(patchTarget, executionStep);
    
    if (result != null) {      
        _logger.finest("result status : " + result.getStatus());
        _logger.finest("result message : "+result.getMessage()+" result message end : ");
        _logger.finest("result error message : "+result.getErrorMessage()+" result error message end : ");  
        
        // On failure, a blank console message means there is nothing to parse, so the helper
        // formats the error stream. Otherwise the console text goes through
        // processCommandFailure's marker search.
        if (result.getStatus().equals(ExecutionResult.ExecutionStatus.FAILURE)) {
            patchActionResult = new PatchActionResult(PatchActionStatus.failure);
            if(StringUtil.isNullOrEmpty(result.getMessage().trim()))
            {
                builder.append(helper.makeFailureOutput(patchTarget,result.getErrorMessage(), getPatchSession()));
            }
            else
            {
                builder.append(processCommandFailure(patchTarget, result.getMessage()));
            }
        } else {
            // On success the details hold the raw console message with no further formatting.
            patchActionResult = new PatchActionResult(PatchActionStatus.success);
            builder.append(result.getMessage());
        }
        details.add(builder.toString());
        patchActionResult.setDetails(details);
    }

    return patchActionResult;
  }
  
  /**
   * Builds the per-target summary in this order: sub-header, failure block when the failed marker
   * is present, then either the parsed summary or a "no patch" line, and finally the log file
   * line.
   */
  protected StringBuilder processOHCommandOutput(DBPatchingSummaryCreator summaryCreator, PatchTarget target, String outputMsg, boolean issdb) throws OPatchAutoException
  {
    helper = new SDBPatchActionHelper();
    // Read from the console text before any other processing. A null result means no log line is
    // appended at the end.
    String logFile = helper.getLogFileFrmConsole(outputMsg);
    StringBuilder outputBuff = new StringBuilder();
    
    outputBuff.append(helper.getSummarySubHeader(target, issdb,getPatchSession()));
    
    if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message")) != -1)
    {
      outputBuff.append(processCommandFailure(target, outputMsg));
    }
    // Console text containing "Home:" is treated as a full report and passed to the helper under
    // the fixed summary name. The "no patch" branch is taken only when both the success marker and
    // the no-step marker appear.
    if (outputMsg.lastIndexOf("Home:") != -1)
    {
        String summaryFileName = "patchingsummary";
      helper.populateSummary(summaryCreator, target, outputBuff,summaryFileName);
    }
    else if (((outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.successful.message")) != -1)
          && outputMsg.indexOf(getLocalizedString("PatchAction.no.step.execution.message")) != -1))
    {
      // Analyze is tested before rollback, so a session flagged as both gets the analyze wording.
      // Any other mode falls through to the apply message.
      if(getPatchSession().isAnalyze())
      {
        outputBuff.append(getLocalizedString("PatchAction.no.patch.analyze.message"));
      }
      else if(getPatchSession().isRollback())
      {
        outputBuff.append(getLocalizedString("PatchAction.no.patch.rollback.message"));
      }
      else
      {
        outputBuff.append(getLocalizedString("PatchAction.no.patch.apply.message"));
      }
    } 
    // Stays empty when no log file was found, so appending it adds nothing.
    String fileMsg="";
    if(logFile!=null)
    {            
        fileMsg="\n"+getLocalizedString("PatchAction.log.summary.host",target.getHost().getHost(), logFile);         
    }    
    outputBuff.append(fileMsg);
    
    return outputBuff;
  }
  
  /**
   * Builds a failure block with the target summary, a status line, a reason pulled from the
   * console text, and the log location. The local outputMsg is cut down step by step, so each
   * later search works only on the part left over from earlier steps.
   */
  protected StringBuilder processCommandFailure(PatchTarget target, String outputMsg)  
  {
    StringBuilder finalResult = new StringBuilder();
    
    helper = new SDBPatchActionHelper();
    String logFile = helper.getLogFileFrmConsole(outputMsg);
    // If the remote check throws, the home is treated as local and the log line uses the home's
    // own host name.
    boolean isremote = false;
    String hostname = null;
    
    DBHomeImpl homeImpl = (DBHomeImpl)target.getHome();
    try 
    {
      isremote = homeImpl.getHost().isRemote();
    } 
    catch (OPatchAutoException e) 
    {
      _logger.warning("Exception while trying to identify whether remote host: "+e.getMessage());
    }
    
    //To identify the correct host name in case of failures on remote hosts    
    if(outputMsg!=null && outputMsg.indexOf(getLocalizedString("PatchAction.patch.failure.message")) != -1)
    {
        // Trace for text "...Failed on host: node2\nmore": after cutting from "host:" plus one
        // character the text is "ost: node2\nmore". The first colon is at index 3, so the
        // substring from 4 up to the newline, trimmed, gives "node2". The text stays narrowed to
        // start at the failure marker for the reason search below.
        int failureIndex = outputMsg.indexOf(getLocalizedString("PatchAction.patch.failure.message"));
        outputMsg = outputMsg.substring(failureIndex).trim();
        if(outputMsg.indexOf("host:")!=-1)
        {
            int hostindex = outputMsg.indexOf("host:");
            outputMsg = outputMsg.substring(hostindex+1).trim();
            if(outputMsg.indexOf(":")!=-1)
            {
                int index = outputMsg.indexOf(":");
                hostname = outputMsg.substring(index+1, outputMsg.indexOf("\n")).trim();
            }
        }        
    }
    
    // hostname is still null here when no host marker was found.
    finalResult.append(helper.createTargetSummary(target, hostname));
    
    finalResult.append("\nstatus : ");
    
    // Status wording follows the session mode: analyze, then rollback, otherwise apply.
    if(getPatchSession().isAnalyze())
    {
        finalResult.append(getLocalizedString("PatchAction.log.failure.analyze.summary"));
    }
    else if(getPatchSession().isRollback())
    {
        finalResult.append(getLocalizedString("PatchAction.log.failure.rollback.summary"));
    }
    else
    {
        finalResult.append(getLocalizedString("PatchAction.log.failure.apply.summary"));
    }
    
    finalResult.append("\nreason : ");
    
    // Only the first top-level marker that matches is tried. If its inner conditions fail,
    // failureReason stays empty and the whole block is dropped further down.
    StringBuilder failureReason = new StringBuilder();
    // Command failure marker: the reason is the text after the first colon, cut at the fix-advice
    // marker or, failing that, at the first occurrence of the general marker.
    if (outputMsg!=null && outputMsg.indexOf(getLocalizedString("PatchAction.command.failure.message")) != -1)
    {
        int index = outputMsg.indexOf(getLocalizedString("PatchAction.command.failure.message"));
        outputMsg = outputMsg.substring(index).trim();
        if(outputMsg.indexOf(":")!=-1)
        {
            int colonIndex = outputMsg.indexOf(":");
            outputMsg = outputMsg.substring(colonIndex+1).trim();
            if(outputMsg.indexOf(getLocalizedString("PatchAction.after.failure.fix.message"))!=-1)
            {
                int lineIndex = outputMsg.indexOf(getLocalizedString("PatchAction.after.failure.fix.message"));
                outputMsg = outputMsg.substring(0,lineIndex).trim();
                failureReason.append(outputMsg);
            }
            else if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message"))!=-1)
            {
                int finalIndex = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message"));
                outputMsg = outputMsg.substring(0,finalIndex).trim();
                failureReason.append(outputMsg.trim());
            }
        }
    }
    else if (outputMsg!=null && outputMsg.indexOf(getLocalizedString("PatchAction.failure.summary.message")) != -1)
    {
        // Failure summary marker: the reason is the text after the first colon, up to the general
        // marker. Without that marker no reason is kept.
        int failureIndex = outputMsg.indexOf(getLocalizedString("PatchAction.failure.summary.message"));
        outputMsg = outputMsg.substring(failureIndex).trim();
        if(outputMsg.indexOf(":")!=-1)
        {
            int index = outputMsg.indexOf(":");
            outputMsg = outputMsg.substring(index+1).trim();
                        
            if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message"))!=-1)
            {
                int finalIndex = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message"));
                outputMsg = outputMsg.substring(0,finalIndex).trim();
                failureReason.append(outputMsg.trim());
            }
        }
    }
    else if(outputMsg!=null && outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.bootstrap.failed.message")) != -1)
    {
        // Bootstrap failure: the reason is everything before the marker, with a newline in front.
        int index = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.bootstrap.failed.message"));
        outputMsg = outputMsg.substring(0,index).trim();
        failureReason.append("\n"+ outputMsg.trim());
    }
    else if (outputMsg!=null && outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message")) != -1)
    {
        // Failed-run marker, with three sub-cases tried in turn: the line starting at the
        // exception marker, the lines after the summary header up to the last failed marker, or
        // the single line after the general marker's colon.
        if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.exception.message")) != -1)
        {
            int index = outputMsg.indexOf(getLocalizedString("PatchAction.exception.message"));
            outputMsg = outputMsg.substring(index).trim();
            if(outputMsg.indexOf(getLocalizedString("\n"))!=-1)
            {
                int finalIndex = outputMsg.indexOf(getLocalizedString("\n"));
                outputMsg = outputMsg.substring(0,finalIndex).trim();
                failureReason.append(outputMsg.trim());
            }
        }
        else if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.summary.message"))!=-1)
        {
            int index = outputMsg.indexOf(getLocalizedString("PatchAction.summary.message"));
            outputMsg = outputMsg.substring(index).trim();
            if(outputMsg.lastIndexOf("\n")!=-1)
            {
                int lineindex = outputMsg.indexOf("\n");
                // Skips the summary header line so that only the lines under it are kept.
                outputMsg = outputMsg.substring(lineindex).trim();
                if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message"))!=-1)
                {
                    outputMsg = outputMsg.substring(0,outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message"))).trim();
                    failureReason.append(outputMsg.trim());
                }
            }
        }
        else if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message"))!=-1)
        {
            int index = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message"));
            outputMsg = outputMsg.substring(index).trim();
            if(outputMsg.indexOf(":")!=-1)
            {
                int colonIndex = outputMsg.indexOf(":");
                outputMsg = outputMsg.substring(colonIndex+1).trim();
                if(outputMsg.indexOf("\n")!=-1)
                {
                    int finalIndex = outputMsg.indexOf("\n");
                    outputMsg = outputMsg.substring(0,finalIndex).trim();
                    failureReason.append(outputMsg.trim());
                }
            }
        }
    }
    else if (outputMsg!=null && outputMsg.lastIndexOf(getLocalizedString("PatchAction.failures.message")) != -1)
    {
        // Failures marker: the reason runs from after the first colon to the first "-----"
        // divider. For example ": conflict found\n-----" yields "conflict found".
        int index = outputMsg.indexOf(getLocalizedString("PatchAction.failures.message"));
        outputMsg = outputMsg.substring(index).trim();
        if(outputMsg.lastIndexOf(":")!=-1)
        {
            int lineindex = outputMsg.indexOf(":");
            outputMsg = outputMsg.substring(lineindex+1).trim();
            if(outputMsg.indexOf("-----")!=-1)
            {
                outputMsg = (outputMsg.substring(0,outputMsg.indexOf("-----"))).trim();
                failureReason.append(outputMsg.trim());                                    
            }
        }
    }
    else if (outputMsg!=null && outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message")) != -1)
    {
        // Last fallback: the single line after the general marker's first colon. A reason with no
        // newline after it is not kept.
        int index = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message"));
        outputMsg = outputMsg.substring(index).trim();
        if(outputMsg.indexOf(":")!=-1)
        {
            int colonIndex = outputMsg.indexOf(":");
            outputMsg = outputMsg.substring(colonIndex+1).trim();
            if(outputMsg.indexOf("\n")!=-1)
            {
                int finalIndex = outputMsg.indexOf("\n");
                outputMsg = outputMsg.substring(0,finalIndex).trim();
                failureReason.append(outputMsg.trim());
            }
        }
    }
    
    // A reason that already contains "reason : " is treated as already formatted and is not
    // appended a second time.
    if(StringUtil.isNullOrEmpty(failureReason.toString())==false && failureReason.indexOf("reason : ")==-1)
    {
        finalResult.append(failureReason);        
    }
    else
    {
        // Discards the target summary and status line as well, so only the log line and newlines
        // are returned.
        finalResult = new StringBuilder();
    }
    
    finalResult.append("\n");
    String fileMsg="";
    if(logFile!=null)
    {       
        // Remote homes report under the host parsed from the console text, which may be null,
        // while local homes use the home's own host name.
        if(isremote)
        {
            fileMsg="\n"+getLocalizedString("PatchAction.log.summary.host",hostname, logFile);
        }
        else
        {
            fileMsg="\n"+getLocalizedString("PatchAction.log.summary.host",homeImpl.getHost().getHost(), logFile);
        }
    }
    finalResult.append(fileMsg);
    finalResult.append("\n");
    
    return finalResult;
  }
  
  /**
   * Thin pass-through so that subclasses and this class format messages through one method.
   */
  protected String getLocalizedString(String name, Object ... messageFormatting)
  {
    return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
  }
  
  /**
   * Returning null makes executeAndCollectOutput, and so execute, return null.
   */
  protected abstract ExecutionResult.CommandExecutionResult executeScript(PatchTarget patchTarget, String command) throws OPatchAutoException;

  /**
   * Returns either a resume command or a full apply or rollback command for the target home, both
   * carrying the session id as the parent id. The result has the form "<oh>/<script> <op> <patch>
   * <walletKey> <walletPath> ... -parentid S1 <homeFlag> <oh>", with a non-rolling flag added for
   * shared homes.
   */
  protected String createOhSteps(PatchTarget patchTarget) throws OPatchAutoException 
  {
    String cmd = ""; 
    String oh = patchTarget.getHome().getLocation();
    String sessionId =  getPatchSession().getProductSupportManager().getOptions().getOption("session").getValue();
    
    /* if resume option is not provided to OPatchAuto then resume option should not be passed 
     * in one of the command like apply/rollback/initialize
     */		
    if (getPatchSession().getCommand().isResumed()) {
            
        try {
            /* if child session id not found then fall through to the regular command. */
            
            if (!getPatchSession().getCurrentGoal().equals(InitPhase.Goal.init) && SDBPatchActionHelper.isChildSessionPresent(oh, sessionId,false,getPatchSession().getCurrentGoal())) {
                cmd = oh + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " " + OPatchAutoCommand.resume + " -parentid " + sessionId;
                _logger.info("WARNING: This resume command must not be executed manually in the command line : "+cmd);
                return cmd;
            }
        } 
        catch (IOException e) 
        {
          // Wrapped so that a failed session lookup aborts command building instead of silently
          // running a fresh command.
          throw new OPatchAutoException(e);
        }
    }    
    // Left empty when the command is neither apply nor rollback, so the command line then carries
    // no operation word.
    String operation = "";
    
    if(getPatchSession().getCommand().isApply())
      operation = "apply";
    else if(getPatchSession().getCommand().isRollback())
      operation = "rollback";
    
    DBHomeImpl homeImpl = (DBHomeImpl)patchTarget.getHome();
    
    // cmd is still empty at this point, so this simply takes the initial command.
    cmd = cmd+getInitialCommand(patchTarget, operation);
    
    helper = new SDBPatchActionHelper(); 
    
    cmd = cmd + " -parentid "+ sessionId;
    
    // Uses the home option's argument text, the flag itself, followed by the home location.
    String ohKey = getPatchSession().getProductSupportManager().getOptions().getOption("home").getArg();
    cmd = cmd + " " + ohKey + " " + oh;
    
    // Shared homes get the non-rolling mode flag appended with no value after it.
    if(homeImpl.isSharedHome())
    {
    	String nonRollingKey = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).getArg();
        cmd = cmd + " " + nonRollingKey;
    }
    return cmd;
  }
  
  public boolean isAnalyzeSupported()
  {
    return true;
  }

  public boolean isRollbackSupported()
  {
    return true;
  }
  
  /**
   * A null or empty return tells execute that there is nothing to run on this target.
   */
  protected abstract String createSteps(PatchTarget patchTarget)
    throws OPatchAutoException;
  
  /**
   * Order matters here. oracleHomeLoc must be set before getDBTmpLocation reads it, and
   * getDBTmpLocation must run before copyPatchToContainer, because it fills patchZipLocation. A
   * rollback by patch id sends only the id instead of patch paths.
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) 
    throws RemoteConnectionException, PatchActionException
  {
    // Only the first target's home is used, even if the container holds several targets.
    oracleHomeLoc = ((PatchTarget) container.getPatchTargets().iterator().next()).getHome().getLocation();
    
    saveCmdOptionsToContainer(container);
    
    String dbTmpLocation = getDBTmpLocation();
    
    if (getPatchSession().isRollback() && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession()))
      container.addPatchActionParameter("id", getPatchSession().getPatchId());
    else
      copyPatchToContainer(handler, container);
    
    writeWalletToContainer(container, dbTmpLocation);  
  }
  
  /**
   * Most options are forwarded only when their value is non-empty. The in-place option is
   * forwarded whenever its value is non-null, and the resume flag, session id and skip-grid-home
   * flag are always added. The patch-files location is added even when the system property is
   * unset.
   */
  private void saveCmdOptionsToContainer(PatchActionExecutorContainer container) throws PatchActionException
  {    
    try {
        String family = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.FAMILY.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(family))
        	container.addPatchActionParameter(DBProductParameterConstants.FAMILY.getValue(), family);  
        
        String shardGroupOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(shardGroupOption))
            container.addPatchActionParameter(DBProductParameterConstants.SHARD_GROUP.getValue(), shardGroupOption);  
        
        String shardSpaceOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(shardSpaceOption))
            container.addPatchActionParameter(DBProductParameterConstants.SHARD_SPACE.getValue(), shardSpaceOption);  
        
        String dgOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.DG.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(dgOption))
            container.addPatchActionParameter(DBProductParameterConstants.DG.getValue(), dgOption);
        
        String deployOnlyOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(deployOnlyOption))
            container.addPatchActionParameter(DBProductParameterConstants.DEPLOY_ONLY.getValue(), deployOnlyOption);  
        
        String reportAnalyzeFailOption = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue()).getValue();
        if (!StringUtil.isNullOrEmpty(reportAnalyzeFailOption))
            container.addPatchActionParameter(DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue(), reportAnalyzeFailOption);
        
        if (null != getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue()).getValue())
            container.addPatchActionParameter(DBProductParameterConstants.IN_PLACE_KEY.getValue(), getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue()).getValue());
        //dbName
        DBHomeImpl homeImpl = (DBHomeImpl)((PatchTarget) container.getPatchTargets().iterator().next()).getHome();
        // The database name is forwarded only when the home has a target name.
        String dbName = homeImpl.getTargetName();
        if(null != dbName)
            container.addPatchActionParameter(DBProductParameterConstants.DATABASE_KEY.getValue(), dbName);
        //resume
        container.addPatchActionParameter(OPatchAutoCommand.resume.toString(),container.getCommand().isResumed() );
        //sessionId
        container.addPatchActionParameter("session", getPatchSession().getPatchTracking().getSessionId());
        
        // forward the local patch file location to the remote hosts
        String patchWithFiles =  System.getProperty("OPatchauto.PATCH_WITH_FILES_FROM_LOC");
        container.addPatchActionParameter(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC.getValue(), patchWithFiles);
        
        // The grid home path is taken from a system property and forwarded only when it is set and
        // not blank.
        String giHomePath =  System.getProperty("OPatchauto.GI_HOME_PATH");
        if(!StringUtil.isNullOrEmpty(giHomePath,true)){
           container.addPatchActionParameter(DBProductParameterConstants.GRID_HOME.getValue(), giHomePath);
        }
       
        // the remote side skips creating grid home steps
        container.addPatchActionParameter(DBProductParameterConstants.SKIP_GRID_HOME.getValue(), true);
    }
    catch (OPatchAutoException e) 
    {
        // Option lookup failures are rethrown as PatchActionException so that remote preparation
        // fails as a whole.
        throw new PatchActionException(e);
    }    
  }
  
  /**
   * For a rollback by patch id the temporary directory is the home location plus a fixed suffix.
   * Otherwise the patch file name, the last "/" segment of patch.zip.location, is placed under the
   * home's base config directory, stored in patchZipLocation, and the temporary directory is built
   * from its grandparent directory.
   */
  protected String getDBTmpLocation()
  {
    String dbTmpLocation = null;
    if ((getPatchSession().isRollback()) && 
      (DBPatchingHelper.isRollbackUsingPatchId(getPatchSession()))) {
      dbTmpLocation = this.oracleHomeLoc + 
        DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB;
    }
    else {
      String zipLoc = System.getProperty("patch.zip.location");      
      // The split uses "/" only. For example, "/stage/p123.zip" gives the patch name "p123.zip".
      String[] pathsplit = zipLoc.split("/");
      String patchName = pathsplit[(pathsplit.length - 1)];
      this.patchZipLocation = (HelperUtility.detectOraBaseConfig(this.oracleHomeLoc) + 
        DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + 
        DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + 
        patchName);
      File localPatchLocationFile = new File(this.patchZipLocation);
      // For a patch path ending in a/b/p123.zip, getParentFile gives a/b and getParent gives a.
      // The directory suffix is then appended to a.
      dbTmpLocation = localPatchLocationFile.getParentFile().getParent() + 
        DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_DIR;
    }
    return dbTmpLocation;
  }
  
  /**
   * Sends the local zip path and a derived remote patch directory. The key is "patch.location", or
   * "patch.base.directory" when only a base directory is set. Throws if neither is set.
   */
  private void copyPatchToContainer(RemoteConnectionHandler handler, PatchActionExecutorContainer container) 
    throws PatchActionException, RemoteConnectionException
  {
    String patchLocation = getPatchSession().getPatchLocation();
    String parameterKey = "patch.location";
    if (StringUtil.isNullOrEmpty(patchLocation, true))
    {
      patchLocation = getPatchSession().getPatchBaseDirectory();
      parameterKey = "patch.base.directory";
    }
    if (StringUtil.isNullOrEmpty(patchLocation, true))
    {
      throw new PatchActionException("The patch location or patch base location were not set.", new Object[0]);
    }    
    // This local variable holds the system property value and is different from the field of the
    // same name, which is read on the next line.
    String patchZipLocation = System.getProperty("patch.zip.location");   
    String destLocation = this.patchZipLocation;    
    File destLocationFile = new File(destLocation);
    // Takes the text before the first dot of the file name, so "p123.zip" gives "p123" and
    // "p.1.zip" gives "p".
    String patchName = destLocationFile.getName().split("\\.")[0];
    String remotePatchLocation = destLocationFile.getParentFile().getParent() + 
      DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_DIR + patchName;        
    container.addPatchActionParameter(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue(), patchZipLocation);
    container.addPatchActionParameter(parameterKey, remotePatchLocation);
  }
  
  /**
   * Runs the parent setup first, then lets a fresh helper apply its own settings to the same
   * session and container.
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException
  {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
    helper = new SDBPatchActionHelper();
    helper.setupRemoteActionExecutionEnvironment(patchSession, container);
  }
  
  /**
   * Adds nothing when no wallet location is known. Otherwise the remote path is dbTmpLocation
   * joined directly with "wallet", then a separator and the wallet file name, so "/t/" and "w.dat"
   * give "/t/wallet/w.dat".
   */
  protected void writeWalletToContainer(PatchActionExecutorContainer container, String dbTmpLocation)
    throws RemoteConnectionException, PatchActionException
  {
    File wallet = getPatchSession().getCredentialManager().getWalletLocation();
    if (wallet != null) {
      String remoteWalletDir = dbTmpLocation + "wallet";
      String remoteWalletLocation = remoteWalletDir + File.separator + wallet.getName();
      container.addPatchActionParameter("wallet", remoteWalletLocation);
      try {
        // Value-holder lookup failures are wrapped so that they surface as PatchActionException.
        container.addPatchActionParameter("value.holder", getPatchSession().getCredentialManager().getValueHolder());
      } catch (OPatchAutoException e) {
        throw new PatchActionException(e);
      }
    }
  }
  
  public boolean isActionRequiredLocalOnly()
  {
    return true;
  }
  
  /**
   * Builds "<oh>/<script> <op> <patchParam> <walletKey> <walletPath>" and then appends the log
   * level, no-restart, -shardremote for crs or rac homes, the sharding family, and in-place when
   * that option is true.
   */
  protected String getInitialCommand(PatchTarget patchTarget, String operation) throws OPatchAutoException
  {
      helper = new SDBPatchActionHelper();
      String patchLocation = DBPatchingHelper.getPatchLocation(getPatchSession());
      String oh = patchTarget.getHome().getLocation();
      File wallet = getPatchSession().getCredentialManager().getWalletLocation();
      String walletKey = getPatchSession().getProductSupportManager().getOptions().getOption("wallet").getArg();
      String patchParam = null;

      // A rollback with a non-empty patch id passes the id flag and the id. Otherwise the patch
      // location is passed, preceded by the base-directory flag when the helper recognises a base
      // directory.
      if ((getPatchSession().isRollback()) && (!StringUtil.isNullOrEmpty(getPatchSession().getPatchId())))
        patchParam = getPatchSession().getProductSupportManager().getOptions().getOption("id").getArg() + " " + getPatchSession().getPatchId();
      else 
      {
          patchParam = patchLocation;
          if (helper.isPatchBaseDir(getPatchSession().getPatchBaseDirectory()))
            patchParam = getPatchSession().getProductSupportManager().getOptions().getOption("patch.base.directory").getArg() + " " + patchLocation;
      }
      String cmd = oh + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " " + operation + " " + patchParam + " " + walletKey + " " + wallet.getAbsolutePath();
            
      String logLevelKey = getPatchSession().getProductSupportManager().getOptions().getOption(OPatchAutoOptions.LOG_LEVEL_KEY).getArg();
      LogFactory logFactory = LogFactory.getFactory();
      // The level comes from the current root logger, not from a command option, so the child
      // command logs at the same level as this process.
      String logLevelValue = logFactory.getRootLevel().toString();
      if(!StringUtil.isNullOrEmpty(logLevelValue)) 
          cmd = cmd+" "+logLevelKey+" "+logLevelValue;
            
      String noRestartKey = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NORESTART_KEY.getValue()).getArg();
      // The no-restart flag is added only when the option's value parses as true. Any other value,
      // including null, leaves it out.
      if(Boolean.parseBoolean(getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NORESTART_KEY.getValue()).getValue()))
          cmd = cmd+" "+noRestartKey;              
      
      DBHomeImpl homeImpl = (DBHomeImpl)patchTarget.getHome();
      // Matched without regard to case. A null target type skips this check.
      if(homeImpl.getTargetType()!=null && (homeImpl.getTargetType().equalsIgnoreCase("crs") || homeImpl.getTargetType().equalsIgnoreCase("rac")))
          cmd = cmd+" "+"-shardremote ";
      
      // The family flag is always set to the sharding value, whatever family option the session
      // holds.
      cmd = cmd+" "+getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.FAMILY.getValue()).getArg()+ " "+DBFamily.SHARDING.getValue()+" ";
      
      if(Boolean.parseBoolean(getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue()).getValue()))
          cmd = cmd+" "+getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue()).getArg()+" ";
     
      return cmd;
  }
  
  /**
   * Wraps a non-empty message in sharding tags when the family option's value is the sharding
   * family. Null or empty messages and any lookup exception leave the message unchanged.
   */
  protected String addTag(String statusMsg)
  {
      String updatedMsg = statusMsg;
      
      try 
      {
          if(!StringUtil.isNullOrEmpty(statusMsg) && getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.FAMILY.getValue())!=null)
          {
              String dbproduct = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.FAMILY.getValue()).getValue();
              if(!StringUtil.isNullOrEmpty(dbproduct) && dbproduct.equalsIgnoreCase(DBFamily.SHARDING.getValue()))
              {
                  updatedMsg = "<sharding>"+statusMsg+"</sharding>";
              }
          }
      } catch (Exception e) {
         // leave the message untagged
      }      
      return updatedMsg;
  }
}
