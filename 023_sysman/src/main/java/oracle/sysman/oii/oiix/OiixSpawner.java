package oracle.sysman.oii.oiix;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiip.oiipg.OiipgSpawn;

/**
 * This class is basically a wrapper class to execute the Runtime.exec method and provides
 * some more capabilities like reading the output of the spawned program as well as
 * providing the return code
 */

public final class OiixSpawner
{
  private static final Logger _logger = Logger.getLogger(OiixSpawner.class.getName());

  private final static int CHUNK_LENGTH = 512;
  private final static int PROCESS_FAILURE = -1;

  private List m_resultOut         = null;
  private List m_resultErr         = null;
  private ByteArrayOutputStream m_baErrStream = null;
  private int m_resultCode         = -1;
  private Process m_process        = null;
  StreamReader m_outputReader = null;
  StreamReader m_errorReader = null;
  Thread       m_outputThread = null;
  Thread       m_errorThread  = null;
  private boolean m_modifiedCmdExec = false;
  private static final String S_LOG_DELIMITER = "";
  /**
   * Turns log output of the spawned process on or off.
   */
  private boolean m_bLogOutput = true; // Turn on log output by default

  public OiixSpawner (OutputStream outStream, OutputStream errStream)
  {
    m_resultOut = new ArrayList(1);
    m_resultOut.add(outStream);
    m_resultErr = new ArrayList(1);
    m_resultErr.add(errStream);
  }

  public OiixSpawner (List outStreams, List errStreams)
  {
    m_resultOut = outStreams;
    m_resultErr = errStreams;
  }

  public OiixSpawner()
  {
    this(System.out, System.err);
  }

  /**
   * Turn log off when the output should not appear in the log.
   *
   * @param bLogOutput    boolean to specify if output from this spawner should be logged.
   */
  public void setLogOutput(boolean bLogOutput)
  {
    m_bLogOutput = bLogOutput;
  }

  private class StreamReader implements Runnable
  {
    private Process m_proc   = null;
    private Exception m_e    = null;
    private boolean       m_readErr      = false;
    private OutputStream[] m_writeStreams = null;
    private boolean m_bLog = true;

    StreamReader(Process p, boolean readErr, OutputStream[] writeStreams, boolean bLog)
    {
      m_proc           = p;
      m_readErr        = readErr;
      m_writeStreams   = writeStreams;
      m_bLog = bLog;
    }

    public Exception getException()
    {
      return m_e;
    }

    public void run()
    {
      int bytesRead = 0;
      char chunk[] = new char[CHUNK_LENGTH];
      InputStreamReader localizedInputStream;
      try
      {
        // read the process stream until it is exhausted
        localizedInputStream = new InputStreamReader(m_readErr ? m_proc.getErrorStream() : m_proc.getInputStream());
        // read returns -1 only at end of stream, which ends the loop. Each chunk holds at most
        // CHUNK_LENGTH characters, decoded with the platform default charset.
        while ( (bytesRead = localizedInputStream.read(chunk, 0, chunk.length)) >= 0 )
        {
          String str = new String(chunk, 0, bytesRead);
          if (_logger.isLoggable(Level.FINEST)) _logger.finest(localizedInputStream.getEncoding());
          if (_logger.isLoggable(Level.FINEST)) _logger.finest("Reading from process's output stream");
          if (_logger.isLoggable(Level.FINEST)) _logger.finest(str);
          if (_logger.isLoggable(Level.FINEST)) _logger.finest("Done reading a chunk");

          for(int i = 0; i < m_writeStreams.length; i++ )
          {
          if (_logger.isLoggable(Level.FINEST)) _logger.finest("$$$$$$ Writing to stream "+i+" $$$$$$$$$"+str.getBytes());
          // Null entries in the target list are skipped, so a null output or error stream simply
          // discards that stream.
          if ( m_writeStreams[i] != null )
          {
            // OiixBufferOutputStream receives the decoded String; every other stream receives
            // bytes re-encoded with the platform default charset.
            if( m_writeStreams[i] instanceof OiixBufferOutputStream )
             {
               OiixBufferOutputStream bufStream = (OiixBufferOutputStream)m_writeStreams[i];
               bufStream.write(str);
               _logger.finest("Using OiixBuffer String write ");
             }
             else
             {
              m_writeStreams[i].write(str.getBytes());
             }

          }
          }
          if (m_bLog) _logger.info(str);
        }
      }
      catch (Exception e)
      {
       _logger.finest(com.oracle.cie.common.util.StringUtil.getStackTrace(e)) ;
        m_e = e;
      }
    }
  }

  private final void init()
  {
    m_process       = null;
    m_resultCode    = PROCESS_FAILURE;
    if (m_baErrStream != null)
      m_resultErr.remove(m_baErrStream);
    m_baErrStream   = null;
    m_modifiedCmdExec = false;
  }

  private void setResultCode(int resultCode)
  {
    m_resultCode     = resultCode;
  }

  /**
   * True until a process completes and its exit code is stored. It is also true when the process
   * itself exited with -1.
   */
  public boolean isPresentStatusFailed( )
  {
    return (m_resultCode == PROCESS_FAILURE);
  }

 public void sendInputToProcess(Process proc,String cmd) throws OiixSpawnException {
    try {
       // A newline is appended and the writer is flushed so the child receives the line at once.
       // The writer is left open so that more input can be sent later.
       BufferedWriter bufferedWriter =new  BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
        bufferedWriter.write(cmd);
        bufferedWriter.newLine();
        bufferedWriter.flush();
 }
 catch(Exception e){
   _logger.finest(com.oracle.cie.common.util.StringUtil.getStackTrace(e)) ;
        throw new OiixSpawnException (e.toString());
 }
}

  private void startCollectingProcessResult() throws OiixSpawnException
  {
    if(m_bLogOutput)
    {
      _logger.info(OiixResourceBundle.getString("S_START_SPAWN_LOG"));
      _logger.info(S_LOG_DELIMITER);
    }
    // Use a reader to display the output of the command being executed.
    OutputStream[] outStreams = new OutputStream[m_resultOut.size()];
    m_outputReader = new StreamReader(m_process, false,
                (OutputStream[]) m_resultOut.toArray(outStreams), m_bLogOutput);
    m_outputThread = new Thread(m_outputReader);
    m_outputThread.start();

    // After a modified command line was spawned, stderr is also copied into m_baErrStream so
    // awaitCompletion can match it against known errors. The buffer is appended to the caller's
    // error list itself and is taken out of it again when the next run starts.
    if(m_modifiedCmdExec)
    {
      m_resultErr.add(m_baErrStream);
    }
    OutputStream[] errStreams = new OutputStream[m_resultErr.size()];
    m_errorReader = new StreamReader(m_process, true,
                (OutputStream[]) m_resultErr.toArray(errStreams), m_bLogOutput);
    m_errorThread = new Thread(m_errorReader);
    m_errorThread.start();
  }

  private void completeCollectingProcessResult() throws OiixSpawnException
  {
    // Wait for the reader threads to finish
    try
    {
      if (m_outputThread != null)
        m_outputThread.join();
      if (m_errorThread != null)
        m_errorThread.join();
    }
    catch (InterruptedException e)
    {
      throw new OiixSpawnException(e.toString());
    }

    if(m_bLogOutput)
    {
     _logger.info(OiixResourceBundle.getString("S_END_SPAWN_LOG"));
     _logger.info(S_LOG_DELIMITER);
    }

    Exception outputException;
    // Reader failures are only reported after both threads have been joined, so neither thread is
    // left running when the exception is thrown. An output-stream failure takes precedence over an
    // error-stream failure.
    if ((m_outputReader != null) && ((outputException = m_outputReader.getException()) != null))
        throw new OiixSpawnException(outputException.toString());
    Exception errorException;
    if ((m_errorReader != null) && ((errorException = m_errorReader.getException()) != null))
      throw new OiixSpawnException(errorException.toString());
  }

  /**
   * Use this function when running executing non-blocking commands like "open explorer"
   *
   * @param command       Command to execute. This can be a full command line with arguments
   * @exception OiixSpawnException
   */
  public synchronized void asyncExec( String command ) throws OiixSpawnException
  {

    // This only resets state. The process started here is neither tracked nor drained, and its
    // exit code is never collected.
    init();

    OiipgSpawn pgSp = new OiipgSpawn();
    try
    {
      // try original command
      try
      {
        pgSp.asyncExec( command );
      }
      catch( IOException ioe )
      {
        // if fails, try again after modifying command line
        _logger.finest(com.oracle.cie.common.util.StringUtil.getStackTrace(ioe)) ;
        String modCmd = new OiipgSpawn().modifyCmdLine( command );
        // If modification leaves the command unchanged, a retry would fail the same way, so the
        // original IOException is thrown instead.
        if( modCmd.equals( command ))
        {
          // can't modify the command. Hence fail!
          throw( ioe );
        }
        pgSp.asyncExec( modCmd );
      }
    }
    catch( Exception e )
    {
      _logger.finest(com.oracle.cie.common.util.StringUtil.getStackTrace(e)) ;
      throw new OiixSpawnException(e.toString());
    }
  }

  /**
   * Executes a native command. Collects the return code.
   * By default this command returns all output onto stdout
   *
   * @param command       Command to execute. This can be a full command line with arguments
   * @exception OiixSpawnException
   */
  public void execute(String command) throws OiixSpawnException
  {
    execute(command, null, null);
  }

  /**
   * Executes a native command. Collects the return code.
   * By default this command returns all output onto stdout
   *
   * @param command       Command to execute. This can be a full command line with arguments
   * @param cmdLineArgs   command arguments to supply.
   * @exception OiixSpawnException
   */
  public synchronized void execute(String command, String[] cmdLineArgs, String[] envp) throws OiixSpawnException
  {
    execute(command, cmdLineArgs, envp, false);
  }

  // Runs the command and waits for it to complete
  synchronized void execute(String command, String[] cmdLineArgs, String[] envp,
                            boolean bUseCommandArray) throws OiixSpawnException
  {
    beginExecute(command, cmdLineArgs, envp, bUseCommandArray); //begin
    awaitCompletion();   //end
  }

  /**
   * Executes a native command. Collects the return code.
   * By default this command returns all output onto stdout
   *
   * @param cmd           Command to execute. The first element of this array must be the full path to the executable
   *                      and all the subsequent elements must be the command line arguments.
   * @exception OiixSpawnException
   */

  public synchronized void execute(String cmd[]) throws OiixSpawnException
  {
    // cmd must have at least one element. Any remaining elements become the arguments, and the
    // pieces are passed to exec as an array so each argument stays intact.
    String sCmd = cmd[0];
    String[] sCmdArgs = null;
    int len = cmd.length;
    if (len > 1)
    {
      sCmdArgs = new String[len - 1];
      System.arraycopy(cmd, 1, sCmdArgs, 0, len - 1);
    }

    execute(sCmd, sCmdArgs, null, true);
  }

  /**
   * Begin execution of a native command. Collects the return code.
   * This function uses either a string or an String array to specify the command and
   * its associated command arguments. If using an array, then the first element of the array
   * must specify the path to the executable and all the subsequent element must specify
   * the command line arguments.
   *
   * @param command       Command to execute. This can be a full command line with arguments or just
   *                      the full path to the executable.
   * @exception OiixSpawnException
   */
  public void beginExecute(String command) throws OiixSpawnException
  {
    beginExecute(command, null, null);
  }

  /**
   * Begin execution of a native command. Collects the return code.
   * This function uses either a string or an String array to specify the command and
   * its associated command arguments. If using an array, then the first element of the array
   * must specify the path to the executable and all the subsequent element must specify
   * the command line arguments.
   *
   * @param command       Command to execute. This can be a full command line with arguments or just
   *                      the full path to the executable.
   * @param cmdLineArgs   command arguments to supply.
   * @exception OiixSpawnException
   */
  public void beginExecute(String command, String[] cmdLineArgs) throws OiixSpawnException
  {
    beginExecute(command, cmdLineArgs, null);
  }

  /**
   * Begin execution of a native command. Collects the return code.
   * This function uses either a string or an String array to specify the command and
   * its associated command arguments. If using an array, then the first element of the array
   * must specify the path to the executable and all the subsequent element must specify
   * the command line arguments.
   *
   * @param command       Command to execute. This can be a full command line with arguments or just
   *                      the full path to the executable.
   * @param cmdLineArgs   command arguments to supply.
   * @exception OiixSpawnException
   */
  public void beginExecute(String command, String[] cmdLineArgs, String[] envp) throws OiixSpawnException
  {
    beginExecute(command,cmdLineArgs,envp,false);
  }

  /**
   * Begin execution of a native command. Collects the return code.
   * This function uses either a string or an String array to specify the command and
   * its associated command arguments. If using an array, then the first element of the array
   * must specify the path to the executable and all the subsequent element must specify
   * the command line arguments.
   *
   * @param command       Command to execute.
   * @param cmdLineArgs   command arguments to supply.
   * @param bUseCommandArray  true : command and arguments are passed as an array
   *                          false: command executed as a single command line
   * @exception OiixSpawnException
   */
  public void beginExecute(String command, String[] cmdLineArgs, String[] envp, boolean bUseCommandArray)
  throws OiixSpawnException
  {
    // One process per spawner at a time: a second beginExecute before awaitCompletion fails rather
    // than replacing the running process.
    if ( m_process != null )
    {
      String errString = OiixResourceBundle.getString("S_SPAWNER_ALREADY_IN_USE");
      throw new OiixSpawnException(MessageFormat.format(errString, new String[] { command }));
    }

    init();

    try
    {
      Runtime.getRuntime();
      try
      {
        execRunTime( command, cmdLineArgs, envp, bUseCommandArray );
      }
      catch(IOException ioe)
      {
        _logger.warning("Exception occurred during spawning :"+ioe.getMessage());
        // modify the commandline and re-exec
        boolean bModSuccess = modifyAndExecCommand(command, cmdLineArgs, envp);
        if(!bModSuccess)
        {
          throw ioe;
        }
      }
      // use threads to gob the output streams
      startCollectingProcessResult();
    }
    catch (Exception e)
    {
      _logger.finest(com.oracle.cie.common.util.StringUtil.getStackTrace(e)) ;
      // Reset so that a failed start does not leave the spawner looking busy.
      m_process=null;
      throw new OiixSpawnException(e.toString());
    }
  }

  private boolean modifyAndExecCommand(String command, String[] cmdLineArgs, String[] envp)
  throws IOException, OiilNativeException
  {
    boolean bRet = true;
    String modCmd = "";
    OiipgSpawn pg = new OiipgSpawn();
    // A bare command first looks for an associated command. Only if that returns the command
    // unchanged is the command line itself modified.
    if(cmdLineArgs == null)
    {
      // try finding the associated command for this command before modifying
      modCmd = OiipgSpawn.getAssociatedCommand(command);
      if(modCmd.equals(command))
      modCmd = pg.modifyCmdLine( command );
    }
    else
    {
      // The association lookup applies only when there is exactly one argument naming an existing
      // file. Otherwise, or when the lookup yields nothing new, the joined command line is
      // modified instead.
      if( cmdLineArgs.length == 1 )
      {
        // check if the file specified for command exists or not
        File f = new File( OiixPathOps.stripQuotes( cmdLineArgs[0] ));
        if( f.exists() )
        {
        // try finding the associated command for this command before modifying
        modCmd = OiipgSpawn.getAssociatedCommand(cmdLineArgs[0]);
        }
      }
      if( modCmd.equals( "" ) || modCmd.equals( cmdLineArgs[0] ) )
      {
        // no associated command found, hence modify the command line
        // and retry the command
        modCmd = pg.modifyCmdLine( getCommand( command, cmdLineArgs ) );
      }
    }
    // An empty result means no alternative could be produced. The retry always runs as a single
    // command line, never as an array.
    if(!modCmd.equals(""))
    {
      _logger.info("Spawning the modified command :"+ modCmd);
      execRunTime( modCmd, null, envp, false );
      m_modifiedCmdExec = true;
      m_baErrStream = new ByteArrayOutputStream();
    }
    else
      bRet = false;
    return bRet;
  }

  // returns the command and its arguments as a single command line
  private String getCommand(String sCmd, String[] sArgs)
  {
    String cmdLine = sCmd;
    if (sArgs != null)
    {
      for (int i = 0; i < sArgs.length; i++)
      {
        // Arguments are joined with single spaces and no quoting, so an argument containing spaces
        // splits into several once the single-string exec tokenizes it. For example "a.exe" with
        // arguments "x" and "y z" becomes "a.exe x y z".
        cmdLine += (" " + sArgs[i]);
      }
    }
    return cmdLine;
  }

  // returns the command and its arguments as a command array
  private String[] getCommandArray(String sCmd, String[] sArgs)
  {
    String[] cmdArray = null;
    // The array has one slot for the command plus one per argument. For example, two arguments
    // give a length of 3.
    int iLen = 1 + (sArgs == null ? 0 : sArgs.length);
    cmdArray = new String[iLen];
    cmdArray[0] = sCmd;
    if (sArgs != null)
    {
      System.arraycopy(sArgs, 0, cmdArray, 1, sArgs.length);
    }
    return cmdArray;
  }

  private void execRunTime(String cmd, String[] cmdLineArgs, 
                           String[] envp, boolean bUseCommandArray)
  throws IOException
  {
    String dirName;
    Runtime rt = Runtime.getRuntime();
    // With no environment given, the child inherits the current environment minus JAVA_HOME. An
    // explicit envp is passed through unchanged.
    if(envp==null)
    {
      Map<String, String> env = new HashMap(oracle.sysman.oii.oiip.oiipg.OiipgEnvironment.getEnvMap ());
      env.remove("JAVA_HOME");
      envp = oracle.sysman.oii.oiip.oiipg.OiipgEnvironment.getEnvArr(env);
    }
    try
    {
        dirName = oracle.sysman.oii.oiip.oiipg.OiipgEnvironment.getCurrentWorkingDir ();
    }
    catch( oracle.sysman.oii.oiil.OiilNativeException ne )
    {
        dirName = System.getProperty("user.dir");
    }
    File dir = new File(dirName);

    if( bUseCommandArray )
      m_process = rt.exec(getCommandArray(cmd, cmdLineArgs), //String[]
                        envp, dir);
    else
       m_process = rt.exec(getCommand(cmd, cmdLineArgs), //String
                                 envp, dir);
  }

  public void awaitCompletion() throws OiixSpawnException
  {
    try
    {
      completeCollectingProcessResult();
      // get the result code
      try
      {
        // Called only after both readers have finished, so the streams are fully consumed before
        // the exit code is collected.
        int ret = m_process.waitFor();
        // For a modified command, a known error pattern in the captured stderr counts as failure
        // even when the exit code is zero. The result code then stays at PROCESS_FAILURE because
        // setResultCode is skipped.
        if(m_modifiedCmdExec)
        {
          OiipgSpawn pgs = new OiipgSpawn();
          if( pgs.checkForErr( m_baErrStream.toString() ))
          {
            _logger.finest("Found a matching known error");
            throw new OiixSpawnException();
          }

          _logger.finest("Could not match");
        }
        setResultCode(ret);
      }
      catch( Exception e )
      {
        throw new OiixSpawnException(e.getMessage());
      }
    }
    finally
    {
      // Clearing the process in all cases lets the same spawner run another command. beginExecute
      // refuses to start while m_process is still set.
      m_process=null;
    }
  }

  public void killProcess()
  {
    if (m_process != null)
    {
      m_process.destroy();
    }
  }

  public synchronized int getResultCode()
  {
    return m_resultCode;
  }
  /**
   * Executes a nonblocking native command.
   */
  public int asyncRuntimeExec(String[] sCommand)
  {
    int retVal = 0;
    try
    {
      Runtime rt = Runtime.getRuntime();
      Process p =
        rt.exec(sCommand,
                oracle.sysman.oii.oiip.oiipg.OiipgEnvironment.getEnvArr(),
                new File(oracle.sysman.oii.oiip.oiipg.OiipgEnvironment.getCurrentWorkingDir()));
      // exitValue throws if the process is still running. That exception is swallowed, so the
      // method usually returns 0 whether or not the command succeeded.
      if (p != null)
        retVal = p.exitValue();
    }
    catch (Exception e)
    {
      ;
    }
    return retVal;
  }

  private void killAfter (int msecs)
  {
    new Thread(new ProcessKiller(this, msecs)).start();
  }

  private class ProcessKiller implements Runnable
  {
    private OiixSpawner m_spawner;
    private int m_runTime;

    ProcessKiller (OiixSpawner spawner, int runTime)
    {
      m_spawner = spawner;
      m_runTime = runTime;
    }

    public void run()
    {
      try
      {
        // After the delay, or an early interrupt, the process current at that moment is destroyed.
        // Once awaitCompletion has cleared m_process, this does nothing.
        Thread.currentThread().sleep(m_runTime);
      }
      catch (InterruptedException e)
      {
        ;
      }

      m_spawner.killProcess();
      System.out.println("Killed process");
    }
  }

}
