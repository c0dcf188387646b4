/*
 * Runs one patch action for a set of targets on a remote host. It ships a serialized container,
 * invokes the opatchauto script there, and reads back a serialized map of results. run() may first
 * copy the remote home to a sibling temporary home, then prepares a temp directory and writes the
 * container. It executes the remote command while a receiver thread relays tagged messages from
 * the output, logs the remaining output, fetches the results and deletes leftovers. Outside
 * required checks it also updates PatchTracking before and after and calls postExecute per target.
 * Any throwable becomes a failure result for every target; callers read the results through
 * getPatchActionResults after run returns.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.reporting.Receiver;
import com.oracle.cie.common.util.reporting.ReceiverTypes;
import com.oracle.cie.common.util.reporting.Receiving;
import com.oracle.cie.common.util.reporting.RecipientAdapter;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A remote patch action runner implementation.
 */
public class RemotePatchActionRunner implements PatchActionRunner
{
    private static final Logger _logger = Logger.getLogger(RemotePatchActionRunner.class.getName());
    private PatchAction _patchAction;
    /**
     * Only the first target's home is used for locations and environment variables, so all targets
     * are treated as sharing that home.
     */
    private Set<PatchTarget> _patchTargets;
    private Host _host;
    /**
     * A required check skips the tracking updates, the out-of-place copy and postExecute, and is
     * passed to the remote side through the container.
     */
    private boolean _isRequiredCheck;
    /**
     * Only forwarded to the remote side through container.setParallel.
     */
    private boolean _parallel;
    // Map of patch targets and their respective patch action results.
    private Map<PatchTarget, PatchActionResult> _patchActionResults = new LinkedHashMap<PatchTarget, PatchActionResult>();

    /**
     * Constructor for a remote patch action runner.
     * 
     * @param patchAction    - The Patch Action
     * @param patchTargets   - The patch targets
     * @param host           - The remote host
     * @param isRequiredCheck- Flag if the runner is for required check
     * @param parallel       - Flag if the runner is going to child processes
     */
    public RemotePatchActionRunner(PatchAction patchAction, Set<PatchTarget> patchTargets, Host host,
            boolean isRequiredCheck, boolean parallel)
    {
        this._patchAction = patchAction;
        this._patchTargets = patchTargets;
        this._host = host;
        this._isRequiredCheck = isRequiredCheck;
        this._parallel = parallel;
    }

    public Map<PatchTarget, PatchActionResult> getPatchActionResults()
    {
        // Returns the live map, not a copy; it is filled only while run executes.
        return _patchActionResults;
    }

    public void run()
    {
        try
        {
            _logger.info("Remote patch action runner executing" + (_isRequiredCheck ? " is required check for " : " ") + "patch action " +
                    _patchAction + " on patch targets " + _patchTargets);

            // With an empty target set nothing remote happens, and outside a required check the
            // tracking update and postExecute loop below still run with empty results.
            if (_patchTargets != null && !_patchTargets.isEmpty())
            {
                // set last step to inprogress if not a required check
                if (!_isRequiredCheck) 
                {
                    // Null results mark the targets' last step as in progress; the call after the
                    // remote run passes the real results.
                    PatchTracking.updateActions(_patchAction, _patchTargets, null);
                }

                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Obtaining remote connection handler for host " + _host);
                }

                RemoteConnectionHandler handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(_host);
                
                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Obtained remote connection handler [" + handler.getClass() + "] for host " + _host);
                }

                // The suffix follows the remote host's OS, not the local one.
                String scriptExt = handler.isWindows() ? ".cmd" : ".sh";

                Home home = _patchTargets.iterator().next().getHome(true);
                String homeLocation = home.getLocation();
                // All later paths are built with '/', for example C:\oh becomes C:/oh.
                homeLocation = homeLocation.replace("\\", "/"); // Convert windows file path to Unix type i.e. replace all '\' with '/'.

                
                // Check if this patch action requires out of place, if so we need to copy the oracle home on the remote machine.
                if (!_isRequiredCheck && _patchAction.isRemoteOutOfPlaceRequired())
                {
                    // Strips one trailing slash so lastIndexOf finds the parent: /u01/oh/ becomes
                    // /u01/oh, the parent is /u01, and the temporary home is /u01/opatchauto
                    // followed by the timestamp.
                    if (homeLocation.endsWith("/"))
                    {
                        homeLocation = homeLocation.substring(0, homeLocation.length() -1);
                    }
                    String homeParent = homeLocation.substring(0, homeLocation.lastIndexOf("/"));

                    String tmpHomeLocation = homeParent + "/opatchauto" + OPatchAutoHelper.getCurrentDateTimeStamp();

                    // Runs the copy script from the original home, passing the original and
                    // temporary locations as quoted arguments; its output is only logged.
                    String command = "\"" + homeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH +  "/" + "opatchautoCopy" + scriptExt + "\" \"" + homeLocation + "\" \"" + tmpHomeLocation + "\"";
										

                    _logger.info("Executing remote command [" + command + "]");

                    ByteArrayOutputStream junkOutputStream = new ByteArrayOutputStream();

                    try
                    {
                        handler.exec(command, junkOutputStream, home.getRemoteExecEnvVars());
                    }
                    catch (RemoteConnectionException e)
                    {
                        // Output gathered before the failure is logged, then the error is wrapped,
                        // and the outer catch turns it into a failure result for each target.
                        _logger.warning("Failure while executing remote command [" + command + "]" + " Output:\n****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");

                        throw new OPatchAutoException("68141", e, new Object[] { _host.getHost() });
                    }

                    junkOutputStream.flush();
                    junkOutputStream.close();

                    _logger.info("Executed remote command [" + command + "]" + " Output:\n****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");

                    // The temporary home is handed to the handler's deleteOnClose, so this method
                    // never deletes it directly.
                    handler.deleteOnClose(tmpHomeLocation);
                    
                    //change mod permisions to opatchauto & opatchautoEnv
                    handler.chmod(tmpHomeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/opatchauto" + scriptExt, 700);
                    // Only the two entry scripts in the copy get their mode changed; the main
                    // command below then runs the copy's opatchauto script.
                    handler.chmod(tmpHomeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/opatchautoEnv" + scriptExt, 700);
                    

                    // Update homeLocation to be the tmp path.
                    homeLocation = tmpHomeLocation;
                }
                
                // Both system properties can override the remote temp directory; by default it is
                // opatchauto-tmp under the home in use, which is the temporary copy when the
                // out-of-place step ran.
                String tempDirName = System.getProperty("remote.temp.dir.name", "opatchauto-tmp");
                String opatchAutoTmp = System.getProperty("remote.temp.dir.path", homeLocation + "/" + tempDirName);
                
                // The host name in the file names keeps files for different hosts apart, for
                // example container_host1.ser and results_host1.ser.
                String containerPath = opatchAutoTmp + "/container_" + _host.getHost() + ".ser";
                String resultsPath = opatchAutoTmp + "/results_" + _host.getHost() + ".ser";

                // create the container for the remote host
                PatchActionExecutorContainer container = new PatchActionExecutorContainer();
                // The container carries everything the remote process needs: the goal, the
                // targets, the topology, the action's class name for looking the action up there,
                // the session flags, and where to write the results.
                container.setTempLocation(opatchAutoTmp);
                container.setGoal(_patchAction.getPatchSession().getCurrentGoal());
                container.setPatchTargets(_patchTargets);
                container.setTopology(_patchAction.getPatchSession().getTopology());
                container.setActionName(_patchAction.getClass().getName());
                container.setAnalyze(_patchAction.getPatchSession().isAnalyze());
                container.setCommand(_patchAction.getPatchSession().getCommand());
                container.setParallel(_parallel);
                container.setRequired(_isRequiredCheck);
                // The remote run must write its results here, because the same path is read back
                // with getObject after the command.
                container.setResults(resultsPath);
                container.setOutOfPlacePatchingEnabled(_patchAction.getPatchSession().isOutOfPlacePatchingEnabled());
                container.setCreateImageEnabled(_patchAction.getPatchSession().isCreateImageEnabled());
                container.setApplyImageEnabled(_patchAction.getPatchSession().isApplyImageEnabled());

                // create the tmp directory for storing files on remote side
                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Creating opatchauto tmp directory at " + opatchAutoTmp + " on remote host " + _host);
                }

                // An existing directory is reused, and the chmod and deleteOnClose registration
                // apply either way.
                if (!handler.exists(opatchAutoTmp))
                {
                    handler.mkdir(opatchAutoTmp);
                }

                handler.chmod(opatchAutoTmp, 700);
                handler.deleteOnClose(opatchAutoTmp);

                // The action can adjust the handler or container before the container is written,
                // so its changes are serialized; the container's cleanup paths are read back after
                // the run.
                _patchAction.prepareRemoteActionExecutionHost(handler, container);

                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Putting container object at " + containerPath + " on remote host " + _host);
                }

                // copy the container to the remote host's temporary directory
                handler.putObject(containerPath, container);
                // The container file is also deleted explicitly once the results are read.
                handler.deleteOnClose(containerPath);

                // Invokes the remote opatchauto in action mode with the session's container option
                // argument, the quoted container path, and the local log-level option string, so
                // the remote side logs at the same level.
                String command = "\"" + homeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/" + "opatchauto" + scriptExt + "\" " + OPatchAutoCommand.action.name()
                        + " " + _patchAction.getPatchSession().getOptions().getOption("container").getArg() + " \"" + containerPath + "\" "
                        + _patchAction.getPatchSession().getOptions().getOption(OPatchAutoOptions.LOG_LEVEL_KEY).getCommandLineString();

                _logger.info("Executing" + (_isRequiredCheck ? " is required check " : " ") + "remote command [" + command + "] for targets " + _patchTargets);

                // setup the output stream
                PipedInputStream pipedInputStream = new PipedInputStream();
                // The remote output is written into the piped output stream, and the receiver's
                // own thread reads it from the connected input, splitting messages marked by the
                // remote message indicator from other output.
                PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);

                // setup the explicit receiver
                Receiver receiver = Receiving.addReceiver(ReceiverTypes.jackson, pipedInputStream, OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
                receiver.setKeepStreamOpen(false);
                receiver.addRecipient(new RecipientAdapter()
                {
                    public void received(Message message)
                    {
                        // Prefixes each relayed message with its host, for example "<host1> :
                        // text", so reports from several hosts can be told apart.
                        message.setMessage("<" + _host.getHost() + ">" + " : " + message.getMessage());

                        Reporting.report(message);
                    }
                });

                // create the junk output stream to hold the "junk" portions detected by the receiver
                ByteArrayOutputStream junkOutputStream = new ByteArrayOutputStream();
                // Output the receiver does not treat as a message lands here and is logged after
                // the run.
                receiver.setJunkOutputStream(junkOutputStream);

                try
                {
                    // execute command on remote host
                    handler.exec(command, pipedOutputStream, home.getRemoteExecEnvVars());
                }
                catch (RemoteConnectionException e)
                {
                    _logger.warning("Failure while executing" + (_isRequiredCheck ? " is required check " : " ") + " remote command [" + command + "]" + " for targets " + _patchTargets + " Output:\n****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");

                    throw new OPatchAutoException("68141", e, new Object[] { _host.getHost() });
                }
                finally
                {
                    // After the execution completes, sleep for 1 second and stop the receiver
                    Thread.sleep(1000);

                    Receiving.stop(receiver);
                    receiver.getReceiverThread().join();
                }

                junkOutputStream.flush();
                junkOutputStream.close();

                captureRemoteLog(junkOutputStream, command);

                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Getting results container object from " + resultsPath + " on remote host " + _host);
                }

                // Add the results to the master map
                PatchActionResultsContainer resultContainer = (PatchActionResultsContainer) handler.getObject(resultsPath,
                        OPatchAutoHelper.getPluginClassLoader());
                // Only targets the remote side reported get entries, so postExecute below receives
                // null for any target it omitted.
                _patchActionResults.putAll(resultContainer.getResults());

                // remove the container
                handler.delete(containerPath, false, true);

                // Extra paths collected in the container, including any the action added in
                // prepareRemoteActionExecutionHost, are deleted one by one after the results are
                // in.
                Set<String> cleanupPaths = container.getCleanupPaths();
                if (cleanupPaths != null)
                {
                    for (String cleanupPath : cleanupPaths)
                    {
                        handler.delete(cleanupPath, true, true);
                    }
                }
            }

            // Sits outside the target check, so it also runs for an empty target set.
            if (!_isRequiredCheck)
            {
                PatchTracking.updateActions(_patchAction, _patchTargets, _patchActionResults);
                for (PatchTarget patchTarget: _patchTargets)
                {

                    // A target missing from the remote results is passed a null result.
                    _patchAction.postExecute(patchTarget, _patchActionResults.get(patchTarget));

                }

            }
        }
        catch (Throwable e)
        {
            // In case of an exception populate all patch actions results with
            // exception
            if (_patchTargets != null)
            {
                // Overwrites results already merged, so every target ends in failure carrying the
                // throwable, even when the failure came from tracking or postExecute after a
                // successful remote run.
                for (PatchTarget patchTarget : _patchTargets)
                {
                    _patchActionResults.put(patchTarget, new PatchActionResult(e));
                }
            }
            else
            {
                // Only with a null target set is the throwable logged instead of recorded.
                _logger.log(Level.SEVERE, "Failure in remote patch action runner while executing" + (_isRequiredCheck ? " is required check for " : " ") + "patch action " +
                        _patchAction + " on patch targets " + _patchTargets, e);
            }
        }
    }

    /**
     * Logs the remote output between start and end markers as one record; if building that string
     * runs out of memory, it logs the bytes line by line instead.
     */
    private void captureRemoteLog(ByteArrayOutputStream logoutputStream, String command)
    {
        int outputLength;
        byte[] outputdata;
        int startIndex, endIndex;

        try
        {
            String remoteLog = logoutputStream.toString();

            _logger.info("Executed" + (_isRequiredCheck ? " is required check " : " ") + "remote command [" + command + "]" + " for targets " + _patchTargets + " Output:\n****START REMOTE ACTION OUTPUT****\n" + remoteLog + "\n****END REMOTE ACTION OUTPUT****");

        }
        catch (OutOfMemoryError outof)
        {
            // the log is too big to convert at once, so log it line by line

            _logger.info("Reading each line of log as size of the log from remote is big");

            _logger.info("Executed" + (_isRequiredCheck ? " is required check " : " ") + "remote command [" + command + "]" + " for targets " + _patchTargets + " Output:\n****START REMOTE ACTION OUTPUT****\n");

            outputdata = logoutputStream.toByteArray();
            outputLength = outputdata.length;

            startIndex = 0;
            endIndex = 0;

            // Splits on the byte '\n' only, so a preceding '\r' stays in the line, and each line
            // is decoded with the platform default charset; for example, the bytes "a\nb" log "a"
            // here and "b" below.
            for (int i = 0; i < outputLength; i++)
            {

                if ((char) outputdata[i] == '\n')
                {

                    endIndex = i;
                    _logger.logp(Level.INFO, "", "", new String(Arrays.copyOfRange(outputdata, startIndex, endIndex)));

                    startIndex = endIndex + 1;
                }
            }
            // The tail after the last newline, or the whole output when there is no newline, is
            // logged on its own.
            if (startIndex < outputLength)
            {

                _logger.info(new String(Arrays.copyOfRange(outputdata, startIndex, outputLength)));
            }

            _logger.info("\n****END REMOTE ACTION OUTPUT****");
        }
    }
}
