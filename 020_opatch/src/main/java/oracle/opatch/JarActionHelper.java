/*
 * Applies, rolls back and verifies clubbed jar actions against jar files under an Oracle home,
 * walking the shared jar action tree from JarActionEntityTree.getRoot(). apply and rollback find
 * the top-level node matching the given entity and have MultiJarUtil build a patched or restored
 * copy in the patch scratch directory. They copy that copy over the original only when system
 * writes may continue and no nested action failed, then pass the jar to the session's delta file
 * processor. Failed entities are gathered in a list and returned keyed by class name, while verify
 * checks every top-level jar and fills a result map. Four static maps keyed by DeleteJarAction are
 * created by initDeleteJarActionCache and reset to null by cleanUpDeleteJarActionCache.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.DeltaFileProcessor;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class JarActionHelper
{
  /**
   * Required flags and descriptions per DeleteJarAction, one pair for apply and one for rollback;
   * they stay null until initDeleteJarActionCache runs, and this class never reads or adds
   * entries.
   */
  protected static Map<DeleteJarAction, Boolean> isRequiredCacheForApply;
  protected static Map<DeleteJarAction, String> isRequiredDescCacheForApply;
  protected static Map<DeleteJarAction, Boolean> isRequiredCacheForRollback;
  protected static Map<DeleteJarAction, String> isRequiredDescCacheForRollback;

  /**
   * Patches the one top-level jar that jarActionEntity belongs to and returns failed entities
   * keyed by class name; an empty map means no failure was recorded or no tree was built.
   */
  protected static HashMap apply(String oracleHomePath, String patchLocation, JarActionEntity jarActionEntity)
  {
    StringBuffer buff = null;

    buff = new StringBuffer("JarActionHelper::apply() called");

    OLogger.debug(buff.toString());

    JarActionEntityTree.TreeNode root = JarActionEntityTree.getRoot();
    HashMap failedMap = new HashMap();
    ArrayList failed = new ArrayList();

    // A null root or a root without children means no jar actions were registered, so nothing is
    // attempted and an empty map is returned.
    if (root == null || root.isLeaf())
    {
      buff = new StringBuffer("The jar action tree has not been contructed.");
      OLogger.debug(buff);
      return failedMap;
    }

    // Read once before the loop; when false the scratch jar is still built, but the original jar
    // is never overwritten.
    boolean cont = Rules.SystemWrite_continue();

    ArrayList topLevelJars = root.getChilds();
    if (topLevelJars == null)
      return failedMap;

    for (int i = 0; i < topLevelJars.size(); i++)
    {
      JarActionEntityTree.TreeNode tn = (JarActionEntityTree.TreeNode)topLevelJars.get(i);
      String jarName = tn.getJarName();
      String jarPath = tn.getJarPath();
      String patchingJarFilePath = getTopLevelJarFilePath(oracleHomePath, jarPath, jarName);
      //Check if the jar is Top level Jar
      String curJarPath = jarActionEntity.getJarPath();
      // Adds a leading separator so that, for example, "lib/x" becomes "/lib/x" on Unix before the
      // node comparison below.
      if(!curJarPath.startsWith(File.separator))
      {
        curJarPath = File.separator + curJarPath;
      }
      // A temporary node built from the entity's root jar name and normalised path is compared
      // with each top-level node, and every node that does not match is skipped.
      JarActionEntityTree.TreeNode patchingNode = new JarActionEntityTree.TreeNode(0, jarActionEntity.getRootJarName(), curJarPath, null);

      if(!patchingNode.equals(tn))
      {
        continue;
      }
      try
      {
        Path srcJar = WrapperFactory.getNioServiceWrapper().getPath(patchingJarFilePath);

        if (!Files.exists(srcJar))
        {
          buff = new StringBuffer("apply() failed. Parent file not exist: \"");
          buff.append(patchingJarFilePath);
          buff.append("\"");
          OLogger.printlnOnLog(buff.toString());
          throw new IOException(buff.toString());
        }

        /*
         * Apply actions along the jar tree
         */
        String scratchLocation = OPatchEnv.getPatchScratchDirectoryPath(oracleHomePath, OPatchEnv.getCookedPatchID());

        // Builds the patched jar in the scratch location by walking tn's subtree; nested action
        // failures are appended to failed rather than thrown, and the returned path names the
        // produced jar.
        String dstJarFile = MultiJarUtil.patchingBaseOnJarTree(tn, patchingJarFilePath, scratchLocation, 
                                                patchLocation, "", patchingJarFilePath, failed);

        /*
         * considering safety, we will check the dstJarFile available
         */
        if (cont)
        {
          Path patchedJar = WrapperFactory.getNioServiceWrapper().getPath(dstJarFile);
          if (!Files.exists(patchedJar))
          {
            buff = new StringBuffer("apply() failed. Applied jar file not be produced: \"");
            buff.append(dstJarFile);
            buff.append("\"");
            OLogger.printlnOnLog(buff.toString());
            throw new IOException(buff.toString());
          }
          // Any nested failure leaves the original jar untouched, yet the delta files below are
          // still processed.
          if(!failed.isEmpty())
          {
            buff = new StringBuffer("apply() failed. Some of the clubbed jar actions have failed");
            OLogger.printlnOnLog(buff.toString());
          }
          else
          {
            buff = new StringBuffer("Copy applied Jar file from \"");
            buff.append(dstJarFile);
            buff.append("\" to \""+patchingJarFilePath+"\"");
            OLogger.debug(buff.toString());
            MultiJarUtil.copyFile(dstJarFile, patchingJarFilePath, true);
          }
        }
        else
        {
          buff = new StringBuffer("Skipping the Jar Action Apply due to no sys_mod");
          OLogger.debug(buff);
        }
        // Reached whether the jar was copied, skipped for no system write, or left alone after
        // nested failures, but not when an exception was thrown above.
        DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();
        deltaFileProcessor.addNApplyDeltaFiles(patchingJarFilePath, jarActionEntity);
      }
      catch (Exception e)
      {
        // Catches any exception, including the IOExceptions above for a missing source jar or
        // missing output, and reports every leaf under tn as failed for APPLY.
        buff = new StringBuffer("Apply for Jar file \"ORACLE_HOME"+ File.separator);
        buff.append(tn.getEntryName());
        buff.append("\" failed");
        buff.append(e.getMessage());
        OLogger.printlnOnLog(buff.toString());
        // if parent jar patch failed, all leaves of this node are reported as failed
        MultiJarUtil.getAllLeavesForNode(tn, failed, MultiJarUtil.JarOperation.APPLY, true, e.getMessage());
      }
      // Ends the loop after the first matching node whether it succeeded or failed, so at most one
      // top-level jar is patched per call.
      break;
       
    }
    // add failed jar Action entity to hashMap
    for(int k=0; k<failed.size();k++)
    {
      // Entities sharing a class name overwrite one another, so the map keeps the last failure
      // recorded for each class name.
      JarActionEntity ja = (JarActionEntity)failed.get(k);
      failedMap.put(ja.getClassName(), ja);
    }
   
    return failedMap;
  }

  /**
   * Mirrors apply, but restores the jar from the rollback backup of cookedPatchID instead of the
   * patch location, and registers rollback delta files.
   */
  protected static HashMap rollback(String oracleHomePath, String cookedPatchID, 
                                    JarActionEntity jarActionEntity)
  {
    StringBuffer buff = null;

    buff = new StringBuffer("JarActionHelper::rollback() called");

    OLogger.debug(buff.toString());

    HashMap failedMap = new HashMap();
    ArrayList failed = new ArrayList();

    JarActionEntityTree.TreeNode root = JarActionEntityTree.getRoot();

    if (root == null || root.isLeaf())
    {
      return failedMap;
    }
     
    boolean cont = Rules.SystemWrite_continue();

    /*
     * Rollback jar files
     */
    ArrayList topLevelJars = root.getChilds();
    for (int i = 0; i < topLevelJars.size(); i++)
    {
      JarActionEntityTree.TreeNode tn = (JarActionEntityTree.TreeNode)topLevelJars.get(i);
      String jarName = tn.getJarName();
      String jarPath = tn.getJarPath();
      String patchingJarFilePath = getTopLevelJarFilePath(oracleHomePath, jarPath, jarName);
       
      //Check if the jar is Top level Jar
      String curJarPath = jarActionEntity.getJarPath();
      if(!curJarPath.startsWith(File.separator))
      {
        curJarPath = File.separator + curJarPath;
      }
      JarActionEntityTree.TreeNode rollbackNode = new JarActionEntityTree.TreeNode(0, jarActionEntity.getRootJarName(), curJarPath, null);

      if(!rollbackNode.equals(tn))
      {
        continue;
      }
      try
      {
        Path srcJar = WrapperFactory.getNioServiceWrapper().getPath(patchingJarFilePath);

        if (!Files.exists(srcJar))
        {
          buff = new StringBuffer("rollback() failed. Parent file not exist: \"");
          buff.append(patchingJarFilePath);
          buff.append("\"");
          OLogger.printlnOnLog(buff.toString());
          throw new IOException(buff.toString());
        }

        /*
         * Rollback actions along the jar tree
         */
        String scratchLocation = OPatchEnv.getPatchScratchDirectoryPath(oracleHomePath, cookedPatchID);
        // The rollback directory for cookedPatchID holds the saved content that
        // rollbackBaseOnJarTree uses to rebuild the jar in the scratch location.
        String backForRollBackPath = OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID);
        String rollbackedJar = MultiJarUtil.rollbackBaseOnJarTree(tn, patchingJarFilePath, scratchLocation, 
                                                           backForRollBackPath, "", failed);

        /*
         * considering safety, we will check the rollbacked jar file available
         */
        if (cont)
        {
          Path patchedJar = WrapperFactory.getNioServiceWrapper().getPath(rollbackedJar);
          if (!Files.exists(patchedJar))
          {
            buff = new StringBuffer("rollback() failed. Rollbacked Jar file not be produced: \"");
            buff.append(rollbackedJar);
            buff.append("\"");
            OLogger.printlnOnLog(buff.toString());
            throw new IOException(buff.toString());
          }
          // As in apply, any nested failure keeps the original jar unchanged while rollback delta
          // files are still added below.
          if(!failed.isEmpty())
          {
            buff = new StringBuffer("rollback() failed. Some of the clubbed jar actions have failed");
            OLogger.printlnOnLog(buff.toString());
          }
          else
          {
            buff = new StringBuffer("Copy rollbacked Jar file from \"");
            buff.append(rollbackedJar);
            buff.append("\" to \""+patchingJarFilePath+"\"");
            OLogger.debug(buff.toString());
            MultiJarUtil.copyFile(rollbackedJar, patchingJarFilePath, true);
          }
        }
        else
        {
          buff = new StringBuffer("Skipping the Jar Action Rollback due to no sys_mod");
          OLogger.debug(buff);
        }
        DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();
        deltaFileProcessor.addNRollbackDeltaFiles(patchingJarFilePath, jarActionEntity);
      }
      catch (Exception e)
      {
        // Any exception marks all leaves under tn as failed for ROLLBACK, so callers see each
        // affected entity in the returned map.
        buff = new StringBuffer("Rollback for Jar file \"ORACLE_HOME"+ File.separator);
        buff.append(tn.getEntryName());
        buff.append("\" failed");
        buff.append(e.getMessage());
        OLogger.printlnOnLog(buff.toString());
        // if parent jar rollback failed, all leaves of this node are reported as failed
        MultiJarUtil.getAllLeavesForNode(tn, failed, MultiJarUtil.JarOperation.ROLLBACK, true, e.getMessage());
      }
      // Only the first top-level node matching jarActionEntity is rolled back before the loop
      // ends.
      break;
       
    }
    // add failed jar Action entity to hashMap
    for(int k=0; k<failed.size();k++)
    {
      JarActionEntity ja = (JarActionEntity)failed.get(k);
      failedMap.put(ja.getClassName(), ja);
    }
   
    return failedMap;
  }

  /**
   * Unlike apply and rollback, checks every top-level jar rather than one, filling a map from
   * class name to result.
   */
  protected static HashMap verify(String oracleHomePath, String patchLocation)
  {
    StringBuffer buff = null;
    
    buff = new StringBuffer("JarActionHelper::verify() called");

    OLogger.debug(buff.toString());

    HashMap result = new HashMap();

    JarActionEntityTree.TreeNode root = JarActionEntityTree.getRoot();

    if (root == null || root.isLeaf())
    {
      buff = new StringBuffer("The jar action tree has not been contructed.");
      OLogger.debug(buff);
      return result;
    }

    // Resets each node's entry-exist flag first, so flags left by an earlier pass over the same
    // static tree do not affect this run.
    MultiJarUtil.clearEntryExistFlagRecursively(root);

    ArrayList topLevelJars = root.getChilds();
    for (int i = 0; i < topLevelJars.size(); i++)
    {
      JarActionEntityTree.TreeNode tn = (JarActionEntityTree.TreeNode)topLevelJars.get(i);
      try
      {
        String jarName = tn.getJarName();
        String jarPath = tn.getJarPath();
        String patchingJarFilePath = getTopLevelJarFilePath(oracleHomePath, jarPath, jarName);
        buff = new StringBuffer("Verify clubbed jar actions for target jar file \"");
        buff.append(patchingJarFilePath);
        buff.append("\"");
        OLogger.debug(buff.toString());

        Path srcJar = WrapperFactory.getNioServiceWrapper().getPath(patchingJarFilePath);

        if (!Files.exists(srcJar))
        {
          buff = new StringBuffer("verify() failed. Parent file not exist: \"");
          buff.append(patchingJarFilePath);
          buff.append("\"");
          OLogger.printlnOnLog(buff.toString());
          throw new IOException(buff.toString());
        }

        /*
         * Verify actions along the jar tree
         */
        String scratchLocation = OPatchEnv.getPatchScratchDirectoryPath(oracleHomePath, OPatchEnv.getCookedPatchID());

        // Results for the entries under tn are written into result by MultiJarUtil as it walks the
        // subtree.
        MultiJarUtil.verifyBaseOnJarTree(tn, result, patchingJarFilePath, scratchLocation, 
                                         patchLocation, "");
      }
      catch (IOException e)
      {
        // Only IOException is caught; the jar's leaves are recorded as false and the loop moves on
        // to the next top-level jar.
        buff = new StringBuffer("Verify for Jar file \"ORACLE_HOME"+ File.separator);
        buff.append(tn.getEntryName());
        buff.append("\" failed");
        buff.append(e.getMessage());
        OLogger.printlnOnLog(buff.toString());
        ArrayList failed = new ArrayList();
        MultiJarUtil.getAllLeavesForNode(tn, failed, MultiJarUtil.JarOperation.VERIFY, true, e.getMessage());
        for(int j=0; j<failed.size();j++)
        {
          JarActionEntity ja = (JarActionEntity)failed.get(j);
          result.put(ja.getClassName(), Boolean.valueOf(false));
        }
      }
    }
    return result;
  }


  /**
   * For oracleHome "/u01/home" a separator is appended before the entry built from jarPath and
   * jarName, while "/u01/home/" is used as is, so the path never gets a doubled separator.
   */
  protected static String getTopLevelJarFilePath(String oracleHome, String jarPath, String jarName)
  {
    //Get the complete name of the jar file.
    StringBuffer completeFile = new StringBuffer(oracleHome);
    if (!oracleHome.endsWith(File.separator))
    {
      completeFile.append(File.separator);
    }

    completeFile.append(MultiJarUtil.combineEntry(jarPath, jarName));
    return completeFile.toString();
  }

  public static void cleanUpDeleteJarActionCache()
  {
    // Nulling the maps drops all cached entries, and the next initDeleteJarActionCache call
    // creates fresh empty ones.
    isRequiredCacheForApply = null;
    isRequiredDescCacheForApply = null;
    isRequiredCacheForRollback = null;
    isRequiredDescCacheForRollback = null;
  }

  public static void initDeleteJarActionCache()
  {
    // Only maps that are still null are replaced, so repeated calls keep existing entries.
    if(null == isRequiredCacheForApply)
    {
      isRequiredCacheForApply = new HashMap();
    }
    if(null == isRequiredDescCacheForApply)
    {
      isRequiredDescCacheForApply = new HashMap();
    }
    if(null == isRequiredCacheForRollback)
    {
      isRequiredCacheForRollback = new HashMap();
    }
    if(null == isRequiredDescCacheForRollback)
    {
      isRequiredDescCacheForRollback = new HashMap();
    }
  }

}
