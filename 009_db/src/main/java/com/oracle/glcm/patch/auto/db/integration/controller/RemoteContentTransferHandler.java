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

/**
 * RemoteContentTransferHandler to transfer content to remote host.
 */
public class RemoteContentTransferHandler {

    /**
     * The Enum DeleteStatus.
     * NONE : Do not delete content at remote host
     * DELETE_ON_EXIT: Delete content at remote host when the remote connection is closed
     * DELETE_ON_SUCCESS : Delete content at remote host once the consumer has finished using the content
     */
    public static enum DeleteStatus {
        
        /** The none. */
        NONE,
        
        /** The delete on exit. */
        DELETE_ON_EXIT,
        
        /** The delete on success. */
        DELETE_ON_SUCCESS
    };

    /** The logger. */
    private final Logger _logger = Logger.getLogger(RemoteContentTransferHandler.class.getName());


    /** The is shared location. */
    private boolean isSharedLocation = false;

    /**
     * Instantiates a new remote content transfer handler.
     */
    private RemoteContentTransferHandler() {

    }

    /**
     * The Class Loader.
     */
    private static class Loader {

        /** The Constant _handler. */
        static RemoteContentTransferHandler _handler = new RemoteContentTransferHandler();

    }

    /**
     * Gets the single instance of RemoteContentTransferHandler.
     *
     * @return single instance of RemoteContentTransferHandler
     */
    public static RemoteContentTransferHandler getInstance() {
        // The instance is created when Loader is first touched, which the JVM does lazily and
        // thread-safely on the first getInstance call.
        return Loader._handler;
    }



    /**
     * This method is entrance for transferring contenst to remote host.
     * 
     * @param location - Location on remote host.
     * @param contentFile - Content which needs to be pushed to remote host
     * @param handler - RemoteConnectionHandler to remote host
     * @param deleteStatus - Deletion status to delete content when the remote connection is closed.
     * @throws RemoteConnectionException the remote connection exception
     */
    public void transferFileToRemoteHost(String location, File contentFile,
            RemoteConnectionHandler handler, DeleteStatus deleteStatus) throws RemoteConnectionException {
        
        //We need to handle sequence, if destination location is shared location.
        
        if (isSharedLocation()) {
            // Transfers are serialised on this single instance only when the destination is
            // shared, so two pushes to the same mount cannot both find the target missing and
            // write it at once.
            synchronized (this) {
                transfer(location, contentFile, handler, deleteStatus);
            }
        } else {
            transfer(location, contentFile, handler, deleteStatus);
        }
    }
    
    /**
     * Common method which controls file transfer to remote host.
     *
     * @param location the location
     * @param contentFile the content file
     * @param handler the handler
     * @param deleteStatus the delete status
     * @throws RemoteConnectionException the remote connection exception
     */
    private void transfer(String location, File contentFile, RemoteConnectionHandler handler,
            DeleteStatus deleteStatus) throws RemoteConnectionException {
        boolean isTransferRequired = false;
        String locationToDelete = null;
        // With a null handler every step is skipped and nothing is transferred.
        if (handler != null) {
            if (!handler.exists(location)) {
                isTransferRequired = true;
                // The whole location is missing and will be created by put, so the whole location
                // is what gets deleted on close.
                locationToDelete = location;
            } else if (!ifFileExists(location, contentFile, handler)) {
                isTransferRequired = true;
                // The location directory already exists, so only the pushed file is registered for
                // deletion on close, never the directory itself.
                locationToDelete = new File(location + File.separator + contentFile.getName()).getAbsolutePath();
            }
            if (isTransferRequired) {
                if (_logger.isLoggable(Level.INFO)) {
                    _logger.info("Pushing file " + contentFile.getName() + " to location " + location
                            + " on remote host " + handler.getHost());
                }
                handler.put(location, contentFile);
                // Only DELETE_ON_EXIT schedules cleanup here; NONE and DELETE_ON_SUCCESS leave the
                // content in place.
                if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
                    handler.deleteOnClose(locationToDelete);
                }
            }
        }
    }
    
    /**
     * This method is entrance for creating a directory on remote host.
     * 
     * @param location - Directory path to be created on remote host.
     * @param handler - RemoteConnectionHandler to remote host
     * @param deleteStatus - Deletion status tells to delete created directory at remote host when the remote connection is closed.
     * @throws RemoteConnectionException the remote connection exception
     */
    public void mkDirOnRemoteHost(String location, RemoteConnectionHandler handler,
            DeleteStatus deleteStatus) throws RemoteConnectionException {
        
        if(isSharedLocation()){
            synchronized (this) {
                mkDirOnRemote(location, handler, deleteStatus);
            }
        } else {
            mkDirOnRemote(location, handler, deleteStatus);
        }
    }

    private void mkDirOnRemote  (String location, RemoteConnectionHandler handler,
            DeleteStatus deleteStatus) throws RemoteConnectionException {
        // The directory is created, and possibly scheduled for deletion, only when it did not
        // exist, so a directory that was already there is never removed on close.
        if (handler != null && !handler.exists(location)) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Creating directory " + location + " on remote host " + handler.getHost());
            }
            handler.mkdir(location);
            if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
                handler.deleteOnClose(location);
            }
        }

    }

    public void mkDirOnRemoteHost(String location, RemoteConnectionHandler handler, DeleteStatus deleteStatus,
            String owner, Credential credential) throws RemoteConnectionException {

        if(isSharedLocation()){
            synchronized (this) {
                mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, credential);
            }
        } else {
            mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, credential);
        }
    }

    private void mkDirOnRemoteAsDifferentUser(String location, RemoteConnectionHandler handler,
            DeleteStatus deleteStatus, String owner, Credential credential) throws RemoteConnectionException {

        // As with the plain variant, an existing location is left untouched and is never scheduled
        // for deletion.
        if (handler != null && !handler.exists(location)) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Creating directory " + location + " on remote host " + handler.getHost());
            }

            String password = null;
            try {
                // A failing credential lookup leaves the password null; it is only needed when sudo
                // is used.
                password = new String(credential.getPassword());
            } catch (OPatchAutoException e) {
                password = null;
            }
            String executor = handler.getHost().getUsername();
            String cmd = "";
            // The user names are compared ignoring case; a match skips sudo and runs mkdir -p
            // directly as the connecting user.
            if (executor.equalsIgnoreCase(owner)) {
                cmd = " mkdir -p " + shellQuote(location);
            } else {
                // When the connecting user is not the owner, the password is fed to sudo -S on its
                // standard input, so mkdir runs as the owner and the directory belongs to that
                // user.
                if (password == null) {
                    throw new RemoteConnectionException("Unable to read the password of " + owner);
                }
                cmd = "sudo -S -u " + shellQuote(owner) + " mkdir -p "
                        + shellQuote(location);
            }
            execute(cmd, executor.equalsIgnoreCase(owner) ? null : password, handler);
            if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
                handler.deleteOnClose(location);
            }
        }

    }

    public void chmod(String location, int mode, RemoteConnectionHandler handler, String owner, Credential credential)
            throws RemoteConnectionException {

        // The password is read before any lock is taken; the sudo chmod runs as the owner.
        String password = null;
        try {
            password = new String(credential.getPassword());
        } catch (OPatchAutoException e) {
            password = null;
        }

        if(isSharedLocation()){
            synchronized (this) {
                chmodAsOwner(location, mode, handler, owner, password);
            }
        } else {
            chmodAsOwner(location, mode, handler, owner, password);
        }
    }

    private void chmodAsOwner(String location, int mode, RemoteConnectionHandler handler, String owner, String password) throws RemoteConnectionException {
        
        if (handler != null && handler.exists(location)) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Changing permission of " + location + " on remote host " + handler.getHost());
            }
            // The mode is written in decimal as given, and chmod reads its digits as octal, so
            // pass 755 to get rwxr-xr-x.
            String command = "sudo -S -u " + shellQuote(owner) + " chmod " + mode
                    + " " + shellQuote(location);
            execute(command, String.valueOf(password), handler);
            _logger.info("Changing permission completed.");
        }
    }
 
    public void chmod(String location, int mode, RemoteConnectionHandler handler )
            throws RemoteConnectionException {
       
        if(isSharedLocation()){
            synchronized (this) {
                chmodOnLocation(location, mode, handler);
            }
        } else {
            chmodOnLocation(location, mode, handler);
        }
    }    
        
    private void chmodOnLocation(String location, int mode, RemoteConnectionHandler handler) throws RemoteConnectionException {
        if (handler != null && handler.exists(location)) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Changing permission of " + location + " on remote host " + handler.getHost());
            }
            // This variant changes mode through the handler as the connecting user, without sudo.
            handler.chmod(location, mode);
            _logger.info("Changing permission completed.");
        }
    }

    public void chown(String location, String home, RemoteConnectionHandler handler, String owner,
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

    private void chownAsOwner(String location, String home, RemoteConnectionHandler handler, String owner,
            String password) throws RemoteConnectionException {
        if (handler != null && handler.exists(location)) {
            if (_logger.isLoggable(Level.INFO)) {
                _logger.info("Changing owner of " + location + " on remote host " + handler.getHost());
            }
            // The new owner is taken from whoever owns oraInst.loc under the home, and the group
            // from that user's current group, so the location ends up matching the home owner.
            String homeOwner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
            String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(homeOwner);

            String command = "sudo -S -u " + shellQuote(owner) + " chown -R "
                    + shellQuote(homeOwner + ":" + group) + " " + shellQuote(location) + "  > /dev/null";
            execute(command, String.valueOf(password), handler);
            _logger.info("Changing Owner completed.");
        }
    }

	/**
	 * Runs the command through the handler and discards its output; an IOException is only logged,
	 * so callers carry on as if the command had run. The password, when not null, goes to the
	 * command's standard input (for sudo -S), not into the command text.
	 */
	private void execute(String command, String password, RemoteConnectionHandler handler) throws RemoteConnectionException {
		try {
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			
			// Mask the sudo password before logging the command
			_logger.info("Executing command through handler: "+ command.replaceAll("echo '.*?' \\|", "echo '****' |"));
			// The log line before this one masks only the first quoted text after echo, where a
			// sudo password echoed in a command would sit; the commands built here carry none.
			handler.exec(command, outputStream, null, password == null ? null
					: new ByteArrayInputStream((password + "\n").getBytes(StandardCharsets.UTF_8)));
			
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			_logger.warning("IOException: " + e.getMessage());
		}
	}

    private static String shellQuote(String value) {
        // Wraps the value in single quotes so the remote shell takes it as one literal word, and
        // each embedded quote is closed, escaped and reopened. Example: it's becomes 'it'\''s'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    /**
     * Unzip patch on remote.
     *
     * @param handler the handler
     * @param oracleHomePath the oracle home path
     * @param patchZipLocation the patch zip location
     * @param sourceZipLocation the source zip location
     * @param perlLibPath the perl lib path
     * @throws RemoteConnectionException the remote connection exception
     */
    public void unzipPatchOnRemote(RemoteConnectionHandler handler, String oracleHomePath,
            String patchZipLocation, String sourceZipLocation, String perlLibPath) throws RemoteConnectionException {

        //We need to handle concurrency issue for case where source and destination locations are pointed to same location
        //and multiple locations are on shared mount.
        if(isSharedLocation()){
            synchronized (this) {
                // An empty prefix means the unzip runs without sudo.
                unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, "", null, perlLibPath);
            }
        } else {
            unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, "", null, perlLibPath);
        }
    }

    /**
     * Unzip patch on remote.
     *
     * @param handler the handler
     * @param oracleHomePath the oracle home path
     * @param patchZipLocation the patch zip location
     * @param sourceZipLocation the source zip location
     * @param owner the owner
     * @param credential the credential
     * @param perlLibPath the perl lib path
     * @throws RemoteConnectionException the remote connection exception
     */
    public void unzipPatchOnRemote(RemoteConnectionHandler handler, String oracleHomePath,
            String patchZipLocation, String sourceZipLocation, String owner, Credential credential, String perlLibPath)
            throws RemoteConnectionException {
        String password = null;
        try {
            password = new String(credential.getPassword());
        } catch (OPatchAutoException e) {
            password = null;
        }

        if (password == null) {
            throw new RemoteConnectionException("Unable to read the password of " + owner);
        }
        // The trailing space lets the unzip command be appended straight after the sudo prefix.
        String sudoCommand = "sudo -S -u " + shellQuote(owner) + " ";

        if (isSharedLocation()) {
            synchronized (this) {
                unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, sudoCommand, password, perlLibPath);
            }
        } else {
            unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, sudoCommand, password, perlLibPath);
        }
    }

	private void unZipPatch(RemoteConnectionHandler handler,
			String oracleHomePath, String patchZipLocation,
			String sourceZipLocation, String sudoCommand, String password, String perlLibPathStr)
			throws RemoteConnectionException {
		if (handler != null) {
            // A missing patch zip is an error, but an existing target below skips the unzip
            // entirely, so a partial earlier unzip is never redone.
            if ( handler.exists(patchZipLocation) ==  false ) {
                throw new RemoteConnectionException("Unable to find the patch zip file " + patchZipLocation);
            }

			if (!handler.exists(sourceZipLocation)) {
				// The script is given the parent of sourceZipLocation as its target directory.
				// sudoCommand is empty for the plain overload, so the command then runs as the
				// connecting user.
				String command = sudoCommand + getRemoteCommand(oracleHomePath, patchZipLocation, new File(sourceZipLocation).getParent(), perlLibPathStr);
				_logger.info("Unzipping patch at host "
						+ handler.getHost().getHost() + ", location "
						+ sourceZipLocation);
				execute(command, password, handler);
				_logger.info("Unzipping completed.");
			}
		}
	}

	private String getRemoteCommand(String oracleHomePath, String patchZipLocation, String sourceZipLocation, String perlLibPathStr) {
        // Without a separate perl library path, the perl under the Oracle home is used.
        if (perlLibPathStr == null) {
            perlLibPathStr = oracleHomePath;
        }
		String perlPath = perlLibPathStr
				+ File.separator + "perl" + File.separator + "bin"
				+ File.separator + "perl";
		String scriptPath = oracleHomePath
				+ File.separator + "OPatch"
				+ File.separator + "auto"
				+ File.separator + "database"
				+ File.separator + "bin"
				+ File.separator + "ZipUnzip.pl";
		String command = shellQuote(perlPath)
				+ " "
				+ shellQuote(scriptPath)
				+ " unzip "
				+ createArgumentsForRemoteScript(patchZipLocation,
						sourceZipLocation);
		return command;
	}

    /**
     * Creates the arguments for remote script.
     *
     * @param patchZipLocation the patch zip location
     * @param sourceZipLocation the source zip location
     * @return the string
     */
    private String createArgumentsForRemoteScript(
            String patchZipLocation, String sourceZipLocation) {
        StringBuilder sb = new StringBuilder();
        sb.append(shellQuote(patchZipLocation));
        sb.append(" ");
        sb.append(shellQuote(sourceZipLocation));
        return sb.toString();
    }

    /**
     * This method is used to write content to file.
     * 
     * @param content - Content to be written to file.
     * @param f - Absolute file name.
     */
    public synchronized void writeContentToFile(String content, File f) {
        try {
            if (f.exists()) {
                // An unchanged file is left alone, and so is its deleteOnExit registration. Only
                // the first line, trimmed, is compared, so content spanning several lines never
                // matches and is always rewritten.
                if (isSameContent(content, f)) {
                    return;
                } else {
                    f.delete();
                }
            }

            f.createNewFile();
            // The file is removed when the JVM exits normally, so it exists only for the life of
            // this process.
            f.deleteOnExit();

            BufferedWriter output = new BufferedWriter(new FileWriter(f));
            output.write(content);
            output.close();
        } catch (IOException e) {
            // Write failures are only logged; the caller is not told.
            _logger.info("IOException: " + e.getMessage());
        }
    }

    /**
     * Checks if is same content.
     *
     * @param content the content
     * @param f the f
     * @return true, if is same content
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private boolean isSameContent(String content, File f) throws IOException {
        boolean isSame = false;
        BufferedReader reader = new BufferedReader(new FileReader(f));
        // A file with no lines reads as null and counts as different.
        String tempContent = reader.readLine();
        if (tempContent != null && content.equals(tempContent.trim())) {
            isSame = true;
        }
        reader.close();
        return isSame;
    }

    /**
     * Checks if is shared location.
     *
     * @return true, if is shared location
     */
    public boolean isSharedLocation() {
        return isSharedLocation;
    }

    /**
     * Sets the shared location.
     *
     * @param isSharedLocation the new shared location
     */
    public void setSharedLocation(boolean isSharedLocation) {
        // The flag is shared by every caller of the singleton, so setting it changes locking for
        // all later operations.
        this.isSharedLocation = isSharedLocation;
    }

    /**
     * If file exists.
     *
     * @param location the location
     * @param contentFile the content file
     * @param handler the handler
     * @return true, if successful
     * @throws RemoteConnectionException the remote connection exception
     */
    private boolean ifFileExists(String location, File contentFile, RemoteConnectionHandler handler)
            throws RemoteConnectionException {
        boolean isExist = true;
        // Reports the file as missing only when a plain local file is pushed into an existing
        // remote directory that lacks a same-named entry. A local directory, or a location that is
        // not a directory, always counts as present, so no push happens.
        if (contentFile.isFile() && handler.isDirectory(location)) {
            if (!handler.exists(location + File.separator + contentFile.getName())) {
                isExist = false;
            }
        }
        return isExist;
    }
    
    /**
     * This method executes Owner identification script at remote OH to find out the owner.
     *
     * @param oracleHomePath the oracle home path
     * @param filePath the file path
     * @param handler the handler
     * @return the string
     * @throws RemoteConnectionException the remote connection exception
     */
    public  String findRemoteHomeOwner(
            String oracleHomePath, String filePath,
            RemoteConnectionHandler handler) throws RemoteConnectionException {
        
        // The perl under the Oracle home is run with the home's module directory on its include
        // path.
        String perlPath = (shellQuote(oracleHomePath + File.separator + "perl" + File.separator + "bin"
                + File.separator + "perl") + " -I " + shellQuote(oracleHomePath) + File.separator
                + DBCommonPatchingConstants.OPATCHAUTO_DB_BIN_MODULE + " ");
        
        String cmdToExecute = perlPath + shellQuote(oracleHomePath)
                + DBCommonPatchingConstants.OPATCHAUTO_DB_IDENTIFY_OWNER_SCRIPT
                + " -filepath " + shellQuote(filePath);
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Whatever the script prints, trailing newline included, is returned as the owner text;
        // callers must trim it.
        handler.exec(cmdToExecute, outputStream);
        return outputStream.toString();
    }

}
