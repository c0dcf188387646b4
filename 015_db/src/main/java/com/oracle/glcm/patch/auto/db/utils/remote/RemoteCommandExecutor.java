/*
 * run first asks the connection manager for a handler for the host. If that fails, it reports
 * CONNECTION_FAILED for each pending command (the single command and the command of each home) and
 * runs none of them. Otherwise the single command, if set, runs first, followed by the per-home
 * commands in the map's iteration order. Each command goes through execute, which reports either
 * SUCCESS with the captured output or EXECUTION_FAILED with the partial output. Every result goes
 * to the handler on the thread that calls run, with a null payload.
 */
package com.oracle.glcm.patch.auto.db.utils.remote;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Runs commands on a host over its remote connection, on its own thread (callers wrap it in a
 * Thread), and hands each result to the IRemoteCommandResult given: either one command for the
 * host, or one command per home of the host.
 */
public class RemoteCommandExecutor implements Runnable {
    public static final int SUCCESS = 0;
    public static final int EXECUTION_FAILED = 1;
    public static final int CONNECTION_FAILED = 2;

    private static final Logger logger = Logger.getLogger(RemoteCommandExecutor.class.getName());
    private final Host host;
    private final IRemoteCommandResult resultHandler;
    private String command;
    /**
     * Empty by default, so an executor built with only a single command runs no per-home commands;
     * the setter stores the caller's map itself.
     */
    private Map<Home, String> commandsInHomes = new LinkedHashMap<Home, String>();
    /**
     * Passed unchanged to every exec call; empty by default.
     */
    private Map<String, String> envVariables = new HashMap<String, String>();

    /**
     * The single command is always reported with a null home.
     */
    public RemoteCommandExecutor(String command, Host host, IRemoteCommandResult resultHandler) {
        this(host, resultHandler);
        this.command = command;
    }

    public RemoteCommandExecutor(Host host, IRemoteCommandResult resultHandler) {
        this.host = host;
        this.resultHandler = resultHandler;
    }

    public void setCommandToExecuteInHomes(Map<Home, String> commands) {
        this.commandsInHomes = commands;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        this.envVariables = envVariables;
    }

    @Override
    public void run() {
        RemoteConnectionHandler handler;
        try {
            handler = RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host);
        } catch (RemoteConnectionException e) {
            logger.info("Unable to connect to " + host.getHost() + " :: " + e.getMessage());
            // A failure notice goes out only for commands that are configured; with neither a
            // single command nor homes set, nothing is notified.
            if (command != null) {
                resultHandler.notifyResult(CONNECTION_FAILED, e.getMessage(), host, null, Thread.currentThread(), null);
            }
            for (Home home : commandsInHomes.keySet()) {
                resultHandler.notifyResult(CONNECTION_FAILED, e.getMessage(), host, home, Thread.currentThread(), null);
            }
            return;
        }
        if (command != null) {
            execute(handler, command, null);
        }
        for (Map.Entry<Home, String> entry : commandsInHomes.entrySet()) {
            execute(handler, entry.getValue(), entry.getKey());
        }
    }

    /**
     * home is null for the single command and is passed back so the receiver can tell which
     * command a result belongs to.
     */
    private void execute(RemoteConnectionHandler handler, String cmd, Home home) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int result = SUCCESS;
        String message;
        try {
            handler.exec(cmd, output, envVariables);
            message = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (RemoteConnectionException e) {
            result = EXECUTION_FAILED;
            // Output collected before the failure is kept, and the exception message is appended
            // directly with no separator.
            message = new String(output.toByteArray(), StandardCharsets.UTF_8) + e.getMessage();
        }
        logger.fine("Result " + result + " of the command on " + host.getHost() + " :: " + message);
        resultHandler.notifyResult(result, message, host, home, Thread.currentThread(), null);
    }
}
