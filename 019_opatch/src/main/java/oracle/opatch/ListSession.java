/*
 * Implements the lsviews command, which prints the branches of a CAS repository together with the
 * tags of the master branch. When neither a view id nor a tag id is set in the environment, master
 * goes into a branch list and every other branch goes into a view list. When either id is set,
 * only non-master branches matching the view id, or whose tag key matches the tag id, are kept,
 * and master is not printed at all. CLI and SDK branches are always skipped. The output shows
 * master and its tags first, then the views.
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

import oracle.opatch.cas.BranchInfo;
import oracle.opatch.cas.FailureType;
import oracle.opatch.cas.OPatchCASException;
import oracle.opatch.cas.TagUIInfo;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;

public class ListSession implements IOPatchSession {

    /**
     * Nothing in this class sets this to true.
     */
    private boolean hasOUI = false;

    @Override
    public boolean isOUIBased() {
        return hasOUI;
    }

    @Override
    /**
     * Process the command
     */
    public void process(String oracleHome) {
        if ( OPatchEnv.isHelp() ) {
            if(helpPresent()) {
                displayHelp();
            }
            return;
        }
        
        OLogger.printlnOnLog(MessageFormat.format("ListSession process on cas_repo \"{0}\". ", oracleHome)); 
        
        try {

            List<String> keys = new ArrayList<String>();
            List<Path> values = new ArrayList<Path>();
            LinkedList<BranchInfo> branchInfo = new LinkedList<BranchInfo>();
            LinkedList<TagUIInfo> tagUIInfo = new LinkedList<TagUIInfo>();
            LinkedList<BranchInfo> branchList = new LinkedList<BranchInfo>();
            LinkedList<BranchInfo> viewList = new LinkedList<BranchInfo>();
            String masterKey = "master";
            OPatchOverCAS.INSTANCE.initializeCAS(oracleHome);
            // The two empty lists are passed in alongside the call, and the returned branches
            // replace the empty list created above.
            branchInfo = CASClientFactory.getCASClient().listBranch(keys, values);
            int i = 0;
            StringBuffer buff = new StringBuffer("View information:\n");
            buff.append("----------------------------------------------------------------\n");
            for ( BranchInfo bi : branchInfo ) {
                String key = bi.getBranchKey();
                if ( key.equals("CLI") || key.equals("SDK") ) {
                   continue;
                }
                if ( !key.equals(masterKey) ) {     
                  // A branch matching both the view id and the tag id is added twice, so it prints
                  // twice.
                  if (OPatchEnv.getCasViewId() != null && key.equals(OPatchEnv.getCasViewId())) {
                    viewList.add(bi);
                  }
                  if ((OPatchEnv.getCasTagId() != null) && bi.getTagKey().equals(OPatchEnv.getCasTagId())) {
                    viewList.add(bi);
                  }
               }
               // This unfiltered branch runs only when neither id is set. It sends master to
               // branchList and every other branch to viewList.
               if ((OPatchEnv.getCasTagId() == null) && (OPatchEnv.getCasViewId() == null)) {
                   if (key.equals(masterKey)) {
                      branchList.add(bi);
                      continue;
                   } else {
                      viewList.add(bi);
                   }
               } 
            }

            for (BranchInfo branch : branchList) { 
                 buff.append(branch.toString() + "\n");
                 if (masterKey.equals(branch.getBranchKey())) {
                    // Tags are fetched only for the master branch, and they print right after its
                    // line.
                    tagUIInfo = CASClientFactory.getCASClient().listTagsFromBranch(masterKey);
                    for (TagUIInfo t : tagUIInfo) {
                      buff.append(t.toString() + "\n");
                    }
                 }
            }

            for (BranchInfo view : viewList) {
              buff.append(view.toString() + "\n");
            }

            OLogger.print(buff.toString());
        } catch (OPatchCASException t) {
            // A no-op failure ends the command silently, with nothing printed.
            if (t.getFailureType() == FailureType.NO_OP_EXCEPTION) {
                return;
            }
            // Other CAS failures are rethrown as a RuntimeException that keeps the message and
            // stack trace but drops the failure type and cause.
            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;

        } finally {
            // Cleanup runs after success, after the silent return and after the rethrow.
            OPatchOverCAS.INSTANCE.cleanupCAS();
        }

    }
    
    /**
     * Always true, so help is shown whenever it is requested.
     */
    public boolean helpPresent() {
      return true;
    }
    
    /**
     * Displays the help for list session
     */
    public void displayHelp() {
        StringBuffer helpM = new StringBuffer("\n");
        
        String helpFile = "";
        helpFile = "lsviews_help.txt";
        
        try {
            // Loaded relative to this class's package. A missing resource makes the reader
            // construction throw, and the catch then prints message OUI-67108.
            InputStream is = this.getClass().getResourceAsStream(
                helpFile);
            BufferedReader br = new BufferedReader(
                new InputStreamReader(is));
            String thisLine;

            while ((thisLine = br.readLine()) != null) {
                helpM.append(thisLine);
                helpM.append("\n");
            }
            OLogger.log(OLogger.INFO, helpM.toString());
            br.close();
            is.close();
        }
        catch (Exception e) {
            String msg = OLogger.getString("OUI-67108", new Object[] { helpFile });
            OLogger.println(msg);
        }
    }
    
}
