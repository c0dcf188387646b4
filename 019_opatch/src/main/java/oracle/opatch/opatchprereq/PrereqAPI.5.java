package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import oracle.opatch.Applicable;
import oracle.opatch.ArchiveAction;
import oracle.opatch.MakeAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchProperty;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.Rules;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.portalAction;
import oracle.opatch.opatchactions.sqlAction;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Static prerequisite checks. Each check gathers every problem it finds as a detail on its result
 * and marks it FAILED. It sets PASSED only at the end, and only if no step marked it FAILED.
 */
public class PrereqAPI
{


  /**
    * check the patch shiphome
    *
    * @param patchLocation
    *        the patch shiphome location
    * @return a prereq result object whose resultvalue indicates results of
    *  check the patch shiphome location,
    *  ie. location exist, readable, etc.
    */

  public static PrereqResult checkPatchShipHome( String[] patchLocation )
  {

    PrereqResult resObj = new PrereqResult();

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkPatchShipHome()"
    );

    OLogger.debug( buff );

    // A location that does not exist ends the whole check at once with NOT_EXECUTED, and any later
    // locations are not examined. Every other problem marks FAILED and the loop goes on, so all
    // details are collected.
    for(int i = 0; i < patchLocation.length; i++)
    {

      // check the patchShiphome path existance
      if( !checkPath(patchLocation[i]))
      {
        buff = new StringBuffer( "Patch Location does not exists." )
          .append(patchLocation[i]);
        OLogger.printlnOnLog(buff.toString());
        resObj.setResult( PrereqResult.ExecuteStatus.NOT_EXECUTED );
        resObj.addDetail(buff.toString());
        return resObj;
      }

      Path pLoc =
        WrapperFactory.getNioServiceWrapper().getPath(
          patchLocation[i]
        );

      // A path that exists but is not a directory falls to the else branch below and is marked
      // FAILED.
      if (Files.isDirectory(pLoc))
      {
        String actionsPath =
          PatchObject.getNonXMLActionFilePath(patchLocation[i]);
        String xmlActionsPath =
          PatchObject.getActionFilePath(patchLocation[i]);
        Path actionsFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            actionsPath
          );
        Path xmlActionsFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            xmlActionsPath
          );

        // check if the actions file exist
        if (!Files.exists(actionsFile) &&
            !Files.exists(xmlActionsFile))
        {
          if( !Files.exists(xmlActionsFile))
          {
            actionsPath = xmlActionsPath;
          }

          // Both files are absent here, and the message names the XML path.
          buff = new StringBuffer(actionsPath  + " does not exists.");
          OLogger.printlnOnLog(buff.toString());
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
          resObj.addDetail(buff.toString());
        }
        else
        {
          // When both files exist, the XML file wins and is the one tested for readability.
          if (Files.exists(xmlActionsFile))
          {
            actionsPath = xmlActionsPath;
            actionsFile = xmlActionsFile;
          }
          // check if actions file is readable
          if( !Files.isReadable(actionsFile) )
          {
            buff = new StringBuffer(actionsPath + " is not readable");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
            resObj.addDetail(buff.toString());
          }
          else
          {
            buff = new StringBuffer( "\nFile \"" )
              .append( actionsPath )
              .append( "\" is readable.");
            OLogger.verbose( OPatchSession.PREREQ, buff );
          }
        }

        // check the inventory file
        String inventoryPath =
          PatchObject.getNonXMLInventoryFilePath(patchLocation[i]);
        String xmlInventoryPath =
          PatchObject.getInventoryFilePath(patchLocation[i]);
        Path inventoryFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            inventoryPath
          );
        Path xmlInventoryFile =
          WrapperFactory.getNioServiceWrapper().getPath(
            xmlInventoryPath
          );

        // check if the inventory file exist
        if( !Files.exists(inventoryFile) &&
            !Files.exists(xmlInventoryFile))
        {
          if( !Files.exists(xmlInventoryFile))
          {
            inventoryPath = xmlInventoryPath;
          }

          buff = new StringBuffer(inventoryPath + " does not exists.");
          OLogger.printlnOnLog(buff.toString());
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
          resObj.addDetail(buff.toString());
        }
        else
        {
          // XML inventory wins when both exist, so its readability is the one tested.
          if(Files.exists(xmlInventoryFile)) {
            inventoryPath = xmlInventoryPath;
            inventoryFile = xmlInventoryFile;
          }
          // check if inventory file is readable
          if( !Files.isReadable(inventoryFile) )
          {
            buff = new StringBuffer(inventoryPath + " does not exists.");
            OLogger.printlnOnLog(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
          }
          else
          {

            buff = new StringBuffer( "\nFile \"" )
              .append( inventoryPath )
              .append( "\" is readable.");
            OLogger.verbose( OPatchSession.PREREQ, buff );

          }

        }

        // every file under the patch location must be readable
        if( !allFilesAreReadable(patchLocation[i], resObj) )
        {
          // allFilesAreReadable has already marked the result FAILED and added the exception
          // message as a detail, so this only logs.
          OLogger.printlnOnLog(
            "Patch has files that can not be accessed"
          );
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
        }

        // check the optional custom pre and post scripts


          buff = new StringBuffer( patchLocation[i] );
          buff.append( File.separator )
              .append( PrereqResource.CUSTOM_SCRIPTS_PATH );

          Path pLocCustomScripts =
            WrapperFactory.getNioServiceWrapper().getPath(
              buff.toString()
            );

          if(
            Files.exists(pLocCustomScripts) &&
            Files.isDirectory(pLocCustomScripts)
          )
          {
            // Both script paths must be built here, while buff still holds the custom scripts
            // directory. buff is reused for messages below.
            String prePath =
              buff.toString() +
              File.separator +
              PrereqResource.getPreScriptFileName();
            String postPath =
              buff.toString() +
              File.separator +
              PrereqResource.getPostScriptFileName();

            Path preFile =
              WrapperFactory.getNioServiceWrapper().getPath(
                prePath
              );
            // A missing pre script is only logged and is not a failure. An existing but unreadable
            // one is a failure.
            if(Files.exists(preFile))
            {
              if( !Files.isReadable(preFile) )
              {
                buff = new StringBuffer( prePath )
                  .append( " is not readable" );
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
                resObj.addDetail(buff);
              }
              else
              {
                // everything exists and is readable
                buff = new StringBuffer( "\nScript \"" )
                  .append( prePath )
                  .append( "\" exists and is readable." );
                OLogger.verbose( OPatchSession.PREREQ, buff );
              }
            }
            else
            {
              buff = new StringBuffer(
                "\nThere is no pre script."
              );
              buff.append(
                " Patch doesnot perform any pre actions."
              );
              OLogger.verbose( OPatchSession.PREREQ, buff );
              OLogger.printlnOnLog("Script does not exists : " + prePath);
            }

            Path postFile =
              WrapperFactory.getNioServiceWrapper().getPath(
                postPath
              );
            // Same rule as the pre script: absent is fine, unreadable fails.
            if(Files.exists(postFile))
            {
              if (!Files.isReadable(postFile))
              {
                buff = new StringBuffer( postPath )
                  .append( " is not readable" );
                OLogger.printlnOnLog(buff.toString());
                resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
                resObj.addDetail(buff);
              }
              else
              {
                // everything exists and is readable
                buff = new StringBuffer( "\nScript \"" )
                  .append( postPath )
                  .append( "\" exists and is readable." );
                OLogger.verbose(OPatchSession.PREREQ, buff );
              }

            }
            else
            {
              buff = new StringBuffer(
                "\nThere is no post script."
              );
              buff.append(
                " Patch doesnot perform any post actions."
              );
              OLogger.verbose( OPatchSession.PREREQ, buff );
              OLogger.printlnOnLog("Script does not exists : " + postPath);
            }

          }
          else
          if(
            Files.exists(pLocCustomScripts) &&
            !Files.isDirectory(pLocCustomScripts)
          )
          {
            resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
            buff = new StringBuffer(
              pLocCustomScripts.toAbsolutePath().toString()
            );
            buff.append(" path is not a directory");
            OLogger.printlnOnLog(buff.toString());
            resObj.addDetail(buff.toString());
          }

      }
      else
      {
        resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
        buff = new StringBuffer( patchLocation[i] ).
          append(" is not a valid directory");
        OLogger.printlnOnLog(buff.toString());
        resObj.addDetail(buff.toString());
      }



    }  // end for

    // PASSED is set only when no location marked the result FAILED. An empty location array
    // therefore passes.
    if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
    {
      buff = new StringBuffer( "\nSpecified Patch Shiphome is valid." );
      OLogger.verbose( OPatchSession.PREREQ, buff );
      resObj.setResult( PrereqResult.ExecuteStatus.PASSED );
      OLogger.debug(
        new StringBuffer("Prereq checkPatchShipHome Passed")
      );
    }
    else
    {
      // Error 43 is printed only for a prereq session. Other sessions get the FAILED result alone.
      if(
        OPatchEnv.getSessionType().
        equalsIgnoreCase(
          "prereq"
        )
      )
      {
        ZOPErrorMessage.printErrorMessage( 43 );
      }
    }

    return resObj;

  } // checkPatchShipHome


  /**
    * check all files
    *
    * @param patchLocation
    *        the patch shiphome location
    * @param resObj
    *        the prereq result that is marked failed on an unreadable file
    * @return true if all files under the patch shiphome location
    *  are readable, false otherwise
    */

  private static boolean allFilesAreReadable( String patchLocation, PrereqResult resObj )
  {

    // Any exception from the walk counts as failure, not just permission problems. Its message
    // becomes the detail.
    try
    {
      getAllFiles(patchLocation);
    }
    catch(Exception e)
    {
      StringBuffer buff = new StringBuffer(
        e.getMessage()
      );
      OLogger.printlnOnLog(buff.toString());
      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
      return false;
    }

    return true;

  } // allFilesAreReadable


  /**
   * Walks the tree depth first and throws at the first entry that exists but cannot be read.
   * Files.isDirectory follows symbolic links by default, so linked directories are walked as well.
   */
  private static void getAllFiles(String dirPath) throws Exception
  {

    Path directory =
      WrapperFactory.getNioServiceWrapper().getPath(
        dirPath
      );
    DirectoryStream<Path> fList = null;
    try {
      fList = Files.newDirectoryStream(directory);
    } catch (IOException e) {
      OLogger.debug(e.getMessage());
    }
    for( Path file: fList)
    {

      // Files.exists follows links by default, so a dangling link counts as absent and is skipped
      // rather than reported.
      if( Files.exists(file) && !Files.isReadable(file) ){
           throw( new Exception( "Please check patch for file permissions." ) );
      }

      if( Files.isDirectory(file) )
      {
        getAllFiles( file.toAbsolutePath().toString() );
      }

    }

  } // getAllFiles


  /**
    * check the system command available
    *
    * @param oracleHomePath
    *        the Oracle Home path
    * @param oneOff
    *        the patch whose actions decide the needed commands
    * @param executables
    *        the executables used to decide whether fuser is needed
    * @return a prereq result object whose resultvalue indicates results of
    *  check the system command avaiable of the patches
    */
  public static PrereqResult
    checkSystemCommandAvailable(
      String oracleHomePath,
      OneOffEntry oneOff,
      String[] executables
    )
  {
    PrereqResult resObj = new PrereqResult();

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkSystemCommandAvailable()"
    );

    OLogger.debug( buff );

    PatchAction[] actions = oneOff.getPatchActions();

    boolean needArchive = false;
    boolean needSqlplus = false;
    boolean needPtlPatch = false;
    boolean needMake = false;
    boolean needFuser = false;
    boolean needMkPatch = false;

    // need* flags start false and has* flags start true. A command that is not needed is never
    // probed and so can never fail the check.
    boolean hasSqlplus = true;
    boolean hasArchive = true;
    boolean hasPtlPatch = true;
    boolean hasMake = true;
    boolean hasFuser = true;
    boolean hasMkPatch = true;

    // whether a fuser command is needed depends on the executables
    needFuser = Rules.shouldSearchOrInvokeFuser(executables);

    for (int i = 0; i < actions.length; i++)
    {
      PatchAction pa = actions[i];

      // Archive and make are never required on Windows.
      if (pa instanceof ArchiveAction && !OPatchEnv.isWindows())
      {
        // not on Windows
        needArchive = true;
      }
      else if (pa instanceof MakeAction && !OPatchEnv.isWindows())
      {
        // not on Windows
        needMake = true;
      }
      else if(pa instanceof hotpatchAction)
      {
        // mkpatch and sqlplus are both needed
        needMkPatch = Rules.isMkPatchRequired();
        needSqlplus = true;
      }
      else if( (pa instanceof sqlAction) | (pa instanceof sqlprocAction))
      {
        needSqlplus = true;
      }
      else if (pa instanceof portalAction)
      {
        needPtlPatch = true;
      }
    }

    OPatchProperty opp = new OPatchProperty();

    String cmd = "";
    boolean cmdNotFound = false;

    // only check the fuser command if we really need it
    if(needFuser)
    {
      hasFuser = opp.hasFuserCommand();
      buff = new StringBuffer( "\nFuser command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if (needArchive)
    {
      hasArchive = opp.hasArchiveCommand();
      buff = new StringBuffer( "\nArchive command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if(needMake)
    {
      hasMake = opp.hasMakeCommand();
      buff = new StringBuffer( "\nMake commands is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if (needMkPatch)
    {
      hasMkPatch = opp.hasMkPatchCommand();
      buff = new StringBuffer( "\nMkpatch command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if(needSqlplus)
    {
      hasSqlplus = opp.hasSqlplusCommand();
      buff = new StringBuffer( "\nSqlplus command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    if(needPtlPatch)
    {
      hasPtlPatch = opp.hasPtlpatchCommand();
      buff = new StringBuffer( "\nPtlpatch command is needed" );
      OLogger.verbose( OPatchSession.PREREQ, buff );
    }

    // Debug-only table of needed versus available commands, in the order fuser, archive, make,
    // mkpatch, sqlplus, ptlpatch.
    buff = new StringBuffer();
    buff.append( "\nPatchObject:  Patch will need to following commands:\n" );
    buff.append( "--------------------------------------------------------------------\n");
    buff.append( "  Need    fuser   archive   make   mkpatch   sqlplus    ptlpatch\n" );
    buff.append( "          " );
    buff.append( needFuser ); buff.append( "    " );
    buff.append( needArchive ); buff.append( "    " );
    buff.append( needMake ); buff.append( "    " );
    buff.append( needMkPatch ); buff.append( "    " );
    buff.append( needSqlplus ); buff.append( "    " );
    buff.append( needPtlPatch ); buff.append( "\n" );
    buff.append( "--------------------------------------------------------------------\n");
    buff.append( "  Have    fuser   archive   make   mkpatch   sqlplus    ptlpatch\n" );
    buff.append( "          " );
    buff.append( hasFuser ); buff.append( "    " );
    buff.append( hasArchive ); buff.append( "    " );
    buff.append( hasMake ); buff.append( "    " );
    buff.append( hasMkPatch ); buff.append( "    " );
    buff.append( hasSqlplus ); buff.append( "    " );
    buff.append( hasPtlPatch ); buff.append( "\n" );

    OLogger.debug(buff);

    // Each missing command adds its own detail, so all missing commands are reported together
    // rather than only the first.
    if(!hasFuser)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralFuserCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }
    if (!hasArchive)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralArchiveCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if (!hasMake)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralMakeCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if(!hasMkPatch)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralMkPatchCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if(!hasSqlplus)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralSqlplusCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if (!hasPtlPatch)
    {
      buff = new StringBuffer("Missing command :");
      buff.append(opp.getLiteralPtlpatchCommand());
      OLogger.printlnOnLog(buff.toString());

      resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
      resObj.addDetail(buff.toString());
    }

    if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
    {
      buff =
        new StringBuffer(
          "\nAll the required commands are available."
        );
      OLogger.verbose( OPatchSession.PREREQ, buff );

      resObj.setResult( PrereqResult.ExecuteStatus.PASSED );
      OLogger.debug(
        new StringBuffer("Prereq checkSystemCommandAvailable Passed")
      );

    }

    // With continue-on-prereq-failure, a failure is also recorded in the analysis report under
    // this patch's ID. The result is still returned to the caller.
    if(
      OPatchEnv.isContinueOnPrereqFailure() &&
      resObj.getResult() == PrereqResult.ExecuteStatus.FAILED
    )
    {
      OUSession.addPrereqResultForPatchesToReport(
        oneOff.getID(),
        OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
        resObj,
        OPatchAnalysisReport.PrereqStatusForPatch.FAILED
      );
    }

    return resObj;

  }



  /**
   * Checks only the Applicable actions of components that checkOptionalComponents places in
   * presentComponents. Actions of components missing from the home are thus never tested. The
   * result starts PASSED; any patch with a non-applicable action sets FAILED, and every patch is
   * still processed.
   */
  public static PrereqResult checkApplicableIgnoreMisingOptionalComp(
    String oracleHomePath,
    PatchObject[] patchObjects
  )
  {
    PrereqResult resObj = new PrereqResult();
    resObj.resultValue = PrereqResult.ExecuteStatus.PASSED;

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkApplicableIgnoreMisingOptionalComp() checking if "
    );
    buff.append("each Action is applicable or not. Ignore missing optional comps.");
    OLogger.debug( buff );

    buff = new StringBuffer("");
    boolean ok = true;

    Vector presentComponents = new Vector();
    ArrayList nonApplicableActions = new ArrayList();

    for(int i=0; i<patchObjects.length;i++)
    {
      PatchObject patchObject = patchObjects[i];
      String patchLocation = patchObject.getPatchLocation();
      String patchID = patchObject.getPatchID();

      // report only the actions of this patch
      nonApplicableActions.clear();

      buff = new StringBuffer( "checkApplicableIgnoreMisingOptionalComp() " );
      buff.append("on patch ").append(patchID);
      OLogger.debug( buff );

      // A fresh vector per patch keeps one patch's components from leaking into the next.
      presentComponents = new Vector();
      checkOptionalComponents(
        oracleHomePath,
        patchObject,
        presentComponents
      );


      Iterator iter = presentComponents.iterator();
      while(iter.hasNext())
      {
        Object obj = iter.next();
        // Entries that are not PatchComponent are ignored.
        if(obj instanceof PatchComponent)
        {
          PatchComponent pc = (PatchComponent) obj;
          PatchAction[] presentPatchActions =
            patchObject.getPatchActionsForComponent(pc);

          // check each of the present patch action
          // and if it is applicable
          for(int j=0; j<presentPatchActions.length; j++)
          {
            PatchAction pa = presentPatchActions[j];
            // Actions that do not implement Applicable are treated as applicable.
            if(pa instanceof Applicable)
            {

              Applicable ap = (Applicable) pa;
              boolean actionApplicable = ap.applicable(
                oracleHomePath,
                patchLocation
              );
              if(!actionApplicable)
              {
                // this action is not applicable.
                nonApplicableActions.add(ap);
              }
            }
          }
        }
      }

      if(nonApplicableActions.size() > 0)
      {
        buff = new StringBuffer( "\nPatch " + patchID + ":\n");
        for(int j=0; j<nonApplicableActions.size(); j++)
        {
          Object obj = nonApplicableActions.get(j);
          if(obj instanceof Applicable)
          {
            Applicable ap = (Applicable) obj;
            // Stays empty when the entry is not a PatchAction.
            String owningComp="";
            if(obj instanceof PatchAction)
            {
              PatchAction pa = (PatchAction) obj;
              owningComp = pa.getOwningComponentDesc();
            }
            String desc = ap.getApplicableDesc(
              oracleHomePath,
              owningComp
            );
            buff.append(desc).append("\n");
          }
        }

        // One detail block per failing patch, headed by its patch ID.
        resObj.setResult( PrereqResult.ExecuteStatus.FAILED );

        resObj.addDetail(buff.toString());
        if(OPatchEnv.getSessionType().
          equalsIgnoreCase("prereq"))
        {
          // Error 46 is printed once per failing patch, and only in a prereq session.
          ZOPErrorMessage.printErrorMessage(46);
        }

        OLogger.printlnOnLog(buff.toString());

      }
    }

    return resObj;
  }

  /**
   * Runs the per-patch overload for each patch with a fresh component vector. A NOT_EXECUTED
   * result from any patch returns at once. A no-op patch is marked FAILED with its own detail.
   * Other failures are collected and the loop continues.
   */
  public static
    PrereqResult checkComponents(
      String oracleHomePath,
      PatchObject patchObjects[]
    )
  {


    PrereqResult resObj = new PrereqResult();
    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkComponents() checking if each Component is valid or not."
    );

    for(int pIter =0; pIter <patchObjects.length; pIter++){
      Vector includedPatchComponents = new Vector();
      try {
        PrereqResult compResObj = checkComponents(
           oracleHomePath, patchObjects[pIter], includedPatchComponents);

         if( compResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED )
         {
            buff =
              new StringBuffer(
              "Prereq checkComponents returned without execution. ");

            OLogger.printlnOnLog(buff.toString());
            // This returns the per-patch result, not resObj, so details gathered for earlier
            // patches are not part of what the caller sees.
            return compResObj;
         }
         if(compResObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
           if( OPatchEnv.getSessionType().
              equalsIgnoreCase(
              "prereq")
            )
            {
              // Error 45 is printed once per failing patch, and only in a prereq session.
              ZOPErrorMessage.printErrorMessage(45);
            }

            buff =
              new StringBuffer(
                "Prereq checkComponents finds no component match for patch "
                + "\"" + patchObjects[pIter].getPatchID() + "\"" +
                " and Oracle Home " + "\"" + oracleHomePath + "\"");

            OLogger.debug(buff.toString());

            resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
            // Copies the per-patch details into the combined result.
            resObj.addDetail(compResObj.getResultDetails());
         }
      } catch (NoOpPatchException e) {
          // no log message here; the failure is returned in the result
          resObj.setResult( PrereqResult.ExecuteStatus.FAILED );
          resObj.addDetail("Patch \"" + patchObjects[pIter].getPatchID() + "\" is a no-op patch.");
      }
    }

    // PASSED only when no patch failed. An empty patch array passes.
    if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED)
    {
      buff =
        new StringBuffer(
          "\nAll the patches components are installed"
        );
      OLogger.verbose( OPatchSession.PREREQ, buff );

      resObj.setResult( PrereqResult.ExecuteStatus.PASSED );
      OLogger.debug(
        new StringBuffer("Prereq checkComponent Passed")
      );
    }

    return resObj;


  } //checkComponents



}
/* end PrereqAPI */
