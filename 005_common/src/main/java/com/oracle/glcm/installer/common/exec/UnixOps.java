package com.oracle.glcm.installer.common.exec;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.glcm.installer.common.platform.PlatformHelper;
import com.oracle.glcm.installer.common.util.EnvironmentVars;
import com.oracle.glcm.installer.common.util.NLS;
import com.oracle.glcm.installer.common.util.NativeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class UnixOps {

    private static final Logger _logger = Logger.getLogger(UnixOps.class.getName());

    private static String[] s_slVolList = null;

    private static File cwd = new File(System.getProperty("user.dir"));

    private static final String LC_ALL = "LC_ALL";

    private static final String LANG_C = "C";
    // File type bits, as in st_mode
    private static final int FILE_TYPE_REG = 0100000;
    private static final int FILE_TYPE_DIR = 040000;
    private static final int FILE_TYPE_CHR_DEV = 020000;
    private static final int FILE_TYPE_BLK_DEV = 060000;
    private static final int FILE_TYPE_LINK = 0120000;
    private static final int FILE_TYPE_SOCK = 0140000;
    private static final int FILE_TYPE_FIFO = 010000;

    private static CommonCmdMgr cmdMgr = CommonCmdMgr.getInstance();


    public static int chmod( String fname, int permissions ) throws NativeException
    {
        if ( ( fname != null ) && ( fname.isEmpty() == false ) ) {
            // The mode is passed as octal digits: 0755 becomes "755". A null or empty name, or a
            // non-zero exit, ends in the NativeException below.
            if ( cmdMgr.exec( "chmod", fname, Integer.toString( permissions, 8 ) ) == 0) {
                return 0;
            }
        }
        _logger.warning("chmod: fname="  + fname);
        throw new NativeException( "" );
    }

    /**
     * Never throws: empty arguments, a non-zero exit and a NativeException all give -1.
     */
    public static int chgrp( String fname, String groupName )
    {
        if (StringUtil.isNullOrEmpty( fname ) == false && StringUtil.isNullOrEmpty( groupName ) == false) {
            try {
                return (cmdMgr.exec( "chgrp", fname, groupName ) == 0) ? 0 : -1;
            }
            catch (NativeException ne) {
                _logger.warning("fname=" + fname + " groupName=" + groupName + ": " + ne.getMessage());
                return -1;
            }
        }

        return -1;
    }

    public static int chown( String fname, String owner,
                              String groupName ) throws NativeException
    {
        // Turns a non-zero status from changeOwnerAndGroup into a NativeException, so a normal
        // return is always 0.
        if ( changeOwnerAndGroup(fname, owner, groupName) != 0 ) {
            throw new NativeException( "" );
        }

        return 0;
    }

    public static String[] ssGetVolList() throws NativeException
    {
        // The volume list is fetched once and cached for the life of the class.
        if ( s_slVolList == null) {
            s_slVolList = ssGetVolumeList();
        }
        // Returns a clone so callers cannot change the cached array.
        return ( s_slVolList != null ) ? s_slVolList.clone() : null;
    }

    /**
     * Get volume list
     * @return
     * @throws NativeException
     */
    private static String[] ssGetVolumeList() throws NativeException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int exitcode = cmdMgr.exec( "mountpt", bos );
        String output = bos.toString();
        if ( exitcode == 0 && StringUtil.isNullOrEmpty( output ) == false) {
            // Each output line of mountpt becomes one entry. A non-zero exit or empty output
            // throws instead of returning an empty list.
            return output.split( "\n" );
        }

        String msg = NLS.getMsg("S_NO_MOUNTS");
        _logger.severe( msg );
        throw new NativeException( msg );
    }

    /**
     * Changes ownership of file or directory.
     * @param fileName - file or directory path
     * @param owner - user
     * @param group - user group
     * @return 0 on success, otherwise the exit code of the command
     * @throws NativeException
     */
    public static int changeOwnerAndGroup(String fileName, String owner,
                                                     String group) throws NativeException
    {
        // When both owner and group are empty, no command runs and 0 is returned. Both arguments
        // must be non-null here.
        if ( owner.isEmpty() && group.isEmpty() ) {
            return 0;
        }

        return cmdMgr.exec( "chown", fileName, owner, group );
    }

    /**
     * Changes permissions of file or directory.
     * @param fileName - file or directory path
     * @param nFilePerm - permission bits
     * @return 0 on success
     * @throws NativeException
     */
    public static int changePermission(String fileName, int nFilePerm) throws NativeException
    {
        return chmod(fileName, nFilePerm);
    }

    /**
     * Change recursively permissions for directory.
     * @param path - directory path
     * @param mode - mode for permission
     * @return - 0 on success
     * @throws NativeException
     */
    public static int chmodRecursive(String path, String mode) throws NativeException
    {
        if ( StringUtil.isNullOrEmpty( path ) == false && StringUtil.isNullOrEmpty( mode ) == false) {
            // Once both arguments are non-empty this returns 0 when the command exits with
            // status 0.
            if ( cmdMgr.exec( "rchmod", path, mode) == 0 ) {
                return 0;
            }
        }
        _logger.warning("chmodRecursive: path="  + path + " mode=" + mode);
        throw new NativeException( "" );
    }
        /**
     * Get permissions for file passed in
     * @param fileName path of the file
     */
        public static int getPermission(String fileName) throws NativeException
    {
        try {
            // When stat.perms is available, its output is read as a hexadecimal number and the ls
            // parsing is skipped.
            if (cmdMgr.hasCommand( "stat.perms" )) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                cmdMgr.exec( "stat.perms", bos, fileName );
                return Integer.parseInt( bos.toString().trim(), 16 );
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cmdMgr.exec( "ls.perms", bos, fileName );
            int perms = 0;
            int specialPerms = 0;
            String permStr = bos.toString().trim();
            // Fewer than ten characters cannot hold the type character plus three triplets, so the
            // string is rejected; that surfaces as -1 through the catch below.
            if ( permStr.length() < 10 ) {

                throw new NativeException("Permissions string invalid for file " + fileName + "(" + permStr
                                       + ")");
            }

            // Falls back to parsing an ls-style mode string such as "-rwsr-x--T": one type
            // character, then three rwx triplets for user, group and other.
            int pos = 1; // skip first character (file type identifier)
            // Each pass shifts perms left by three and specialPerms left by one. A special bit set
            // in the user pass ends up at 0x800 (04000, setuid), in the group pass at 0x400
            // (02000, setgid), and in the other pass at 0x200 (01000, sticky).
            for (int i = 0; i < 3; i++) {
                perms <<= 3; // shift in next set
                specialPerms <<= 1; // shift in special bits
                if (permStr.charAt( pos ) == 'r') {
                    perms |= 04;
                }
                if (permStr.charAt( pos + 1 ) == 'w') {
                    perms |= 02;
                }

                // std execute
                switch (permStr.charAt( pos + 2 )) {
                case 'x':
                    perms |= 01;
                    break;
                // A lowercase s or t means execute is set in addition to the special bit.
                case 's':
                case 't':
                    perms |= 01;
                    specialPerms |= 0x200; // setuid, setgid or sticky
                   break;
                // An uppercase S or T means the special bit is set without execute.
                case 'S':
                case 'T':
                    specialPerms |= 0x200; // setuid, setgid or sticky
                    break;
                }
                pos += 3;
            }

            // Now determine the type by looking at the first character in the
            // permission string
            int type = 0;
            switch (permStr.charAt( 0 )) {
                case '-':
                    type = FILE_TYPE_REG;
                    break;
                case 'd':
                    type = FILE_TYPE_DIR;
                    break;
                case 'b':
                    type = FILE_TYPE_BLK_DEV;
                    break;
                case 'c':
                    type = FILE_TYPE_CHR_DEV;
                    break;
                case 'l':
                    type = FILE_TYPE_LINK;
                    break;
                case 's':
                    type = FILE_TYPE_SOCK;
                    break;
                case 'p':
                    type = FILE_TYPE_FIFO;
                    break;
                // An unknown type character adds no type bits, and the permission bits are still
                // returned.
                default:
                    type = 0;
                }
                // Worked example: "-rwsr-xr-x" gives perms 0755, specialPerms 04000 and type
                // 0100000, so the result is 0104755, laid out like st_mode.
                perms |= specialPerms | type;

        _logger.finer( "getPermissions from ls:  formatted=" + permStr + "; permissions="
                + Integer.toOctalString(perms) );
        return perms;

        } catch (NumberFormatException nfe) {
            return -1;
        } catch (NativeException ne) {
            return -1;
        }

    }

    
    /**
     * Executes the command in a shell with the 'C' locale set.
     *
     * @param command - system command.
     * @return 0 meaning success; -1 meaning failure.
     * @throws NativeException
     */
    public static int sysFunctionEnglish(String command) throws NativeException
    {
        try {
            Map<String, String> env = new HashMap<String, String>(EnvironmentVars.getEnvMap());
            env.put(LC_ALL, LANG_C);
    
            return ( cmdMgr.exec( "shell", env, cwd, null, System.out, System.err, command ) == 0 ) ? 0
                                                                                                     : -1;
        }
        catch (NativeException ne) {
            return -1;
        }
    }

    /**
     * Executes the command in a shell.
     *
     * @param command - system command.
     * @return 0 meaning success; -1 meaning failure.
     * @throws NativeException
     */
    public static int sysFunction(String command, InputStream in, OutputStream out, OutputStream err) throws NativeException
    {
        try {
            // Runs in the simulated working directory held in cwd, not the JVM's own directory, so
            // relative paths in the command follow changeDir.
            return ( cmdMgr.exec( "shell", EnvironmentVars.getEnvMap(), cwd, in, out, err, command ) == 0 ) ? 0
                                                                                                            : -1;
        }
        catch (NativeException ne) {
            return -1;
        }
    }

    /**
     * Executes the command in a shell.
     *
     * @param command - system command.
     * @return 0 meaning success; -1 meaning failure.
     * @throws NativeException
     */
    public static int sysFunction(String command) throws NativeException
    {
        try {
            return ( cmdMgr.exec( "shell", EnvironmentVars.getEnvMap(), cwd, null, System.out, System.err, command ) == 0 ) ? 0
                                                                                                                            : -1;
        }
        catch (NativeException ne) {
            return -1;
        }
    }

    //
    // ssMkDir creates a new directory, setting ownership of the directory
    // as specified, if requested. If setting the ownership fails, the
    // directory is removed again.
    //
    // Returns 0 on success; throws NativeException otherwise.
    //
    public static int ssMkDir( String sFullPath, boolean bSetOwner,
                                     String sOwner, boolean bSetGroup,
                                     String sGroup ) throws NativeException
    {
        File dir = new File( sFullPath );
        // mkdir creates only the last path element. It fails, and this method throws, if the
        // parent is missing or the path already exists.
        if (dir.mkdir()) {

            if (bSetOwner | bSetGroup) {
                // An owner or group that is null is turned into "" before chown, so
                // changeOwnerAndGroup does not see null for it.
                if (sOwner == null) {
                    sOwner = "";
                }
                if (sGroup == null) {
                    sGroup = "";
                }
                try {
                    chown( sFullPath, sOwner, sGroup );
                } catch (NativeException ne) {
                    // The new directory is removed before rethrowing, so a directory with the
                    // wrong ownership is not left behind.
                    dir.delete();
                    throw ne;
                }

            }
            return 0;
        }
        throw new NativeException( "S_UNABLE_TO_CREATE_DIR" );

    }


    /**
     * Get the current working directory
     * 
     * @return path of the current working directory
     */
    public static String getCurrentWorkingDir() throws NativeException
    {
        return cwd.getPath();
    }

    /**
     * Change the current working directory
     * 
     * @param dirName Name of the directory to switch to
     * @return 0 on success -1 otherwise
     */
    public static int changeDir(String dirName) throws NativeException
    {
        File dir = new File( dirName );

        // Relative names resolve against the simulated cwd, not the JVM's starting directory.
        if (!dir.isAbsolute()) {
            dir = new File( cwd, dirName );
        }

        // Only existence is checked, so cwd can be set to any existing path.
        if (dir.exists()) {
            cwd = dir;
            return 0;
        }

        return -1;
    }


    /**
     * Create a symbolic link at the specified location.
     *
     * @param source - target file location
     * @param dest - link name
     * @return 0 meaning success; otherwise failure.
     *
     */
    public static int createLinkFunction(String source, String dest)
    {
        if (( source != null ) && ( source.isEmpty() == false ) && ( dest != null )
               && ( dest.isEmpty() == false )) {
            try {
                return cmdMgr.exec( "symlink", source, dest );
            }
            catch (NativeException ne) {
                _logger.finer( "Could not create symbolic link: " + ne.getMessage() );
            }
        }

        return -1;
    }

    /**
     * The touch command is used to set new timestamp to the specified file.
     *
     * @param filename - specified file whose timestamp need to set to current time
     * @return status
     *             0 - Success
     *            -1 - Failure
     */
    public static int touchFileFunction(String filename)
    {
        if (( filename != null ) && ( filename.isEmpty() == false )) {
            File file = new File( filename );
            // Only updates the timestamp of an existing file; a missing file is not created and
            // gives -1.
            return file.setLastModified( new java.util.Date().getTime() ) ? 0 : -1;
        }

        return -1;
    }

    /**
     * Function executes the 'make' utility through the shell
     * @param command the command(s) to be executed
     * @param logFile file receiving the output, or null/empty for the console
     * @return 0 meaning success; -1 meaning failure.
     */
    public static int executeMakeFile(String command,  String logFile)
    {
        try {
            OutputStream out = System.out;
            OutputStream err = System.err;
    
            if (( logFile != null ) && ( logFile.isEmpty() == false )) {
                // Output and error share one stream, so both go into the same log file.
                out = err = new FileOutputStream( logFile );
            }
    
            return ( cmdMgr.exec( "shell", cwd, out, err, command ) == 0 ) ? 0 : -1;
        }
        catch (IOException ioe) {
            _logger.finer( "Cannot create logfile: " + ioe.getMessage() );
        }
        catch (NativeException ne) {
            _logger.finer( "Cannot exec command: " + ne.getMessage() );
        }

        return -1;
    }

    /**
     * Delete symbolic link.
     *
     * @param linkPath - symbolic link name
     *
     * @return 0 meaning success; -1 meaning failure.
     *
     */
    public static int deleteLink(String linkPath)
    {
        if (( linkPath != null ) && ( linkPath.isEmpty() == false )) {
            File link = new File( linkPath );
            // File.delete removes the link itself, not the file it points to.
            return link.delete() ? 0 : -1;
        }

        return -1;
    }

    /**
     * Check if a symbolic link exists
     * @param linkPath symbolic link path
     * @return true if the symbolic link exists
     * @throws NativeException if the path is empty or the link cannot be read
     */
    public static boolean linkExists(String linkPath) throws NativeException
    {
        if (( linkPath != null ) && ( linkPath.isEmpty() == false )) {
            try {
                // A non-zero exit from readlink is raised as an exception, so this method either
                // returns true or throws.
                if (cmdMgr.exec( "readlink", linkPath ) != 0) {
                    throw new NativeException( "S_LINK_SYSTEM_EINVAL" );
                }

                return true;
            }
            catch (NativeException ne) {
                _logger.finer( "Could not read link: " + ne.getMessage() );
                throw ne;
            }
        }

        throw new NativeException( "empty path" );
    }

    /**
     * Check if a link exists and is valid
     * @param linkPath path to the symbolic link
     * @return true if the symbolic link exists and is valid, false otherwise
     */
    public static boolean validLinkExists(String linkPath)
    {
        if (( linkPath != null ) && ( linkPath.isEmpty() == false )) {
            File link = new File( linkPath );
            // File.exists follows the link, so a link whose target is missing gives false.
            return link.exists();
        }

        return false;
    }

    /**
     * get the groups which the User belongs to.
     * @return list of groups the user belongs to or ErrorException
     */
    public static String[] getUnixGroups()
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cmdMgr.exec( "user.groups", bos );
            // Group names are split on single spaces. On failure the result is the one-element
            // array {"ErrorException"}, not null.
            return bos.toString().trim().split( " " );
        }
        catch (NativeException ne) {
            _logger.finer( ne.getMessage() );
            return new String[] { "ErrorException" };
        }

    }

    /**
     * Get user group for input user
     * @param user
     * @return
     */
    public static String ssgetCurrentGroupOfUserux(String user)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cmdMgr.exec( "user.group", bos, user );
            return bos.toString().trim();
        }
        catch (NativeException ne) {
            // Failure is reported as the string "ErrorException", which callers must check for.
            return "ErrorException";
        }
    }

    public static int ssgetUidux()
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cmdMgr.exec( "getuid", bos );
            return Integer.parseInt( bos.toString().trim() );
        }
        catch (NumberFormatException nfe) {
            // Returns -1 when the command fails or prints a non-integer.
            return -1;
        }
        catch (NativeException ne) {
            return -1;
        }
    }

    public static String ssgetUidNameux()
    {
        return System.getProperty( "user.name" );
    }

    public static String ssgetCurrentActiveUserGroupux(String user)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cmdMgr.exec( "getgrgid", bos );
            return bos.toString().trim();
        }
        catch (NativeException ne) {
            return "ErrorException";
        }
    }


    /**
     * Get total physical memory size in MB
     * @return
     */
    public static long ssGetTotalPhysicalMemoryux()
    {
        long mem = 0;
        if (cmdMgr.hasCommand( "phys.mem" )) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                cmdMgr.exec( "phys.mem", bos );
                // The command output is divided by 1024 to give MB: 16777216 becomes 16384. The
                // result stays 0 when the command is absent, fails or prints a non-number.
                mem = Long.parseLong( bos.toString().trim() ) / 1024;
            }
            catch (NativeException ne) {
                _logger.finer( "Cannot get physical memory size: " + ne.getMessage() );
            }
            catch (NumberFormatException nfe) {
                _logger.finer( "Physical memory command returned invalid value: "
                        + bos.toString().trim() + "; " + nfe.getMessage() );
            }
        }

        _logger.finer( "Total Physical Memory=" + mem );
        return mem;
    }

    /**
     * Get available physical memory size in MB
     * @return
     */
    public static long ssGetAvailablePhysicalMemoryux()
    {
        long mem = 0;
        if (cmdMgr.hasCommand( "avail.mem" )) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                cmdMgr.exec( "avail.mem", bos );
                // The same KB to MB conversion as in ssGetTotalPhysicalMemoryux, with 0 as the
                // fallback.
                mem = Long.parseLong( bos.toString().trim() ) / 1024;
            }
            catch (NativeException ne) {
                _logger.finer( "Cannot get available memory size: " + ne.getMessage() );
            }
            catch (NumberFormatException nfe) {
                _logger.finer( "Available memory command returned invalid value: "
                        + bos.toString().trim()  + "; " + nfe.getMessage() );
            }
        }

        _logger.finer( "Total Available Memory=" + mem );
        return mem;
    }

    /**
     * Get CPU speed in MHz
     * @return
     */
    public static long ssGetCPUSpeedux()
    {
        double speed = 0;
        if (cmdMgr.hasCommand( "cpu.speed" )) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                cmdMgr.exec( "cpu.speed", bos );
                speed = Double.parseDouble( bos.toString().trim() );
                switch (PlatformHelper.getCurrentPlatform()) {
                // Convert GHz to MHz
                case 197 :
                case 278 :
                case 293 :
                case 522 :
                case 559 :
                    // Multiplies by 1024, not 1000: an output of 2.4 becomes 2457.6, returned as
                    // 2457.
                    speed *= 1024;
                    break;
                case 209 :
                case 211 :
                    speed = 0; // no usable value on these platforms
                    break;
                // Convert Hz to MHz
                case 212 :
                case 525 :
                case 610 :
                    // Divides by 1024 twice: 2400000000 becomes about 2288.8, returned as 2288.
                    speed = speed / 1024 / 1024;
                    break;
                }
            }
            catch (NativeException e) {
                _logger.finer( "Cannot get CPU speed: " + e.getMessage() );
            }
            catch (NumberFormatException e) {
                _logger.finer( "CPU speed command returned invalid value: " + bos.toString() );
            }

        }

        _logger.finer( "CPU speed=" + speed );
        // The cast truncates any fraction. Platforms not listed in the switch return the command
        // value unchanged.
        return (long) speed;
    }

    /**
     * Get swap space in MB
     * @return
     */
    public static long ssGetSwapSpaceux()
    {
        long swap = 0;
        if (cmdMgr.hasCommand( "swap.space" )) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                cmdMgr.exec( "swap.space", bos );
                swap = Long.parseLong( bos.toString().trim() );
                switch (PlatformHelper.getCurrentPlatform()) {
                // These platforms report the value in KB
                case 23 :
                case 46 :
                case 173 :
                case 209 :
                case 211 :
                case 226 :
                case 267 :
                case 453 :
                case 525 :
                case 541 :
                    // Only the listed platforms are divided by 1024, for example 2097152 to 2048.
                    // All others are returned unchanged.
                    swap = swap / 1024;
                    break;
                }
            }
            catch (NativeException e) {
                _logger.finer( "Cannot get swap space: " + e.getMessage() );
            }
            catch (NumberFormatException e) {
                _logger.finer( "Swap space command returned invalid value: " + bos.toString() );
            }

        }

        _logger.finer( "Swap space (MB)=" + swap );
        return swap;
    }

    /**
     * Helper method to prepare an absolute filename
     * @param sLibPath
     * @param sFileName
     * @return
     */
    private static String prepareAbsolutePath(String sLibPath, String sFileName)
    {
        // The path is made absolute; a relative sLibPath resolves against the JVM's directory, not
        // cwd.
        return new File( sLibPath, sFileName ).getAbsolutePath();
    }

    // Helper to calculate absolute path of libPath
    private static String calculateLibraryLocation()
    {
        String sLibPath = null;

        // TODO: Make OUI_INSTALL_LOC a Constant
        String ouiLoc = System.getProperty( "oracle.installer.oui_loc" );
        // Gives <oui_loc>/lib/<platform directory>, or null when the property is unset or blank.
        if (!Util.isNullOrBlank( ouiLoc, true )) {

            File f = new File( ouiLoc, "lib" );
            sLibPath = new File( f, PlatformHelper.getCurrentPlatformDirectoryName() ).getPath();
        }

        return sLibPath;
    }
}
