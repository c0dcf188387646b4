package oracle.opatch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;

/**
Common Methods for OPatchObject's.
*/

public class PatchObject
{

  // writes the oneoffs and patch storage locations into the DP file
  protected void createDP(ApplySession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String ofsDirToRemoveLoc, String patchDirToRemoveLoc)
                          throws IOException
  {

    // Writes the apply DP file at the path RacFileCreator.createDP returns, one directory per
    // line, in UTF-8.
    StringBuffer buff = new StringBuffer("PatchObject::createDP()");
    OLogger.debug(buff);

    try
    {
      Path file = RacFileCreator.createDP(oracleHomePath, cookedPatchID, 
                                          patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      // The oneoffs location is written only when OUIWrite_continue() allows it, while the patch
      // directory is always written. The file therefore holds one or two lines.
      if (Rules.OUIWrite_continue())
      {
        bw.write(ofsDirToRemoveLoc);
        bw.write("\n");
      }

      bw.write(patchDirToRemoveLoc);
      bw.write("\n");

      bw.flush();
      // Closing bw also closes fw. The fw.close() that follows is a second close, which
      // BufferedWriter treats as a no-op.
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // creates an empty DP file for rollback
  protected void createDP(RollbackSession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String ofsDirToRemoveLoc)
                          throws IOException
  {

    // Rollback variant of the DP file. It only creates or truncates the file and writes no lines.
    // The oneoffs argument is not used.
    StringBuffer buff = new StringBuffer("PatchObject::createDP()");
    OLogger.debug(buff);

    try
    {
      Path file = RacFileCreator.createDP(oracleHomePath, cookedPatchID, 
                                          patchID);
      // Files.newBufferedWriter by default creates the file or truncates an existing one. Since
      // nothing is written, the DP file ends with zero bytes.
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }


  // writes the directories to remove into the DR file
  protected void createDR(RollbackSession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String ofsDirToRemoveLoc,
                          String patchDirToRemoveLoc)
                          throws IOException
  {

    // Writes the rollback DR file: the oneoffs directory, then the patch storage directory, each
    // followed by a newline, in UTF-8.
    StringBuffer buff = new StringBuffer("PatchObject::createDR()");
    OLogger.debug(buff);

    try
    {
      Path file = RacFileCreator.createDR(oracleHomePath, cookedPatchID, 
                                          patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      // Both locations depend on OUIWrite_continue(). When it is true the file reads
      // "ofs\npatch\n". When false it holds just one newline.
      if (Rules.OUIWrite_continue())
      {
        bw.write(ofsDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + ofsDirToRemoveLoc +
                        " to remove dirs file list");
        bw.write("\n");
        bw.write(patchDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + patchDirToRemoveLoc +
                        " to remove dirs file list");
      }

      bw.write("\n");

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // creates the auto-rollback DR file; it is only filled when there is an auto-rollback
  protected void createAutoDR(ApplySession session, String oracleHomePath,
                              String cookedPatchID, String patchID,
                              String ofsDirToRemoveLoc,
                              String patchDirToRemoveLoc, 
                              boolean hasAutoRollback)
                              throws IOException
  {

    // Writes the auto-rollback DR file only when hasAutoRollback is true. It uses the same
    // two-line layout as createDR.
    StringBuffer buff = new StringBuffer("PatchObject::createAutoDR()");
    OLogger.debug(buff);

    try
    {
      buff = new StringBuffer("  calling createAutoDR()");
      OLogger.debug(buff);
      // RacFileCreator.createAutoDR runs whether or not there is an auto-rollback. When there is
      // none, the method returns before any writer is opened.
      Path file = RacFileCreator.createAutoDR(oracleHomePath, cookedPatchID, 
                                              patchID);

      if (hasAutoRollback == false)
      {
        buff = new StringBuffer(" there is no auto-rollback.  " +
                                "Do not write anything to the file.");
        OLogger.debug(buff);
        return;
      }
        
      //auto-rollback patches need to write to DR file
      buff = null;
      // The null check happens only after an auto-rollback is confirmed. It throws before the
      // writer is opened, so the file gets no content from this method.
      if (ofsDirToRemoveLoc == null)
        buff = new StringBuffer("Null oneoffs/<ID> location");

      if (buff != null)
      {
        OLogger.debug(buff);
        throw new IOException(buff.toString());
      }

      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      if (Rules.OUIWrite_continue())
      {
        bw.write(ofsDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + ofsDirToRemoveLoc +
                        " to remove dirs file list");
        bw.write("\n");
        bw.write(patchDirToRemoveLoc);
        OLogger.justlog(OLogger.INFO, "Put dir:" + patchDirToRemoveLoc +
                        " to remove dirs file list");
      }

      bw.write("\n");

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // writes the file paths of the applied patch actions into the FP file
  protected void createFP(OPatchSession session, String oracleHomePath,
                          String cookedPatchID, String patchID,
                          String compsXML)
                          throws IOException
  {

    // Writes the FP file. The interim inventory path comes first, then one line per applied,
    // unique action path, then optional components XML, then constituent inventories for a
    // composite patch.
    Path file = null;

    try
    {
      StringBuffer buff = new StringBuffer("PatchObject::createFP()");
      OLogger.debug(buff);

      PatchAction[] patchActions = getPatchActions();

      file = RacFileCreator.createFP(oracleHomePath, cookedPatchID, 
                                     patchID);
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      StringBuffer interimLine = new StringBuffer();
      // This first line is written before any action is examined and does not depend on
      // SystemWrite_continue(). With literal home H, storage name S and separator "/", it reads
      // "H/S/interim_inventory.txt".
      interimLine.append(StringResource.getLiteralOracleHome());
      interimLine.append(File.separator);
      interimLine.append(OPatchEnv.getPatchStorageName());
      interimLine.append(File.separator);

      interimLine.append("interim_inventory.txt");
      interimLine.append("\n");
      bw.write(interimLine.toString());
      
      // a ordered list with O(logn) search time; used to remove duplicates to be serialized
      TreeSet set = new TreeSet();

      boolean write; // toggled on a per-Patch Action basis
      
      PatchAction pa;
      
      for (int i = 0; i < patchActions.length; i++)
      {
        pa = patchActions[i];
        write = false;
        StringBuffer filePath = new StringBuffer("");
        
        buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
        OLogger.debug(buff);
        
        // Actions that were not applied are skipped before any path is built, so they never reach
        // the file or the set.
        if (!pa.isAppliedOK())
           {
            buff = new StringBuffer(" Skip non-applicable PatchAction \"");
            buff.append(pa.getRawActionEntry());
            buff.append("\"");
            OLogger.debug(buff);
            continue;
           }
        
        // Each branch builds its path from StringResource.getLiteralOracleHome(), not
        // oracleHomePath, so entries share the prefix of the interim inventory line. An action of
        // any other type leaves write false and is never listed.
        if (pa instanceof CopyAction)
        {
          CopyAction ca = (CopyAction)pa;
          
          buff = new StringBuffer(" serialize Copy Action");
          OLogger.debug(buff);
          //full path name
          filePath = new StringBuffer(ca.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          // if caller is from rollback, check if this is a newfile.
          if (session instanceof RollbackSession)
          {
            buff = new StringBuffer(" caller is RollbackSession: checking \"");
            buff.append(filePath.toString());
            buff.append("\" if this is a file (new file will not be copied to remote nodes).");
            OLogger.debug(buff);
            // Only rollback filters new files: a copied file that isNewFile reports as new under
            // cookedPatchID is left out of the list. Apply sessions list every applied copy.
            boolean newFile = ca.isNewFile(oracleHomePath, cookedPatchID, false);
            if (newFile)
            {
              buff = new StringBuffer(" skip new file");
              continue;
            }
          } // if (session instanceof RollbackSession)

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);
          
          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Copy Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof DeleteAction)
        {
          DeleteAction da = (DeleteAction)pa;
          
          buff = new StringBuffer("  serialize Delete Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(da.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Delete Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof ArchiveAction)
        {
          ArchiveAction aa = (ArchiveAction)pa;
          
          buff = new StringBuffer(" serialize Archive Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(aa.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Archive Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof JarAction)
        {
          JarAction ja = (JarAction)pa;

          buff = new StringBuffer(" serialize Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof DeleteJarAction)
        {
          DeleteJarAction dja = (DeleteJarAction)pa;

          buff = new StringBuffer(" serialize Delete Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(dja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Delete Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }        
        else if (pa instanceof RemoteShellPropagate)
        {
          RemoteShellPropagate ra = (RemoteShellPropagate) pa;
          
          buff = new StringBuffer(" serialize plugin patch Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate plugin patch Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        
        if (write && Rules.SystemWrite_continue())
        {
          // add into the set
          set.add(filePath.toString());

          buff = new StringBuffer(" - write Patch Action entry \"");
          buff.append(filePath.toString());
          buff.append("\" to file");
          OLogger.debug(buff);
          
          filePath.append("\n");
          bw.write(filePath.toString());
          // Flushing after each entry pushes it through both buffers to the file. Entries already
          // written stay on disk even if a later action throws.
          bw.flush();
          
          write = false;
        }
      }

      // Components XML is appended only when it is non-null, non-empty and OUIWrite_continue()
      // allows it. It always follows the action paths.
      if (compsXML != null && !compsXML.equals("")
          && Rules.OUIWrite_continue())
      {
        bw.write(compsXML);
        bw.write("\n");
      }

      // write out the inventory files of each constituent
      // if this is a composite patch
      if (getIsComposite())
      {
        // Constituent inventory paths are built from oracleHomePath rather than the literal home.
        // They are not checked against the set. Nothing is written when the composite location is
        // null or empty or the constituent list is null.
        String compositePatchLocation = getCompositeFilePath(getPatchLocation());

        if (compositePatchLocation != null && !compositePatchLocation.equals(""))
        {
          String patchIDs[] =
            CompositePatchObject.getConstituentList(compositePatchLocation);

          if (patchIDs != null)
          {
            for (int i = 0; i < patchIDs.length; i++)
            {
              String fileMapLoc = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchIDs[i]);
              String inventoryXMLLocation = getInventoryFilePath(fileMapLoc);
              
              // write constituent inventory to the file
              bw.write(inventoryXMLLocation);
              bw.write("\n");
            }
          }
        }
      }

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }

  // writes the file paths of the applied patch actions into the auto-rollback FP file
  protected void createAutoFP(ApplySession session, String oracleHomePath,
                              String cookedPatchID, String patchID,
                              String patchBeingRollbackWithTimeStamp,
                              boolean hasAutoRollback)
                              throws IOException
  {
    try
    {
      // Writes the auto-rollback FP file only when hasAutoRollback is true. It lists the unique
      // paths of applied actions, omitting copies that isNewFile reports as new.
      StringBuffer buff = new StringBuffer("PatchObject::createAutoFP()");
      OLogger.debug(buff);

      PatchAction[] patchActions = getPatchActions();
      
      Path file = RacFileCreator.createAutoFP(oracleHomePath, cookedPatchID, 
        patchID);

      // As in createAutoDR, RacFileCreator.createAutoFP has already run. With no auto-rollback,
      // the method returns without opening a writer.
      if (hasAutoRollback == false)
      {
        buff = new StringBuffer(" there is no auto-rollback.  " +
                                "Do not write anything to the file.");
        OLogger.debug(buff);
        return;
      }

      // Only action paths go into this file. There is no interim inventory line, no components XML
      // and no constituent inventories, unlike createFP.
      BufferedWriter fw = Files.newBufferedWriter(file, 
                                                  Charset.forName("UTF-8"));
      BufferedWriter bw = new BufferedWriter(fw);

      // a ordered list with O(logn) search time; used to remove duplicates to be serialized
      TreeSet set = new TreeSet();

      boolean write; // toggled on a per-Patch Action basis
      
      PatchAction pa;
      
      for (int i = 0; i < patchActions.length; i++)
      {
        pa = patchActions[i];
        write = false;
        StringBuffer filePath = new StringBuffer("");
        
        buff = new StringBuffer(" Checking on PatchAction::isAppliedOK()");
        OLogger.debug(buff);
        
        if (!pa.isAppliedOK())
           {
            buff = new StringBuffer(" Skip non-applicable PatchAction \"");
            buff.append(pa.getRawActionEntry());
            buff.append("\"");
            OLogger.debug(buff);
            continue;
           }
        
        if (pa instanceof CopyAction)
        {
          CopyAction ca = (CopyAction)pa;
          buff = new StringBuffer(" serialize Copy Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ca.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" if this is a file (new file will not be copied to remote nodes).");
          OLogger.debug(buff);
          
          boolean newFile;
          // Unlike createFP, every copy is checked here whatever the session type. The lookup uses
          // patchBeingRollbackWithTimeStamp, not cookedPatchID.
          newFile = ca.isNewFile(oracleHomePath, patchBeingRollbackWithTimeStamp, false);
          
          if (newFile)
          {
            buff = new StringBuffer(" skip new file");
            continue;
          }
          else
          {
            buff = new StringBuffer(" checking \"");
            buff.append(filePath.toString());
            buff.append("\" for duplicate.");
            OLogger.debug(buff);
            
            // check if it's duplicate?
            if (set.contains(filePath.toString()))
            {
              buff = new StringBuffer(" skip duplicate Copy Action \"");
              buff.append(filePath.toString());
              buff.append("\"");
              OLogger.debug(buff);
              write = false; // don't write it
            }
            else
            {
              write = true;
            } // if (set.contains(filePath.toString()))
          } // if (newFile)
        } // else if (pa instanceof CopyAction)
        else if (pa instanceof DeleteAction)
        {
          DeleteAction da = (DeleteAction)pa;
          
          buff = new StringBuffer(" serialize Delete Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(da.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" if this is a file (new file will not be copied to remote nodes).");
          OLogger.debug(buff);
            
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Copy Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof ArchiveAction)
        {
          ArchiveAction aa = (ArchiveAction)pa;
          
          buff = new StringBuffer(" serialize Archive Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(aa.getFilePathToPropagate(StringResource.getLiteralOracleHome()));
          
          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Archive Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false;
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof JarAction)
        {
          JarAction ja = (JarAction)pa;
          
          buff = new StringBuffer(" serialize Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof DeleteJarAction)
        {
          DeleteJarAction dja = (DeleteJarAction)pa;

          buff = new StringBuffer(" serialize Delete Jar Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(dja.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate Delete Jar Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        else if (pa instanceof RemoteShellPropagate)
        {
          RemoteShellPropagate ra = (RemoteShellPropagate) pa;
          
          buff = new StringBuffer(" serialize plugin patch Action");
          OLogger.debug(buff);
          // full path name
          filePath = new StringBuffer(ra.getFilePathToPropagate(StringResource.getLiteralOracleHome()));

          buff = new StringBuffer(" checking \"");
          buff.append(filePath.toString());
          buff.append("\" for duplicate.");
          OLogger.debug(buff);

          // check if it's duplicate?
          if (set.contains(filePath.toString()))
          {
            buff = new StringBuffer(" skip duplicate plugin patch Action \"");
            buff.append(filePath.toString());
            buff.append("\"");
            OLogger.debug(buff);
            write = false; // don't write it
          }
          else
          {
            write = true;
          }
        }
        
        if (write && Rules.SystemWrite_continue())
        {
          // add into the set
          set.add(filePath.toString());
          
          buff = new StringBuffer(" - write Patch Action entry \"");
          buff.append(filePath.toString());
          buff.append("\" to file");
          OLogger.debug(buff);
          
          filePath.append("\n");
          bw.write(filePath.toString());
          bw.flush();
          
          write = false;
        }
      }

      bw.flush();
      bw.close();

      fw.close();
    }
    catch(java.io.IOException e)
      {throw e;}

    return;
  }
}
