/*
 * Backs up, applies, rolls back and verifies changes to entries inside jar and zip archives,
 * including archives nested inside other archives, by walking a tree of TreeNode objects whose
 * leaves carry jar actions. For each non-leaf node the archive is read once as a ZipInputStream
 * and each entry is matched against the node's children. A nested archive is extracted to a
 * scratch "work" file and handled by a recursive call, and its rebuilt copy is written back into
 * the parent being built under the scratch "patched" area. Entries with no matching node are
 * copied through unchanged, and output is only written when Rules.SystemWrite_continue() allows
 * it. Failures are recorded on each affected jar action and added to the caller's failed list
 * instead of ending the walk. The entry-exist flag set on nodes during a scan is read afterwards
 * to find children with no entry in the archive.
 */
package oracle.opatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.opatch.JarActionEntityTree.TreeNode;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.obfuscation.ObfuscationUtil;
import oracle.opatch.wrappers.WrapperFactory;

import org.apache.commons.compress.archivers.ArchiveException;

/**
 * Holds only static helpers; the only shared state is the static db buffer and the node flags they
 * set on the tree passed in.
 */
public class MultiJarUtil
{

    /**
     * Fixed set of four operation constants. The private constructor means no other instances
     * exist, and getAllLeavesForNode compares them with equals, which this class does not
     * override, so the comparison is by identity.
     */
    static class JarOperation
    {
        /**
         * Numeric code of the constant: 1 for APPLY, 2 for ROLLBACK, 3 for BACKUPFORROLLBACK and 4
         * for VERIFY.
         */
        private int value;
        private JarOperation(int val)
        {
            value = val;
        }
        public int getValue()
        {
            return value;
        }
        public static final JarOperation APPLY = new JarOperation(1);
        public static final JarOperation ROLLBACK = new JarOperation(2);
        public static final JarOperation BACKUPFORROLLBACK = new JarOperation(
                                                                      3);
        public static final JarOperation VERIFY = new JarOperation(4);
    }

    /**
     * Reassigned by each error path to build the debug message logged before an exception is
     * rethrown, so it holds only the most recent such message.
     */
    static StringBuffer db;

    
    /**
     * Compares an archive entry name with a tree entry name, ignoring case on every platform. On
     * Windows a failed direct comparison is retried with backslashes turned into forward slashes
     * in both names, so "com\\A.class" matches "com/a.class". Elsewhere backslashes stay as they
     * are, so those two names do not match.
     */
    protected static boolean foundEntry(String entryToSearch, String entryName) {
    	if(OPatchEnv.isWindows()) {
    		boolean found = entryToSearch.equalsIgnoreCase(entryName);
    		// Only the retry normalises separators; a direct case-insensitive match returns true
    		// at once.
    		if(!found){
    			String converted = entryToSearch.replace('\\', '/');
                entryName = entryName.replace('\\', '/');
                return converted.equalsIgnoreCase(entryName);
    		}
    		else {return true;}
    	} else {
    		return entryToSearch.equalsIgnoreCase(entryName);
    	}
    }
    

    /**
     * Copies the entry the input stream is positioned at into the output unchanged, for entries
     * that match no node in the tree. The caller must have just obtained parentEntry from
     * getNextEntry on parentStream. patchedFile appears only in the log message.
     */
    private static void writeBackEntry(String patchedFile,
                                       ZipInputStream parentStream,
                                       ZipOutputStream patchedStream,
                                       ZipEntry parentEntry)
            throws IOException
    {
        String pName = parentEntry.getName();
        StringBuffer buff = new StringBuffer(
                "Not matched, updating patched file \"");
        buff.append(patchedFile);
        buff.append("\" using entry \"");
        buff.append(pName);
        buff.append("\" (write-back)");
        OLogger.debug(buff.toString());
        addOneZipEntryToStreamUsingStream(parentStream, patchedStream,
                                          parentEntry);
    }

    /**
     * Closes the output before the input and logs failures instead of throwing, so a failing first
     * close does not stop the second. Either argument may be null.
     */
    private static void closeStreams(ZipInputStream in, ZipOutputStream out)
    {
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                OLogger.printlnOnLog(e.getMessage());
            }
        }
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                OLogger.printlnOnLog(e.getMessage());
            }
        }
    }

    /**
     * Opens its own stream on the archive and scans the entries in order until foundEntry matches
     * the name of ze, then writes that entry's data to fileName and stops. If no entry matches, no
     * file is created.
     */
    private static void extractOneZipEntryToFile(String fileName, Path zipFile,
                                                 ZipEntry ze)
            throws IOException
    {
        ZipInputStream zin = new ZipInputStream(
                Files.newInputStream(zipFile));
        ZipEntry entry = null;
        String zeName = ze.getName();
        // The first matching entry wins; later entries with a name that also matches are never
        // read.
        while ((entry = zin.getNextEntry()) != null)
        {
            if(foundEntry(entry.getName(), zeName)) 
            {
                writeOneZipEntryToFile(fileName, zin);
                break;
            }
        }
        if (zin != null)
        {
            zin.close();
        }
    }

    /**
     * Drains the current entry of zin into fileName, replacing any existing file.
     * ZipInputStream.read returns -1 at the end of the current entry rather than the archive, so
     * only that entry is written and the caller can carry on with getNextEntry. The caller must
     * already have positioned zin with getNextEntry.
     */
    protected static void writeOneZipEntryToFile(String fileName,
                                               ZipInputStream zin)
            throws IOException
    {
        byte[] buff = new byte[1024];
        try
        {
            OutputStream fout = Files.newOutputStream(WrapperFactory
                    .getNioServiceWrapper().getPath(fileName));
            int n = 0;
            // A read of zero bytes writes nothing and the loop goes on; -1 marks the end of the
            // current entry.
            while ((n = zin.read(buff)) > -1)
            {
                fout.write(buff, 0, n);
            }
            fout.flush();
            fout.close();
        }
        catch (IOException e)
        {
            // The exception is logged and then rethrown unchanged, so callers still see it and
            // mark their jar actions as failed.
            db = new StringBuffer("Error in writeOneZipEntryToStream(): ");
            db.append(e.getMessage());
            OLogger.debug(db);
            throw e;
        }
    }

    /**
     * Copies every entry of the archive at zinPath into zout, except those whose name equals
     * fileToSkip exactly. The new entries carry only the name, so times and other metadata are not
     * kept. zout is left open so the caller can add more entries.
     */
    protected static void addAllZipEntrysToStreamUsingFileExceptOne(Path zinPath,
                                                               ZipOutputStream zout,
                                                               String fileToSkip)
            throws IOException
    {
        byte[] buf = new byte[1024];
        ZipInputStream zin = new ZipInputStream(
                Files.newInputStream(zinPath));
        ZipEntry entry = zin.getNextEntry();
        while (entry != null)
        {
            String name = entry.getName();
            // Uses a case-sensitive equals rather than foundEntry, so "A.class" does not skip
            // "a.class".
            if (!name.equals(fileToSkip))
            {
                // Add ZIP entry to output stream.
                zout.putNextEntry(new ZipEntry(name));
                // Transfer bytes from the ZIP file to the output file
                int len;
                // Copies until read returns -1 at the end of this entry; the next getNextEntry
                // then moves to the following entry.
                while ((len = zin.read(buf)) > 0)
                {
                    zout.write(buf, 0, len);
                }
            }
            entry = zin.getNextEntry();
        }
        if (zin != null)
        {
            zin.close();
        }
    }

    /**
     * Writes a new entry named like ze, with the modification time of ze, and fills it with the
     * rest of the current entry of zin. Only the name and time are copied; the output stream works
     * out sizes and checksums itself.
     */
    protected static void addOneZipEntryToStreamUsingStream(ZipInputStream zin,
                                                     ZipOutputStream zout,
                                                     ZipEntry ze)
            throws IOException
    {
        byte[] buff = new byte[1024];
        try
        {
            String name = ze.getName();
            // On Windows the name gets forward slashes, so separators inside the archive stay '/'
            // whatever the source used.
            if(OPatchEnv.isWindows())
            	name = name.replace('\\', '/');
            ZipEntry newEntry = new ZipEntry(name);
            newEntry.setTime(ze.getTime());
            zout.putNextEntry(newEntry);
            int n = 0;
            while ((n = zin.read(buff)) > -1)
            {
                zout.write(buff, 0, n);
            }
            zout.flush();
            // closeEntry finishes this entry so the next putNextEntry starts a new one cleanly.
            zout.closeEntry();
        }
        catch (IOException e)
        {
            db = new StringBuffer(
                    "Error in addOneZipEntryToStreamUsingStream(): ");
            db.append(e.getMessage());
            OLogger.debug(db);
            throw e;
        }
    }

    /**
     * Adds the contents of file as a new entry named after ze. A file whose size is zero is not
     * added at all, so that entry is missing from the output. Callers rely on this: rollback drops
     * an entry whose backup is empty, and an empty rebuilt nested archive is left out.
     */
    protected static void addOneZipEntryToStreamUsingFile(ZipOutputStream zout,
                                                        String file,
                                                        ZipEntry ze)
            throws IOException
    {
        byte[] buff = new byte[1024];
        try
        {
            Path f = WrapperFactory.getNioServiceWrapper().getPath(file);
            long fl = Files.size(f);
            // Zero length returns before putNextEntry, so no empty entry is created in the stream.
            if (fl <= 0)
            {
                StringBuffer buffer = new StringBuffer(
                        "addOneZipEntryToStreamUsingFile()");
                buffer.append(", file is " + file);
                buffer.append(", file has zero-byte len, "
                        + "skip creating an jarentry for it.\n");
                OLogger.debug(buffer);
                return;
            }

            String name = ze.getName();
            if(OPatchEnv.isWindows())
                name = name.replace('\\', '/');
            
            ZipEntry newEntry = new ZipEntry(name);
            // Entry times are only pinned in the CAS flow; otherwise the zip stream assigns its
            // own default time.
            if (OPatchEnv.isCASFlow())
            {
                // Only the first file seen while no timestamp is stored seeds it, so every entry
                // added this way in one run then shares that same time. If reading it fails, the
                // failure is only logged and the entry keeps the default time.
                if (OPatchEnv.getJarFileTS() == null)
                {
                    //setting the timestamp of first file
                    try
                    {
                        OPatchEnv.setJarFileTS(f);
                    }
                    catch (IOException e)
                    {
                        StringBuffer buffer = new StringBuffer(
                                "addOneZipEntryToStreamUsingFile() ");
                        buffer.append(
                                "failed to get TimeStamp of file " + file);
                        buffer.append(e.getMessage());
                        OLogger.printlnOnLog(buffer.toString());
                    }
                }

                // Read back after seeding, since setJarFileTS may have failed and left it null.
                FileTime fileTS = OPatchEnv.getJarFileTS();
                if (fileTS != null)
                {
                    OLogger.printlnOnLog(
                            "addOneZipEntryToStreamUsingFile(): "
                                    + "Setting TimeStamp" + fileTS + " to "
                                    + newEntry.getName());
                    newEntry.setLastModifiedTime(fileTS);
                }
            }
            // The entry is started before the file is opened, and the file's bytes become its
            // data.
            zout.putNextEntry(newEntry);
            InputStream fin = Files.newInputStream(f);
            int n = 0;
            while ((n = fin.read(buff)) > -1)
            {
                zout.write(buff, 0, n);
            }
            zout.flush();
            zout.closeEntry();
            fin.close();
        }
        catch (IOException e)
        {
            db = new StringBuffer(
                    "Error in addOneZipEntryToStreamUsingFile(): ");
            db.append(e.getMessage());
            OLogger.debug(db);
            throw e;
        }
    }
    protected static void addOneZipEntryToStreamUsingFileObf(
        ZipOutputStream zout, String file, ZipEntry ze)
        throws IOException
    {
        byte[] buff = new byte[1024];
        try
        {
            Path f = WrapperFactory.getNioServiceWrapper().getPath(file);
            long fl = Files.size(f);
            if (fl <= 0)
            {
                StringBuffer buffer = new StringBuffer(
                    "addOneZipEntryToStreamUsingFile()");
                buffer.append(", file is " + file);
                buffer
                    .append(", file has zero-byte len, "
                        + "skip creating an jarentry for it.\n");
                OLogger.debug(buffer);
                return;
            }
            String name = ze.getName();
            if(OPatchEnv.isWindows()){
            	name = name.replace('\\', '/');
            }
            ZipEntry newEntry = new ZipEntry(name);
            zout.putNextEntry(newEntry);
            InputStream fin = Files.newInputStream(f);
            int n = 0;
            while ((n = fin.read(buff)) > -1)
            {
                // negateAll runs on the whole buffer, but only the first n bytes read in this pass
                // are written.
                ObfuscationUtil.negateAll(buff, buff.length);
                zout.write(buff, 0, n);
            }
            zout.flush();
            zout.closeEntry();
            fin.close();
        }
        catch (IOException e)
        {
            db = new StringBuffer(
                "Error in addOneZipEntryToStreamUsingFile(): ");
            db.append(e.getMessage());
            OLogger.debug(db);
            throw e;
        }
    }
    
    /**
     * Writes an entry with no data, named after ze; it is used for parent directory names such as
     * "com/x/", which must end in '/' for zip readers to treat them as directories.
     */
    protected static void addOneZipEntryToStreamUsingDirectory(ZipOutputStream zout, 
    														   ZipEntry ze)
    		throws IOException 
    {
    	try{
    		String name = ze.getName();
    		if(OPatchEnv.isWindows())
    			name = name.replace('\\', '/');
    		
    		// Backslashes were turned into '/' on Windows just above, so a name like "com\\x\\"
    		// becomes "com/x/".
    		ZipEntry newEntry = new ZipEntry(name);
    		zout.putNextEntry(newEntry);
    		zout.flush();
    		zout.closeEntry();
    	}
    	catch (IOException e){
    		db = new StringBuffer(
                    "Error in addOneZipEntryToStreamUsingDirectory(): ");
            db.append(e.getMessage());
            OLogger.debug(db);
            throw e;
    	}    	
    }
    
    /**
     * Like addOneZipEntryToStreamUsingDirectory, but stamps the entry with the shared timestamp,
     * seeding it from file when none is stored. The method does not check isCASFlow itself; the
     * caller decides when to use it.
     */
    protected static void addOneZipEntryToStreamUsingDirectoryWithTS(
        ZipOutputStream zout, ZipEntry ze, String file)
        throws IOException
    {
        try
        {
            String name = ze.getName();
            if(OPatchEnv.isWindows())
                name = name.replace('\\', '/');
            
            ZipEntry newEntry = new ZipEntry(name);
            Path f = WrapperFactory.getNioServiceWrapper().getPath(file);
            // Seeding comes from the file passed in, which in processNewPatchingEntries is the
            // patch source of the leaf whose directories are being added.
            if (OPatchEnv.getJarFileTS() == null)
            {
                //setting the timestamp of first file
                try
                {
                    OPatchEnv.setJarFileTS(f);
                }
                catch (IOException e)
                {
                    StringBuffer buff = new StringBuffer(
                        "addOneZipEntryToStreamUsingDirectoryWithTS() ");
                    buff.append("failed to get TimeStamp of file "
                        + file);
                    buff.append(e.getMessage());
                    OLogger.printlnOnLog(buff.toString());
                }
            }

            FileTime fileTS = OPatchEnv.getJarFileTS();
            if (fileTS != null)
            {
                OLogger
                    .printlnOnLog(
                        "addOneZipEntryToStreamUsingDirectoryWithTS(): "
                            + "Setting TimeStamp" + fileTS + " to "
                            + newEntry.getName());
                newEntry.setLastModifiedTime(fileTS);
            }
            zout.putNextEntry(newEntry);
            zout.flush();
            zout.closeEntry();
        }
        catch (IOException e)
        {
            db = new StringBuffer(
                "Error in addOneZipEntryToStreamUsingDirectory(): ");
            db.append(e.getMessage());
            OLogger.debug(db);
            throw e;
        }
    }

    /**
     * Deletes the destination first so SystemCall.copyFile writes a fresh file. Any
     * RuntimeException from the copy becomes an IOException with the same message and stack trace,
     * so callers need to catch only IOException.
     */
    protected static void copyFile(String src, String dst) 
    	throws IOException {
    	
    	try{
    		Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        	Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        	// A missing destination is not an error here.
        	Files.deleteIfExists(dstFile);
        	SystemCall.copyFile(srcFile, dstFile);
    	}catch(RuntimeException e){
    		e.printStackTrace();
    		IOException ie = new IOException(e.getMessage());
    		ie.setStackTrace(e.getStackTrace());
    		throw ie;
    	}    	
    }
    
    // Extended method for copyfile, with the option to be able to maintain the
    // same file permission of the destination file.
    protected static void copyFile(String src, String dst, boolean retain_permission) 
    	throws IOException {
    	
    	// finalPerm stays 0 when retain_permission is false or the destination does not exist; the
    	// new file then keeps whatever permission the copy gives it.
    	try{
    		Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        	Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
        	int finalPerm = 0;
        	// The permission has to be read before deleteIfExists below, because deleting the
        	// destination loses it.
        	if(retain_permission == true && Files.exists(dstFile))
        	{
        		finalPerm = OUIReplacer.getPermission(dstFile.toString());
        	}
        	Files.deleteIfExists(dstFile);
        	SystemCall.copyFile(srcFile, dstFile);
        	// A read permission value of 0 counts the same as no permission and is not reapplied.
        	if(retain_permission == true && finalPerm != 0)
        	{
        		OUIReplacer.changePermission(dstFile.toString(), finalPerm);
        	}
    	} catch(RuntimeException e){
    		e.printStackTrace();
    		IOException ie = new IOException(e.getMessage());
    		ie.setStackTrace(e.getStackTrace());
    		throw ie;
    	}    	
    }    

    /**
     * Before apply, saves the current bytes of each leaf entry under backForRollBackPath, in a
     * file named by the jar action's class name, and recurses into nested archives by extracting
     * them to the work area. relWorkPath builds up the nested path so work files of different
     * levels do not collide. Children with no entry in the archive are new files and are passed to
     * recursiveBackupNewFile afterwards. An I/O failure on a leaf is recorded and then rethrown as
     * a RuntimeException, which ends the whole backup.
     */
    protected static void backUpForRollbackBaseOnJarTree(TreeNode node,
                                                         String jarIn,
                                                         String backForRollBackPath,
                                                         String scratchLocation,
                                                         String relWorkPath,
                                                         ArrayList failed)
            throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(
                "MultiJarUtil::backUpForRollbackBaseOnJarTree()"
                        + " called");
        OLogger.debug(buff.toString());

        // A null or leaf node has no archive of its own to open.
        if (node == null || node.isLeaf())
        {
            return;
        }

        ArrayList childs = node.getChilds();
        String parentPath = node.getJarPath();
        // combineEntry joins with the platform separator; on a system using '/', combining
        // "lib/a.jar" with "inner.jar" gives "lib/a.jar/inner.jar".
        relWorkPath = combineEntry(relWorkPath, parentPath);

        ZipInputStream targetJarFile = null;
        ZipEntry entry;
        try
        {
            Path jarFile = WrapperFactory.getNioServiceWrapper()
                    .getPath(jarIn);
            // A missing archive marks every leaf below node as not backed up through
            // getAllLeavesForNode, which also adds them to failed, and returns.
            if (!Files.exists(jarFile))
            {
                buff = new StringBuffer(
                        "backUpForRollbackBaseOnJarTree() failed. "
                                + "Parent jar file for backing up not exist : \"");
                buff.append(jarIn);
                buff.append("\"");
                throw new IOException(buff.toString());
            }
            // This stream is read once from start to end; each entry is handled the moment
            // getNextEntry reaches it, because a ZipInputStream cannot go back.
            targetJarFile = new ZipInputStream(Files.newInputStream(jarFile));
            
            entry = null;
        }
        catch (IOException e)
        {
            getAllLeavesForNode(node, failed, JarOperation.BACKUPFORROLLBACK,
                                true, e.getMessage());
            OLogger.printlnOnLog(e.getMessage());
            return;
        }
        try
        {
            // Each entry is matched against the children in order, and the first match handles it.
            while ((entry = targetJarFile.getNextEntry()) != null)
            {
                TreeNode curNode = null;
                for (int i = 0; i < childs.size(); i++)
                {
                    curNode = (TreeNode)childs.get(i);
                    if (foundEntry(entry.getName(), curNode.getEntryName()))
                    {
                        // The flag marks the child as present, so the final loop does not treat it
                        // as a new file.
                        curNode.setEntryExist(true);
                        if (curNode.isLeaf())
                        {
                            String backupLocationOrg = getBackupForRollbackPath(
                                                    backForRollBackPath, 
                                                    curNode.getJarAction().getClassName());
                            String backupLocation=backupLocationOrg;
                            boolean isFileObf = false;
                            String backupLocationObf=null;
                            if (OPatchEnv.isObfuscatePsEnable())
                            {
                                backupLocationObf =ObfuscationUtil.ObfFileName(backupLocationOrg);
                                // Only a string object returned by ObfFileName that differs from
                                // its input switches the write to that name.
                                if (backupLocationObf!=backupLocationOrg)
                                {
                                    isFileObf=true;
                                    backupLocation = backupLocationObf;
                                }
                                
                            }
                            // This only turns off the later compressZip step; the plain backup
                            // file is still written.
                            if (curNode.getJarAction().getClassName().length() > 254) {
                        		// Names longer than 254 characters are not backed up in zip
                                curNode.getJarAction().setBackupZip(false);
                                OLogger.justlog(OLogger.INFO, "File:" + curNode.getJarAction().getClassName() 
                                + " is too long to be backed up in zip for rollback. Backup_in_zip is turned off");            		
                        	}
                            try
                            {
                                Path backup = WrapperFactory.getNioServiceWrapper().getPath(backupLocation);
                                // Class names contain package directories, so the parent folders
                                // of the backup may not exist yet.
                                if (!Files.exists(backup.getParent()))
                                {
                                    Files.createDirectories(backup.getParent());
                                }
                                buff = new StringBuffer("Back up leaf entry \""
                                                        + entry.getName()
                                                        + "\" in Jar File \"");
                                buff.append(jarIn);
                                buff.append("\" to \""
                                            + backupLocation + "\"");
                                                        
                                OLogger.debug(buff.toString());
                                if(OPatchEnv.isObfuscatePsEnable() && isFileObf )
                                {
                                    ObfuscationUtil.writeOneZipEntryToFileWithObfuscation(backupLocation, targetJarFile);
                                }
                                else
                                {
                                    writeOneZipEntryToFile(backupLocation, targetJarFile);
                                }
                                // With zip backup on, the written file is compressed to the
                                // original name plus "+" and the uncompressed file is deleted.
                                // Rollback looks for this "+" file, and for a ".zip" one, when the
                                // plain backup is missing.
                                if (curNode.getJarAction().isBackupZip() && Files.exists(WrapperFactory.getNioServiceWrapper().getPath(backupLocation))) {
                                   ZipUtilities.compressZip((backupLocationOrg + "+"), backupLocation);
                                 Files.deleteIfExists(WrapperFactory.getNioServiceWrapper().getPath(backupLocation));
                                }

                                // Marked only after the write and any compression succeed; the
                                // IOException handler below sets the same flag along with an
                                // error.
                                curNode.getJarAction().setTriedToBackUp(true);
                            }
                            catch (ArchiveException e)
                            {
                              // ArchiveException is wrapped unchecked and leaves the method,
                              // because the handlers below catch only IOException.
                              throw new RuntimeException(e);
                            }
                            catch (IOException e)
                            {
                                // The failure is recorded on the action and in failed, then
                                // rethrown as a RuntimeException that escapes the outer
                                // IOException handler and stops the backup.
                                curNode.getJarAction()
                                        .setTriedToBackUp(true);
                                curNode.getJarAction()
                                        .setErrorMsg(e.getMessage());
                                failed.add(curNode.getJarAction());
                                buff = new StringBuffer(
                                        "File not backed up from leaf entry \""
                                                + entry.getName()
                                                + "\" in Jar File \"");
                                buff.append(jarIn);
                                buff.append("\" to \""
                                            + backupLocation + "\"");
                                buff.append(e.getMessage());
                                OLogger.println(buff.toString());
                                throw new RuntimeException(e);
                            }

                            // A leaf is done, so scanning stops for this entry; the matching child
                            // has been found.
                            break;
                        }
 
                        // A nested archive is extracted into the work area under its accumulated
                        // relative path before the recursive call reads it.
                        String lowLevelRelPath = combineEntry(
                                relWorkPath, curNode.getEntryName());
                        String lowLevelLoc = getWorkPath(scratchLocation,
                                                         lowLevelRelPath);
                        Path lowLevelJarFile = WrapperFactory
                                .getNioServiceWrapper().getPath(lowLevelLoc);
                        try
                        {
                            buff = new StringBuffer(
                                    "Unzip Multi-level Jar file \"" + jarIn
                                            + "\" to low-level Jar Entry file \"");
                            buff.append(lowLevelLoc + "\"");
                            OLogger.debug(buff.toString());
                            // This consumes the current entry, so the recursive call works on the
                            // extracted copy and not on this stream.
                            writeOneZipEntryToFile(lowLevelLoc, targetJarFile);
                        }
                        catch (IOException e)
                        {
                            // If extraction fails, every leaf below this child is marked not
                            // backed up; break then moves on to the next archive entry.
                            getAllLeavesForNode(curNode, failed,
                                                JarOperation.BACKUPFORROLLBACK,
                                                true, e.getMessage());
                            buff = new StringBuffer(
                                    "Unzip Multi-level Jar file failed in "
                                            + "MultiJarUtil::backUpForRollbackBaseOnJarTree()");
                            OLogger.printlnOnLog(buff.toString());
                            break;
                        }
                        // The already combined relWorkPath is passed down, so the child adds its
                        // own jar path on top.
                        backUpForRollbackBaseOnJarTree(curNode, lowLevelLoc,
                                                       backForRollBackPath,
                                                       scratchLocation,
                                                       relWorkPath, failed);
                        // The extracted work copy is only needed during the recursive call and is
                        // removed after it.
                        if (Files.exists(lowLevelJarFile))
                        {
                            Files.deleteIfExists(lowLevelJarFile);
                        }
                        break;
                    }
                }
            }
            targetJarFile.close();
        }
        catch (IOException e1)
        {
            // A read or close error marks every leaf under node as not backed up, including leaves
            // already saved earlier in this scan.
            getAllLeavesForNode(node, failed, JarOperation.BACKUPFORROLLBACK,
                                true, e1.getMessage());
            buff = new StringBuffer("Backup for rollback failed: ");
            buff.append(e1.getMessage());
            OLogger.printlnOnLog(buff.toString());
        }
        // Children never matched during the scan are new files; this loop also runs after a read
        // error above.
        for (int i = 0; i < childs.size(); i++)
        {
            TreeNode curNode = (TreeNode)childs.get(i);
            if (!curNode.isEntryExist())
            {
                recursiveBackupNewFile(curNode, backForRollBackPath, failed);
            }
        }
    }

    /**
     * For leaves whose entry does not exist in the archive yet, deletes any backup file already at
     * the backup path and marks the action as tried. The backup path then holds no file, and
     * rollback treats a missing or empty backup as a new entry and drops it. A non-leaf node is
     * handled by recursing into each child.
     */
    public static void recursiveBackupNewFile(TreeNode node,
                                              String backForRollBackPath,
                                              ArrayList failed)
    {
        StringBuffer buff = new StringBuffer(
                "MultiJarUtil::recursiveBackupNewFile() called");
        OLogger.debug(buff.toString());

        if (node == null)
        {
            return;
        }
        // Only leaves have jar actions; inner nodes just pass the call on to their children.
        if (node.isLeaf())
        {
            String backupPath = getBackupForRollbackPath(backForRollBackPath,
                                                         node.getJarAction()
                                                                 .getClassName());
            Path backupFile = WrapperFactory.getNioServiceWrapper().getPath(backupPath);
            buff = new StringBuffer(
                    "Create zero byte file for new files in jar actions as backing up for rollback. ");
            buff.append("Back up zero byte file to \"");
            buff.append(backupPath);
            buff.append("\"");
            OLogger.debug(buff.toString());
            // Failing to create the folder is only logged; the steps after it still run.
            if (!Files.exists(backupFile.getParent()))
            {
                try
                {
                    Files.createDirectories(backupFile.getParent());
                }
                catch (IOException e1)
                {
                    OLogger.debug(e1.getMessage());
                }
            }
            try
            {
                try
                {
                    // An I/O error while deleting is logged and not counted as a failure.
                    Files.deleteIfExists(backupFile);
                }
                catch (IOException e)
                {
                	OLogger.debug(e.getMessage());
                }
                
                node.getJarAction().setTriedToBackUp(true);
            }
            catch (RuntimeException e)
            {
                // Only RuntimeException reaches this handler; it records the error and adds the
                // action to failed without rethrowing.
                node.getJarAction().setTriedToBackUp(true);
                node.getJarAction().setErrorMsg(e.getMessage());
                failed.add(node.getJarAction());
                buff = new StringBuffer(
                        "Back up for new files from jar actions failed. ");
                OLogger.printlnOnLog(buff.toString());
            }
        }
        else
        {
            ArrayList childs = node.getChilds();
            for (int i = 0; i < childs.size(); i++)
            {
                TreeNode child = (TreeNode)childs.get(i);
                recursiveBackupNewFile(child, backForRollBackPath, failed);
            }
        }
    }

    /**
     * Rebuilds the archive parentJarFile for node into a new file under scratch "patched": each
     * leaf is restored from its backup, entries with a missing or empty backup are dropped, nested
     * archives are rebuilt recursively, other entries are copied, and entries removed by delete
     * actions are added back. Returns the rebuilt path for the caller to install or to place in
     * its parent archive. Returns null when the streams cannot be opened or closed. When modify is
     * false nothing is written, but the flags and failures are still set.
     */
    protected static String rollbackBaseOnJarTree(TreeNode node,
                                                String parentJarFile,
                                                String scratchLocation,
                                                String backForRollBackPath,
                                                String relativeWorkName,
                                                ArrayList failed)
            throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(
        "MultiJarUtil::rollbackBaseOnJarTree() called");
        OLogger.debug(buff.toString());

        if (node == null || node.isLeaf())
        {
            return null;
        }
        ArrayList childs = node.getChilds();
        String parentPath = node.getJarPath();
        // Adds the parent's jar name plus ".dir" to the base. On a '/' system, base "w" with
        // parent jar name "a.jar" gives "w/a.jar.dir/", so output files of archives with different
        // parents stay apart.
        String relativeWorkName1 = combineMultilevelJarPath(relativeWorkName, node);
        // Base for the work paths of nested archives below this node.
        String relWorkName = combineEntry(relativeWorkName1, parentPath);
        // Path of this node's rebuilt archive. Continuing the example with entry "b.jar",
        // combineEntry strips the trailing separator and gives "w/a.jar.dir/b.jar".
        String dstPatchedPath = combineEntry(relativeWorkName1, node.getEntryName());
        // getPatchedPath also creates the parent folders of the returned path.
        String tempOutput = getPatchedPath(scratchLocation, dstPatchedPath);
        // Read once here, so the rebuild of this archive either writes all of its output or none
        // of it.
        boolean modify = Rules.SystemWrite_continue();
        buff = new StringBuffer("Rollback for Jar Action: "
                + "Extract entry from file \""
                    + parentJarFile);
                buff.append("\" to produce file \"");
                buff.append(tempOutput + "\"");
                OLogger.debug(buff.toString());
        ZipInputStream targetJarFile = null;
        ZipOutputStream jos = null;
        Path patchedJar = null;
        try
        {
            patchedJar = WrapperFactory.getNioServiceWrapper()
                    .getPath(parentJarFile);
            if (!Files.exists(patchedJar))
            {
                buff = new StringBuffer(
                        "rollbackBaseOnJarTree() failed. Rollbacked Jar file not exist : \"");
                buff.append(parentJarFile);
                buff.append("\"");
                throw new IOException(buff.toString());
            }
            targetJarFile = new ZipInputStream(
                    Files.newInputStream(patchedJar));
            // Output is opened only when writing is allowed; jos stays null otherwise, and the
            // helpers below only use it inside modify checks.
            if (modify)
            {
                jos = new JarOutputStream(Files.newOutputStream(WrapperFactory
                        .getNioServiceWrapper().getPath(tempOutput)));
            }
        }
        catch (IOException e)
        {
            // Failing to open either stream marks every leaf under node as rollback-failed and
            // abandons this archive.
            getAllLeavesForNode(node, failed, JarOperation.ROLLBACK, true,
                                e.getMessage());
            buff = new StringBuffer(
                    "Rollback failed in creating inputstream/outputstream.");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            try
            {
                if (jos != null)
                {
                    jos.close();
                }
                if (targetJarFile != null)
                {
                    targetJarFile.close();
                }
            }
            catch (IOException ioe)
            {
                OLogger.printlnOnLog(
                        "Close stream failed: " + ioe.getMessage());
                return null;
            }

            // null tells a recursive caller that no rebuilt archive exists for this node.
            return null;// abort rollback
        }

        ZipEntry entry = null;
        try
        {
            // rollbackJarActons must run first: it reads the input through once and sets
            // entry-exist flags, and rollbackDeleteJarActions then adds entries for leaves the
            // scan did not see.
            rollbackJarActons(parentJarFile, scratchLocation, backForRollBackPath,
                    relativeWorkName, failed, childs, relWorkName, tempOutput,
                    modify, targetJarFile, jos);
            // These entries are written after every copied entry, so they end up at the end of the
            // rebuilt archive.
            rollbackDeleteJarActions(scratchLocation, backForRollBackPath,
                    relativeWorkName, failed, childs, relWorkName, tempOutput,
                    modify, jos, patchedJar);
        }
        catch (IOException e)
        {
            getAllLeavesForNode(node, failed, JarOperation.ROLLBACK, true,
                                e.getMessage());
            buff = new StringBuffer("Rollback failed: ");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
        }
        finally
        {
            try
            {
                if (modify)
                {
                    if (targetJarFile != null)
                    {
                        targetJarFile.close();
                    }
                    if (jos != null)
                    {
                        jos.flush();
                        jos.close();
                    }
                }
            }
            catch (IOException ioe)
            {
                OLogger.printlnOnLog(
                        "Close stream failed: " + ioe.getMessage());
                // A failed close returns null so a possibly incomplete output is not used by the
                // caller.
                return null;
            }
        }

        // When modify is false this path is still returned, although no file was written there.
        return tempOutput;
    }

    /**
     * Reads each entry of targetJarFile once. A matching jar-action leaf is restored from its
     * backup, a matching nested archive is extracted, rebuilt by recursion and written back under
     * the same entry, and an unmatched entry is copied unchanged. A matched leaf that is not a jar
     * action node writes nothing, so that entry is left out of the output.
     */
    private static void rollbackJarActons(String parentJarFile,
                                          String scratchLocation,
                                          String backForRollBackPath,
                                          String relativeWorkName,
                                          ArrayList failed, ArrayList childs,
                                          String relWorkName,
                                          String tempOutput,
                                          boolean modify,
                                          ZipInputStream targetJarFile,
                                          ZipOutputStream jos)
            throws IOException
    {
        ZipEntry entry;
        StringBuffer buff;
        // Each entry must be fully handled before the next getNextEntry, which skips whatever data
        // of it is still unread.
        while ((entry = targetJarFile.getNextEntry()) != null)
        {
            boolean entryInTree = false;
            for (int i = 0; i < childs.size(); i++)
            {
                TreeNode curNode = (TreeNode)childs.get(i);
                // The first child whose name matches claims the entry.
                if (foundEntry(entry.getName(), curNode.getEntryName()))
                {
                    entryInTree = true;
                    curNode.setEntryExist(true);
                    if (curNode.isLeaf())
                    {
                        // Delete-action leaves are not restored here; rollbackDeleteJarActions
                        // handles them.
                        if (JarActionEntityTree.isJarActionNode(curNode))
                        {
                            String backupLocationOrg = getBackupForRollbackPath(
                                backForRollBackPath, curNode.getJarAction()
                                    .getClassName());
                            Path backupPath = WrapperFactory
                                .getNioServiceWrapper().getPath(
                                    backupLocationOrg);
                            boolean obfuscationFlag = false;
                            String backupLocationObf =null;
                            // Backup lookup order: the plain file, then the "+" compressed copy,
                            // then the ".zip" one, then the name from ObfFileName, then the name
                            // from ObfFileName_old.
                            if (!Files.exists(backupPath))
                            {
                                Path backupPathZip = WrapperFactory
                                        .getNioServiceWrapper().getPath(
                                                backupLocationOrg + "+");
                                if (Files.exists(backupPathZip))
                                {
                                    // Unzips into the backup's own folder; this is expected to
                                    // recreate the plain file, which the check below tests again.
                                    ZipUtilities.unzip(backupPathZip.toString(),
                                            backupPathZip.getParent().toString());
                                }
                                else
                                {
                                    // fall back to the ".zip" suffix
                                    backupPathZip = WrapperFactory
                                            .getNioServiceWrapper().getPath(
                                                    backupLocationOrg + ".zip");
                                    if (Files.exists(backupPathZip))
                                    {
                                        ZipUtilities.unzip(backupPathZip.toString(),
                                                backupPathZip.getParent().toString());
                                    }
                                }

                                // The other names are tried only when unzipping did not produce
                                // the plain file.
                                if (!Files.exists(backupPath))
                                {
                                    backupLocationObf = ObfuscationUtil
                                            .ObfFileName(backupLocationOrg);
                                    // a different path is only returned when the name is obfuscated
                                    if (backupLocationObf!=backupLocationOrg)
                                    {
                                        Path backupLocationObfPath =WrapperFactory.getNioServiceWrapper().getPath(backupLocationObf);
                                        // When the current variant name has no file, the name from
                                        // ObfFileName_old is tried.
                                        if (!Files.exists(backupLocationObfPath))
                                        {
                                            //legacy mode, when we use the old format to create the obfuscated file name
                                            backupLocationObf = ObfuscationUtil.ObfFileName_old(backupLocationOrg);
                                            backupLocationObfPath = WrapperFactory.getNioServiceWrapper().getPath(backupLocationObf);
                                        }
                                        if (Files.exists(backupLocationObfPath))
                                        {
                                            backupPath = WrapperFactory.getNioServiceWrapper().getPath(backupLocationObf);
                                            obfuscationFlag=true;
                                        }
                                    }
                                }
                            }
                            if (!Files.exists(backupPath))
                            {
                            	//when doing backup, if file does not exists in ORIGINAL, backup will not create a file
                            	//later, if apply add a new file to this archive, a backup file will be created (0 bytes)
                            	//In this case, rolling back should delete the file
                            	OLogger.justlog(OLogger.INFO, 
                            			"Backup file " + backupPath.toString() + " does not exist. This may be a new file added to jar");
                            }
                            try
                            {
                                long fileSize = 0;
                                if (Files.exists(backupPath))
                                {
                                    fileSize = Files.size(backupPath);
                                }
                                StringBuffer buff1 = new StringBuffer(
                                        "backupForRollback File: \""
                                                + backupPath.toAbsolutePath()
                                                        .toString()
                                                + "\" Size: " + fileSize);
                                OLogger.debug(buff1.toString());
                                // A missing or empty backup means the entry did not exist before
                                // apply. closeEntry skips its data and nothing is written, so the
                                // rebuilt archive loses the entry that apply added.
                                if (!Files.exists(backupPath)
                                        || Files.size(backupPath) == 0)
                                {
                                    // it is a zero-length file
                                    // or it is a new entry
                                    targetJarFile.closeEntry();
                                }
                                else
                                {
                                    buff = new StringBuffer(
                                            "Writing entry file \""
                                                    + backupPath.toString()
                                                    + "\" to Jar File \"");
                                    buff.append(tempOutput + "\"");
                                    OLogger.debug(buff.toString());
                                    if (modify)
                                    {
                                        // The write method follows where the backup was found: a
                                        // plain backup is copied as is, and one under the
                                        // ObfFileName name goes through negateAll.
                                        if (!obfuscationFlag) {
                                            addOneZipEntryToStreamUsingFile(
                                                    jos, backupPath.toString(), entry);
                                        }
                                        else{
                                            addOneZipEntryToStreamUsingFileObf(
                                                    jos, backupPath.toString(), entry);
                                        }
                                    }
                                }

                                // Here the flag means rollback has dealt with this action,
                                // including the case where it was dropped.
                                curNode.getJarAction().setAlreadyPatched(true);
                            }
                            catch (IOException e)
                            {
                                // Failure is recorded on the action and in failed; the scan goes
                                // on with the next entry.
                                curNode.getJarAction().setRollbackFailed();
                                curNode.getJarAction().setErrorMsg(e.getMessage());
                                failed.add(curNode.getJarAction());

                                // The backup file found is deleted on failure.
                                Files.deleteIfExists(WrapperFactory.getNioServiceWrapper()
                                    .getPath(backupPath.toString()));
                                buff = new StringBuffer(
                                        "Fail in reading or writing backup for rollback file \"");
                                buff.append(tempOutput);
                                buff.append(
                                        "\" back. Error Message: ");
                                buff.append(e.getMessage());
                                OLogger.printlnOnLog(buff.toString());
                            }
                        }
                    }
                    else
                    {
                        // this is nested jar entry
                        String lowLevelRelLoc = combineEntry(relativeWorkName,
                                curNode.getEntryName());
                        // This work path starts from relativeWorkName, the base passed into this
                        // call.
                        String lowLevelToLoc = getWorkPath(scratchLocation,
                                                           lowLevelRelLoc);
                        Path tmpLowLevelJar = WrapperFactory
                                .getNioServiceWrapper().getPath(lowLevelToLoc);
                        buff = new StringBuffer(
                                "Rollback : Unzip multi-level jar entry \"");
                        buff.append(entry.getName());
                        buff.append("\" to file \"");
                        buff.append(lowLevelToLoc);
                        buff.append("\"");
                        OLogger.debug(buff.toString());
                        try
                        {
                            // Extraction consumes the current entry; the recursive rollback reads
                            // the extracted copy.
                            writeOneZipEntryToFile(lowLevelToLoc, targetJarFile);
                        }
                        catch (IOException e)
                        {
                            getAllLeavesForNode(curNode, failed,
                                    JarOperation.ROLLBACK, true, e.getMessage());
                            buff = new StringBuffer(
                                    "Unzip Multi-level jar to file \"");
                            buff.append(lowLevelToLoc);
                            buff.append(
                                    "\" fail in MultiJarUtil::rollbackBaseOnJarTree()");
                            buff.append(e.getStackTrace().toString());
                            OLogger.printlnOnLog(buff.toString());
                            break;
                        }
                        // The child is rebuilt from the extracted copy, with relWorkName as its
                        // base, and its output path is returned.
                        String lowLevelJarPath = rollbackBaseOnJarTree(curNode,
                                lowLevelToLoc, scratchLocation, backForRollBackPath,
                                relWorkName, failed);
                        
                        Path lowLevelJar = WrapperFactory
                                .getNioServiceWrapper().getPath(lowLevelJarPath);
                        try
                        {
                            buff = new StringBuffer(
                                    "Rollback: Archive low-level Jar File: \""
                                            + lowLevelJarPath
                                            + "\" into parent file \"");
                            buff.append(tempOutput + "\"");
                            OLogger.debug(buff.toString());
                            if (modify)
                            {
                                // The rebuilt child goes in under the original entry name. Because
                                // addOneZipEntryToStreamUsingFile skips zero-length files, an
                                // empty rebuilt child is not added.
                                addOneZipEntryToStreamUsingFile(jos,
                                        lowLevelJarPath, entry);
                                Files.deleteIfExists(lowLevelJar);
                            }
                            // The extracted work copy is deleted whether or not writing is
                            // allowed.
                            Files.deleteIfExists(tmpLowLevelJar);
                        }
                        catch (IOException e)
                        {
                            getAllLeavesForNode(curNode, failed,
                                    JarOperation.ROLLBACK, true, e.getMessage());
                            buff = new StringBuffer("Write Entry back failed");
                            buff.append(e.getMessage());
                            OLogger.printlnOnLog(buff.toString());
                        }
                    }
                    break;
                }
            }
            try
            {
                // Entries no node claims are copied through, so untouched classes and resources
                // survive the rebuild.
                if (!entryInTree)
                {
                    // write back extra entry file which is not in
                    // jar action tree
                    if (modify)
                    {
                        writeBackEntry(parentJarFile, targetJarFile, jos,
                                entry);
                    }
                }
            }
            catch (IOException e)
            {
                // The error is rethrown as a RuntimeException with the original stack trace, which
                // passes the IOException handler in rollbackBaseOnJarTree.
                RuntimeException rte = new RuntimeException(e.getMessage());
                rte.setStackTrace(e.getStackTrace());
                throw rte;
            }
        }
    }

    /**
     * Adds back entries that apply deleted. It handles leaf children the scan did not see that are
     * delete-action nodes, writing their saved bytes as new entries named after the node. It must
     * run after rollbackJarActons so the entry-exist flags are final. Other unseen leaves are left
     * out.
     */
    private static void rollbackDeleteJarActions(String scratchLocation,
                                                 String backForRollBackPath,
                                                 String relativeWorkName,
                                                 ArrayList failed,
                                                 ArrayList childs,
                                                 String relWorkName,
                                                 String tempOutput,
                                                 boolean modify,
                                                 ZipOutputStream jos,
                                                 Path patchedJar)
            throws IOException
    {
        StringBuffer buff;
        TreeNode curNode;
        // handle nodes which is delete file action
        for (int i = 0; i < childs.size(); i++)
        {
            curNode = (TreeNode)childs.get(i);
            // Inner nodes and entries already found in the archive were handled during the scan.
            if (!curNode.isLeaf() || curNode.isEntryExist())
            {
                // either node is not leaf or if it has entry in jar,
                // that is handled in rollbackJarActons
                continue;
            }

            // Only delete actions have something to restore here; an unseen jar-action leaf was
            // added by apply and stays absent.
            if (JarActionEntityTree.isDeleteJarActionNode(curNode))
            {
                // Marks the node as present for any later reader of the flag.
                curNode.setEntryExist(true);
                ZipEntry entry = new ZipEntry(curNode.getEntryName());
                String backupLocation = getBackupForRollbackPath(
                        backForRollBackPath,
                        curNode.getJarAction().getClassName());
                boolean obfuscationFlag=false;
                String obfBackup = null;
                // A long class name turns off the compressed lookups below by clearing
                // isBackupZip.
                if (curNode.getJarAction().getClassName().length() > 254) {
            		// Names longer than 254 characters are not backed up in zip
                    curNode.getJarAction().setBackupZip(false);
                    OLogger.justlog(OLogger.INFO, "File:" + curNode.getJarAction().getClassName() 
                    + " is too long to be backed up in zip for rollback. Backup_in_zip is turned off");            		
            	}
                try
                {
                    Path backupLocationPath = WrapperFactory
                            .getNioServiceWrapper().getPath(backupLocation);
                    // The "+" compressed copy is used only when zip backup is on and the plain
                    // file is missing.
                    if (!Files.exists(backupLocationPath) && curNode.getJarAction().isBackupZip()
                            && Files.exists(WrapperFactory.getNioServiceWrapper()
                                    .getPath(backupLocation + "+")))
                    {
                        ZipUtilities.unzip(backupLocation + "+",
                                backupLocationPath.getParent().toString());
                    }
                    
                    // fall back to the ".zip" suffix
                    if (!Files.exists(backupLocationPath) && curNode.getJarAction().isBackupZip()
                            && Files.exists(WrapperFactory.getNioServiceWrapper()
                                    .getPath(backupLocation + ".zip")))
                    {
                        ZipUtilities.unzip(backupLocation + ".zip",
                                backupLocationPath.getParent().toString());
                    }
                    
                    // Unlike rollbackJarActons, only the current ObfFileName name is tried here,
                    // not the name from ObfFileName_old.
                    if (!Files.exists(backupLocationPath)){
                    	obfBackup  = ObfuscationUtil.ObfFileName(backupLocation);
                        if(obfBackup!=backupLocation)
                        {
                            Path obfBackupPath = WrapperFactory
                                    .getNioServiceWrapper().getPath(obfBackup);
                            if (Files.exists(obfBackupPath))
                            {
                                backupLocationPath = Paths.get(obfBackup);
                                obfuscationFlag=true;
                            }
                        }
                    }
                    
                    long fileSize =0;
                    if (Files.exists(backupLocationPath))
                    {
                        fileSize = Files.size(backupLocationPath);
                    }
                    StringBuffer buff1 = new StringBuffer(
                            "backupForRollback File: \""
                                    + backupLocationPath.toAbsolutePath()
                                            .toString()
                                    + "\" Size: " + fileSize);
                    OLogger.debug(buff1.toString());
                    // With no saved bytes there is nothing to restore, so the entry stays deleted.
                    if (!Files.exists(backupLocationPath)
                            || Files.size(backupLocationPath) == 0)
                    {
                        // it is a zero-length file
                        // or it is a new entry
                        buff = new StringBuffer("Skip writing entry file \""
                                + backupLocation + "\" to Jar File \"");
                        buff.append(tempOutput + "\"");
                        OLogger.debug(buff.toString());
                    }
                    else
                    {
                        buff = new StringBuffer("Writing entry file \""
                                + backupLocation + "\" to Jar File \"");
                        buff.append(tempOutput + "\"");
                        OLogger.debug(buff.toString());                        
                        if (modify)
                        {
                            // The path passed depends on where the backup was found: the plain
                            // backupLocation, or obfBackup, which goes through negateAll.
                            if (!obfuscationFlag)
                                addOneZipEntryToStreamUsingFile(jos,
                                        backupLocation, entry);
                            else
                                addOneZipEntryToStreamUsingFileObf(jos,
                                        obfBackup, entry);

                        }
                    }

                    // Set for both the written and the skipped case.
                    curNode.getJarAction().setAlreadyPatched(true);
                }
                catch (IOException e)
                {
                    // Failure is recorded on the action and in failed, and the loop goes on with
                    // the next child.
                    curNode.getJarAction().setRollbackFailed();
                    curNode.getJarAction().setErrorMsg(e.getMessage());
                    failed.add(curNode.getJarAction());
                    Files.deleteIfExists(WrapperFactory.getNioServiceWrapper()
                            .getPath(backupLocation));
                    buff = new StringBuffer(
                            "Fail in reading or writing backup for rollback file \"");
                    buff.append(tempOutput);
                    buff.append("\" back. Error Message: ");
                    buff.append(e.getMessage());
                    OLogger.printlnOnLog(buff.toString());
                }
            }
        }
    }

    /**
     * Checks an applied archive against the patch. Each jar-action leaf is extracted to the work
     * area and its bytes compared with the patch source file, and a delete action passes only if
     * its entry is absent. Results go into result as Boolean values keyed by class name, and
     * nested archives are extracted and checked by recursion. The entry-exist flags are only set
     * here, so a leaf still flagged from an earlier walk is not reported as missing;
     * clearEntryExistFlagRecursively resets leaf flags first.
     */
    protected static void verifyBaseOnJarTree(TreeNode node, HashMap result,
                                              String jarIn,
                                              String scratchLocation,
                                              String patchLocation,
                                              String relativeWorkName)
            throws IOException
    {
        StringBuffer buff = new StringBuffer(
                "MultiJarUtil::verifyBaseOnJarTree called");
        OLogger.debug(buff.toString());

        if (node == null || node.isLeaf())
        {
            return;
        }

        ArrayList childs = node.getChilds();
        // Built up through the recursion so each nested level extracts into its own work
        // subfolder.
        String parentPath = combineEntry(relativeWorkName, node.getJarPath());

        ZipInputStream patchedJar = null;
        ZipEntry entry;
        try
        {
            Path patchJarFile = WrapperFactory.getNioServiceWrapper()
                    .getPath(jarIn);
            // A missing archive falls to the handler below, which records false for every leaf
            // under node.
            if (!Files.exists(patchJarFile))
            {
                buff = new StringBuffer(
                        "verifyBaseOnJarTree() failed. Verified file not exist : \"");
                buff.append(jarIn);
                buff.append("\"");
                OLogger.printlnOnLog(buff.toString());
                throw new IOException(buff.toString());
            }
            patchedJar = new ZipInputStream(Files.newInputStream(
                    WrapperFactory.getNioServiceWrapper().getPath(jarIn)));
            entry = null;
        }
        catch (IOException e)
        {

            // A local list is used so the caller's failure list is untouched; for VERIFY
            // getAllLeavesForNode only sets the error message.
            ArrayList failedEntries = new ArrayList();
            getAllLeavesForNode(node, failedEntries, JarOperation.VERIFY, true,
                                e.getMessage());
            for (int i = 0; i < failedEntries.size(); i++)
            {
                result.put(((JarAction)failedEntries.get(i)).getClassName(),
                           new Boolean(false));
            }

            buff = new StringBuffer(
                    "Creating input stream for \"" + jarIn + "\"");
            buff.append(" failed.");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            return;
        }
        // An I/O error while reading entries is not caught here and leaves the method as
        // IOException.
        while ((entry = patchedJar.getNextEntry()) != null)
        {
            TreeNode curNode = null;
            boolean entryExist = false;
            for (int i = 0; i < childs.size(); i++)
            {
                curNode = (TreeNode)childs.get(i);
                if (foundEntry(entry.getName(), curNode.getEntryName()))
                {
                    entryExist = true;
                    curNode.setEntryExist(true);
                    // The complete relative path of this entry decides where it is extracted
                    // inside the work area.
                    String curEntry = curNode.getEntryName();

                    String completeRelativePath = combineEntry(parentPath,
                                                               curEntry);

                    if (curNode.isLeaf())
                    {
                        if (JarActionEntityTree.isJarActionNode(curNode))
                        {
                            boolean ok = false;
                            String classFileLoc = curNode.getJarAction()
                                    .getSourceFile(patchLocation);
                            buff = new StringBuffer(
                                    "\n(J+): Comparing nested file \"");
                            buff.append(classFileLoc);
                            buff.append("\" to the class entry \"");
                            buff.append(entry.getName());
                            buff.append("\" inside the jar file \"");
                            buff.append(jarIn);
                            buff.append("\"")
                                    .append(" using scratch area \"");
                            buff.append(scratchLocation).append("\"");
                            OLogger.log(OLogger.FINE, buff.toString());
                            InputStream srcStream = null;
                            InputStream patchStream = null;
                            try
                            {

                                // The entry is written to a work file first, because the byte
                                // comparison needs two separate input streams.
                                String toCompareFile = getWorkPath(
                                        scratchLocation,
                                        completeRelativePath);
                                writeOneZipEntryToFile(toCompareFile,
                                                     patchedJar);
                                Path classSourceFile = WrapperFactory
                                        .getNioServiceWrapper()
                                        .getPath(classFileLoc);
                                srcStream = Files.newInputStream(
                                        classSourceFile);
                                patchStream = Files.newInputStream(
                                        WrapperFactory.getNioServiceWrapper()
                                                .getPath(toCompareFile));
                                // The boolean from PatchAction.fileCompare becomes this action's
                                // result; any I/O error records false instead.
                                ok = PatchAction.fileCompare(srcStream,
                                                             patchStream);
                                result.put(
                                        curNode.getJarAction().getClassName(),
                                        new Boolean(ok));
                            }
                            catch (IOException ioe)
                            {
                                result.put(
                                        curNode.getJarAction().getClassName(),
                                        new Boolean(false));
                                buff = new StringBuffer(
                                        "verify() file comparetion failed: ");
                                buff.append(ioe.getMessage());
                                OLogger.printlnOnLog(buff.toString());
                            }
                            finally
                            {
                                try
                                {
                                    if (srcStream != null)
                                    {
                                        srcStream.close();
                                    }
                                    if (patchStream != null)
                                    {
                                        patchStream.close();
                                    }
                                }
                                catch (IOException e)
                                {
                                }
                            }
                        }
                        else if (JarActionEntityTree
                                .isDeleteJarActionNode(curNode))
                        {
                            // A delete action fails verification when its entry is still present
                            // in the archive.
                            buff = new StringBuffer("The entry "
                                    + curNode.getEntryName()
                                    + " has been found in target Jar File");
                            OLogger.printlnOnLog(buff.toString());
                            result.put(
                                    curNode.getJarAction().getClassName(),
                                    new Boolean(false));
                        }
                    }
                    else
                    {
                        // A nested archive is extracted whole and then checked by a recursive call
                        // on the copy.
                        String workJarFile = getWorkPath(scratchLocation,
                                                         completeRelativePath);
                        buff = new StringBuffer("Unzip multi-level jar : ");
                        buff.append("Extract low-level jar to \""
                                + workJarFile + "\"");
                        OLogger.debug(buff.toString());
                        try
                        {
                        	writeOneZipEntryToFile(workJarFile, patchedJar);
                        }
                        catch (IOException e)
                        {
                            buff = new StringBuffer(
                                    "Unzip multi-level jar failed: \n");
                            buff.append("Failed Jar Action Entries: ");

                            ArrayList failedEntries = new ArrayList();
                            getAllLeavesForNode(curNode, failedEntries,
                                    JarOperation.VERIFY, true, e.getMessage());
                            // Every leaf below a child that could not be extracted is recorded as
                            // false.
                            for (int j = 0; j < failedEntries.size(); j++)
                            {
                                buff.append(" [ \"" + failedEntries.get(j) + " ] ");
                                result.put(
                                        ((JarAction)failedEntries.get(j))
                                                .getClassName(),
                                        new Boolean(false));
                            }
                            buff.append(e.getStackTrace());
                            OLogger.printlnOnLog(buff.toString());
                            // Leaves the child loop with entryExist already true; the next
                            // getNextEntry skips any unread data.
                            break;
                        }
                        // parentPath is passed as the base, so deeper levels extract under this
                        // level's folder.
                        verifyBaseOnJarTree(curNode, result, workJarFile,
                                            scratchLocation, patchLocation,
                                            parentPath);
                    }
                    break;
                }
            }

            // Unmatched entries are not inspected; closeEntry just skips their data.
            if (!entryExist)
            {
                patchedJar.closeEntry();
            }
        }
        try{
        	patchedJar.close();
        }catch(IOException e){
        	buff = new StringBuffer("Close Jar File \"" + jarIn);
        	buff.append("\" failed");
        	buff.append(e.getMessage());
        	OLogger.printlnOnLog(buff.toString());
        }
        // Leaves never seen: a jar action was not applied, so it records false, while a delete
        // action removed its entry as intended, so it records true. Unseen inner nodes get no
        // result.
        for (int i = 0; i < childs.size(); i++)
        {
            TreeNode curNode = (TreeNode)childs.get(i);
            if (!curNode.isEntryExist() && curNode.isLeaf())
            {
                if (JarActionEntityTree.isJarActionNode(curNode))
                {
                    buff = new StringBuffer("The entry "
                            + curNode.getEntryName()
                            + " has not been applied into target Jar File");
                    OLogger.printlnOnLog(buff.toString());
                    result.put(curNode.getJarAction().getClassName(),
                               new Boolean(false));
                }
                else if (JarActionEntityTree
                        .isDeleteJarActionNode(curNode))
                {
                    buff = new StringBuffer("The entry "
                            + curNode.getEntryName()
                            + " has not been found in target Jar File");
                    OLogger.printlnOnLog(buff.toString());
                    result.put(curNode.getJarAction().getClassName(),
                               new Boolean(true));
                }
            }
        }
    }

    /**
     * Only leaves are reset; flags set on inner nodes stay as they are.
     */
    protected static void clearEntryExistFlagRecursively(TreeNode root)
    {
        if (root == null)
        {
            return;
        }
        // Leaf flags are the ones the final loops of the tree walks read.
        if (root.isLeaf())
        {
            root.setEntryExist(false);
        }
        else
        {
            ArrayList childs = root.getChilds();
            for (int i = 0; i < childs.size(); i++)
            {
                clearEntryExistFlagRecursively((TreeNode)childs.get(i));
            }
        }
    }

    /**
     * Collects the jar action of every leaf below node into leaves, depth-first in child order.
     * When fail is true it also marks each one failed for jarOp: APPLY and ROLLBACK set the
     * failure status, BACKUPFORROLLBACK records a description and marks the backup as tried, and
     * VERIFY matches none of these. A null or empty errorMsg leaves any existing message in place.
     */
    protected static void getAllLeavesForNode(TreeNode node, ArrayList leaves,
                                              JarOperation jarOp,
                                              boolean fail, String errorMsg)
    {
        StringBuffer buff;
        if (node == null)
        {
            return;
        }
        if (node.isLeaf())
        {
            if (fail)
            {
                // Constants are compared by identity, so only the four shared instances match
                // these branches.
                if (jarOp.equals(JarOperation.APPLY))
                {
                    node.getJarAction().setApplyFailed();
                }
                else if (jarOp.equals(JarOperation.ROLLBACK))
                {
                    node.getJarAction().setRollbackFailed();
                }
                else if (jarOp.equals(JarOperation.BACKUPFORROLLBACK))
                {
                    buff = new StringBuffer(
                            "Didn't back up entry [");
                    JarActionEntity ja = node.getJarAction(); 
                    // substring(1) needs a non-empty child path and drops its first character.
                    buff.append(ja.getChildPath().substring(1) + ", ");
                    buff.append("] from file "
                            + ja.getJarName());
                    ja.setBackupForRollbackDesc(buff.toString());
                    ja.setTriedToBackUp(true);
                }

                // The leaf is added to leaves whether or not fail is set.
                if (errorMsg != null && !errorMsg.isEmpty())
                {
                    node.getJarAction().setErrorMsg(errorMsg);
                }
            }
            // A null node returns earlier and adds nothing.
            leaves.add(node.getJarAction());
        }
        else
        {
            ArrayList childs = node.getChilds();
            for (int i = 0; i < childs.size(); i++)
            {
                getAllLeavesForNode((TreeNode)childs.get(i), leaves, jarOp,
                                    fail, errorMsg);
            }
        }
    }

    /**
     * Clears the already-patched flag on the jar action of every leaf below node. A leaf without a
     * jar action goes on to the child check and stops there when it has no children.
     */
    protected static void resetPatchedStatusInJarActionTree(JarActionEntityTree.TreeNode node)
    {
        if (node == null)
            return;
        // Leaves are the only nodes whose patched flag is cleared.
        if (node.isLeaf() && node.getJarAction() != null)
        {
            node.getJarAction().setAlreadyPatched(false);
            return;
        }
        else if (node.getChilds() == null || node.getChilds().size() == 0)
        {
            return;
        }

        ArrayList<JarActionEntityTree.TreeNode> childs = node.getChilds();
        for (int i = 0; i < childs.size(); i++)
        {
            resetPatchedStatusInJarActionTree(childs.get(i));
        }
    }

    /**
     * Applies the jar actions under node to archive jarIn and writes the result to a new file
     * under scratch "patched", returning that path, or null if the input cannot be opened.
     * Matching leaf entries are replaced from the patch source file, delete-action entries are
     * left out, nested archives are extracted, patched by recursion and written back, and all
     * other entries are copied. After the scan, processNewPatchingEntries adds the children whose
     * entries were absent. patchedJar is only passed down unchanged to the recursive calls.
     */
    protected static String patchingBaseOnJarTree(TreeNode node, String jarIn,
                                                String scratchPath,
                                                String patchLocation,
                                                String jarOut,
                                                String patchedJar 
                                                ,ArrayList failed)
    {
        // A null or leaf node has no archive of its own to rewrite.
        if(node == null || node.isLeaf())
        {
            return null;
        }
        
        StringBuffer buff = new StringBuffer(
                "MultiJarUtil:: patchingBaseOnJarTree() called");
        OLogger.debug(buff.toString());

        ArrayList childs = node.getChilds();
        String parentEntry = node.getEntryName();
        // Adds the parent's jar name plus ".dir", as in rollbackBaseOnJarTree, so same-named
        // nested archives under different parents do not collide.
        String relativeJarMulti = combineMultilevelJarPath(jarOut, node);
        // Base for the work paths of nested archives and for archives built for new subtrees.
        String nodeJarPath = combineEntry(relativeJarMulti, node.getJarPath());
        String completeRelativePath = combineEntry(relativeJarMulti, parentEntry);
        // The rebuilt archive goes to the patched area; the caller moves it into place or into the
        // parent archive.
        String outAsInPath = getPatchedPath(scratchPath, completeRelativePath);
        boolean modify = Rules.SystemWrite_continue();
        ZipInputStream jar = null;
        ZipOutputStream outStream = null;
        try
        {

            Path inputJarFile = WrapperFactory.getNioServiceWrapper().getPath(jarIn);
            if(!Files.exists(inputJarFile))
            {
                buff = new StringBuffer(
                        "patchingBaseOnJarTree() failed. Parent file which needs to be applied not exist"
                        + " : \"");
                buff.append(jarIn);
                buff.append("\"");
                OLogger.printlnOnLog(buff.toString());
                throw new IOException(buff.toString());
            }
            
            jar = new ZipInputStream(Files.newInputStream(
                    WrapperFactory.getNioServiceWrapper().getPath(jarIn)));
            // Output is opened only when writing is allowed; every later write is guarded by the
            // same flag.
            if (modify)
            {
                outStream = new ZipOutputStream(Files.newOutputStream(
                        WrapperFactory.getNioServiceWrapper().getPath(outAsInPath)));
            }
            buff = new StringBuffer("Apply for Jar actions: "
                    + "Archive entry into file \"" + jarIn + "\"");
            buff.append(" to produce file  \"" + outAsInPath+"\"");
            OLogger.debug(buff.toString());
        }
        catch (IOException e)
        {
            // Failing to open the input or output marks every leaf under node as apply-failed and
            // skips this archive.
            getAllLeavesForNode(node, failed, JarOperation.APPLY, true,
                                e.getMessage());
            buff = new StringBuffer(
                    "Apply failed in creating inputstream/outputstream.");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            try
            {
                if (jar != null)
                {
                    jar.close();
                }
                if (outStream != null)
                {
                    outStream.close();
                }
            }
            catch (IOException ioe)
            {
                OLogger.printlnOnLog(
                        "Close stream failed: " + ioe.getMessage());
            }
            return null;// A fatal error. Abort the apply operation
        }
        ZipEntry entry = null;
        // Records every entry name seen, so directory entries already in the archive are not added
        // again when new files are added.
        Set<String> jarEntryNameSet = new HashSet<String>();
        try
        {
            while ((entry = jar.getNextEntry()) != null)
            {
                boolean entryExist = false;
                for (int i = 0; i < childs.size(); i++)
                {
                    TreeNode curNode = (TreeNode)childs.get(i);
                    String entryName = curNode.getEntryName();
                    String jarEntryName = entry.getName();
                    // Added for each child tried; the set keeps one copy of each name.
                    jarEntryNameSet.add(jarEntryName);
                    // foundEntry ignores case and, on Windows, separator style.
                    if (foundEntry(jarEntryName, entryName))
                    {
                        // jar action found its corresponding entry
                        curNode.setEntryExist(true);
                        if (curNode.isLeaf())
                        {
                            if (JarActionEntityTree.isJarActionNode(curNode))

                            {
                                String classSourceFile = curNode.getJarAction()
                                        .getSourceFile(patchLocation);
                                buff = new StringBuffer(
                                        "Update jar entry of Jar file \"");
                                buff.append(jarIn);
                                buff.append(" with patch file \"");
                                buff.append(classSourceFile + "\"");
                                OLogger.debug(buff.toString());
                                try
                                {
                                    if (modify)
                                    {
                                        Path sourceFile = WrapperFactory
                                                .getNioServiceWrapper()
                                                .getPath(classSourceFile);
                                        // A missing patch source becomes an IOException. The
                                        // action is then marked failed, the original entry is
                                        // skipped with closeEntry and, with entryExist set, is not
                                        // written back either.
                                        if (!Files.exists(sourceFile))
                                        {
                                            buff = new StringBuffer(
                                                    "Patching file \"");
                                            buff.append(curNode.getJarAction()
                                                    .getChildPath());
                                            buff.append(
                                                    "\" does not exist in patch location.");
                                            throw new IOException(buff.toString());
                                        }
                                        addOneZipEntryToStreamUsingFile(
                                                outStream, classSourceFile,
                                                entry);
                                    }
                                }
                                catch (IOException e)
                                {
                                    // Only this leaf is marked failed; the scan goes on with the
                                    // next entry.
                                    curNode.getJarAction().setErrorMsg(e.getMessage());
                                    curNode.getJarAction().setApplyFailed();
                                    failed.add(curNode.getJarAction());
                                    buff = new StringBuffer(
                                            "Apply failed while adding entry \""
                                                    + entry.getName() + "\"");
                                    buff.append(" into file \""
                                                + outAsInPath + "\"");
                                    buff.append(e.getMessage());

                                    OLogger.printlnOnLog(buff.toString());
                                    // Skips the rest of the original entry's data.
                                    jar.closeEntry();
                                }
                            }
                            else if (JarActionEntityTree
                                    .isDeleteJarActionNode(curNode))
                            {
                                // the entry is dropped from the target jar
                                // by not writing it

                                buff = new StringBuffer(
                                        "Delete jar entry of Jar file \"");
                                buff.append(jarIn);
                                OLogger.debug(buff.toString());
                            }
                            // Set for both leaf kinds, including after a failure recorded above.
                            curNode.getJarAction().setAlreadyPatched(true);
                        }
                        else
                        {
                            // extract current entry to file and then call
                            // patchingBaseOnJarTree
                            String outEntryName = curNode.getEntryName();
                            // The nested archive is extracted under the work area, below this
                            // node's jar path.
                            String entInPatchedPath = combineEntry(nodeJarPath, outEntryName);
                            String outEntryPath = getWorkPath(scratchPath, entInPatchedPath);
                            Path outEntryFile = WrapperFactory
                                    .getNioServiceWrapper().getPath(outEntryPath);

                            buff = new StringBuffer(
                                    "Unzip multi-level jar entry \"");
                            buff.append(entry.getName());
                            buff.append("\" to file \"");
                            buff.append(outEntryPath);
                            buff.append("\"");
                            OLogger.debug(buff.toString());
                            String outAsIn = null;
                            try
                            {
                                // On failure every leaf below this child is marked failed and the
                                // child loop is left with break.
                                writeOneZipEntryToFile(outEntryPath, jar);
                            }
                            catch (IOException e)
                            {
                                //do not try to apply file in this jarfile since the content of the file is not correct
                                getAllLeavesForNode(curNode, failed, JarOperation.APPLY, 
                                        true, e.getMessage());
                                buff = new StringBuffer(
                                        "Unzip multi-level jar failed: ");
                                buff.append(e.getMessage());
                                OLogger.printlnOnLog(buff.toString());

                                break;
                            }

                            try
                            {
                                // The recursive call returns the path of the rebuilt nested
                                // archive, or null if its streams could not be opened.
                                outAsIn = patchingBaseOnJarTree(curNode,
                                        outEntryPath, scratchPath, patchLocation, nodeJarPath,
                                        patchedJar, failed);
                                buff = new StringBuffer(
                                        "Archive updated low-level jar file \"");
                                buff.append(outEntryPath);
                                buff.append("\" into file \"");
                                buff.append(outAsInPath + "\"");
                                OLogger.debug(buff.toString());
                                
                                if (modify)
                                {
                                    // The rebuilt child replaces the original entry under the same
                                    // name, and its temporary file is then deleted.
                                    addOneZipEntryToStreamUsingFile(outStream,
                                            outAsIn, entry);
                                    Files.deleteIfExists(
                                            WrapperFactory.getNioServiceWrapper().getPath(outAsIn));
                                }
                                // The extracted work copy is removed whether or not writing is
                                // allowed.
                                Files.deleteIfExists(outEntryFile);
                            }
                            catch (IOException e)
                            {
                                getAllLeavesForNode(curNode, failed,
                                        JarOperation.APPLY, true, e.getMessage());
                                buff = new StringBuffer(
                                        "Write low-level jar entry \"");
                                buff.append(
                                        outAsIn + "\" into file \"");
                                buff.append(outAsInPath + "\" failed");
                                buff.append(e.getMessage());
                                OLogger.printlnOnLog(buff.toString());
                                
                            }
                        }

                        entryExist = true;
                        break;
                    }
                }
                try
                {
                    // Entries no node claims are copied unchanged, which keeps every untouched
                    // class and resource.
                    if (!entryExist && modify)
                    {
                        // write back extra entry file which is not in
                        // jar action tree
                        writeBackEntry(outAsInPath, jar, outStream, entry);
                    }
                }
                catch (IOException e)
                {
                    // A failed pass-through copy ends the apply of this archive with an unchecked
                    // exception.
                    throw new RuntimeException(e.getMessage());
                }
            }
            
            // Closed here only after the whole scan succeeds; the handler below covers read
            // errors.
            jar.close();
        }
        catch (IOException e)
        {
            getAllLeavesForNode(node, failed, JarOperation.APPLY, true,
                                e.getMessage());
            buff = new StringBuffer("Apply failed: ");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
        }
        // Runs after a failed scan too, so new entries are still added to whatever output exists.
        processNewPatchingEntries(scratchPath, patchLocation, failed, childs,
                nodeJarPath, outAsInPath, modify, outStream, jarEntryNameSet);

        try
        {
            // outStream is null when modify is false, so it is closed only in the writing case.
            if (modify)
            {
                outStream.flush();
                outStream.close();
            }
        }
        catch (IOException e)
        {
            getAllLeavesForNode(node, failed, JarOperation.APPLY, true,
                                e.getMessage());
            buff = new StringBuffer("Clode stream failed ");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
        }
        // Returned even when modify is false, in which case no file was written at that path.
        return outAsInPath;
    }

	/**
	 * Handles the children whose entry was not found in the archive. A jar-action leaf gets its
	 * missing parent directory entries and then the patch file as a new entry. A delete-action
	 * leaf has nothing to remove and only logs when the action is not required. An inner node
	 * becomes a whole new archive built by recursiveJarNewFiles. jarEntryNameSet gains each
	 * directory added, so later new files in the same folder do not add it again.
	 */
	private static void processNewPatchingEntries(String scratchPath,
			String patchLocation, ArrayList failed, ArrayList childs,
			String nodeJarPath, String outAsInPath, boolean modify,
			ZipOutputStream outStream ,Set<String> jarEntryNameSet) {
		for (int i = 0; i < childs.size(); i++) // entries not found in the jar are new
		{
		    StringBuffer buff;
		    TreeNode curNode = (TreeNode)childs.get(i);
		    // Only children the scan did not match are handled; matched ones were handled during
		    // the scan.
		    if (!curNode.isEntryExist())
		    {
		        buff = new StringBuffer(
		                "There is new entry file which will be added "
		                        + "into JAR file \"");
		        buff.append(outAsInPath + "\"");

		        buff.append("Add new entry \"" + curNode.getEntryName()
		                + "\" into target jar");

		        if (curNode.isLeaf())
		        {
		            if (JarActionEntityTree.isJarActionNode(curNode))
		            {
		                String classSourceFile = curNode.getJarAction()
		                        .getSourceFile(patchLocation);
		                ZipEntry newLeafEntry = new ZipEntry(
		                        curNode.getEntryName());
		                if (modify)
		                {
		                    try
		                    {
		                    	// For "com/x/A.class" with a set holding only "com/", this yields
		                    	// ["com/x/"] and adds it to the set.
		                    	List<String> newDirectoryEntries=getNewParentDirectoryEntries(jarEntryNameSet, curNode.getEntryName());
		                        for (String newDirectoryEntry : newDirectoryEntries)
		                        {
		                        	// In the CAS flow directory entries get the shared timestamp,
		                        	// seeded from the leaf's patch source when none is stored yet.
		                        	if (OPatchEnv.isCASFlow())
		                            {
		                            	addOneZipEntryToStreamUsingDirectoryWithTS(
		                                        outStream, new ZipEntry(newDirectoryEntry), classSourceFile);
		                            	continue;
		                            }
		                            
		                            addOneZipEntryToStreamUsingDirectory(outStream,
		                                    new ZipEntry(newDirectoryEntry));
		                        	
		                        }
		                        
		                        // Checked after the directory entries are written, so a missing
		                        // source leaves those directory entries in place.
		                        Path sourceFile = WrapperFactory
		                                .getNioServiceWrapper()
		                                .getPath(classSourceFile);
		                        if (!Files.exists(sourceFile))
		                        {
		                            buff = new StringBuffer(
		                                    "Patching file not exist \"");
		                            buff.append(classSourceFile);
		                            buff.append("\"");
		                            throw new IOException(buff.toString());
		                        }
		                        // The new leaf is written after its directories, so readers find
		                        // the parents first.
		                        addOneZipEntryToStreamUsingFile(outStream,
		                                classSourceFile, newLeafEntry);
		                    }
		                    catch (IOException e)
		                    {
		                        curNode.getJarAction().setErrorMsg(e.getMessage());
		                        curNode.getJarAction().setApplyFailed();
		                        failed.add(curNode.getJarAction());
		                        buff = new StringBuffer(
		                                "Add new leaf entry file \""
		                                        + classSourceFile
		                                        + "\" into file \"");
		                        buff.append(outAsInPath + "\" failed");
		                        buff.append(e.getMessage());
		                        OLogger.printlnOnLog(buff.toString());
		                    }
		                }
		            }
		            else if (JarActionEntityTree
		                    .isDeleteJarActionNode(curNode))
		            {
		                DeleteJarAction dja = (DeleteJarAction)curNode
		                        .getJarAction();
		                if (dja.isReq())
		                {

		                }
		                else
		                {
		                    // Do not have to write this file to target jar,
		                    // skip it
		                    String classSourceFile = curNode.getJarAction()
		                            .getSourceFile(patchLocation);
		                    buff = new StringBuffer(
		                            dja.getActionName()
		                                    + "::skip deleting file: \"");
		                    buff.append(classSourceFile);
		                    buff.append("\", since it does not exist");
		                    OLogger.justlog(OLogger.WARNING, buff.toString());
		                }
		            }
		            // Every unseen leaf is marked, including a jar action whose add failed above.
		            curNode.getJarAction().setAlreadyPatched(true);
		        }
		        else
		        {
		            try
		            {
		                // recursiveJarNewFiles returns a path relative to the patched area, or
		                // null when the subtree added no data.
		                String relativeJarPath = recursiveJarNewFiles(
		                        curNode, patchLocation, scratchPath, nodeJarPath);
		                if(relativeJarPath != null)
		                {
		                    // Resolves the relative path back to the absolute file that
		                    // recursiveJarNewFiles wrote.
		                    String finalJarPath = getPatchedPath(scratchPath, relativeJarPath);
		                    ZipEntry newLeafEntry = new ZipEntry(
		                        curNode.getEntryName());
		                
		                    buff.append("Add new jar file \"" + finalJarPath + "\"");
		                    buff.append(" to file \"" + outAsInPath + "\"");
		                    Path newFinalJar = WrapperFactory
		                            .getNioServiceWrapper()
		                            .getPath(finalJarPath);		
		                    if (modify)
		                    {
		                        if (finalJarPath != null)
		                        {
		                            // The built archive is added under the child's entry name and
		                            // the temporary file is then removed.
		                            addOneZipEntryToStreamUsingFile(outStream,
		                                    finalJarPath, newLeafEntry);
		                            Files.deleteIfExists(newFinalJar);
		                        }
		                    }
		                    Files.deleteIfExists(newFinalJar);
		                }
		            }
		            catch (IOException e)
		            {
		                getAllLeavesForNode(curNode, failed,
		                        JarOperation.APPLY, true, e.getMessage());
		                buff = new StringBuffer(
		                        "Archive all new jar action files failed ");
		                buff.append(e.getMessage());
		                OLogger.printlnOnLog(buff.toString());
		            }
		        }
		    }
		}
	}
    
    /**
     * Search the entry path in the jarEntryNameSet, and the get the new parts of the path
     * then a list of new added parts is generated.
     * <p>
     * For example:<br>
     * entryName:a/b/c<br>
     * jarEntryNameSet:{a/}<br>
     * result: a/b/<br>
     * <p>
     * New directory entries are also added to jarEntryNameSet.
     * @param jarEntryNameSet
     * @param entryName
     */
    private static List<String> getNewDirectoryEntry(Set<String> jarEntryNameSet,String entryName){
    	// On Windows backslashes become '/', so the split below sees every folder level.
    	if(OPatchEnv.isWindows())
            entryName=entryName.replace('\\', '/');
    	List<String> newEntryList=new ArrayList<String>();
    	// Every part except the last is a folder. A name without '/' gives no entries, and a name
    	// starting with '/' first yields the separator alone.
    	String[] directories=entryName.split("/");
    	StringBuffer newEntry=new StringBuffer("");
    	for(int i=0;i<directories.length-1;i++){
    		newEntry.append(directories[i]);
    		// Adds File.separator and then turns backslashes into '/' on Windows, so the entries
    		// end in '/' there and in the platform separator elsewhere.
    		newEntry.append(File.separator);
    		String temp = newEntry.toString();
    		if(OPatchEnv.isWindows())
                temp=temp.replace('\\', '/');
    		
			// Known prefixes are skipped, but deeper prefixes are still checked, so a set holding
			// only "a/b/" for name "a/b/c" still adds "a/".
			if (jarEntryNameSet.contains(temp))
			{
				continue;
			}
    		newEntryList.add(temp);
    		jarEntryNameSet.add(temp);
    	}
    	return newEntryList;
    }
    /**
     * Computes the same list as getNewDirectoryEntry for the same inputs and also adds the new
     * prefixes to jarEntryNameSet; for "x/y/Z.class" with an empty set it returns ["x/", "x/y/"].
     */
    private static List<String> getNewParentDirectoryEntries(Set<String> jarEntryNameSet,String entryName){
    	if(OPatchEnv.isWindows())
            entryName=entryName.replace('\\', '/');
    	List<String> newEntryList=new ArrayList<String>();
    	String[] directories=entryName.split("/");
    	StringBuffer newEntry=new StringBuffer("");
    	for(int i=0;i<directories.length-1;i++){
    		newEntry.append(directories[i]);
    		newEntry.append(File.separator);
    		String temp = newEntry.toString();
    		if(OPatchEnv.isWindows())
                temp=temp.replace('\\', '/');
    		
			if (jarEntryNameSet.contains(temp))
			{
				continue;
			}
    		newEntryList.add(temp);
    		jarEntryNameSet.add(temp);
    	}
    	return newEntryList;
    }
	
    /**
     * Extends the base path for a node that has a parent: the parent's jar name plus ".dir" and a
     * separator are added, or just a separator when the name is null or empty. On a '/' system,
     * "p" with parent jar "a.jar" gives "p/a.jar.dir/", and with an empty name it gives "p/".
     */
    protected static String combineMultilevelJarPath(String tempJarInPatched,
            TreeNode node)
    {
        // Nodes with no parent keep the base unchanged.
        if(node == null || node.getParent() == null)
            return tempJarInPatched;
        
        StringBuffer tmp = new StringBuffer(File.separator);
        TreeNode parent = node.getParent();
        String jarName = parent.getJarName();
        // An empty or null jar name adds only the trailing separator.
        if(jarName == null || jarName.equals(""))
            ;
        else{   //has the top level jar
            // Each insert at index 0 goes in front, so the final order is base, separator, jar
            // name plus ".dir", separator.
            tmp.insert(0, File.separator + jarName + ".dir");
        }
        tmp.insert(0, tempJarInPatched);
            
        return tmp.toString();
    }
    // this method is to pkg the node tree into jar
    protected static String recursiveJarNewFiles(TreeNode node,
                                                 String patchLocation,
                                                 String scratchPath,
                                                 String tempJarInPatched)
            throws FileNotFoundException, IOException
    {

        // Builds a new archive for a node none of whose content exists yet. Each child becomes one
        // entry: leaves take their data from the patch source file, and inner nodes take the
        // archive built for them by recursion. The output stream is created even when modify is
        // false. The relative path under the patched area is returned only when at least one child
        // supplied data; otherwise null.
        if (node == null || node.isLeaf())
        {
            return null;
        }
		// When false, entries and data are not written, and leaves are still marked as patched
		// below.
		boolean modify = Rules.SystemWrite_continue();
        StringBuffer buff = new StringBuffer(
                "MultiJarUtil:: recursiveJarNewFiles() called");
        OLogger.debug(buff.toString());

        ArrayList childs = node.getChilds();
        String parentEntry = node.getEntryName();

        String relativeJarPath = combineMultilevelJarPath(tempJarInPatched, node);
        String dstJarRelativePath = combineEntry(relativeJarPath, parentEntry);
        String dstJarPath = getPatchedPath(scratchPath, dstJarRelativePath);
        // The destination's parent folders were created by getPatchedPath.
        ZipOutputStream jarOut = new ZipOutputStream(Files.newOutputStream(
                WrapperFactory.getNioServiceWrapper().getPath(dstJarPath)));
        
        byte[] data = new byte[1024];
        // A fresh set per archive, because directory entries are per archive.
        Set<String> newDirectoryEntrySet =new HashSet<String>();
        
        // no jar path is returned if no file has been added
        boolean newEntryAdded = false;
        for (int i = 0; i < childs.size(); i++)
        {
            TreeNode curNode = (TreeNode)childs.get(i);
            String entryName = curNode.getEntryName();
            ZipEntry newEntry = new ZipEntry(entryName);
            // Directory entries are worked out before writing, so each folder prefix is added only
            // once per archive.
            List<String> newDirectoryEntrys=getNewDirectoryEntry(newDirectoryEntrySet, entryName);
			if (modify)
			{
				// the entry must be put before its data is written
				for (String newDirectoryEntry : newDirectoryEntrys)
				{
					jarOut.putNextEntry(new ZipEntry(newDirectoryEntry));
				}
				// The entry is started before its data is known, so a child that supplies no data,
				// such as a leaf that is not a jar action node, still ends up as an empty entry.
				jarOut.putNextEntry(newEntry);
			}

            String sourceFile = null;
            if (curNode.isLeaf())
            {
                if (JarActionEntityTree.isJarActionNode(curNode))
                {
                    sourceFile = curNode.getJarAction().getSourceFile(
                            patchLocation);
                }
                // Leaves are marked patched only when writing is off; in the writing case this
                // method leaves the flag unchanged.
                if (!modify)
                {
                    curNode.getJarAction().setAlreadyPatched(true);
                }
            }
            else
            {
                // first, jar the low-level file
                String generatedJarFilePath = recursiveJarNewFiles(curNode,
                        patchLocation, scratchPath, relativeJarPath);
                // A nested result is a relative path and is resolved under the patched area before
                // it is read.
                if(generatedJarFilePath != null)
                    sourceFile = getPatchedPath(scratchPath, generatedJarFilePath);   
            }
            
            // Only a child that supplied data counts toward newEntryAdded.
            if(sourceFile != null)
            {   
                buff = new StringBuffer(
                        "Archive low-level file \"" + sourceFile + "\" into file \"");
                buff.append(dstJarPath + "\"");
                OLogger.debug(buff.toString());
                newEntryAdded = true;
                int count;
                InputStream fis = Files.newInputStream(
                        WrapperFactory.getNioServiceWrapper().getPath(sourceFile));

                if (modify)
                {
                    // The data goes into the entry started above, as the stream has no entry
                    // between them.
                    while ((count = fis.read(data)) != -1)
                    {
                        jarOut.write(data, 0, count);
                    }
                    jarOut.flush();
                }
                fis.close();
            }
        }
        // The stream is flushed and closed only in the writing case.
        if (modify)
		{
			jarOut.flush();
			jarOut.close();
		}
        // Returning null tells processNewPatchingEntries or the parent call that there is nothing
        // to add.
        if(newEntryAdded)
            return dstJarRelativePath;
        else
            return null;
    }

    /**
     * Joins the scratch folder, "patched" and subPath with exactly one separator between each. On
     * a '/' system, "/s" and "a/b.jar" give "/s/patched/a/b.jar". As a side effect it creates the
     * parent folders and only logs a failure to do so.
     */
    protected static String getPatchedPath(String scratchPath, String subPath)
    {
        StringBuffer path = new StringBuffer(scratchPath);
        // A scratch path that already ends in a separator does not get a second one.
        if (!scratchPath.endsWith(File.separator))
            path.append(File.separator);
        path.append("patched");
        
        // A subPath that starts with a separator supplies its own.
        if (!subPath.startsWith(File.separator))
            path.append(File.separator);

        path.append(subPath);
        Path patchedFile = WrapperFactory.getNioServiceWrapper().getPath(path.toString());
        // Callers open output streams on this path at once, so its folder must exist first.
        if (!Files.exists(patchedFile.getParent()))
        {
            try
            {
                Files.createDirectories(patchedFile.getParent());
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }
        }
        return path.toString();
    }
    
    /**
     * Same joining and folder creation as getPatchedPath, but under "work", where extracted nested
     * archives and comparison copies go.
     */
    protected static String getWorkPath(String scratchPath, String subPath)
    {
        StringBuffer path = new StringBuffer(scratchPath);
        if (!scratchPath.endsWith(File.separator))
            path.append(File.separator);
        path.append("work");
        if (!subPath.startsWith(File.separator))
            path.append(File.separator);
        path.append(subPath);
        Path workFile = WrapperFactory.getNioServiceWrapper().getPath(path.toString());
        if (!Files.exists(workFile.getParent()))
        {
            try
            {
                Files.createDirectories(workFile.getParent());
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }
        }
        return path.toString();
    }

    /**
     * Places childPath under backForRollBackPath with one separator. On a '/' system, "/bk" and
     * "/com/x/A.class" give "/bk/com/x/A.class".
     */
    protected static String getBackupForRollbackPath(String backForRollBackPath,
                                                     String childPath)
    {
        StringBuffer backupForRollbackPath = new StringBuffer(
                backForRollBackPath);
        if (!backForRollBackPath.endsWith(File.separator))
            backupForRollbackPath.append(File.separator);
        // Only one leading separator is removed; a doubled one would stay in the result.
        if (childPath.startsWith(File.separator))
            childPath = childPath.substring(1);
        backupForRollbackPath.append(childPath);

        return backupForRollbackPath.toString();
    }

    /**
     * Joins two relative paths with one separator, dropping one leading and one trailing separator
     * from jarPath. On a '/' system, "/x/" and "y.jar" give "x/y.jar". An empty jarPath returns
     * jarName alone, and an empty jarName returns the trimmed jarPath.
     */
    protected static String combineEntry(String jarPath, String jarName)
    {
        StringBuffer entry = new StringBuffer();
        if (jarPath.startsWith(File.separator))
            jarPath = jarPath.substring(1);

        // jarPath ends with the separator here, so lastIndexOf finds that last character and only
        // it is cut.
        if (jarPath.endsWith(File.separator))
        {
            int sepIndex = jarPath.lastIndexOf(File.separator);
            jarPath = jarPath.substring(0, sepIndex);
        }

        entry.append(jarPath);
        // No separator is added when either side is empty or jarName already starts with one.
        if (!jarPath.equals("") && !jarName.equals("")
            && !jarName.startsWith(File.separator))
        {
            entry.append(File.separator);
        }
        entry.append(jarName);

        return entry.toString();
    }

    /**
     * Determines if the backup (for rollback) exists for this node,
     * and returns true if it exists else false.
     * @param node
     * @param backForRollBackPath
     */
    protected static boolean isBackupFileExistsInPatchStorage(JarActionEntityTree.TreeNode node, String backForRollBackPath)
    {
        // Checks the same places rollback searches, in this order: the "+" or ".zip" compressed
        // copies when zip backup is on, then the plain file, then the name from ObfFileName. The
        // ObfFileName_old name is not checked.
        String backupLocation = getBackupForRollbackPath(backForRollBackPath,
                node.getJarAction().getClassName());
        Path backup = WrapperFactory.getNioServiceWrapper().getPath(backupLocation);
        // The compressed copies count only when the action still has isBackupZip set; a long class
        // name turns that off during backup.
        if (node.getJarAction().isBackupZip() && (Files.exists(WrapperFactory.getNioServiceWrapper().getPath(backupLocation + "+")) || 
            // zip backup with ".zip" suffix
            Files.exists(WrapperFactory.getNioServiceWrapper().getPath(backupLocation + ".zip"))))
        {
        	return true;
        }
        
        // A plain backup counts even when it is empty, which is how new files are recorded.
        if (Files.exists(backup))
        {
            return true;
        }
        String backupFilename = backup.toString();
        // The ObfFileName name is checked only when a different string object comes back from it.
        String obf_backup = ObfuscationUtil.ObfFileName(backupFilename);
        if (obf_backup != backupFilename)
        {
            if (Files.exists(Paths.get(obf_backup)))
            {
                return true;
            }
        }
        
        return false;
    }

    public static void main(String[] args)
    {
    }

}
