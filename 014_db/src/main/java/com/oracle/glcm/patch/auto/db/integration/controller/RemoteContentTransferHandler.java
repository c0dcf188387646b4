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
 * This class is responsible for copying contents to remote host
 */
public class RemoteContentTransferHandler
{
    public static enum DeleteStatus
    {
        NONE, DELETE_ON_EXIT, DELETE_ON_SUCCESS
    };

    private final Logger _logger = Logger.getLogger(RemoteContentTransferHandler.class.getName());
    private boolean isSharedLocation = false;

    private RemoteContentTransferHandler()
    {
    }

    private static class Loader
    {
        static RemoteContentTransferHandler _handler = new RemoteContentTransferHandler();
    }

    public static RemoteContentTransferHandler getInstance()
    {
        return Loader._handler;
    }

    /**
     * Below method is used for transferring files to remote location. The file is only pushed when the target
     * location or the file inside the target directory does not exist yet on the remote host.
     *
     * @param location     : target location for copy
     * @param contentFile  : source file for copy
     * @param handler      : remote connection handler for the host
     * @param deleteStatus : files will be deleted during exit
     * @throws RemoteConnectionException
     */
    public void transferFileToRemoteHost(String location, File contentFile,
                                         RemoteConnectionHandler handler, DeleteStatus deleteStatus) throws RemoteConnectionException
    {
        if (isSharedLocation()) {
            synchronized (this)
            {
                transfer(location, contentFile, handler, deleteStatus);
            }
        } else {
            transfer(location, contentFile, handler, deleteStatus);
        }

    }

    private void transfer(String location, File contentFile, RemoteConnectionHandler handler,
                          DeleteStatus deleteStatus) throws RemoteConnectionException
    {
        boolean isTransferRequired = false;
        String locationToDelete = null;
        if (handler != null) {
            if (!handler.exists(location)) {
                isTransferRequired = true;
                locationToDelete = location;
            } else {
                if (!ifFileExists(location, contentFile, handler)) {
                    isTransferRequired = true;
                    locationToDelete = new File(location + File.separator + contentFile.getName()).getAbsolutePath();
                }
            }
            if (isTransferRequired) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Pushing file " + contentFile.getName() + " to location " + location + " on remote host " + handler.getHost());
                }
                handler.put(location, contentFile);
                if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
                    handler.deleteOnClose(locationToDelete);
                }

            }
        }
    }

    /**
     * Below method is used for making directory on remote host.
     *
     * @param location     : target location where directory to be created
     * @param handler      : remote connection handler for the host
     * @param deleteStatus : files will be deleted during exit
     */
    public void mkDirOnRemoteHost(String location,
                                  RemoteConnectionHandler handler, DeleteStatus deleteStatus) throws RemoteConnectionException
    {
        if (isSharedLocation()) {
            synchronized (this)
            {
                mkDirOnRemote(location, handler, deleteStatus);
            }
        } else {
            mkDirOnRemote(location, handler, deleteStatus);
        }
    }

    private void mkDirOnRemote(String location,
                               RemoteConnectionHandler handler, DeleteStatus deleteStatus) throws RemoteConnectionException
    {
        if (handler != null) {
            if (!handler.exists(location)) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Creating directory " + location + " on remote host " + handler.getHost());
                }
                handler.mkdir(location);
                if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
                    handler.deleteOnClose(location);
                }

            }
        }
    }

    /**
     * Below method is used for making directory on remote host as different user.
     *
     * @param location     : target location where directory to be created
     * @param handler      : remote connection handler for the host
     * @param deleteStatus : files will be deleted during exit
     */
    public void mkDirOnRemoteHost(String location,
                                  RemoteConnectionHandler handler, DeleteStatus deleteStatus, String owner, Credential credential) throws RemoteConnectionException
    {
        if (isSharedLocation()) {
            synchronized (this)
            {
                mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, credential);
            }
        } else {
            mkDirOnRemoteAsDifferentUser(location, handler, deleteStatus, owner, credential);
        }
    }

    private void mkDirOnRemoteAsDifferentUser(String location,
                                              RemoteConnectionHandler handler, DeleteStatus deleteStatus, String owner, Credential credential) throws RemoteConnectionException
    {
        if (handler != null) {
            if (!handler.exists(location)) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Creating directory " + location + " on remote host " + handler.getHost());
                }
                String password = null;
                try {
                    password = new String(credential.getPassword());
                } catch (OPatchAutoException e) {
                    password = null;
                }
                String executor = handler.getHost().getUsername();
                String cmd = "";
                if (executor.equalsIgnoreCase(owner)) {
                    cmd = " mkdir -p " + shellQuote(location);
                } else {
                    cmd = "sudo -S -u " + shellQuote(owner) + " mkdir -p " + shellQuote(location);
                }
                execute(cmd, executor.equalsIgnoreCase(owner) ? null : String.valueOf(password), handler);
                if (deleteStatus == DeleteStatus.DELETE_ON_EXIT) {
                    handler.deleteOnClose(location);

                }
            }
        }
    }

    /**
     * Below method is used for changing permission of the given location as different user.
     *
     * @param location : target location for which change permission is needed.
     * @param mode     : mode
     * @param handler  : remote connection handler for the host
     * @param owner    : owner of the Oracle home
     * @throws RemoteConnectionException
     */
    public void chmod(String location, int mode, RemoteConnectionHandler handler, String owner, Credential credential) throws RemoteConnectionException {
        String password = null;
        try {
            password = new String(credential.getPassword());
        } catch (OPatchAutoException e) {
            password = null;
        }
        if (isSharedLocation()) {
            synchronized (this)
            {
                chmodAsOwner(location, mode, handler, owner, password);
            }
        } else {
            chmodAsOwner(location, mode, handler, owner, password);
        }
    }

    private void chmodAsOwner(String location, int mode, RemoteConnectionHandler handler, String owner, String password) throws RemoteConnectionException {
        if (handler != null) {
            if (handler.exists(location)) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Changing permission of " + location + " on remote host " + handler.getHost());
                }
                String command = "sudo -S -u " + shellQuote(owner) + " chmod " + mode + " " + shellQuote(location);
                execute(command, String.valueOf(password), handler);
                _logger.info("Changing permission completed.");
            }
        }
    }

    /**
     * Change the permission of the specified location as the user of the remote connection.
     *
     * @param location : target location for which change permission is needed.
     * @param mode     : mode
     * @param handler  : remote connection handler for the host
     * @throws RemoteConnectionException
     */
    public void chmod(String location, int mode, RemoteConnectionHandler handler) throws RemoteConnectionException
    {
        if (isSharedLocation()) {
            synchronized (this)
            {
                chmodOnLocation(location, mode, handler);
            }
        } else {
            chmodOnLocation(location, mode, handler);
        }
    }

    private void chmodOnLocation(String location, int mode, RemoteConnectionHandler handler) throws RemoteConnectionException
    {
        if (handler != null) {
            if (handler.exists(location)) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Changing permission of " + location + " on remote host " + handler.getHost());
                }
                handler.chmod(location, mode);
                _logger.info("Changing permission completed.");
            }
        }
    }

    /**
     * Change Ownership of the directory to the owner and group of the given Oracle Home.
     *
     * @param location : For which the ownership need to be changed
     * @param home     : Oracle Home Path
     * @param handler  : remote connection handler
     * @param owner    : user the command is run as
     * @throws RemoteConnectionException
     */

    public void chown(String location, String home, RemoteConnectionHandler handler, String owner, Credential credential) throws RemoteConnectionException {
        String password = null;
        try {
            password = new String(credential.getPassword());
        } catch (OPatchAutoException e) {
            password = null;
        }
        if (isSharedLocation()) {
            synchronized (this)
            {
                chownAsOwner(location, home, handler, owner, password);
            }
        } else {
            chownAsOwner(location, home, handler, owner, password);
        }
    }

    private void chownAsOwner(String location, String home, RemoteConnectionHandler handler, String owner, String password) throws RemoteConnectionException
    {

        if (handler != null) {
            if (handler.exists(location)) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Changing owner of " + location + " on remote host " + handler.getHost());
                }
                String homeOwner = FileUtility.checkFileOwner(new File(home, "oraInst.loc"));
                String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(homeOwner);
                String command = "sudo -S -u " + shellQuote(owner) + " chown -R "
                    + shellQuote(homeOwner + ":" + group) + " " + shellQuote(location) + "  > /dev/null";
                execute(command, String.valueOf(password), handler);
                _logger.info("Changing Owner completed.");
            }
        }
    }

    private static String shellQuote(String value)
    {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    // The password, when not null, goes to the command's standard input (for sudo -S), not into its text
    private void execute(String command, String password, RemoteConnectionHandler handler) throws RemoteConnectionException
    {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Keep a sudo password echoed in a command out of the log (the commands here carry none)
            int sudoIndex = command.indexOf("' | sudo -S -u ");
            String loggedCommand = command.startsWith("echo '") && sudoIndex >= 0 ? "echo '******" + command.substring(sudoIndex) : command;
            _logger.finest("Executing command through handler: " + loggedCommand);
            handler.exec(command, outputStream, null, password == null ? null
                : new ByteArrayInputStream((password + "\n").getBytes(StandardCharsets.UTF_8)));
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            _logger.warning("IOException: " + e.getMessage());
        }
    }

    /**
     * Below method is used for unzipping patch.
     *
     * @param handler           : remote connection handler for the host
     * @param oracleHomePath    : oracle home path
     * @param patchZipLocation  : location of patch zip
     * @param sourceZipLocation : source location where patch needs to unziped
     * @throws RemoteConnectionException
     */
    public void unzipPatchOnRemote(RemoteConnectionHandler handler,
                                   String oracleHomePath, String patchZipLocation, String sourceZipLocation, String perlLibPath) throws RemoteConnectionException
    {
        if (isSharedLocation()) {
            synchronized (this)
            {
                unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, "", null, perlLibPath);
            }
        } else {
            unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, "", null, perlLibPath);
        }
    }

    /**
     * Below method is used for unzipping patch as the given owner through sudo.
     *
     * @param handler           : remote connection handler for the host
     * @param oracleHomePath    : oracle home path
     * @param patchZipLocation  : location of patch zip
     * @param sourceZipLocation : source location where patch needs to unziped
     * @param owner             : Oracle home owner
     * @param credential        : credential used for sudo
     * @throws RemoteConnectionException
     */
    public void unzipPatchOnRemote(RemoteConnectionHandler handler,
                                   String oracleHomePath, String patchZipLocation, String sourceZipLocation,
                                   String owner, Credential credential, String perlLibPath) throws RemoteConnectionException
    {
        String password = null;
        try {
            password = new String(credential.getPassword());
        } catch (OPatchAutoException e) {
            password = null;
        }

        String sudoCommand = "sudo -S -u " + shellQuote(owner) + " ";
        if (isSharedLocation()) {
            synchronized (this)
            {
                unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, sudoCommand, String.valueOf(password), perlLibPath);
            }
        } else {
            unZipPatch(handler, oracleHomePath, patchZipLocation, sourceZipLocation, sudoCommand, String.valueOf(password), perlLibPath);
        }
    }

    private void unZipPatch(RemoteConnectionHandler handler,
                            String oracleHomePath, String patchZipLocation, String sourceZipLocation, String sudoCommand, String password, String perlLibPathStr) throws RemoteConnectionException
    {
        if (handler != null) {
            if (!handler.exists(patchZipLocation)) {
                throw new RemoteConnectionException("Unable to find the patch zip file " + patchZipLocation);
            }
            if (!handler.exists(sourceZipLocation)) {
                String command = sudoCommand + getRemoteCommand(oracleHomePath, patchZipLocation, new File(sourceZipLocation).getParent(), perlLibPathStr);
                _logger.info("Unzipping patch at host " + handler.getHost().getHost() + ", location " + sourceZipLocation);
                execute(command, password, handler);
                _logger.info("Unzipping completed.");
            }
        }
    }

    private String getRemoteCommand(String oracleHomePath,
                                    String patchZipLocation, String sourceZipLocation, String perlLibPathStr)
    {
        if (perlLibPathStr == null) {
            perlLibPathStr = oracleHomePath;
        }

        String perlPath = perlLibPathStr + File.separator + "perl" + File.separator + "bin" + File.separator
            + "perl";
        String scriptPath = oracleHomePath + File.separator + "OPatch" + File.separator
            + "auto" + File.separator + "database" + File.separator + "bin" + File.separator
            + "ZipUnzip.pl";
        String command = shellQuote(perlPath) + " " + shellQuote(scriptPath) + " unzip " + createArgumentsForRemoteScript(patchZipLocation, sourceZipLocation);
        return command;
    }

    private String createArgumentsForRemoteScript(String patchZipLocation,
                                                  String sourceZipLocation)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(shellQuote(patchZipLocation));
        sb.append(" ");
        sb.append(shellQuote(sourceZipLocation));
        return sb.toString();
    }

    /**
     * Below method just writes the given content to the given file.
     *
     * @param content
     * @param f
     */
    public synchronized void writeContentToFile(String content, File f)
    {

        BufferedWriter output = null;
        try {
            if (f.exists() && isSameContent(content, f)) {
                return;
            }
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            f.deleteOnExit();
            output = new BufferedWriter(new FileWriter(f));
            output.write(content);
            output.close();
        } catch (IOException e) {
            _logger.info("IOException: " + e.getMessage());
        }
    }


    /**
     * Below method is used for comparing content. This will read the first line of the file and compares if
     * first line content is same as content.
     *
     * @param content
     * @param f
     * @return
     * @throws IOException
     */
    private boolean isSameContent(String content, File f) throws IOException {
        boolean isSame = false;
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String tempContent = reader.readLine();
        if (tempContent != null && content.equals(tempContent.trim())) {
            isSame = true;
        }
        reader.close();
        return isSame;

    }

    public boolean isSharedLocation()
    {
        return isSharedLocation;
    }

    public void setSharedLocation(boolean isSharedLocation)
    {
        this.isSharedLocation = isSharedLocation;
    }

    private boolean ifFileExists(String location, File contentFile, RemoteConnectionHandler handler) throws RemoteConnectionException {
        boolean isExist = true;
        if (contentFile.isFile() && handler.isDirectory(location)) {
            if (!handler.exists(location + File.separator + contentFile.getName())) {
                isExist = false;
            }
        }
        return isExist;
    }

     /**
     * Below method is used for identifying the owner of the given file on the remote host.
     *
     * @param oracleHomePath    : oracle home path
     * @param filePath          : file for which owner info needs to be retrieved
     * @throws RemoteConnectionException
     */
    public String findRemoteHomeOwner(String oracleHomePath, String filePath,RemoteConnectionHandler handler) throws RemoteConnectionException
    {
        String perlPath = shellQuote(oracleHomePath + File.separator + "perl" + File.separator + "bin" + File.separator
                + "perl") + " -I " + shellQuote(oracleHomePath+File.separator+DBCommonPatchingConstants.OPATCHAUTO_DB_BIN_MODULE) + " ";
        String cmdToExecute= perlPath+shellQuote(oracleHomePath+DBCommonPatchingConstants.OPATCHAUTO_DB_IDENTIFY_OWNER_SCRIPT)+" "+ "-filepath "+shellQuote(filePath);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        handler.exec(cmdToExecute,outputStream);
        return  outputStream.toString();
    }
}
