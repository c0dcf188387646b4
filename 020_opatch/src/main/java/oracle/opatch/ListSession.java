/*
 * Lists CAS repository branches, and the tags of the master branch, for the home path given to
 * process. It initialises CAS for that path, fetches every branch and filters them by the view or
 * tag id in OPatchEnv. It prints master with its tags followed by the other branches, and the
 * finally block cleans up CAS on every path past initialisation. With the help option set, it
 * shows lsviews_help.txt and returns before CAS is touched.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.glcm.opatch.content.errors.CasApiNoOpException;
import oracle.opatch.cas.BranchInfo;
import oracle.opatch.cas.CASBranchServices;
import oracle.opatch.cas.TagUIInfo;
import oracle.opatch.opatchlogger.OLogger;

public class ListSession implements IOPatchSession
{
  /**
   * Never set to true in this class, so isOUIBased returns false.
   */
  private boolean hasOUI = false;

  public boolean isOUIBased()
  {
    return hasOUI;
  }

  public void process(String oracleHome)
  {
    if (OPatchEnv.isHelp())
    {
      if (helpPresent())
      {
        displayHelp();
      }
      return;
    }

    OLogger.printlnOnLog(MessageFormat.format("ListSession process on cas_repo \"{0}\". ", oracleHome));

    try
    {

      List<String> keys = new ArrayList();
      List<Path> contentPaths = new ArrayList();
      LinkedList<BranchInfo> viewsInfo = new LinkedList();
      LinkedList<TagUIInfo> tagsInfo = new LinkedList();
      LinkedList<BranchInfo> masterList = new LinkedList();
      LinkedList<BranchInfo> viewsList = new LinkedList();
      String masterKey = "master";

      OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);

      CASBranchServices cas = new CASBranchServices();
      // The key and path lists are passed empty.
      viewsInfo = cas.listBranch(keys, contentPaths);

      // prepare the output buffer
      int i = 0;
      StringBuffer buff = new StringBuffer("View information:\n");
      buff.append("----------------------------------------------------------------\n");

      // check if -tag or -view was specified
      for (BranchInfo bi : viewsInfo)
      {
        String key = bi.getBranchKey();

        // skip the CLI and SDK branches
        if (key.equals("CLI") || key.equals("SDK"))
        {
          continue;
        }

        // With a view or tag id set, only non-master branches whose key matches the view id or
        // whose tag key matches the tag id are kept, so master is not shown.
        if (!key.equals(masterKey))
        {
          if ( ( (OPatchEnv.getCasViewId() != null) && key.equals(OPatchEnv.getCasViewId())))
          {
            viewsList.add(bi);
          }
          if ( ( (OPatchEnv.getCasTagId() != null) && bi.getTagKey().equals(OPatchEnv.getCasTagId())))
          {
            viewsList.add(bi);
          }
        }

        // With neither id set, master goes to masterList and every other branch to viewsList.
        if ( (OPatchEnv.getCasTagId() == null) && (OPatchEnv.getCasViewId() == null))
        {
          if (key.equals(masterKey))
          {
            masterList.add(bi);
          }
          else
          {
            viewsList.add(bi);
          }
        }
      }

      for (BranchInfo master : masterList)
      {
        buff.append(master.toString() + "\n");
        if (masterKey.equals(master.getBranchKey()))
        {
          // Tags are fetched only for the master branch and printed right after its line.
          tagsInfo = cas.listTagsFromBranch(masterKey);
          for (TagUIInfo t : tagsInfo)
          {
            buff.append(t.toString() + "\n");
          }
        }
      }

      for (BranchInfo view : viewsList)
      {
        buff.append(view.toString() + "\n");
      }

      OLogger.print(buff.toString());
    }
    catch (Throwable t)
    {
      // A CasApiNoOpException ends the listing silently; any other throwable is rethrown as a
      // RuntimeException carrying the original message and stack trace.
      if (t instanceof CasApiNoOpException)
        return;

      RuntimeException re = new RuntimeException(t.getMessage());
      re.setStackTrace(t.getStackTrace());
      throw re;
    }
    finally
    {
      OPatchOverCAS.INSTANCE.cleanupCAS();
    }
  }

  public boolean helpPresent()
  {
    return true;
  }

  public void displayHelp()
  {
    StringBuffer helpM = new StringBuffer("\n");
    String helpFile = "";
    helpFile = "lsviews_help.txt";
    InputStream is;
    BufferedReader br;
    String thisLine;
    try
    {
      is = this.getClass().getResourceAsStream(helpFile);
      br = new BufferedReader(new InputStreamReader(is));
      while ((thisLine = br.readLine()) != null)
      {
        helpM.append(thisLine); 
        helpM.append("\n");
      }
      // The help text is written at INFO level once the whole resource has been read.
      OLogger.log(OLogger.INFO, helpM.toString());
      br.close();
      is.close();
    }
    catch (Exception e)
    {
      // Any failure while reading the help resource prints message OUI-67108 with the help file
      // name instead.
      String msg = OLogger.getString("OUI-67108", new Object[] {helpFile});
      OLogger.println(msg);
    }
  }

}
