package com.oracle.cie.remote;

import com.oracle.cie.remote.linux.SSHLinuxFileTransferHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.nio.file.StandardOpenOption;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.future.CancelOption;
import org.apache.sshd.common.util.io.IoUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.impl.DefaultSftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;

/**
 * Common Connection handler that has most of the common/reusable logic for SSH connections without defining the transport.
 * The subclasses are responsible for overriding connect and setting _clientSession/_sshClient.
 */
public abstract class CommonSshConnectionHandlerImpl extends CommonConnectionHandlerImpl {

  private final static Logger _logger = Logger.getLogger(CommonSshConnectionHandlerImpl.class.getName());
  
  protected SshClient _sshClient;
  protected ClientSession _clientSession;
  private SftpClient _sftpClient;
  private Boolean _windows;
  private boolean _cygwin;
  private boolean _mks;
  
  private final static int _readBufferSize = 131072;
  private final static String _noSuchFileMsg = "No such file";
  // disables the windows (cygwin/mks) path conversions done in getSftpLocation
  private boolean _disablePathConversions = Boolean.getBoolean("SshConnectionHandlerImpl.disable.path.conversions");
  private SSHLinuxFileTransferHandler _linuxFileHandler;

  /**
   * Override to return what transport type you have
   */
  @Override
  public abstract String getType();

  /**
   * Override to connect to the server (throw RemoteConnectionException if any issues with connecting)
   */
  @Override
  public abstract void connect() throws RemoteConnectionException;
  
  /**
   * @return  true if the client session is open
   */
  @Override
  public boolean isConnected() {
    
    _logger.log(Level.FINEST, "Is Connected:" + ((_clientSession !=null) ? _clientSession.isOpen() : false));
    return _clientSession != null && _clientSession.isOpen();
  }

  @Override
  public String getFileHandlerType() {
    // Sftp is the default when the host sets no transfer type.
    String transferType = "sftptransfer";
    if(getHost().getFileTransferType() != null){
       transferType = getHost().getFileTransferType();    
    }
    return transferType;
  }

  /**
   * Place the specified File on the server at the location specified
   * @param location The remote location to place the contents
   * @param sourceFile The file to be placed
   * @param resume A boolean indicating if a resume should be attempted or not if there is an existing target file
   * @throws RemoteConnectionException if issues placing the file
   */
  @Override
  public void put(String location, File sourceFile, boolean resume) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    } else if (sourceFile == null) {
      throw new RemoteConnectionException("The source file specified was null.");
    } else if (getLinuxFileHandler() != null && resume) {
      throw new RemoteConnectionException("Feature not supported");
    }

    // A directory is uploaded by making the remote directory and calling put for each child, which
    // recurses into subdirectories; listFiles returns null on an I/O error, and then only the
    // empty directory is made.
    if (sourceFile.isDirectory()) {
      // recursively navigate into these and create them and put any files
      if (!exists(location)) {
        mkdir(location); // ensure dir exists
      }
      
      File files[] = sourceFile.listFiles();

      if (files != null) {
        for (File f : files) {
           
          String dest = location + "/" + f.getName();
          put(dest, f);
        }
      }
      return;
    }
    
    if(getLinuxFileHandler() != null){
      try {
        String command = getLinuxFileHandler().getFileTransferCommandToRemote(location, sourceFile);
        String output = exec(command);
        _logger.fine("Result of transfer command: " + output);
      } catch (UnknownHostException e) {
        throw new RemoteConnectionException("UnknownHostException " + e.getMessage());
      }
    }else{
      BufferedOutputStream os = null;
      try {
        // As scp does, a file put to an existing directory goes into it.
        String target = exists(location) && isDirectory(location) ? location + "/" + sourceFile.getName() : location;
        // Append mode with resume adds the whole local file after the remote data; Create with
        // Truncate without resume opens the file for writing from an empty file.
        os = new BufferedOutputStream( getSftpClient().write(getSftpLocation(target), resume ? new SftpClient.OpenMode[] {SftpClient.OpenMode.Append, SftpClient.OpenMode.Write} : new SftpClient.OpenMode[] {SftpClient.OpenMode.Create, SftpClient.OpenMode.Write, SftpClient.OpenMode.Truncate}));
        Files.copy(sourceFile.toPath(), os);
      } catch (IOException e) {
        throw new RemoteConnectionException("Failed to store content via sftp at " + location + " on host " + getHost() +
                                            " due to " + e.getMessage(), e);
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
           _logger.warning("Failed to close OutputStream for remote location " + location + " on host " + getHost() +
                                   " due to " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Place the specified File on the server at the location specified
   * @param location The remote location to place the contents
   * @param is The input stream to the data to be placed
   * @throws RemoteConnectionException if issues placing the file
   */
  @Override
  public void put(String location, InputStream is) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    } else if (is == null) {
      throw new RemoteConnectionException("The input stream specified was null.");
    }
    
    if(getLinuxFileHandler() != null){
      File tmpLoc = null;
      try{
        // The stream is staged in a uniquely named file under user.home because the linux handler
        // only moves files; the file is deleted in finally whether or not the transfer worked.
        String tmp = System.getProperty("user.home") + File.separator + "remoteFile_" + UUID.randomUUID().toString();
        tmpLoc = new File(tmp);
        // get file to tmp
        getLinuxFileHandler().writeInputStreamToFile(tmpLoc, is);
        //put file to remote location
        put(location, tmpLoc);
      }catch (IOException e) {
        throw new RemoteConnectionException("Transfer to "+location+" failed due to " + e.getMessage());
      }finally{
        if(tmpLoc != null){
          tmpLoc.delete();
        }
      }
    }else{
      BufferedOutputStream os = null;
      try {
        os = new BufferedOutputStream( getSftpClient().write(getSftpLocation(location)));
        IoUtils.copy(is, os);
      } catch (IOException e) {
        throw new RemoteConnectionException("Failed to store content via sftp at " + location + " on host " + getHost() +
                                            " due to " + e.getMessage(), e);
      } finally {
          if (os != null) {
            try {
              os.close();
            } catch (IOException e) {
             _logger.warning("Failed to close OutputStream for remote location " + location + " on host " + getHost() +
                                     " due to " + e.getMessage());
            }
          }
      }
    }
  }
  
  /**
   * Retrieve the content via the connection (sftp) based on the value of sourceLocation, with the following options:
   * <ul><li>If sourceLocation is an existing directory it will be downloaded to targetLocation including recursion with the
   *         same directory as root of targetLocation</li>
   *     <li>A trailing * wildcard (e.g. <code>/path/test*<code>) results in all directories and remote files with a matching filename in
   *         the source directory being downloaded to targetLocation (if directory it will recurse)</li>
   *     <li>Everything else results in a download to targetLocation of the single file specified</li></ul>
   * @param location the remote location of the data to be retrieved, if directory it will recursively download all content in that directory to the
   *        local system
   * @param targetLocation the local target location
   * @param resume A boolean indicating if the transfer should resume for existing files, otherwise those files will be re-retrieved
   * @throws RemoteConnectionException if issues occur while retrieving the file
   */
  @Override
  public void get(String location, File targetLocation, boolean resume) throws RemoteConnectionException {
    
    if(location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    } else if(targetLocation == null) {
      throw new RemoteConnectionException("The destination specified was null.");
    }
    get(location, null, targetLocation, resume);

  }
  

  /**
   * Retrieve the content via the connection (sftp) based on the value of source location, with the following options:
   * <ul><li>If source is an existing directory it will be downloaded to destination including recursion</li>
   *     <li>A trailing * wildcard results in all directories and remote files with a matching filename in
   *         the source directory being downloaded to destination</li>
   *     <li>Everything else results in a download to destination</li></ul>
   * This internal method maintains the source attributes/wildcard to reduce stat calls
   * 
   * @param location the remote location of the data to be retrieved, if directory it will recursively download all content in that directory to the
   *        local system
   * @param attrs The attributes of the source if known, otherwise it will need to be looked up
   * @param destination the local target location
   * @param resume A boolean indicating if the transfer should resume
   * @throws RemoteConnectionException if issues occur while retrieving the file
   */
  private void get(String location, SftpClient.Attributes attrs, File destination, boolean resume) throws RemoteConnectionException {

    try {
      boolean wildcard = false;
      String sftpLocation = getSftpLocation(location);
      
      // A known attrs skips the stat call; wildcard is only evaluated when attrs is null, so it
      // stays false on recursive calls, where the full entry path is passed instead.
      if ((attrs != null && attrs.isDirectory()) || (attrs == null && ((wildcard = isWildcard(location)) ||
                                                                       getSftpClient().stat(sftpLocation).isDirectory()))) {
        
        // A directory or wildcard source needs a local directory; an existing file there is an
        // error and a missing path is created with any parents.
        if (destination.exists()) {
          if (!destination.isDirectory()) {
            throw new RemoteConnectionException("The source location specified was a directory or wildcard however the local destination specified was not a directory.");
          }
          
        } else if (!destination.mkdirs()) {
          throw new RemoteConnectionException("Failed to create local directory " + destination);
        }
        
        // For a wildcard the parent directory is listed and only entries whose name matches the
        // last segment are downloaded.
        String listLocation = location;
        String pattern = null;
        if (wildcard) {
          int index = location.lastIndexOf("/");
          listLocation = index > 0 ? location.substring(0, index) : (index == 0 ? "/" : ".");
          pattern = globToRegex(location.substring(index + 1));
        }
        Iterable<SftpClient.DirEntry> list = getSftpClient().readDir(getSftpLocation(listLocation));
        
        for (SftpClient.DirEntry entry : list) {
          String fileName = entry.getFilename();
          
          // "." and ".." are skipped; recursing into them would loop forever or walk up the tree.
          if (!fileName.equals(".") && !fileName.equals("..") && (pattern == null || fileName.matches(pattern))) {
            File destFile = new File(destination, fileName);
            String srcLocation = location;
            
            if(wildcard) {
              int index = srcLocation.lastIndexOf("/");
              
              if(index > -1) {
                srcLocation = srcLocation.substring(0, index);
              }
            }
            srcLocation = srcLocation + "/" + fileName;
            get(srcLocation, entry.getAttributes(), destFile, resume);
          }
        }

        // TODO: Restore attributes on directories?
        
      } else {
        getFile(location, destination, resume);
      } 
    } catch (IOException e) {
      throw new RemoteConnectionException("Failed to get content via sftp from " + location + " on host " + getHost() + " due to " + e.getMessage(), e);
    }
  }
  
  /**
   * Retrieves a single remote file
   * @param location remote file location
   * @param destination local file
   * @param resume A boolean indicating if the transfer should resume
   */
  private void getFile(String location, File destination, boolean resume) throws RemoteConnectionException {

    // The linux handler path has no resume support, so that is rejected before any local directory
    // is created.
    if(getLinuxFileHandler() != null && resume) {
      throw new RemoteConnectionException("Feature not supported");
    }
    
    File parent = destination.getParentFile();

    // Parent directories are created first, since both the copy command and Files.copy need the
    // target directory to exist.
    if(parent != null && !parent.exists() && !parent.mkdirs()) {
      throw new RemoteConnectionException("Failed to create parent directory of " + destination);
    }
    if(getLinuxFileHandler() !=null){
      try {
        String command = getLinuxFileHandler().getFileTransferCommandFromRemote(location, destination);
        String output = exec(command);
        _logger.fine("Result of copy command: " + output);
      } catch (UnknownHostException e) {
        throw new RemoteConnectionException("UnknownHostException " + e.getMessage());
      }
    }else{
      BufferedInputStream is = null;
      try {
        is = new BufferedInputStream(getSftpClient().read(getSftpLocation(location), _readBufferSize));
        
        // If not resuming and the output file exists, ensure we overwrite it
        if (resume && destination.exists()) {
          long toSkip = destination.length();
          while (toSkip > 0) {
            long n = is.skip(toSkip);
            if (n <= 0) {
              break;
            }
            toSkip -= n;
          }
          try (OutputStream out = Files.newOutputStream(destination.toPath(), StandardOpenOption.APPEND)) {
            IoUtils.copy(is, out);
          }
        } else {
          Files.copy(is, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (IOException e) {
        throw new RemoteConnectionException("Failed to get content via sftp from " + location + " on host " + getHost() + " due to " + e.getMessage(), e);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            _logger.warning("Failed to close InputStream for remote location " + location + " on host " +
                              getHost() + " due to " + e.getMessage());
          }
        }
      }
    }
  }
  
  /**
   * 
   * Determines if the location contains * or ? characters for use in determining wildcard support in the get operation
   * @param location location
   * @return boolean if this location contains * or ? and therefore is a wildcard 
   */
  private boolean isWildcard(String location) {
    
    // Only the last path segment is checked, so a ? or * in a parent directory name does not count
    // as a wildcard.
    int index = location.lastIndexOf("/");
    String end = (index > -1) ? location.substring(index) : location;    
    return end.contains("?") || end.contains("*");
  }

  /**
   * Converts a name pattern with * and ? wildcards to a regular expression.
   * @param glob the name pattern
   * @return the equivalent regular expression
   */
  private static String globToRegex(String glob) {
    StringBuilder sb = new StringBuilder();
    for (char c : glob.toCharArray()) {
      if (c == '*') {
        sb.append(".*");
      } else if (c == '?') {
        sb.append('.');
      } else {
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return sb.toString();
  }

  /**
   * Retrieve the content via the connection (sftp) and write to the specified OutputStream.
   *
   * @param location the remote location of the data to be retrieved.
   * @param os the OutputStream to write the content to.
   * @throws RemoteConnectionException if any error occurs, such as failure to initially connect or write to the
   *                                   stream.
   */
  @Override
  public void get(String location, OutputStream os) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    } else if (os == null) {
      throw new RemoteConnectionException("The output stream specified was null.");
    }
    if (getLinuxFileHandler() !=null) {
      // The remote file is copied to a temporary local file and then streamed to os; the temp file
      // is deleted even if streaming fails.
      File remotFileCopyInLocal =
        new File(System.getProperty("user.home") + File.separator + "remotFileCopyInLocal_" + UUID.randomUUID().toString());
      getFile(location, remotFileCopyInLocal, false);
      try {
        getLinuxFileHandler().readFileToOutputStream(remotFileCopyInLocal, os);
      } catch (IOException e) {
        throw new RemoteConnectionException("Retrieval of " + location + " failed due to " + e.getMessage());
      }finally{
        remotFileCopyInLocal.delete();
      }
    } else {
      BufferedInputStream is = null;
      try {
        String sftpLocation = getSftpLocation(location);
        is = new BufferedInputStream( getSftpClient().read(sftpLocation, _readBufferSize));
        IoUtils.copy(is, os);
      } catch (IOException e) {
        throw new RemoteConnectionException("Failed to get content via sftp from " + location + " on host " + getHost() + " due to " +
                                            e.getMessage(), e);
      } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              _logger.warning("Failed to close InputStream for remote location " + location + " on host " + getHost() +
                                      " due to " + e.getMessage());
            }
          }
      }
    }
  }

  /**
   * Delete the content at the specified location on the server.
   * @param location the location of the data to delete
   * @param force whether the content should be removed recursively via a remote rm command
   * @param ignoreFailure whether any failures to delete the file should be ignored or not
   * @throws RemoteConnectionException if failure to delete content
   */
  @Override
  public void delete(String location, boolean force, boolean ignoreFailure) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }

    // The linux handler always deletes through rm; without force it uses rm -r, so a missing path
    // or a prompt makes the command fail, while force uses rm -rf.
    if (force || getLinuxFileHandler() != null) {
      String command = "rm -rf " + shellQuote(location);
      if (getLinuxFileHandler() != null && !force)
        command = "rm -r " + shellQuote(location);
      try {
        exec(command);
      } catch (RemoteConnectionException e) {
        if (!ignoreFailure) {
          throw e;
        } else if (_logger.isLoggable(Level.FINEST)) {
          _logger.log(Level.FINEST, "Ignored -- " + e.getMessage(), e);
        }
      }
    } else {
      try {
        // The sftp remove deletes a single entry only; a non-empty directory needs force.
        getSftpClient().remove(getSftpLocation(location));
      } catch (IOException e) {
        String message =
          "Failed to delete content via sftp from " + location + " on host " + getHost() + " due to " + e.getMessage();
        if (!ignoreFailure) {
          throw new RemoteConnectionException(message, e);
        } else if (_logger.isLoggable(Level.FINEST)) {
          _logger.log(Level.FINEST, "Ignored -- " + message, e);
        }
      }
    }
  }

  /**
   * Determine whether the location exists on the server
   * @param location the location of the data
   * @return true if the location exists, false otherwise
   * @throws RemoteConnectionException if any issues occur while attempting to determine existence of the location
   */
  @Override
  public boolean exists(String location) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    
    if(getLinuxFileHandler() !=null){
      boolean exists = true;
      try{
        // ls succeeds only if the path exists, and any exec failure, including a connection
        // problem, is reported as not existing.
        exec("ls " + shellQuote(location));
      }catch(RemoteConnectionException e){
        exists = false;
      }
      return exists;
    } else {
      try {
        getSftpClient().stat(getSftpLocation(location)); // a successful stat means the location exists
        return true;
      } catch (FileNotFoundException e) {
        return false;
      } catch (SftpException e) {
        // Some servers report a missing path as an SftpException with this message ("No such
        // file" or "No such file or directory") and not as FileNotFoundException; any other text
        // is rethrown.
        if (e.getMessage().startsWith(_noSuchFileMsg)) {
          return false;
        } else {
          throw new RemoteConnectionException("Failure occurred while trying to determine existence of " + location +
                                              " on host " + getHost() + " due to " + e.getMessage(), e);
        }
      } catch (IOException e) {
        throw new RemoteConnectionException("Failure occurred while trying to determine existence of " + location +
                                            " on host " + getHost() + " due to " + e.getMessage(), e);
      }
    }
  }

  /**
   * Determine the size of the file at the location specified
   * @param location the location of the data
   * @return the size of the file at the location specified
   * @throws RemoteConnectionException if any issues occur while attempting to determine the size of the location
   */
  @Override
  public long size(String location) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (getLinuxFileHandler() !=null) {
      throw new RemoteConnectionException("Feature not supported");
    }
    try {
      SftpClient.Attributes attrs = getSftpClient().stat(getSftpLocation(location));
      // A directory, a null stat or a missing file all give -1, so callers cannot tell these cases
      // apart.
      if(attrs == null || attrs.isDirectory()){
        return -1;
      }
      return attrs.getSize();

    } catch (IOException e) {
      if (e instanceof FileNotFoundException) {
        return -1;
      } else {
        throw new RemoteConnectionException("Failure occurred while trying to determine the size of " +
                                            location + " on host " + getHost() + " due to " + e.getMessage(), e);
      }
    }
  }


  /**
   * Determine whether the location specified is for a directory
   * @param location the location to be checked
   * @return true if the location refers to a directory or false otherwise
   * @throws RemoteConnectionException if any issues occur
   */
  @Override
  public boolean isDirectory(String location) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if(getLinuxFileHandler() !=null){
      boolean isDirectory = true;
      try{
        // The cd succeeds only for a directory the remote user may enter; any failure means false.
        exec("cd " + shellQuote(location));
      }catch(RemoteConnectionException e){
        isDirectory = false;
      }
      return isDirectory;
    }
    try {
      SftpClient.Attributes attrs = getSftpClient().stat(getSftpLocation(location));
      if(attrs == null || !attrs.isDirectory()){
        return false;
      }else{
        return true;
      }
    } catch (IOException e) {
      if (e instanceof FileNotFoundException) {
        return false;
      } else {
        throw new RemoteConnectionException("Failure occurred while trying to determine if " + location +
                                            " is a directory on host " + getHost() + " due to " + e.getMessage(), e);
      }
    }
  }


  /**
   * Creates the directory specified at the location specified
   * @param location the location on the server in which to create the directory
   * @throws RemoteConnectionException if any errors occur while creating the directory
   */
  @Override
  public void mkdir(String location) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (getLinuxFileHandler() !=null) {
      String output = exec(getLinuxFileHandler().getMakeDirCommand(location,false));
      _logger.fine("Result of make directory: " + output);
    } else {
      try {
        // getSftpLocation is applied twice; a converted path starts with /cygdrive or /C=, has no
        // colon at index 1, and so is returned unchanged by the second call.
        getSftpClient().mkdir(getSftpLocation(getSftpLocation(location)));
      } catch (IOException e) {
        throw new RemoteConnectionException("Failure occurred while trying to create the directory " + location +
                                            " on host " + getHost() + " due to " + e.getMessage(), e);
      }
    }
  }

  /**
   * Creates the directory specified at the location specified with any intermediate directories if required
   * @param location the location on the server in which to create the directory
   * @throws RemoteConnectionException if any errors occur while creating the directory
   */
  @Override
  public void mkdirs(String location) throws RemoteConnectionException {
    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (getLinuxFileHandler() !=null) {
      String output = exec(getLinuxFileHandler().getMakeDirCommand(location,true));
      _logger.fine("Result of make directory: " + output);
    } else {
      // build up recursively so any missing parent directory gets created first
      String normalizedLocation = location.replace("\\", "/");
      int index = normalizedLocation.lastIndexOf("/"); // windows uses \, so look for the last separator on the normalized path
      
      // A location with no separator, such as a bare name, is not created at all here.
      if(index > -1) {
        String parentDir = location.substring(0, index);
        // Parents are created from the top down by recursion, each level checking exists before
        // mkdir.
        if(!exists(parentDir)) {
          mkdirs(parentDir);
        }
        mkdir(location); // now mkdir the missing dir, as its parent should exist
      }
    }
  }

  @Override
  public void exec(String command, OutputStream output, Map<String, String> envVars, InputStream input)
    throws RemoteConnectionException {

    if (command == null || command.isEmpty()) {
      throw new RemoteConnectionException("The command specified was null or empty.");
    } else if (output == null) {
      throw new RemoteConnectionException("The output stream specified was null.");
    }

    // connect() is called before every exec so _clientSession is set and open.
    connect();
    ChannelExec channel = null;

    try {

      channel = _clientSession.createExecChannel(command);
      
      if (envVars != null) {
        for (Map.Entry<String, String> entry : envVars.entrySet()) {
          channel.setEnv(entry.getKey(), entry.getValue());
        }
      }
      if (input != null) {
        // the channel copies the input to the command's standard input, then sends its end
        channel.setIn(input);
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // stderr is captured only to build the failure message when the exit status is non-zero.
      channel.setErr(baos);
      channel.open().verify(new CancelOption[0]);
 
       InputStream in = channel.getInvertedOut();
       
       byte[] tmp = new byte[1024];
       // Output is read by polling: all available bytes are drained, then the loop ends once the
       // channel is closed and nothing is left, sleeping 200 ms between checks.
       while (true) {
         while (in.available() > 0) {
           int i = in.read(tmp, 0, 1024);
           if (i < 0)
             break;
           output.write(tmp, 0, i);
         }
         if (channel.isClosed()) {
           if (in.available() > 0)
             continue;
           break;
         }
         try {
           Thread.sleep(200);
         } catch (Exception ex) {
         }
       }

      // A command that exits with a non-zero status is turned into an exception, so callers like
      // exists and isDirectory use the exception as false.
      int exitStatus = channel.getExitStatus();

      if (exitStatus != 0) {
        throw new RemoteConnectionException("Command execution of [" + command + "] failed due to " +
                                            baos.toString() + " with exit status " + exitStatus + ".");
      }
      output.flush();

    } catch (RemoteConnectionException e) {
      throw e;
    } catch (Exception e) {
      throw new RemoteConnectionException("Failed to exec remote command [" + command + "]: " + e.getMessage(), e);
    } finally {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException e) {
          // A failure to close the channel throws from finally, which replaces any exception
          // already being thrown.
          throw new RemoteConnectionException("Failed to close the channel for command [" + command + "]: " + e.getMessage(), e);
        }
      }
    }
  }
  /**
   * chmod's the specified location
   * @param location the location on the server to chmod
   * @param mode mode in which to bring target location
   * @throws RemoteConnectionException if any errors occur while changing the mode
   */
  @Override
  public void chmod(String location, int mode) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (getLinuxFileHandler() != null) {
      String output = exec(getLinuxFileHandler().getChmodCommand(location, mode));
      _logger.fine("Result of chmod directory: " + output);
    } else {
      try {
          // Only the permissions are sent: the attributes of a stat would also set the size,
          // which a server refuses for a directory.
          SftpClient.Attributes attrs = new SftpClient.Attributes();
          // The mode is read as octal digits written in decimal form, so 755 becomes "755" and
          // parses to 0755 (decimal 493); a digit 8 or 9 makes parseInt throw
          // NumberFormatException.
          attrs.setPermissions(Integer.parseInt(mode+"", 8));
          getSftpClient().setStat(getSftpLocation(location), attrs);
      } catch (IOException e) {
        throw new RemoteConnectionException("Failure occurred while trying to chmod the location " + location +
                                            " on host " + getHost() + " due to " + e.getMessage(), e);
      }
    }
  }
  
  @Override
  public boolean isWindows() throws RemoteConnectionException {

    // The result is cached for the life of this handler; a system property forces the answer, else
    // a configured command is run (success means windows), else "uname -s" output is checked for
    // windows or cygwin.
    if (_windows == null) {
      String force = System.getProperty("SshConnectionHandlerImpl.force.isWindows");
      if (force != null && force.length() > 0) {
        _windows = Boolean.parseBoolean(force);
      } else {
        
        String execCommand = System.getProperty("SshConnectionHandlerImpl.isWindows.exec");
        
        if (execCommand != null && execCommand.length() > 0) {
          
          // a successful exec of the configured command means the host is windows
          try {
            String output = this.exec(execCommand);
            if (_logger.isLoggable(Level.FINE)) {
              _logger.fine("Exec of " + execCommand + " successful, assuming host " + getHost() + " is windows. Output: " + output);
            }
            _windows = true;   
          } catch (RemoteConnectionException e) {
            _logger.warning("Exec of " + execCommand + " failed, assuming host " + getHost() + " is not windows.");
            if (_logger.isLoggable(Level.FINER)) {
              _logger.log(Level.FINER, "Exec of " + execCommand + " failed, assuming host " + getHost() + " is not windows.", e);
            }
            _windows = false;
          }
        } else {
          
          // use uname to determine if the server is windows
          try {
            String output = this.exec("uname -s").toLowerCase();
            // Output is lowercased first, so "CYGWIN_NT-10.0" matches; any exec failure is taken
            // to mean not windows.
            _windows = output.contains("windows") || output.contains("cygwin");
            if(_logger.isLoggable(Level.FINE)) {
              _logger.fine("Exec of \"uname -s\" on host " + getHost() + " returned " + output + " isWindows=" + _windows);
            }
          } catch (RemoteConnectionException e) {
            _logger.warning("Exec of \"uname -s\" failed, assuming host " + getHost() + " is not windows.");
            if (_logger.isLoggable(Level.FINER)) {
              _logger.log(Level.FINER, "Exec of \"uname -s\" failed, assuming host " + getHost() + " is not windows.", e);
            }
            _windows = false;
          }
        }
      }
      
      // detect whether the windows host uses a cygwin (/cygdrive) or mks (/C=) path layout
      if(!_disablePathConversions && _windows) {
       
        // exists() calls getSftpLocation, which calls isWindows again; _windows is already set by
        // now, so this does not repeat the detection.
        if (exists("/cygdrive")) {
          _cygwin = true;      
        } else if (exists("/C=")) {
          _mks = true;
        }
      }
    }
    
    // Runs on every call, even when the cached answer is used, so callers of getSftpLocation get a
    // reopened session if the old one has closed.
    if (!isConnected()) {
      
      // reconnect if the connection is no longer open
      closeInternal();
      connect();
    }
    return _windows;
  }

  /**
   * Returns a List<String> of file names and directories for the location specified
   * @param location the location of the data
   * @return the list of files contained in the location specified
   * @throws RemoteConnectionException if failure to obtain listing
   */
  @Override
  public List<String> ls(String location) throws RemoteConnectionException {

    if (location == null) {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if(getLinuxFileHandler()  !=null){
      String output = exec(getLinuxFileHandler().getLSCommand(location));
      return getLinuxFileHandler().getLSList(output);
    }

    List<String> listing = new ArrayList<String>();

    try {
      Iterable<SftpClient.DirEntry> list = getSftpClient().readDir(getSftpLocation(location));
      for (SftpClient.DirEntry entry : list) {
        String fileName = entry.getFilename();

        if (!fileName.equals(".") && !fileName.equals("..")) {
          listing.add(fileName);
        }
      }
      return listing;
    } catch (IOException e) {
      throw new RemoteConnectionException("Failure occurred while trying to list files in the location " + location +
                                          " on host " + getHost() + " due to " + e.getMessage(), e);
    }
  }
  
  /**
   * Close any resources associated with this connection.
   */
  @Override
  public void closeInternal() {

    // Resources are closed in the order sftp client, session, ssh client, each only if still open;
    // sftp and the session are cleared so the next call creates new ones.
    if(_sftpClient != null && _sftpClient.isOpen()) {
      
      try {
        _sftpClient.close();
      } catch(IOException e) {
        _logger.warning("Failure occured while trying to close the SFTP connection.");
      }
      _sftpClient = null;
    }

    if (isConnected()) {

      try {
        _clientSession.close();
      } catch(IOException e) {
        _logger.warning("Failure occured while trying to close the client session.");
      }
      _clientSession = null;
    }
    
    if (_sshClient != null && _sshClient.isStarted()) {
      
      try {
        _sshClient.close();
      } catch(IOException e) {
        _logger.warning("Failure occured while trying to close the SSH client.");
      }
    }

  }
    
  private SftpClient getSftpClient() throws RemoteConnectionException {

    connect();

    // The sftp client is created lazily and rebuilt when closed, on the session that connect() has
    // just checked.
    if (_sftpClient == null || !_sftpClient.isOpen()) {
      try {
        _sftpClient = DefaultSftpClientFactory.INSTANCE.createSftpClient(_clientSession);
      } catch(IOException e) {
        throw new RemoteConnectionException("Failed to open sftp channel. " + e.getMessage(), e);
      }
    }
    return _sftpClient;
  }

  /**
   * Converts a standard C:\myFolder to what sftp expects for the target OS, in cygwin its /cygdrive/c/myFolder, mks its /C=/myFolder.
   *
   * @param location the location to convert
   * @return if running in windows, will convert the location specified to what sftp is able to handle
   * @throws RemoteConnectionException if unable to determine if the OS is windows or not
   */
  private String getSftpLocation( String location ) throws RemoteConnectionException {

    // isWindows() runs the detection on first use and sets _cygwin/_mks; both flags must be read
    // after that call, and without a cygwin or mks layout no conversion is done.
    if (!_disablePathConversions && isWindows() && (_cygwin || _mks)) {
      // format to cygwin or mks equivalent

      String finalLocation = location.replace("\\", "/");
      
      // A leading slash is removed so that "/C:/x" is still seen as a drive-letter path, with the
      // colon at index 1.
      if (finalLocation.startsWith("/")) {
        finalLocation = finalLocation.substring(1);
      }
      // Only a drive-letter path such as C:/dir is converted; after the leading slash is dropped,
      // C:\tools becomes /cygdrive/c/tools under cygwin or /C=/tools under mks, and any other path
      // is returned unchanged.
      if (finalLocation.length() > 1 && finalLocation.charAt(1) == ':') {
          
        if (_cygwin) {
          String path = "/cygdrive/" + finalLocation.substring(0, 1).toLowerCase() + "/" + finalLocation.substring(2);
          
          if(_logger.isLoggable(Level.FINER)) {
            _logger.finer("Converted path from " + location + " to " + path + " for cygwin environment.");
          }
          
          return path;
        } else if (_mks) {
          String path = "/" + finalLocation.substring(0, 1) + "=" + finalLocation.substring(2);
          
          if(_logger.isLoggable(Level.FINER)) {
            _logger.finer("Converted path from " + location + " to " + path + " for mks environment.");
          }
          
          return path;
        }
      }
    }

    return location;
  }
  
  /**
   * Quotes a value as a single argument for a remote POSIX shell command.
   * @param value the value to quote
   * @return the value enclosed in single quotes
   */
  private static String shellQuote(String value) {
    // Each embedded single quote closes the quoted run, adds an escaped quote and reopens it, so
    // it's'x becomes 'it'\''s'\''x' and the shell sees one argument.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  protected SSHLinuxFileTransferHandler getLinuxFileHandler(){
    // The handler is created once, only when the host asks for "linuxtransfer"; otherwise this
    // returns null and sftp is used.
    if(_linuxFileHandler == null && getFileHandlerType().equals("linuxtransfer")){
      _logger.info("Using Linux file transfer handler");
      _linuxFileHandler = new SSHLinuxFileTransferHandler();
    }
    return _linuxFileHandler;
  }
}
