/*
 * Performs file and directory work on a remote host through a RemoteConnectionHandler: pushing a
 * local file, creating directories, changing mode and owner, unzipping a patch with a Perl script,
 * and asking a Perl script for a home's owner. One shared instance comes from getInstance. The
 * push, mkdir, chmod, chown and unzip calls each delegate to a private worker and hold the
 * instance lock only while setSharedLocation(true) is in effect, so work on a shared location runs
 * one call at a time across threads. Commands run as another user are prefixed with sudo -S -u and
 * get the password on standard input through execute. Every argument is wrapped by shellQuote.
 * writeContentToFile works on a local file instead and is always synchronized.
 */
package com.oracle.glcm.patch.auto.db.integration.controller;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

public class RemoteContentTransferHandler {
    
    /**
     * Only DELETE_ON_EXIT has an effect in this class: after a push or mkdir it hands the path to
     * handler.deleteOnClose. NONE and DELETE_ON_SUCCESS cause no deletion here.
     */
    public enum DeleteStatus { 
        NONE, // No delete of the target  on the remote host
        DELETE_ON_EXIT, // Delete remote host target when connection exits 
        DELETE_ON_SUCCESS; // Delete remote host target when local host processing is complete
    }
    
    /*
     * conduit primarily used to transfer file to remote system
     * 
     */
    private final Logger _logger = Logger.getLogger(RemoteContentTransferHandler.class.getName());
    /**
     * Read on every call to choose locked or unlocked execution, so changing it only affects calls
     * that start afterwards.
     */
    private boolean isSharedLocation = false;
    
    private RemoteContentTransferHandler(){}
    
    private static class Loader {
        /**
         * Holder idiom: the JVM creates this instance once, on the first getInstance call, and
         * class initialization finishes the creation before any thread can see it.
         */
        static RemoteContentTransferHandler _handler = new RemoteContentTransferHandler();
    }
    
    public static RemoteContentTransferHandler getInstance(){
        return Loader._handler;
    }
    
    /*
     * To transfer the file to the remote host
     */
    public void transferFileToRemoteHost(String location, File contentFile, 
	RemoteConnectionHandler handler, DeleteStatus deleteStatus) throws RemoteConnectionException {
        // The lock is the singleton itself, the same monitor writeContentToFile uses, so in shared
        // mode remote calls also wait for local writes.
        if (isSharedLocation()){
            synchronized (this) {
                transfer(location, contentFile, handler, deleteStatus);
            }
        }else {
            transfer(location, contentFile, handler, deleteStatus);
        }
    }

    private void transfer(String location, File contentFile,
	RemoteConnectionHandler handler, DeleteStatus deleteStatus)
	throws RemoteConnectionException {
	// Two cases push the file. A missing location is pushed and later deleted as a whole on exit.
	// An existing directory that lacks the file is pushed, and only location/name is deleted.
	// Example: /stage exists and a.zip is absent there, so a.zip is put and /stage/a.zip is
	// registered. A null handler does nothing.
	boolean isTransferRequired = false;
	String locationToDelete = null;
	if (handler != null) {
	    if (!handler.exists(location)) {
		isTransferRequired = true;
		locationToDelete = location;
	    }else if (!ifFileExists(location, contentFile, handler)){
		isTransferRequired = true;
		// Built with the local File.separator and getAbsolutePath, so a relative location would
		// resolve against this process's working directory.
		locationToDelete = new File (location + File.separator + contentFile.getName()).getAbsolutePath();
	    }
	    if (isTransferRequired) {
		if (_logger.isLoggable(Level.INFO)) {
		    _logger.info("Pushing file " + contentFile.getName()
			    + " to location " + location
			    + " on remote host " + handler.getHost());
		}
		handler.put(location, contentFile);
		if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
		    handler.deleteOnClose(locationToDelete);
		}
	    }
	}
    }
    
    /*
     * To create directory on remote host 
     */
    public void mkDirOnRemoteHost(String location, RemoteConnectionHandler handler,DeleteStatus deleteStatus) throws RemoteConnectionException{
        if (isSharedLocation()){
            synchronized (this) {
                mkDirOnRemote(location, handler, deleteStatus);
            }
        }else {
            mkDirOnRemote(location, handler, deleteStatus);
        }
    }   

    private void mkDirOnRemote(String location,
	RemoteConnectionHandler handler, DeleteStatus deleteStatus)
	throws RemoteConnectionException {
	// A directory that already exists is left alone and is not registered for deletion, even with
	// DELETE_ON_EXIT, so pre-existing paths survive the connection.
	if (handler != null && !handler.exists(location)) {
	    if (_logger.isLoggable(Level.INFO)) {
		_logger.info("Creating directory " + location
			+ " on remote host " + handler.getHost());
	    }
	    handler.mkdir(location);
	    if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
		handler.deleteOnClose(location);
	    }
	}
    }
    
     /*
     * To create directory on remote host as a different user
     */
    public void mkDirOnRemoteHost(String location, RemoteConnectionHandler handler,DeleteStatus deleteStatus, String owner, Credential credential) throws RemoteConnectionException{
        if (isSharedLocation()){
            synchronized (this) {
                mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, credential);
            }
        }else{
            mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, credential);
        }                
    }

    private void mkDirOnRemoteAsDifferentUser(String location,
	    RemoteConnectionHandler handler, DeleteStatus deleteStatus,
	    String owner, Credential credential)
	    throws RemoteConnectionException {
	if (handler != null && !handler.exists(location)) {
	    if (_logger.isLoggable(Level.INFO)) {
		_logger.info("Creating directory " + location
			+ " on remote host " + handler.getHost());
	    }
	    // Any OPatchAutoException from reading the password turns into null; that only matters
	    // when the sudo branch is taken.
	    String password = null;
	    try {
		password = new String(credential.getPassword());
	    } catch (OPatchAutoException e) {
		password = null;
	    }
	    // A host without an account is reached as the current user (user equivalence).
	    final String executor = handler.getHost().getUsername() != null
		    ? handler.getHost().getUsername() : System.getProperty("user.name");
	    String cmd = "";
	    // Run directly when the connected user is the owner; otherwise feed the password to sudo
	    // -S on its standard input as the owner.
	    if (executor.equalsIgnoreCase(owner)) {
		cmd = " mkdir -p " + shellQuote(location); // don't use handler.mkdir()
	    } else {
		// A password that cannot be read stops the call.
		if (password == null) {
		    throw new RemoteConnectionException("Unable to read the password of " + owner);
		}
		cmd = "sudo -S -u "
			+ shellQuote(owner) + " mkdir -p " + shellQuote(location);
	    }
	    // The password is passed only for the sudo form, so a direct mkdir gets no standard input.
	    execute(cmd, executor.equalsIgnoreCase(owner) ? null : password, handler);
	    if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
		handler.deleteOnClose(location);
	    }
	}
    }
    
    public void chmod(String location, int mode,
	    RemoteConnectionHandler handler, String owner,
	    Credential credential) throws RemoteConnectionException {
	// The password is read before the lock is taken. Unlike the mkdir path, chmodAsOwner always
	// goes through sudo as owner, even when the connected user is the owner.
	String password = null;
	try {
	    password = new String(credential.getPassword());
	} catch (OPatchAutoException e) {
	    password = null;
	}
	if (isSharedLocation()) {
	    synchronized (this) {
		chmodAsOwner(location, mode, handler, owner, password);
	    }
	} else {
	    chmodAsOwner(location, mode, handler, owner, password);
	}
    }

    private void chmodAsOwner(String location, int mode,
	RemoteConnectionHandler handler, String owner, String password)
	throws RemoteConnectionException {
	if (handler != null && handler.exists(location)) {
	    if (_logger.isLoggable(Level.INFO)) {
		_logger.info("Changing permission of " + location
			+ " on remote host " + handler.getHost());
	    }
	    // mode is printed as a decimal int, so callers pass the octal digits as they should
	    // appear: 755 yields chmod 755, while a Java literal 0755 equals 493 and would print chmod
	    // 493.
	    String command = "sudo -S -u "
		    + shellQuote(owner) + " chmod " + mode + " " + shellQuote(location);
	    execute(command, String.valueOf(password), handler);
	    _logger.info("Changing permission completed.");
	}
    }
    
    /**
     * Unlike the credential overload, this one changes the mode through handler.chmod as the
     * connected user, with no sudo.
     */
    public void chmod(String location, int mode,RemoteConnectionHandler handler) throws RemoteConnectionException {
        if (isSharedLocation()){
            synchronized (this) {
                chmodOnLocation(location, mode, handler);
            }
        }else{
            chmodOnLocation(location, mode, handler);
        }                
    }

    private void chmodOnLocation(String location, int mode,
	    RemoteConnectionHandler handler) throws RemoteConnectionException {
	if (handler != null && handler.exists(location)) {
	    if (_logger.isLoggable(Level.INFO)) {
		_logger.info("Changing permission of " + location
			+ " on remote host " + handler.getHost());
	    }
	    handler.chmod(location, mode);
	    _logger.info("Changing permission completed.");
	}
    }

    public void chown(String location, String home,
	    RemoteConnectionHandler handler, String owner,
	    Credential credential) throws RemoteConnectionException {
	String password = null;
	try {
	    password = new String(credential.getPassword());
	} catch (OPatchAutoException e) {
	    password = null;
	}
	if (isSharedLocation()) {
	    synchronized (this) {
		chownAsOwner(location, home, handler, owner, password);
	    }
	} else {
	    chownAsOwner(location, home, handler, owner, password);
	}
    }

    private void chownAsOwner(String location, String home,
	RemoteConnectionHandler handler, String owner, String password)
	throws RemoteConnectionException {
	if (handler != null && handler.exists(location)) {
	    if (_logger.isLoggable(Level.INFO)) {
		_logger.info("Changing owner of " + location
			+ " on remote host " + handler.getHost());
	    }
	    // The owner and group come from home/oraInst.loc, given as a local File, and from
	    // OiixEnvironmentOps, not through the handler. With owner osuser, home owner dbuser and
	    // group dbgroup, the command is sudo -S -u 'osuser' chown -R 'dbuser:dbgroup'
	    // '<location>', with output sent to /dev/null.
	    final String homeOwner = FileUtility.checkFileOwner(new File(home,
		    "oraInst.loc"));
	    final String group = OiixEnvironmentOps
		    .ssgetCurrentGroupOfUserux(homeOwner);
	    final String command = "sudo -S -u "
		    + shellQuote(owner) + " chown -R " + shellQuote(homeOwner + ":" + group) + " "
		    + shellQuote(location) + "  > /dev/null";
	    execute(command, String.valueOf(password), handler);
	    _logger.info("Changing Owner completed.");
	}
    }
    
    /**
     * The output is discarded, and I/O failures are only logged, so a failed remote command does
     * not raise an error here. The password, when not null, goes to the command's standard input
     * (for sudo -S), not into the command text.
     */
    private void execute(String command, String password, RemoteConnectionHandler handler) throws 
    RemoteConnectionException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
            _logger.info("Executing command through handler: " + maskPassword(command));
            // The stream holds the password plus a newline in UTF-8, which is the single line sudo
            // -S reads; the collected output is closed without being read.
            handler.exec(command, outputStream, null, password == null ? null
                    : new ByteArrayInputStream((password + "\n").getBytes(StandardCharsets.UTF_8)));
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            _logger.warning("IOException: " + e.getMessage());
        }
    }

    // Hides a password echoed into sudo, should a command carry one, so that it does not reach the
    // log; the commands built here hand the password to sudo on standard input instead
    private String maskPassword(String command) {
        String prefix = "echo '";
        int start = command.indexOf(prefix);
        if (start < 0) {
            return command;
        }
        int pos = start + prefix.length();
        int end = -1;
        // Treats the escape '\'' as one unit of four characters and stops at the first lone quote.
        // Example: echo 'a'\''b' | sudo -S -u 'x' ls becomes echo '****' | sudo -S -u 'x' ls. With
        // no closing quote, or no sudo pipe right after it, the command is returned unchanged.
        while (pos < command.length()) {
            if (command.startsWith("'\\''", pos)) {
                pos += 4;
            } else if (command.charAt(pos) == '\'') {
                end = pos;
                break;
            } else {
                pos++;
            }
        }
        if (end < 0 || !command.startsWith("' | sudo -S -u ", end)) {
            return command;
        }
        return command.substring(0, start + prefix.length()) + "****" + command.substring(end);
    }

    // Wraps a value in single quotes so the remote shell takes it as one literal word
    private String shellQuote(String value) {
        // Each embedded quote closes the string, adds an escaped quote and reopens it, so a'b
        // becomes 'a'\''b'. A null value becomes the quoted word 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    public void unzipPatchOnRemote(RemoteConnectionHandler handler, String oracleHomePath, String patchZipLocation, 
            String sourceZipLocation, String perlLibPath) throws RemoteConnectionException{
        if (isSharedLocation()){
            synchronized(this){
                // Empty sudo prefix and null password, so the unzip runs as the connected user
                // with no standard input.
                unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, "", null, perlLibPath);
            }
        }else {
            unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, "", null, perlLibPath);
        }
    }
    
    public void unzipPatchOnRemote(RemoteConnectionHandler handler, String oracleHomePath, String patchZipLocation, 
            String sourceZipLocation, String owner, Credential credential, String perlLibPath) throws RemoteConnectionException{
        String password = null;
        try {
            password = new String(credential.getPassword());
        } catch (OPatchAutoException e) {
            password = null;
        }
        // The password is required before any remote work or locking, because this form always
        // runs the unzip under sudo -S.
        if (password == null) {
            throw new RemoteConnectionException("Unable to read the password of " + owner);
        }
        String sudoCommand = "sudo -S -u " + shellQuote(owner) + " ";
        if (isSharedLocation()){
            synchronized(this){
                unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, sudoCommand, password, perlLibPath);
            }
        }else{
            unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, sudoCommand, password, perlLibPath);
        }
    }

    private void unZipPatch(RemoteConnectionHandler handler, String oracleHomePath,
            String patchZipLocation, String sourceZipLocation, String sudoCommand, String password,
            String perlLibPathStr) throws RemoteConnectionException {
        // A missing patch zip is an error, while an existing sourceZipLocation counts as already
        // unzipped and nothing runs. The unzip target is the parent of sourceZipLocation, so for
        // /stage/p1 the zip is extracted into /stage.
        if (handler != null) {
            if (!handler.exists(patchZipLocation)) {
                throw new RemoteConnectionException("Unable to find the patch zip file " + patchZipLocation);
            }            
            if (!handler.exists(sourceZipLocation)){
                String command = sudoCommand + getRemoteCommand(oracleHomePath, patchZipLocation, new File(sourceZipLocation).getParent(), perlLibPathStr);                
                _logger.info("Unzipping patch at host " + handler.getHost().getHost() + ", location " + sourceZipLocation);
                execute(command, password, handler);
                _logger.info("Unzipping completed.");
            }            
        }
    }
    
    private String getRemoteCommand(String oracleHomePath, String patchZipLocation, String sourceZipLocation, String perlLibPathStr){
        // Perl is taken from perlLibPathStr when given and from the Oracle home otherwise,
        // producing '<home>/perl/bin/perl' '<home>/OPatch/auto/database/bin/ZipUnzip.pl' unzip
        // '<zip>' '<dest>'.
        if (perlLibPathStr == null){
            perlLibPathStr = oracleHomePath;
        }
        String perlPath = perlLibPathStr + File.separator + "perl" + File.separator + "bin" 
                + File.separator + "perl";
        String scriptPath = oracleHomePath + File.separator + "OPatch" + File.separator + "auto" + File.separator
                + "database" + File.separator + "bin" + File.separator + "ZipUnzip.pl";
        String command = shellQuote(perlPath) + " " + shellQuote(scriptPath) + " unzip " + createArgumentsForRemoteScript(patchZipLocation, sourceZipLocation);
        return command;
    }
    
    private String createArgumentsForRemoteScript(String patchZipLocation, String sourceZipLocation){
        StringBuilder sb = new StringBuilder();
        sb.append(shellQuote(patchZipLocation));
        sb.append(" ");
        sb.append(shellQuote(sourceZipLocation));
        return sb.toString();
    }
    
    /**
     * Works on a local file and is always synchronized on the singleton, whatever isSharedLocation
     * says. An unchanged file returns early and is not registered with deleteOnExit by this call;
     * otherwise the file is replaced and scheduled for removal when the JVM exits. An IOException
     * is only logged.
     */
    public synchronized void writeContentToFile(String content, File f) {
        try {
            if (f.exists()) {
                if (isSameContent(content, f)) {
                    return;
                }
            }
            if (f.exists()) {
                f.delete(); // delete if the content of the file is different from one we want write
            }
            f.createNewFile();
            f.deleteOnExit();
            BufferedWriter output = new BufferedWriter(new FileWriter(f));
            output.write(content);
            output.close();
        } catch (IOException e) {
            _logger.info("IOException: " + e.getMessage());
        }
    }
        
    /**
     * Compares content with the file's first line after trimming surrounding whitespace: content
     * abc matches a file whose first line is abc followed by spaces, and an empty file never
     * matches.
     */
    private boolean isSameContent(String content, File f) throws IOException{
        boolean isSame = false;
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String tempContent = reader.readLine();
        if (tempContent != null && content.equals(tempContent.trim())) {
            isSame = true;
        }
        reader.close();       
        return isSame;
    }

    public boolean isSharedLocation() {
        return isSharedLocation;
    }

    public void setSharedLocation(boolean isSharedLocation) {
        this.isSharedLocation = isSharedLocation;
    }
    
     /**
      * Returns false only when contentFile is a local regular file, location is a remote directory
      * and location/name is missing. Every other combination counts as present, so nothing is
      * pushed.
      */
     private boolean ifFileExists(String location, File contentFile, RemoteConnectionHandler handler) 
            throws RemoteConnectionException {
        boolean isExist = true;
        if (contentFile.isFile() && handler.isDirectory(location)){
            if (!handler.exists(location + File.separator + contentFile.getName())){
                isExist = false;
            }                   
        }
        return isExist;
    } 
     
     public String findRemoteHomeOwner(String oracleHomePath, String filePath, RemoteConnectionHandler handler) throws RemoteConnectionException {
         // The constants are appended right after the closing quote of the home path, and the
         // shell joins the two into one word, so each constant is read by the shell unquoted.
         String perlPath = shellQuote(oracleHomePath + File.separator + "perl" + File.separator + "bin" + File.separator + "perl")
     			+ " -I " + shellQuote(oracleHomePath + File.separator) + DBCommonPatchingConstants.OPATCHAUTO_DB_BIN_MODULE + " ";
         String cmdToExecute = perlPath + shellQuote(oracleHomePath) + DBCommonPatchingConstants.OPATCHAUTO_DB_IDENTIFY_OWNER_SCRIPT + " -filepath " + shellQuote(filePath);

         ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
         // Runs without the shared-location lock and returns the raw standard output, converted
         // with the platform default charset and including any trailing newline.
         handler.exec(cmdToExecute, outputStream);
         return outputStream.toString();
     }
}
