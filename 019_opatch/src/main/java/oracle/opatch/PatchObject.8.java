package oracle.opatch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchlogger.OLogger;

public class PatchObject
{

    /**
     * Writes one line per distinct remote command of the actions that applied OK, then the
     * patchgen command. Each command is built with getRemoteCommand(..., false), the same flag
     * createRC uses for a RollbackSession.
     */
    protected void createAutoRC(ApplySession session, 
                                String oracleHomePath,
                                String cookedPatchID,
                                String patchID,
                                String patchBeingRollbackWithTimeStamp,
                                boolean autoRB) throws IOException
    {
        StringBuffer buff = new StringBuffer("PatchObject::createAutoRC()");
        OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        // The file is created before the autoRB check. When autoRB is false it still exists, but
        // this method writes nothing to it.
        java.nio.file.Path file =
            RacFileCreator.createAutoRC(oracleHomePath, cookedPatchID, patchID);

        if (!autoRB) {
            buff = new StringBuffer(
                " there is no auto-rollback.  Do not write anything to the file.");
            OLogger.debug(buff);
            return;
        }

        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;

        // Holds each line already written, without its newline, so a command appears only once.
        // Output order follows patchActions, not the set's sorted order.
        java.util.Set set = new java.util.TreeSet();
        StringBuffer cmd = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i]; 
            write = false;
            cmd = new StringBuffer("");
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            // Actions that did not apply OK add nothing to the file.
            if (!pa.isAppliedOK())
            { 
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                // MakeAction entries add no line here.
                if (pa instanceof MakeAction)
                {
                    buff = new StringBuffer(" nothing to do for make Action");
                    OLogger.debug(buff);
                }
                else 
                {
                    if (pa instanceof RemoteShellRunCommand)
                    {
                        RemoteShellRunCommand rc = (RemoteShellRunCommand)pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        // Built against the literal Oracle home from StringResource, not
                        // oracleHomePath.
                        cmd = new StringBuffer(
                            rc.getRemoteCommand(
                                StringResource.getLiteralOracleHome(), 
                                false));

                        buff = new StringBuffer(" checking \"");
                        buff.append(cmd.toString());
                        buff.append("\" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(cmd.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                   .append("\"").append(cmd.toString()).append("\"");
                            OLogger.debug(buff);
                            write = false;
                            continue;
                        }

                        write = true;
                    }

                    // Only a RemoteShellRunCommand sets write, so every other action type adds
                    // nothing here. When Rules.SystemWrite_continue() is false, the command is not
                    // recorded in set either, so an identical later command is tested again.
                    if (write && Rules.SystemWrite_continue())
                    {
                        set.add(cmd.toString());
                        buff = new StringBuffer(" - write Patch Action entry ")
                               .append("\"").append(cmd.toString()).append("\"")
                               .append(" to file");
                        OLogger.debug(buff);
                        // The newline is appended after the set entry, so set keys match the
                        // unterminated strings passed to contains.
                        cmd.append("\n");
                        bw.write(cmd.toString());
                        bw.flush();
                        write = false;
                    }
                }
            }
        }
        // Stays empty if getPatchgenCommand throws NoSuchMethodException, and then no patchgen
        // line is written.
        String patchgenCmd = "";
        try
        {
            patchgenCmd = OPatchSessionHelper.getPatchgenCommand(
                oracleHomePath, 
                patchID,
                false,
                false);
        } 
        catch (NoSuchMethodException e)
        {
        	RuntimeException re = new RuntimeException(e.getMessage());
	        re.setStackTrace(e.getStackTrace());
	    }
            
        buff = new StringBuffer("Get patchgen command line is as " + patchgenCmd);
        OLogger.debug(buff);
	        
        if (!patchgenCmd.equals(""))
        {
           // On Windows the home is set in the same cmd line as patchgen. This uses the real
           // oracleHomePath, while action lines use the literal home.
           if (OPatchEnv.isWindows())
           {
                  bw.write("set ORACLE_HOME=" + oracleHomePath + "&&");
           }
           // Written without a trailing newline; nothing follows it in the file.
           bw.write(patchgenCmd);
           bw.flush();
        }
            
        bw.flush();
        bw.close();
        fw.close();
    }

    /**
     * Writes the interim inventory path first. After it comes one line per distinct path: new
     * files from CopyAction and RemoteShellPropagate, judged against cookedPatchID, and every file
     * a hotpatchAction reports.
     */
    protected void createFR(RollbackSession session, 
                            String oracleHomePath,
                            String cookedPatchID,
                            String patchID) throws IOException
    {
        StringBuffer buff = new StringBuffer("PatchObject::createFR()");
        OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        java.nio.file.Path file =
            RacFileCreator.createFR(oracleHomePath, cookedPatchID, patchID);
        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;
            
        StringBuffer interimLine = new StringBuffer();
        // This first line is written even when no action qualifies. It is not put into set, so a
        // new file with the same path would be written a second time.
        interimLine.append(StringResource.getLiteralOracleHome())
            .append(File.separator);
        interimLine.append(OPatchEnv.getPatchStorageName())
            .append(File.separator);
        interimLine.append("interim_inventory.txt");
        interimLine.append("\n");
        bw.write(interimLine.toString());
        java.util.Set set = new java.util.TreeSet();
        StringBuffer filePath = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i];
            write = false;
            filePath = new StringBuffer("");
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            {
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                // get file path from copy action
                if (pa instanceof CopyAction) 
                {
                    CopyAction ca = (CopyAction) pa;
                    buff = new StringBuffer(" serialize Copy Action");
                    OLogger.debug(buff);
                    // Only files isNewFile reports as new are listed; a copy over an existing file
                    // adds no line.
                    boolean newFile = ca.isNewFile(oracleHomePath, 
                        cookedPatchID,
                        false);
                    buff = new StringBuffer(" checking if ")
                           .append("\"").append(filePath.toString()).append("\"")
                           .append(" to see if it's a new file.");
                    write = false; 
                    if(newFile)
                    {
                        filePath = new StringBuffer(
                            ca.getFilePathToPropagate(
                                StringResource.getLiteralOracleHome()));
                        buff = new StringBuffer(" checking ")
                               .append("\"").append(filePath).append("\"")
                               .append(" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(filePath.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate Copy Action ")
                                   .append("\"").append(filePath).append("\"");
                            OLogger.debug(buff);
                            continue;
                        }
                        write = true;
                    }
                }
                else if (pa instanceof hotpatchAction)
                {
                	hotpatchAction ha = (hotpatchAction) pa;
                	// list the files of the hot patch
                	List<String> files = ha.getFilesFromHpatch(oracleHomePath, patchID, true);
                	for(String f:files)
                	{
                		if(set.contains(f))
                			continue;
                		else
                		{ 	
                			set.add(f);
                			f = f + "\n";
                			bw.write(f);
                			OLogger.justlog(OLogger.INFO, "HotAction in rollback: Put file:" + f + " to remove files list in remote node");
                		}
                	}
                	bw.flush();
                	continue; // no do others	
                }
                else 
                {
                    if (pa instanceof RemoteShellPropagate)
                    {
                        RemoteShellPropagate ra = (RemoteShellPropagate) pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        boolean newFile = pa.isNewFile(oracleHomePath,
                                                       cookedPatchID,
                                                       false);
                        buff = new StringBuffer(" checking if ")
                               .append("\"").append(filePath.toString()).append("\"")
                               .append(" to see if it's a new file.");
                        write = false; 
                        if(newFile)
                        {
                            filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

                            buff = new StringBuffer(" checking ")
                                   .append("\"").append(filePath).append("\"")
                                   .append(" for duplicate.");
                            OLogger.debug(buff);
                            if (set.contains(filePath.toString()))
                            {
                                buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                       .append("\"").append(filePath).append("\"");
                                OLogger.debug(buff);
                                continue;
                            }
                            write = true;
                        }
                    }
                }
                // Reached with write true only for a new CopyAction or RemoteShellPropagate path
                // not yet in set.
                if (write && Rules.SystemWrite_continue())
                {
                   set.add(filePath.toString());
                   buff = new StringBuffer(" - write Patch Action entry ")
                          .append("\"").append(filePath.toString()).append("\"")
                          .append(" to file");
                   OLogger.debug(buff);
                   // Added to set before the newline, so later contains checks on the bare path
                   // match.
                   filePath.append("\n");
                   bw.write(filePath.toString());
                   bw.flush();
                   write = false;
                }
            }
        }
            
        bw.flush();
        bw.close();
        fw.close();
        set.clear();
    }

    /**
     * Builds the same list as createFR without the interim inventory line. Newness is judged
     * against patchBeingRollbackWithTimeStamp instead of cookedPatchID, and nothing is written
     * unless autoRB is true.
     */
    protected void createAutoFR(ApplySession session, 
                                String oracleHomePath,
                                String cookedPatchID,
                                String patchID,
                                String patchBeingRollbackWithTimeStamp,
                                boolean autoRB) throws IOException
    {
        StringBuffer buff = new StringBuffer("PatchObject::createAutoFR()");
        OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        // The file is created before the autoRB check. When autoRB is false it still exists, but
        // this method writes nothing to it.
        java.nio.file.Path file =
            RacFileCreator.createAutoFR(oracleHomePath, cookedPatchID, patchID);

        if (!autoRB) {
            buff = new StringBuffer(
                " there is no auto-rollback.  Do not write anything to the file.");
            OLogger.debug(buff);
            return;
        }

        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;

        java.util.Set set = new java.util.TreeSet();

        StringBuffer filePath = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i];
            write = false;
            filePath = new StringBuffer("");
            /* get file path from propagate shell run and copy actions */ 
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            {
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                if (pa instanceof CopyAction) 
                {
                    CopyAction ca = (CopyAction) pa;
                    buff = new StringBuffer(" serialize Copy Action");
                    OLogger.debug(buff);
                    // Newness is judged against patchBeingRollbackWithTimeStamp, so the same
                    // action can be listed here and left out by createFR, or the reverse.
                    boolean newFile = ca.isNewFile(oracleHomePath,
                                                   patchBeingRollbackWithTimeStamp,
                                                   false);
                    buff = new StringBuffer(" checking if ")
                           .append("\"").append(filePath.toString()).append("\"")
                           .append(" to see if it's a new file.");
                    write = false; 
                    if(newFile)
                    {
                        filePath = new StringBuffer(
                            ca.getFilePathToPropagate(
                                StringResource.getLiteralOracleHome()));
                        buff = new StringBuffer(" checking ")
                               .append("\"").append(filePath).append("\"")
                               .append(" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(filePath.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate Copy Action ")
                                   .append("\"").append(filePath).append("\"");
                            OLogger.debug(buff);
                            continue;
                        }
                        write = true;
                    }
                }
                else if (pa instanceof hotpatchAction)
                {
                	hotpatchAction ha = (hotpatchAction) pa;
                	// list the files of the hot patch
                	List<String> files = ha.getFilesFromHpatch(oracleHomePath, patchID, true);
                	for(String f:files)
                	{
                		if(set.contains(f))
                			continue;
                		else
                		{ 	
                			set.add(f);
                			f = f + "\n";
                			bw.write(f);
                			OLogger.justlog(OLogger.INFO, "HotAction in rollback: Put file:" + f + " to remove files list in remote node");
                		}
                	}
                	bw.flush();
                	continue; // no do others	
                }
                else 
                {
                    if (pa instanceof RemoteShellPropagate)
                    {
                        RemoteShellPropagate ra = (RemoteShellPropagate) pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        boolean newFile = pa.isNewFile(oracleHomePath,
                                                       patchBeingRollbackWithTimeStamp,
                                                       false);
                        buff = new StringBuffer(" checking if ")
                               .append("\"").append(filePath.toString()).append("\"")
                               .append(" to see if it's a new file.");
                        write = false; 
                        if(newFile)
                        {
                            filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

                            buff = new StringBuffer(" checking ")
                                   .append("\"").append(filePath).append("\"")
                                   .append(" for duplicate.");
                            OLogger.debug(buff);
                            if (set.contains(filePath.toString()))
                            {
                                buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                       .append("\"").append(filePath).append("\"");
                                OLogger.debug(buff);
                                continue;
                            }
                            write = true;
                        }
                    }
                }
                if (write && Rules.SystemWrite_continue())
                {
                   set.add(filePath.toString());
                   buff = new StringBuffer(" - write Patch Action entry ")
                          .append("\"").append(filePath.toString()).append("\"")
                          .append(" to file");
                   OLogger.debug(buff);
                   filePath.append("\n");
                   bw.write(filePath.toString());
                   bw.flush();
                   write = false;
                }
            }
        }
        bw.flush();
        bw.close();
        fw.close();
        set.clear();
    }

    /**
     * Same layout as createAutoRC. Here the session type selects the form of each remote command
     * and of the patchgen command.
     */
    protected void createRC(OPatchSession session, 
                            String oracleHomePath,
                            String cookedPatchID,
                            String patchID) throws IOException
    {

        java.nio.file.Path file = null;
        try {
            StringBuffer buff = new StringBuffer("PatchObject::createRC()");
            OLogger.debug(buff);

        PatchAction[] patchActions =  getPatchActions();

        file =
            RacFileCreator.createRC(oracleHomePath, cookedPatchID, patchID);

        BufferedWriter fw = 
            Files.newBufferedWriter(file, Charset.forName("UTF-8"));
        BufferedWriter bw = new BufferedWriter(fw);
        boolean write = false;
        PatchAction pa;

        java.util.Set set = new java.util.TreeSet();
        StringBuffer cmd = new StringBuffer("");

        for (int i = 0;i < patchActions.length;i++)
        {
            pa = patchActions[i];
            write = false;
            cmd = new StringBuffer(""); 
            buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
            OLogger.debug(buff);
            if (!pa.isAppliedOK())
            { 
                buff = new StringBuffer(" Skip non-applicable PatchAction \"");
                buff.append(pa.getRawActionEntry()).append("\"");
                OLogger.debug(buff);
            }
            else
            {
                /* 
                 * "make" actions are left out here as they are tracked 
                 * separately. 
                 */
                if (pa instanceof MakeAction)
                {
                    buff = new StringBuffer(" make actions are tracked separately.");
                    OLogger.debug(buff);
                }
                else 
                {
                    if (pa instanceof RemoteShellRunCommand)
                    {
                        // MakeAction is excluded above, so only RemoteShellRunCommand reaches the
                        // write block with write true.
                        RemoteShellRunCommand rc = (RemoteShellRunCommand)pa;
                        buff = new StringBuffer(" serialize plugin patch Action");
                        OLogger.debug(buff);
                        // ApplySession passes true and RollbackSession passes false. Any other
                        // session leaves cmd empty, so its first such action writes a blank line
                        // and later ones are skipped as duplicates of "".
                        if (session instanceof ApplySession)
                        {
                            cmd = new StringBuffer(
                                rc.getRemoteCommand(StringResource.getLiteralOracleHome(), true));
                        } 
                        else if (session instanceof RollbackSession)
                        {
                            cmd = new StringBuffer(
                                rc.getRemoteCommand(StringResource.getLiteralOracleHome(), false));
                        }

                        buff = new StringBuffer(" checking \"");
                        buff.append(cmd.toString());
                        buff.append("\" for duplicate.");
                        OLogger.debug(buff);
                        if (set.contains(cmd.toString()))
                        {
                            buff = new StringBuffer(" skip duplicate plugin patch Action ")
                                   .append("\"").append(cmd.toString()).append("\"");
                            OLogger.debug(buff);
                            write = false;
                            continue;
                        }

                        write = true;
                    }

                    if (write && Rules.SystemWrite_continue())
                    {
                        // Recorded only when actually written, so a command held back by
                        // Rules.SystemWrite_continue() is tested again when it recurs.
                        set.add(cmd.toString());
                        buff = new StringBuffer(" - write Patch Action entry ")
                               .append("\"").append(cmd.toString()).append("\"")
                               .append(" to file");
                        OLogger.debug(buff);
                        cmd.append("\n");
                        bw.write(cmd.toString());
                        bw.flush();
                        write = false;
                    }
                }
            }
        }

        // Also false for any session that is not an ApplySession, so patchgen gets the non-apply
        // form.
        boolean apply = (session instanceof ApplySession) ? true:false;
        String patchgenCmd = "";
        try
        {
            patchgenCmd = OPatchSessionHelper.getPatchgenCommand(oracleHomePath, 
                patchID,
                apply,
                false);
        } 
        catch (NoSuchMethodException e)
        {
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
        }
        buff = new StringBuffer("Got command line is " + patchgenCmd);
        OLogger.debug(buff);
        if (!patchgenCmd.equals(""))
        {
           if (OPatchEnv.isWindows())
           {
              // Uses the real oracleHomePath, while the command lines above use the literal home.
              bw.write("set ORACLE_HOME=" + oracleHomePath + "&&");
           }
           bw.write(patchgenCmd);
           bw.flush();
        }
        bw.flush();
        bw.close();
        fw.close();
        } 
        catch (IOException e) 
        { 
            // Both handlers rethrow the caught exception unchanged, so callers see the same
            // exceptions as they would without this try.
            throw e;
        }
        catch (RuntimeException e) 
        { 
            throw e;
        }
    }
}
