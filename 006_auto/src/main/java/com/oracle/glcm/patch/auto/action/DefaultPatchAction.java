package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Patches a home of the default product type in the binary patching goal by running the OPatch
 * of the home: "opatch apply [patch] -oh home -silent" for each patch to apply, or
 * "opatch rollback -id id -oh home -silent" for each patch to roll back (the ids given, or the
 * names of the patch folders). With -analyze, OPatch only reports (-report).
 */
public class DefaultPatchAction extends CommonPatchAction
{
  public DefaultPatchAction()
  {
    super(OfflinePhase.Goal.binary_patching);
  }

  public Set<String> getSupportedProductTypes()
  {
    return Collections.singleton(ProductSupportManager.DEFAULT_PRODUCT_SUPPORT_TYPE);
  }

  /** A home that the database support patches as well (its product types are on the home) is left to it. */
  @Override
  public boolean isActionRequired(PatchTarget target)
  {
    // With no "db" support registered, every home of the default type needs this action.
    ProductSupport db = getPatchSession().getProductSupportManager().getProductSupport("db");
    for (ProductType type : target.getHome().getProductTypes())
    {
      if (db != null && db.getType(type.getType()) != null)
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isRollbackSupported()
  {
    return true;
  }

  @Override
  public boolean isAnalyzeSupported()
  {
    return true;
  }

  @Override
  public String getDisplayName()
  {
    return OPatchAutoHelper.getLocalizedString("DefaultPatchAction.display.name");
  }

  @Override
  public String getDescription()
  {
    return OPatchAutoHelper.getLocalizedString("DefaultPatchAction.description");
  }

  /**
   * The patch (location, base directory, ids) goes to the remote host with the container; it is
   * looked for there at the same location.
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container)
  {
    // The three keys must match those read back in setupRemoteActionExecutionEnvironment.
    PatchSession session = getPatchSession();
    container.addPatchActionParameter("patch.location", session.getPatchLocation());
    container.addPatchActionParameter("patch.base.directory", session.getPatchBaseDirectory());
    container.addPatchActionParameter("id", session.getPatchId());
  }

  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container)
    throws PatchActionException
  {
    try
    {
      patchSession.setPatchInfo((String) container.getPatchActionParameterValue("patch.location"),
        (String) container.getPatchActionParameterValue("patch.base.directory"),
        (String) container.getPatchActionParameterValue("id"));
    }
    catch (OPatchAutoException e)
    {
      throw new PatchActionException(e);
    }
  }

  public PatchActionResult execute(PatchTarget target)
  {
    PatchSession session = getPatchSession();
    String home = target.getHome().getLocation();
    // On Windows the script is opatch.bat.
    String opatch = new File(home, OPatchAutoHelper.OPATCH_PATH + "/opatch" + (ComdevHelper.isWindows() ? ".bat" : "")).getPath();
    // These options follow the subcommand arguments of every command; a blank inventory pointer
    // adds no -invPtrLoc.
    List<String> common = new ArrayList<String>(Arrays.asList("-oh", home, "-silent"));
    String invPtrLoc = target.getHome().getInvPtrLoc();
    if (!StringUtil.isNullOrEmpty(invPtrLoc, true))
    {
      common.add("-invPtrLoc");
      common.add(invPtrLoc);
    }
    if (session.isAnalyze())
    {
      common.add("-report");
    }

    List<List<String>> commands = new ArrayList<List<String>>();
    if (session.isRollback())
    {
      // An empty id list builds no command, so execute returns success without running OPatch.
      for (String id : getRollbackIds(session))
      {
        List<String> command = new ArrayList<String>(Arrays.asList(opatch, "rollback", "-id", id));
        command.addAll(common);
        commands.add(command);
      }
    }
    else
    {
      for (String patch : getPatchLocations(session))
      {
        List<String> command = new ArrayList<String>(Arrays.asList(opatch, "apply"));
        // A null location leaves out the patch argument, for OPatch to take the current directory.
        if (patch != null)
        {
          command.add(patch);
        }
        command.addAll(common);
        commands.add(command);
      }
    }

    PatchActionResult result = new PatchActionResult();
    // Commands run in order; the first non-zero exit or I/O failure stops the rest, and those that
    // ran are not undone here. The result keeps only that failure.
    for (List<String> command : commands)
    {
      try
      {
        List<String> output = new ArrayList<String>();
        int exitCode = run(command, home, output);
        if (exitCode != 0)
        {
          result = new PatchActionResult(PatchActionStatus.failure);
          result.addDetail(OPatchAutoHelper.getLocalizedString("DefaultPatchAction.command.failed",
            String.join(" ", command), String.valueOf(exitCode), String.join("\n", output)));
          break;
        }
      }
      catch (IOException e)
      {
        result = new PatchActionResult(e);
        break;
      }
    }
    return result;
  }

  /**
   * The patch locations to apply: the patch location, or each folder of the patch base
   * directory, or null for the current directory as OPatch takes it.
   */
  private static List<String> getPatchLocations(PatchSession session)
  {
    List<String> patches = new ArrayList<String>();
    // The patch location wins over the base directory; a base directory without folders gives no
    // locations and nothing runs.
    if (!StringUtil.isNullOrEmpty(session.getPatchLocation(), true))
    {
      patches.add(session.getPatchLocation());
    }
    else if (!StringUtil.isNullOrEmpty(session.getPatchBaseDirectory(), true))
    {
      for (File dir : getPatchDirectories(session.getPatchBaseDirectory()))
      {
        patches.add(dir.getPath());
      }
    }
    else
    {
      // One null entry makes exactly one apply with no patch argument.
      patches.add(null);
    }
    return patches;
  }

  /**
   * The ids given with -id, or the names of the patch folders.
   */
  private static List<String> getRollbackIds(PatchSession session)
  {
    List<String> ids = new ArrayList<String>();
    // A comma list such as "123, ,456" gives ids 123 and 456; blank entries are dropped.
    if (!StringUtil.isNullOrEmpty(session.getPatchId(), true))
    {
      for (String id : session.getPatchId().split(","))
      {
        if (!id.trim().isEmpty())
        {
          ids.add(id.trim());
        }
      }
    }
    else if (!StringUtil.isNullOrEmpty(session.getPatchLocation(), true))
    {
      // Only the last path element is taken as the id, e.g. /p/123 gives 123.
      ids.add(new File(session.getPatchLocation()).getName());
    }
    else if (!StringUtil.isNullOrEmpty(session.getPatchBaseDirectory(), true))
    {
      for (File dir : getPatchDirectories(session.getPatchBaseDirectory()))
      {
        ids.add(dir.getName());
      }
    }
    // With no id, location or base directory the list is empty.
    return ids;
  }

  private static List<File> getPatchDirectories(String baseDirectory)
  {
    // listFiles gives null when the path is not a folder or cannot be read; that becomes an empty
    // list.
    File[] dirs = new File(baseDirectory).listFiles(File::isDirectory);
    List<File> list = dirs != null ? new ArrayList<File>(Arrays.asList(dirs)) : new ArrayList<File>();
    // Sorted by path, so apply and rollback go through the folders in the same order.
    Collections.sort(list);
    return list;
  }

  /**
   * Runs the command with ORACLE_HOME set to the home; its output is logged and kept.
   */
  private int run(List<String> command, String home, List<String> output) throws IOException
  {
    _logger.info("Executing " + command);
    ProcessBuilder pb = new ProcessBuilder(command);
    // Only ORACLE_HOME is set; the rest of this process's environment is inherited.
    pb.environment().put("ORACLE_HOME", home);
    // Error output is merged, so the one reader below takes everything and the failure detail
    // keeps both.
    pb.redirectErrorStream(true);
    Process process = pb.start();
    // The output is read to its end before waitFor, so a full pipe cannot stall the child. It is
    // read in the platform's default charset.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream())))
    {
      String line;
      while ((line = br.readLine()) != null)
      {
        _logger.info(line);
        output.add(line);
      }
    }
    try
    {
      int exitCode = process.waitFor();
      _logger.info("Exit code " + exitCode + " of " + command);
      return exitCode;
    }
    catch (InterruptedException e)
    {
      // An interrupt while waiting becomes an IOException, which execute reports as the failure of
      // this command.
      throw new IOException("Interrupted while waiting for " + command, e);
    }
  }
}
