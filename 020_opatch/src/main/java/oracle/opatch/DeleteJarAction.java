/*
 * DeleteJarAction models the removal of one entry from a jar, which may sit inside other jars
 * (ear, war, jar). applicable() and rollbackable() resolve the nested jar chain with
 * initializeJarListJarPathList; getJarList, getJarPathList, getJarAbsPathList and getParentDirPath
 * are read only after that call succeeds. When the required flag is set, each check walks the
 * shared JarActionEntityTree, streams the top-level jar and extracts nested jars into the scratch
 * area to see which entries still exist. Results and reasons go into static JarActionHelper caches
 * keyed by action, which getApplicableDesc and getRollbackableDesc read afterwards.
 * getRollbackScriptEntry emits shell text that extracts the nested jars, copies the backed-up
 * entry back in and updates each jar from the inside out.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class DeleteJarAction extends JarActionEntity
{
  /**
   * Set by the constructor. When true, applicable() and rollbackable() also run the tree-based
   * entry checks. During the rollback walk it decides whether a backup in patch storage must exist
   * for a delete leaf.
   */
  private boolean required = false;

  /**
   * All location data goes to the JarActionEntity constructor, which declares the same exceptions;
   * only the required flag is kept here.
   */
  public DeleteJarAction( PatchComponent pc, String jarName, String jarPath,
                          String className, int lineNumber, boolean required)
                          throws NullPointerException, Exception
  {
    super(pc, jarName, jarPath, className, lineNumber);
    this.required = required;
  }

  public boolean isReq()
  {
    return required;
  }

  /**
   * Both tree walks compare a leaf's getActionName() with this exact string to recognise delete
   * actions, so changing it changes that detection.
   */
  public String getActionName()
  {
    return "DeleteJarAction";
  }

  public String getActionDesc()
  {
    return "Delete Jar entry from jar/ear/war.";
  }

  public String getApplyDescription(String oracleHomePath)
  {
    return "Delete the given class file from the jar inside ORACLE_HOME.";
  }

  public String getRollbackDescription(String oracleHomePath)
  {
    return "Jar the file deleted into the jar inside ORACLE_HOME from " +
         "the backup.";
  }

 
  /**
   * Joins ORACLE_HOME, jar path and jar name with the platform separator, for example "/oh" +
   * "lib" + "a.jar" giving "/oh/lib/a.jar" on Unix. It fills the text from OLogger.getString for
   * the key with owning component, that jar file and the class path, then appends the reason on a
   * new line.
   */
  public String getApplicableDesc(String oracleHomePath, String owningComp)
  {
    StringBuffer dst = new StringBuffer(oracleHomePath);
    dst.append(File.separator);
    dst.append(getJarPath());
    dst.append(File.separator);
    dst.append(getJarName());

    String src =  getClassPath();

    String nonApplicableDesc = getNonApplicableDesc();
    // A reason set on this instance wins. Otherwise it uses the reason that
    // checkRequiedDuringApply cached for this action. Otherwise it uses an empty string, so the
    // result still ends with a line separator.
    if(nonApplicableDesc == null || (nonApplicableDesc.isEmpty()))
    {
       if(JarActionHelper.isRequiredDescCacheForApply.containsKey(this))
         nonApplicableDesc = (String)(JarActionHelper.isRequiredDescCacheForApply.get(this));
       else
         nonApplicableDesc = "";
    }
    // The message comes first and the reason second; getRollbackableDesc uses the opposite order.
    String desc = 
      OLogger.getString("OUI-69302", new Object[]{owningComp, dst, src}) +
      System.lineSeparator() + nonApplicableDesc;

    return desc;
  }

  /**
   * Builds the same ORACLE_HOME jar path as getApplicableDesc. The reason is taken from this
   * instance or else from the rollback-phase cache written by checkRequiedDuringRollback.
   */
  public String getRollbackableDesc(String oracleHomePath, String owningComp)
  {
    StringBuffer dst = new StringBuffer(oracleHomePath);
    dst.append(File.separator);
    dst.append(getJarPath());
    dst.append(File.separator);
    dst.append(getJarName());

    String src =  getClassPath();

    String nonRollbackableDesc = getNonRollbackableDesc();
    if(nonRollbackableDesc == null || (nonRollbackableDesc.isEmpty()))
    {
       if(JarActionHelper.isRequiredDescCacheForRollback.containsKey(this))
         nonRollbackableDesc = (String)(JarActionHelper.isRequiredDescCacheForRollback.get(this));
       else
         nonRollbackableDesc = "";
    }
    // The reason is placed before the message here, so an empty reason leaves a leading line
    // separator.
    String desc = 
      nonRollbackableDesc + System.lineSeparator() + 
      OLogger.getString("OUI-69303", new Object[]{owningComp, dst, src});

    return desc;
  }

  /**
   * Produces shell text that restores the deleted entry: it extracts each nested jar down to the
   * innermost level, copies the backup from the rollback directory, then runs jar updates from the
   * innermost level back out. It recomputes the jar lists first, so it does not depend on an
   * earlier applicable() or rollbackable() call.
   */
  public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID)
    throws NullPointerException
  {
    StringBuffer buff =
      new StringBuffer(getActionName() + "::getRollbackScriptEntry()");
    OLogger.debug(buff);

    buff =
       new StringBuffer(getActionName() + "::getRollbackScriptEntry(): ");
    buff.append("jarName=\"");
    buff.append(getJarName());
    buff.append("\", jarPath=\"");
    buff.append(getJarPath());
    buff.append("\", className=\"");
    buff.append(getClassName());
    buff.append("\"");
    OLogger.debug(buff);

    // The script starts with a newline. If parsing fails, only this "\n" is returned, so callers
    // get no commands rather than an exception.
    StringBuffer rollbackStr = new StringBuffer("\n");
    // Calculate the JAR commands
    if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                                      getJarPath(), getClassName()))
    {
      buff =
        new StringBuffer("JarAction::getRollbackScriptEntry(): ");
      buff.append("Cannot parse the Delete Jar path, jarName=\"");
      buff.append(getJarName());
      buff.append("\", jarPath=\"");
      buff.append(getJarPath());
      buff.append("\", className=\"");
      buff.append(getClassName());
      buff.append("\"");
      OLogger.debug(buff);
      return  rollbackStr.toString();
    }
    // Picks the copy syntax written below: Windows copy or a Unix cp.
    boolean isWindow = OPatchEnv.isWindows();

    StringBuffer deleteJarCommand = null;
    String[] systemCommand = null;

    Path dstClassFile = null;
    // The backup of the deleted entry is expected at rollbackDirectory/className; this is the copy
    // source in the script.
    StringBuffer path = 
     new StringBuffer(OPatchEnv.getRollbackDirectoryPath(
                        oracleHomePath, cookedPatchID));
    path.append(File.separator);
    path.append(getClassName());
    String src = path.toString();

    // dst (parent directory plus the outermost jar name) is only logged here and is not used in
    // the generated commands.
    path = new StringBuffer(getParentDirPath(oracleHomePath));
    path.append(File.separator);
    path.append(getJarList()[0]);
    String dst = path.toString();

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    StringBuffer tmp = 
      new StringBuffer(getActionName() + "::getRollbackScriptEntry() " +
                      "extract file \"");
    tmp.append(src);
    tmp.append("\" to jar file ");
    tmp.append(dst);
    tmp.append("\"");
    OLogger.debug(tmp);

    systemCommand = new String[2];
    String [] jarList = getJarList();
    String [] jarAbsPathList = getJarAbsPathList();
    String [] jarPathList = getJarPathList();

    // Move things back to the jar files
    try
    {
      // Emits one extract step per nesting level except the last. For jarList of length 3 {J0, J1,
      // J2} it writes two pairs: "cd abs[0]" plus extract J1 from J0, and "cd abs[1]" plus extract
      // J2 from J1. A single-element list writes none.
      for (int i=0; i < jarList.length-1; i++)
      {
        deleteJarCommand =
          new StringBuffer(OPatchEnv.getJarCommand_ExtractOption());

        // An empty absolute path means the jar is named without a directory prefix; the same rule
        // applies to jarPathList for the inner entry.
        if( ! jarAbsPathList[i].equals(""))
        {
          deleteJarCommand.append(jarAbsPathList[i]);
          deleteJarCommand.append(File.separator);
        }
        deleteJarCommand.append(jarList[i]);
        deleteJarCommand.append(" ");

        if( ! jarPathList[i + 1].equals(""))
        {
          deleteJarCommand.append(jarPathList[i + 1]);
          deleteJarCommand.append(File.separator);
        }
        deleteJarCommand.append(jarList[i + 1]);
        systemCommand[0] = deleteJarCommand.toString();

        // Each command runs after a cd into the directory of the containing jar, so the relative
        // inner paths resolve there.
        String runDir = jarAbsPathList[i];

        rollbackStr.append("cd ");
        rollbackStr.append(runDir);
        rollbackStr.append("\n");
        rollbackStr.append(systemCommand[0]);
        rollbackStr.append("\n");
      }
      // The copy target is the last element of jarList under its absolute path. That is where the
      // extraction loop leaves the innermost level, so the backup overwrites it there.
      StringBuffer tmpJarPath =
       new StringBuffer(jarAbsPathList[jarList.length-1]);
      tmpJarPath.append(File.separator);
      tmpJarPath.append(jarList[jarList.length-1]);
      dstClassFile =
         WrapperFactory.getNioServiceWrapper().getPath(tmpJarPath.toString());

      // copy class file back to jar file
      if(isWindow)
       rollbackStr.append("copy /Y "); 
      else
       rollbackStr.append("\\cp -f "); 
      // The copy line has no trailing newline; the update loop starts each block with "\n", and
      // with a single-level list the script simply ends after the copy.
      rollbackStr.append(srcFile.toString());
      rollbackStr.append(" ");
      rollbackStr.append(dstClassFile.toString());
      
      // Walks back from the innermost level. For length 3 it updates J1 with J2, then J0 with J1,
      // so each outer jar receives an inner jar that has already been refreshed. The order
      // matters: reversing it would pack stale inner jars.
      for (int i=jarList.length-1; i>0; i--)
      {
       deleteJarCommand =
            new StringBuffer(OPatchEnv.getJarCommand_UpdateOption());

        if( ! jarAbsPathList[i-1].equals(""))
        {
          deleteJarCommand.append(jarAbsPathList[i-1]);
          deleteJarCommand.append(File.separator);
        }
        deleteJarCommand.append(jarList[i-1]);
        // "-C" makes the jar tool change to the containing jar's directory before adding the
        // entry, so the entry is stored under its relative path rather than the current directory.
        deleteJarCommand.append(" -C ");
        deleteJarCommand.append(jarAbsPathList[i-1]);
        deleteJarCommand.append(" ");
        
        if( ! jarPathList[i].equals(""))
        {
          deleteJarCommand.append(getJarPathList()[i]);
          deleteJarCommand.append(File.separator);
        }
        deleteJarCommand.append(jarList[i]);
        systemCommand[0] = deleteJarCommand.toString();
        
        String runDir = jarAbsPathList[i-1];

        rollbackStr.append("\n");
        rollbackStr.append("cd ");
        rollbackStr.append(runDir);
        rollbackStr.append("\n");
        rollbackStr.append(systemCommand[0]);
      }
    }
    catch(Exception e)
    {
    }

    // If any step in the try block threw, the empty catch leaves rollbackStr as built so far, and
    // that partial text is returned here.
    OLogger.debug(new StringBuffer(getActionName() +
                  "::getRollbackScriptEntry() done"));
    return rollbackStr.toString();
  }

  /**
   * The path to propagate is the parent file path that JarActionEntity computes for this
   * ORACLE_HOME.
   */
  public String getFilePathToPropagate(String oracleHomePath)
    throws RuntimeException 
  {
    return getParentFilePath(oracleHomePath);
  }

  /**
   * Returns true only when the jar chain parses, the outermost jar exists and is writable for this
   * ORACLE_HOME, and, if required, the tree check passes. Each false path records a reason with
   * setNonApplicableDesc for getApplicableDesc.
   */
  public boolean applicable(String oracleHomePath, String patchLocation)
  {
    // For actions on OPatch's own binaries the given home is replaced by
    // OPatchEnv.getOracleHome(), and all later paths use that home.
    if(isOPatchBinary())
      oracleHomePath = OPatchEnv.getOracleHome();

    StringBuffer buff =
      new StringBuffer(getActionName() + "::applicable() ");
    OLogger.debug(buff);
    buff = new StringBuffer("  class name = \"");
    buff.append(getClassName());
    buff.append("\"");
    OLogger.debug(buff);

    // Calculate the JAR commands
    if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                                      getJarPath(), getClassName()))
    {
      // Failure to resolve the jar chain is treated as not applicable, not as an error.
      buff = new StringBuffer("  processDeleteJarActionPaths() returns false");
      OLogger.debug(buff);
      buff = new StringBuffer(getActionName() + " could not " +
       "be processed, hence the action is not applicable.");
      setNonApplicableDesc(buff.toString());
      return false;
    }

    // jarList[0] is the outermost jar, so dst is the real file on disk that must be present and
    // writable.
    String[] jarList = getJarList();
    StringBuffer tmpB = new StringBuffer(getParentDirPath(oracleHomePath));
    tmpB.append(File.separator);
    tmpB.append(jarList[0]);
    String dst = tmpB.toString();
    buff = new StringBuffer(getActionName() + " details: dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);

    //check for the dst path
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    buff = new StringBuffer("  checking on destination ");
    buff.append(dst);
    OLogger.debug(buff); 
    // Writability is judged by OPatchSessionHelper.CanWrite for this home, not only by the file
    // system flags.
    if (Files.exists(dstFile) && 
                 OPatchSessionHelper.CanWrite(oracleHomePath, dstFile))
    {
      // Without the required flag, existence and writability are enough; the tree check runs only
      // for required actions.
      if( isReq())
      {
        boolean result = checkRequiedDuringApply(oracleHomePath);
        if(!result)
        {
          // The cached reason from the tree check is preferred; the generic "CheckRequird has
          // failed" text is used only when no reason was cached for this action.
          if(JarActionHelper.isRequiredDescCacheForApply.containsKey(this))
            setNonApplicableDesc(
                       JarActionHelper.isRequiredDescCacheForApply.get(this));
          else
          {
            buff = new StringBuffer(getActionName() +
                         ":: CheckRequird has failed for File \"");
            buff.append(getClassName());
            buff.append("\" in " + dst);
            setNonApplicableDesc(buff.toString());
          }
          return result;
        }
      }
      return true;
    }
    buff = new StringBuffer(getActionName() + ":: Destination File \"");
    buff.append(dst);
    buff.append("\" does not exists or is not writeable");
    setNonApplicableDesc(buff.toString());
    return false;
  }

  /**
   * Decides, for the apply phase, whether the entry this action deletes is still inside its jar
   * chain. It finds the top-level tree node that matches this action's root jar, then lets
   * checkRequiedBasedOnJarTreeDuringApply stream the jars and fill
   * JarActionHelper.isRequiredCacheForApply. The final answer is read back from that cache.
   */
  private boolean checkRequiedDuringApply(String oracleHomePath)
  {

    // it doesn't need to calculate again for a same jar action
    if(
        JarActionHelper.isRequiredCacheForApply.containsKey(this)
      )
    {
      // Cached per action. Because equals and hashCode use jar name, jar path and class name, a
      // second action with the same three values also hits this entry.
      return (
              (JarActionHelper.isRequiredCacheForApply.get(this)).booleanValue()
             ); 
    }

    JarActionEntityTree.TreeNode root = JarActionEntityTree.getRoot();
    HashMap<Object, Boolean> psJarEntryMap =
       new HashMap<Object, Boolean>();
    ArrayList<String> backupList =
       new ArrayList<String>();

    StringBuffer buff = new StringBuffer(getActionName() + 
                            ":: checkRequiedDuringApply() called");

    // A missing root, or a root without children, means the tree was never built. The false result
    // and its reason are cached, so later calls return false immediately.
    if(root == null || root.isLeaf())
    {
      buff = new StringBuffer("The Delete jar action tree has not "  +
                                "been contructed.");
      OLogger.debug(buff);
      JarActionHelper.isRequiredDescCacheForApply.put(
                               this, buff.toString());
      JarActionHelper.isRequiredCacheForApply.put(
                               this, Boolean.valueOf(false));
      return false;
    }

    Rules.SystemWrite_continue();

    // Only direct children of the root are compared; deeper nodes are reached through the
    // recursive walk.
    ArrayList topLevelJars = root.getChilds();

    if(topLevelJars == null)
    {
      buff = new StringBuffer("The Delete jar action tree "  +
                                "is not contructed properly");
      OLogger.debug(buff);
      JarActionHelper.isRequiredDescCacheForApply.put(
                               this, buff.toString());
      JarActionHelper.isRequiredCacheForApply.put(
                               this, Boolean.valueOf(false));
      return false;
    }

    // Each top-level node's real file path is computed from its own jar path and name, but it is
    // used only if the node matches this action.
    for ( int i = 0; i < topLevelJars.size(); ++i) 
    {
        JarActionEntityTree.TreeNode tn =
              (JarActionEntityTree.TreeNode)topLevelJars.get(i);

        String jarName = tn.getJarName();
        String jarPath = tn.getJarPath();
        String patchingJarFilePath =
              JarActionHelper.getTopLevelJarFilePath(oracleHomePath,jarPath,
                                                     jarName);
        // Normalises this action's jar path to begin with the separator before the comparison, so
        // "lib" and "/lib" build the same probe node.
        String curJarPath = getJarPath();
        if(!curJarPath.startsWith(File.separator))
        {
          curJarPath = File.separator + curJarPath;
        }

        // A probe node with depth 0, this action's root jar name, the normalised path and no
        // action; TreeNode.equals decides whether it names the same top-level jar as tn.
        JarActionEntityTree.TreeNode patchingNode =
              new JarActionEntityTree.TreeNode(0, getRootJarName(),
                                               curJarPath, null);
        // Only the first matching top-level jar is walked; the break below stops the search after
        // it.
        if(patchingNode.equals(tn))
        {
          try
          {
            Path srcJar = WrapperFactory.getNioServiceWrapper().getPath(patchingJarFilePath);
            if( Files.exists(srcJar))
            {
               String scratchLocation = OPatchEnv.getPatchScratchDirectoryPath(
                                               oracleHomePath,
                                               OPatchEnv.getCookedPatchID());
               // The top-level jar file path is passed both as the jar to read and as the starting
               // relative work name. Nested jars are extracted under the scratch directory of the
               // current cooked patch ID.
               checkRequiedBasedOnJarTreeDuringApply(tn, patchingJarFilePath,
                                         scratchLocation, patchingJarFilePath);
            }
            else
            {
              buff = new StringBuffer(getActionName() +
                  "::checkRequiedDuringApply() failed. Parent file not exist: \"");
              buff.append(patchingJarFilePath);
              buff.append("\"");
              JarActionHelper.isRequiredDescCacheForApply.put(
                               this, buff.toString());
              JarActionHelper.isRequiredCacheForApply.put(
                               this, Boolean.valueOf(false));
              return false;
            }
            // After the walk, results for this action and for every other delete leaf under the
            // same top-level jar are in the cache.
            break;

          }
          catch (Exception e)
          {
             // Any exception during the walk is logged and cached as false with this text, so
             // getApplicableDesc can show it.
             buff =
               new StringBuffer(getActionName() +
                              "::checkRequiedDuringApply() for Jar file \"" +
                              "ORACLE_HOME" + File.separator);
            buff.append(tn.getEntryName());
            buff.append("\" failed ");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            
            JarActionHelper.isRequiredDescCacheForApply.put(
                               this, buff.toString());
            JarActionHelper.isRequiredCacheForApply.put(
                               this, Boolean.valueOf(false));
            return false;
          }
        }
    }
    // The walk normally caches a value for this action. If it did not, or if no top-level node
    // matched, the method falls through to true without caching.
    if( JarActionHelper.isRequiredCacheForApply.containsKey(this))
      return (
              (JarActionHelper.isRequiredCacheForApply.get(this)).booleanValue()
             ); 
    return true;
  }

  /**
   * Streams jarIn once and matches each zip entry against the node's children with
   * MultiJarUtil.foundEntry. A matching delete leaf is cached as true, because the entry is still
   * present and so the delete is required. A matching inner jar is written to a scratch work file
   * and walked recursively. After the stream ends, every delete leaf child still missing from the
   * cache is cached as false with a "does not exist" reason. The results cover all delete actions
   * in the subtree, not only this one.
   */
  private void checkRequiedBasedOnJarTreeDuringApply( JarActionEntityTree.TreeNode node,
                                      String jarIn, String scratchLocation,
                                      String relativeWorkName)
  {
    StringBuffer buff = 
        new StringBuffer(getActionName() +
                         "::checkRequiedBasedOnJarTreeDuringApply() called");
    OLogger.debug(buff.toString());

    // Leaves have no entries to look up, so recursion stops at them.
    if(node == null  || node.isLeaf())
    {
      return; 
    }

    ArrayList childs = node.getChilds();
    // parentPath joins the work name with this node's jar path; it prefixes the child entry paths
    // below and becomes the work name for the next level.
    String parentPath =
      MultiJarUtil.combineEntry(relativeWorkName, node.getJarPath());
    ZipInputStream patchedJar = null;
    ZipEntry entry;
    try
    {
      // A missing jar is only logged. No cache entries are written for the children here, so
      // callers fall back to their own defaults.
      Path patchJarFile = WrapperFactory.getNioServiceWrapper().getPath(jarIn);
      if( !Files.exists(patchJarFile))
      {
        buff = new StringBuffer("checkRequiedBasedOnJarTreeDuringApply() failed."  +
                                "  File not exist : \"");
        buff.append(jarIn);
        buff.append("\"");
        OLogger.printlnOnLog(buff.toString());
        return;
      }
      patchedJar = new ZipInputStream(
                    Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(jarIn)));
    }
    catch (IOException e)
    {
      // If the stream cannot be opened, the node's leaves are handed to
      // MultiJarUtil.getAllLeavesForNode with VERIFY and the error message, and the walk stops for
      // this subtree.
      ArrayList failedEntries = new ArrayList();
      MultiJarUtil.getAllLeavesForNode(node, failedEntries,
                               MultiJarUtil.JarOperation.VERIFY,
                               true, e.getMessage());
      buff = new StringBuffer("Creating input stream for \"" + jarIn + "\"");
      buff.append(" failed.");
      buff.append(e.getMessage());
      OLogger.printlnOnLog(buff.toString());
      return;
    }
    try
    {
      // Each entry is compared with every child; the first match handles the entry and the inner
      // loop breaks, so one entry is handled at most once.
      while ((entry = patchedJar.getNextEntry()) != null)
      {
        // check the entry name
        boolean entryExist = false;
        for(int i=0; i < childs.size(); i++)
        {
          JarActionEntityTree.TreeNode curNode =
                (JarActionEntityTree.TreeNode)childs.get(i);
  
          if(MultiJarUtil.foundEntry(entry.getName(), curNode.getEntryName()))
          {
              entryExist = true;
              String curEntry = curNode.getEntryName();
              String completeRelativePath =
                           MultiJarUtil.combineEntry(parentPath, curEntry);
              // A matching leaf means its entry is physically present in this jar. Only delete
              // actions are marked; other leaf kinds are skipped.
              if(curNode.isLeaf())
              {
                // The leaf which is delete jar node. 
                // So corresponding file does not exist
                if(curNode.getJarAction().getActionName().equals(
                                              "DeleteJarAction"))
                {
                  DeleteJarAction dja = (DeleteJarAction)curNode.getJarAction();
                  JarActionHelper.isRequiredCacheForApply.put(
                              dja, Boolean.valueOf(true));
                }
                // Can't check the timestamp for leaf node since it may be 
                // previously writable set as writable and backup file will 
                // be exactly the same. It will lead to incorrect action for
                // rollback
                // Introduce 'required' tag for delete entry and use it to 
                // detect the file status
                // If the file is there but it should be deleted (required is true)
                // Then the patch is failed
                break;
              }

              // The work file path is derived from the scratch location and the full relative
              // path, so nested jars at different depths do not collide.
              String workJarFile =
                MultiJarUtil.getWorkPath(scratchLocation, completeRelativePath);
              buff =
                new StringBuffer("Unzip multi-level jar : ");
              buff.append("Extract low-level jar to \"" + workJarFile + "\"");
              OLogger.debug(buff.toString());
              try
              {
                // writeOneZipEntryToFile must run while the stream is positioned at this entry,
                // before getNextEntry is called again, because it reads the current entry's bytes
                // from patchedJar.
                MultiJarUtil.writeOneZipEntryToFile(workJarFile, patchedJar);
              }
              catch ( IOException e)
              {
                buff = new StringBuffer("Unzip multi-level jar failed: \n");
                buff.append("Failed Jar Action Entries: ");
  
                ArrayList failedEntries = new ArrayList();
                MultiJarUtil.getAllLeavesForNode(curNode, failedEntries,
                                         MultiJarUtil.JarOperation.VERIFY,
                                         true, e.getMessage());
                buff.append(e.getStackTrace());
                OLogger.printlnOnLog(buff.toString());
                break;
              }
  
              // The child walk reads the extracted copy rather than the original, and passes
              // parentPath so that deeper paths accumulate.
              checkRequiedBasedOnJarTreeDuringApply(curNode, workJarFile,
                                         scratchLocation, parentPath);
              break;
          }
        }
      }

      // The stream is closed only after the loop finishes; an IOException from reading or closing
      // is logged by the catch below.
      if(patchedJar != null)
          patchedJar.close();
    }
    catch (IOException e)
    {
      buff = new StringBuffer("Close Jar File \"" + jarIn);  
      buff.append("\" failed");
      buff.append(e.getMessage());
      OLogger.printlnOnLog(buff.toString());
    }

    // The post-pass turns "not seen in the stream" into a cached false. A delete leaf that was
    // matched above already has true and is left untouched.
    for(int i=0; i < childs.size(); i++)
    {
        JarActionEntityTree.TreeNode childNode =
                 (JarActionEntityTree.TreeNode)childs.get(i);

        if(
            childNode.isLeaf() && 
            JarActionEntityTree.isDeleteJarActionNode(childNode))
        {
           DeleteJarAction dja = (DeleteJarAction)childNode.getJarAction();
           if(!JarActionHelper.isRequiredCacheForApply.containsKey(dja))
           { 
             buff = new StringBuffer("Destination file \"");
             buff.append(childNode.getEntryName());
             buff.append("\" does not exist");

             JarActionHelper.isRequiredDescCacheForApply.put(
                                dja, buff.toString());
             JarActionHelper.isRequiredCacheForApply.put(
                               dja, Boolean.valueOf(false));
           }
      }
    }
  }

  /**
   * Returns true only when every check for restoring the deleted entry passes. For homes built
   * from 10.1 it checks the legacy .patch_storage files. Otherwise it checks the patch storage
   * directory, the outermost jar, the backup source and its parent directory, and, when required,
   * the rollback tree check. Each failure records a reason.
   */
  public boolean rollbackable(String oracleHomePath, String cookedPatchID)
  {
    // As in applicable(), actions on OPatch binaries are checked against
    // OPatchEnv.getOracleHome().
    if(isOPatchBinary())
      oracleHomePath = OPatchEnv.getOracleHome();

    StringBuffer buff =
      new StringBuffer(getActionName() + "::rollbackable()");
    OLogger.debug(buff);
    buff = 
      new StringBuffer(getActionName() + " details: jarName = \"");
    if (getJarName() != null)
    {
      buff.append(getJarName());
    }
    buff.append("\", jarPath = \"");
    if (getJarPath() != null)
    {
      buff.append(getJarPath());
    }
    buff.append("\", className = \"");
    if (getClassName() != null)
    {
      buff.append(getClassName());
    }
    buff.append("\"");
    OLogger.debug(buff);

    // Calculate the JAR commands
    if (!initializeJarListJarPathList(oracleHomePath, getJarName(),
                                      getJarPath(), getClassName()))
    {
      // A jar chain that cannot be parsed makes the action non-rollbackable. Only a debug line is
      // written here; no reason is set.
      buff =
        new StringBuffer(getActionName() + "::rollbackable(): ");
      buff.append("jarName = \"");
      buff.append(getJarName());
      buff.append("\", jarPath = \"");
      buff.append(getJarPath());
      buff.append("\", className = \"");
      buff.append(getClassName());
      buff.append("\", return false.");
      OLogger.debug(buff);
      return false;
    }
    // Homes built from 10.1 keep backups as flat files named after the class and jar, so a
    // separate check is used and the method returns from this branch.
    if(isBuiltFrom101Home())
    {
      String pathJarName =  getJarPath() + File.separator + getJarName();
      // Strips the "jarPath/jarName" prefix from the class name. For jarPath "lib", jarName
      // "a.jar" and className "lib/a.jar/com/X.class" on Unix, the prefix has length 9 and
      // justClassName is "/com/X.class". A class name shorter than the prefix would throw.
      String justClassName =  getClassName().substring(pathJarName.length());
      StringBuffer path = new StringBuffer(oracleHomePath);
      path.append(File.separator);
      path.append(".patch_storage");
      path.append(File.separator);
      path.append(cookedPatchID);
      path.append(File.separator);
      path.append(getJarPath());
      path.append(File.separator);
      path.append(justClassName);
      path.append("_");
      path.append(getJarName());

      // check ".patch_storage/<cookedPatchID>/<path>.<filename>_pre_<patchid>"
      String preFileName = path.toString() + "_pre_" + cookedPatchID;
      // If the "_pre_" backup exists it must be readable and not a directory. If it is absent, the
      // "_opatch_new_" marker must exist instead.
      Path preF = WrapperFactory.getNioServiceWrapper().getPath(preFileName);
      if(Files.exists(preF))
      {
        if(!Files.isReadable(preF))
        {
          buff = new StringBuffer(getActionName() + ":: Source file \"");
          buff.append(preF.toAbsolutePath().toString());
          buff.append("\" is not readable.");
          setNonRollbackableDesc(buff.toString());
          return false;
        }
        else if(Files.isDirectory(preF))
        {
          buff = new StringBuffer(getActionName() + ":: Source file \"");
          buff.append(preF.toAbsolutePath().toString());
          buff.append("\" is a directory.");
          setNonRollbackableDesc(buff.toString());
          return false;
        }
      }
      else
      {
        // check ".patch_storage/<cookedPatchID>/<path>.<filename>_opatch_new_<patchid>"
        String newFileName = path.toString() + "_opatch_new_" + cookedPatchID;
        Path newF = WrapperFactory.getNioServiceWrapper().getPath(newFileName);
        if(!Files.exists(newF))
        {
         buff = new StringBuffer(getActionName() + ":: Source file \"");
         buff.append(preF.toAbsolutePath().toString());
         buff.append("\" does not exists.");
         setNonRollbackableDesc(buff.toString());
         return false;
        }
      }
      return true;
    }

    // The remaining checks apply to homes not built from 10.1 and need the patch storage directory
    // of this cooked patch ID.
    String psCookedPatchIDPath = 
      OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);

    boolean isPSExist = checkPatchStorageExist(psCookedPatchIDPath);
    if(!isPSExist)
    {
      buff = new StringBuffer(getActionName() + ":: Directory \"");
      buff.append(
        WrapperFactory.getNioServiceWrapper().getPath(psCookedPatchIDPath).toAbsolutePath().toString());
      buff.append("\" does not exists or is not readable. ");
      setNonRollbackableDesc(buff.toString());
      return false;
    }

    buff =
     new StringBuffer(getActionName() +
                     "::rollbackble() : calling OPatchEnv.getRollbackDirectoryPath()");
    OLogger.debug(buff);

    // The backup source is rollbackDirectory/className, the same path that getRollbackScriptEntry
    // copies from.
    StringBuffer path = 
     new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath, 
                                                         cookedPatchID));
    path.append(File.separator);
    path.append(getClassName());

    buff =
      new StringBuffer(getActionName() + "::rollbackable() : path = \"");
    buff.append(path);
    buff.append("\"");
    OLogger.debug(buff);

    String src = path.toString();

    String parentPath = getParentDirPath(oracleHomePath);

    buff =
      new StringBuffer(getActionName() + "::rollbackable() : parentPath = \"");
    buff.append(parentPath);
    buff.append("\"");
    OLogger.debug(buff);

    // The destination is again the outermost jar under the parent directory; it must exist, be
    // readable and not be a directory.
    path = new StringBuffer(parentPath);
    path.append(File.separator);
    path.append(getJarList()[0]);

    buff =
      new StringBuffer(getActionName() +
                       "::rollbackable() : parentPath changes to \"");
    buff.append(parentPath);
    buff.append("\"");
    OLogger.debug(buff);

    String dst = path.toString();

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    if(!Files.exists(dstFile) || !Files.isReadable(dstFile)) 
    {
      buff = new StringBuffer(getActionName() + ":: Destination file \"");
      buff.append(dst);
      buff.append("\", does not exist or is not readable.");
      setNonRollbackableDesc(buff.toString());
      return false;
    }
   
    if(Files.exists(dstFile) && Files.isDirectory(dstFile))
    {
      buff = new StringBuffer(getActionName() + ":: Destination file \"");
      buff.append(dstFile.toAbsolutePath().toString());
      buff.append("\" is a directory.");
      setNonRollbackableDesc(buff.toString());
      return false;
    }

    // A missing backup source is allowed at this point; the source is rejected only when it exists
    // and is unreadable or is a directory.
    if(Files.exists(srcFile) && !Files.isReadable(srcFile))
    {
      buff = new StringBuffer(getActionName() + ":: Source file \"");
      buff.append(src);
      buff.append("\", does not exist or is not readable.");
      setNonRollbackableDesc(buff.toString());
      return false;
    }
    if(Files.isDirectory(srcFile))
    {
      buff = new StringBuffer(getActionName() + ":: Source file \"");
      buff.append(dstFile.toAbsolutePath().toString());
      buff.append("\" is a directory.");
      setNonRollbackableDesc(buff.toString());
      return false;
    }

    // The backup's parent directory is created when absent. Creation errors are only logged,
    // because the existence and readability check below decides the result.
    Path parentFile = srcFile.getParent();
    if(!Files.exists(parentFile))
    {
      try
      {
        Files.createDirectories(parentFile);
      }
      catch(IOException e)
      {
        OLogger.debug(e.getMessage());
      }
    }
    if(!Files.exists(parentFile) || !Files.isReadable(parentFile))
    {
      buff = new StringBuffer(getActionName() + ":: Cannot mkdirs on \"");
      try{
         buff.append(parentFile.toAbsolutePath().normalize().toString());
      } catch(Exception e){}
      buff.append("\".");
      setNonRollbackableDesc(buff.toString());
      return false;
    }
    
    // For required actions the result of the rollback tree check is returned directly. Its reason
    // is stored through setNonApplicableDesc, so it appears in the apply-side description.
    if( isReq())
    {
      boolean result = checkRequiedDuringRollback(oracleHomePath, 
                                                  cookedPatchID);
      if(!result)
      {
        if(JarActionHelper.isRequiredDescCacheForRollback.containsKey(this))
          setNonApplicableDesc(
            (String)(JarActionHelper.isRequiredDescCacheForRollback.get(this)));
        else
        {
          buff = 
            new StringBuffer(getActionName() + ":: CheckRequird has failed for File \"");
          buff.append(getClassName());
          buff.append("\" in " + dst);
          setNonApplicableDesc(buff.toString());
        }
      }
      return result;
    }

    return true;
  }
         

  /**
   * The rollback counterpart of checkRequiedDuringApply. It uses the rollback caches and also
   * passes the rollback directory, so the walk can check for backups in patch storage.
   */
  private boolean checkRequiedDuringRollback( String oracleHomePath,
                                                String cookedPatchID)
  {

    // it doesn't need to calculate again for a same jar action
    if(
        JarActionHelper.isRequiredCacheForRollback.containsKey(this)
      )
    {
      // Memoised per action, shared by equal actions, exactly as in the apply phase.
      return (
              (JarActionHelper.isRequiredCacheForRollback.get(this)).booleanValue()
             ); 
    }

    JarActionEntityTree.TreeNode root = JarActionEntityTree.getRoot();
    HashMap<Object, Boolean> psJarEntryMap =
       new HashMap<Object, Boolean>();
    ArrayList<String> backupList =
       new ArrayList<String>();

    StringBuffer buff = new StringBuffer(getActionName() + 
                            ":: checkRequiedDuringRollback() called");
    // A missing or empty tree caches false with a reason, just like the apply check.
    if(root == null  || root.isLeaf())
    {
      buff = new StringBuffer("The Delete jar action tree has not "  +
                                "been contructed.");
      OLogger.debug(buff);
      JarActionHelper.isRequiredDescCacheForRollback.put(
                               this, buff.toString());
      JarActionHelper.isRequiredCacheForRollback.put(
                               this, Boolean.valueOf(false));
      return false;
    }

    Rules.SystemWrite_continue();

    ArrayList topLevelJars = root.getChilds();

    if(topLevelJars == null)
    {
      buff = new StringBuffer("The Delete jar action tree has not "  +
                                "been contructed properly");
      OLogger.debug(buff);
      JarActionHelper.isRequiredDescCacheForRollback.put(
                               this, buff.toString());
      JarActionHelper.isRequiredCacheForRollback.put(
                               this, Boolean.valueOf(false));
      return false;
    }

    for ( int i = 0; i < topLevelJars.size(); ++i) 
    {
        JarActionEntityTree.TreeNode tn =
              (JarActionEntityTree.TreeNode)topLevelJars.get(i);

        String jarName = tn.getJarName();
        String jarPath = tn.getJarPath();
        String patchingJarFilePath =
              JarActionHelper.getTopLevelJarFilePath(oracleHomePath,
                            jarPath, jarName);
        String curJarPath = getJarPath();
        if(!curJarPath.startsWith(File.separator))
        {
          curJarPath = File.separator + curJarPath;
        }
        JarActionEntityTree.TreeNode patchingNode =
              new JarActionEntityTree.TreeNode(0, getRootJarName(),
                                               curJarPath, null);
        // Only the top-level jar matching this action's root jar and normalised path is walked,
        // and the loop breaks after it.
        if(patchingNode.equals(tn))
        {
          try
          {
            Path srcJar = WrapperFactory.getNioServiceWrapper().getPath(patchingJarFilePath);
            if( Files.exists(srcJar))
            {
               String scratchLocation = OPatchEnv.getPatchScratchDirectoryPath(
                                               oracleHomePath,
                                               OPatchEnv.getCookedPatchID());
               // The rollback directory is where backups of deleted entries are looked up for
               // required delete leaves.
               String backForRollBackPath = OPatchEnv.getRollbackDirectoryPath(
                                               oracleHomePath, cookedPatchID);

               checkRequiedBasedOnJarTreeDuringRollback(tn, patchingJarFilePath,
                                   scratchLocation, backForRollBackPath, 
                                   patchingJarFilePath);
            }
            else
            {
              buff = new StringBuffer(getActionName() +
                  "::checkRequiedDuringRollback() failed. Parent file not exist: \"");
              buff.append(patchingJarFilePath);
              buff.append("\"");
              JarActionHelper.isRequiredDescCacheForRollback.put(
                               this, buff.toString());
              JarActionHelper.isRequiredCacheForRollback.put(
                               this, Boolean.valueOf(false));

              return false;
            }
            break;

          }
          catch (Exception e)
          {
             buff =
               new StringBuffer(getActionName() +
                              "::checkRequiedDuringRollback() for Jar file \"" +
                              "ORACLE_HOME" + File.separator);
            buff.append(tn.getEntryName());
            buff.append("\" failed");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            
            JarActionHelper.isRequiredDescCacheForRollback.put(
                               this, buff.toString());
            JarActionHelper.isRequiredCacheForRollback.put(
                               this, Boolean.valueOf(false));
            return false;
          }
        }
    }
    // The walk normally caches this action's value; when nothing was cached, true is returned.
    if( JarActionHelper.isRequiredCacheForRollback.containsKey(this)
      )
      return (
              (JarActionHelper.isRequiredCacheForRollback.get(this)).booleanValue()
             ); 
    return true;
  }

  /**
   * Same traversal as the apply walk, but the outcome is reversed. A delete leaf whose entry is
   * still present is cached as false, because the deletion was expected to have happened. Delete
   * leaves not seen in the stream are cached as true when not required. When required, they are
   * true only if MultiJarUtil finds their backup under the rollback directory.
   */
  private void checkRequiedBasedOnJarTreeDuringRollback( JarActionEntityTree.TreeNode node,
                                      String jarIn, String scratchLocation,
                                      String backForRollBackPath, String relativeWorkName)
  {
    StringBuffer buff = 
        new StringBuffer(getActionName() +
                         "::checkRequiedBasedOnJarTreeDuringRollback() called");
    OLogger.debug(buff.toString());

    // Leaves carry no entries of their own, so the recursion ends there.
    if(node == null  || node.isLeaf())
    {
      return; 
    }

    ArrayList childs = node.getChilds();
    String parentPath =
      MultiJarUtil.combineEntry(relativeWorkName, node.getJarPath());
    ZipInputStream patchedJar = null;
    ZipEntry entry;
    try
    {
      Path patchJarFile = WrapperFactory.getNioServiceWrapper().getPath(jarIn);
      if( !Files.exists(patchJarFile))
      {
        buff = new StringBuffer("checkRequiedBasedOnJarTreeDuringRollback() failed."  +
                                "  File not exist : \"");
        buff.append(jarIn);
        buff.append("\"");
        OLogger.printlnOnLog(buff.toString());
        return;
      }
      patchedJar = new ZipInputStream(
                    Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(jarIn)));
    }
    catch (IOException e)
    {
      ArrayList failedEntries = new ArrayList();
      MultiJarUtil.getAllLeavesForNode(node, failedEntries,
                               MultiJarUtil.JarOperation.VERIFY,
                               true, e.getMessage());
      buff = new StringBuffer("Creating input stream for \"" + jarIn + "\"");
      buff.append(" failed.");
      buff.append(e.getMessage());
      OLogger.printlnOnLog(buff.toString());
      return;
    }
    try
    {
      while ((entry = patchedJar.getNextEntry()) != null)
      {
        boolean entryExist = false;
        for(int i=0; i < childs.size(); i++)
        {
          JarActionEntityTree.TreeNode curNode =
                (JarActionEntityTree.TreeNode)childs.get(i);
  
          if(MultiJarUtil.foundEntry(entry.getName(), curNode.getEntryName()))
          {
              entryExist = true;
              String curEntry = curNode.getEntryName();
              String completeRelativePath =
                           MultiJarUtil.combineEntry(parentPath, curEntry);

              if(curNode.isLeaf())
              {
                // The leaf which is delete jar node.
                // So corresponding file does not exist
                if(curNode.getJarAction().getActionName().equals("DeleteJarAction"))
                {
                // Can't check the timestamp since it may be set as writable
                // Introduce 'required' tag for rollback
                // If the file is there and rollbackable should be true 
                // (required is false). Then rollback will be overwritten during
                // rollback
                // If it is true. It must be rollbackable.
                // If it is false. It should not exist for correct status
                  DeleteJarAction dja = (DeleteJarAction)curNode.getJarAction();
                  // The reason names the entry found in the jar, and getRollbackableDesc later
                  // shows it for that action.
                  buff = new StringBuffer("Destination file \"");
                  buff.append(curEntry);
                  buff.append("\"");
                  buff.append(" exist. It should have been deleted");

                  JarActionHelper.isRequiredDescCacheForRollback.put(
                                 dja, buff.toString());
                  JarActionHelper.isRequiredCacheForRollback.put(
                                 dja, Boolean.valueOf(false));
                }
                break;
              }
              // Inner jars are extracted to the scratch work path and walked with the same
              // rollback directory, so backup checks at every depth use one location.
              String workJarFile =
                MultiJarUtil.getWorkPath(scratchLocation, completeRelativePath);
              buff =
                new StringBuffer("Unzip multi-level jar : ");
              buff.append("Extract low-level jar to \"" + workJarFile + "\"");
              OLogger.debug(buff.toString());
              try
              {
                MultiJarUtil.writeOneZipEntryToFile(workJarFile, patchedJar);
              }
              catch ( IOException e)
              {
                buff = new StringBuffer("Unzip multi-level jar failed: \n");
                buff.append("Failed Jar Action Entries: ");
  
                ArrayList failedEntries = new ArrayList();
                MultiJarUtil.getAllLeavesForNode(curNode, failedEntries,
                                         MultiJarUtil.JarOperation.VERIFY,
                                         true, e.getMessage());
                buff.append(e.getStackTrace());
                OLogger.printlnOnLog(buff.toString());
                break;
              }
  
              checkRequiedBasedOnJarTreeDuringRollback(curNode, workJarFile,
                                         scratchLocation, backForRollBackPath, 
                                         parentPath);
              break;
          }
        }
      }

      if(patchedJar != null)
          patchedJar.close();
    }
    catch (IOException e)
    {
      buff = new StringBuffer("Close Jar File \"" + jarIn);
      buff.append("\" failed");
      buff.append(e.getMessage());
      OLogger.printlnOnLog(buff.toString());
    }

    // Runs after the stream is consumed. Only delete leaves without a cached value, meaning their
    // entry was not found in the jar, are decided here.
    for(int i=0; i < childs.size(); i++)
    {
        JarActionEntityTree.TreeNode childNode =
                 (JarActionEntityTree.TreeNode)childs.get(i);

        if(
            childNode.isLeaf() && 
            JarActionEntityTree.isDeleteJarActionNode(childNode))
        {
           DeleteJarAction dja = (DeleteJarAction)childNode.getJarAction();

           if(!JarActionHelper.isRequiredCacheForRollback.containsKey(dja)) 
           {
             // A required leaf must have its backup in patch storage, or it cannot be restored. A
             // non-required leaf is accepted without a backup.
             if(dja.isReq())
             {
               if(MultiJarUtil.isBackupFileExistsInPatchStorage(
                                                        childNode, backForRollBackPath))
               {
                  JarActionHelper.isRequiredCacheForRollback.put(
                                 dja, Boolean.valueOf(true));
               }
               else
               {
                  buff = new StringBuffer("Destination file \"");
                  buff.append(node.getEntryName());
                  buff.append("\"");
                  buff.append(" does not have backup for rollback in patch storage");
                  JarActionHelper.isRequiredDescCacheForRollback.put(
                                 dja, buff.toString());
                  JarActionHelper.isRequiredCacheForRollback.put(
                                 dja, Boolean.valueOf(false));
               }
             }
             else
             {
               JarActionHelper.isRequiredCacheForRollback.put(
                                 dja, Boolean.valueOf(true));
             }
          }
      }
    }
  }

  /**
   * Two delete actions are equal when jar name, jar path and class name all match, whatever their
   * component, line number or required flag. The JarActionHelper caches rely on this when an
   * action is the key. These three values must be non-null, because methods are called on them.
   */
  public boolean equals(Object o)
  {
    if(o instanceof DeleteJarAction)
    {
      String myName  = getJarName();
      String myPath  = getJarPath();
      String myClass = getClassName();

      DeleteJarAction ja = (DeleteJarAction) o;

      String itName  = ja.getJarName();
      String itPath  = ja.getJarPath();
      String itClass = ja.getClassName();

      // jar name, jar path and class name must all match
      if (myName.equals(itName) && myPath.equals(itPath) &&
          myClass.equals(itClass))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Combines only the string lengths, in the order jar name, class name, jar path. Equal actions
   * have equal strings, so it agrees with equals. For lengths 5, 10 and 3: 13*37+5=486,
   * 486*37+10=17992, 17992*37+3=665707.
   */
  public int hashCode() 
  {
    int result = 13;
    result = 37 * result + getJarName().length();
    result = 37 * result + getClassName().length();
    result = 37 * result + getJarPath().length();
    return result;
  }

}
