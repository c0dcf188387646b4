/*
 * Builds the shell commands that relink each clone of an Oracle home with RAC enabled, by writing,
 * running and deleting one temporary script per clone.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.cookies.CRSMakeCloneHome;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * 
 * This class will generate the relinkbinaryrac_on_all cmd along with the
 * arguments for that
 *
 */
public class  RelinkBinaryRacOn extends SimpleShellCommand
{

  public RelinkBinaryRacOn(ActionType automationAction)
  {
    super(automationAction);
  }

  /**
   * Generate the relinkbinaryrac_on_all cmd by appending all the arguments.
   */
  @Override
  public List<String> getShellCommands(final CommandContext context)
  {
    List<String> cmds = new ArrayList<String>();

    OracleHome oh = context.getFirstTarget(OracleHome.class);

    CRSMakeCloneHome makeCloneHome = (CRSMakeCloneHome)PatchPlanner.getInstance().getMakeCloneHome();
    // Clones come from the planner's CRSMakeCloneHome. With no clones, the returned list is empty.
    List<OracleHome> clones = makeCloneHome.getHomeClone(oh);    
    String scriptFile = HelperUtility.detectOraBaseHome(oh.getPath()) + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "relinkbinaryonrac";
    // The counter numbers the script files, so successive clones get relinkbinaryonrac1.sh,
    // relinkbinaryonrac2.sh and so on, under a directory derived from the home's Oracle base.
    int count = 1;
	
	String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
    String strMake = "";
    
    // The extended make targets are used only when the primary patch version is 19.0.0.0.0 or
    // later and the session is in extreme performance mode. Otherwise only rac_on and ioracle are
    // built.
    if(DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "19.0.0.0.0") && SessionData.getInstance().isExtremePerf())
    	strMake = " make -f ins_rdbms.mk rac_on ipc_rds edition_extremeperf opc_on cloud_on uniaud_on ioracle";
    else
    	strMake = " make -f ins_rdbms.mk rac_on ioracle";
    
    String tmpScriptFilePath = null;
    // Each clone gets six commands in this order: write the shebang, then append a cd into the
    // clone's rdbms/lib plus the make call with ORACLE_HOME set, then append exit 0. After that
    // the script is made executable, run, and removed.
    for(OracleHome clone : clones)
    {
      tmpScriptFilePath = scriptFile + count + ".sh";
      cmds.add("echo '#!/bin/sh' > " + tmpScriptFilePath);
      cmds.add("echo 'cd " + clone.getPath() +"/rdbms/lib; "+"ORACLE_HOME="+clone.getPath() + strMake+"' >> " +  tmpScriptFilePath);
      cmds.add("echo 'exit 0;' >> " +  tmpScriptFilePath);
      cmds.add("chmod +x " +  tmpScriptFilePath);
      cmds.add(tmpScriptFilePath);
      cmds.add("rm -rf " +  tmpScriptFilePath);
      count ++;
    }
    return cmds;
  }

  public static class Builder implements CommandBuilder<RelinkBinaryRacOn>
  {
    public RelinkBinaryRacOn getCommand(final ActionType actionType, final Strategy strategy)
    {
      // Returns null for anything that is not a CommandAction of type RelinkBinaryRacOn.
      if (actionType instanceof CommandAction &&
        actionType.getType().equals(DBCommandActionType.RelinkBinaryRacOn.toString()))
        return new RelinkBinaryRacOn(actionType);
      else
        return null;
    }
  }
}
