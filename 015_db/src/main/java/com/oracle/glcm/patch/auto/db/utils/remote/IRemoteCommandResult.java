package com.oracle.glcm.patch.auto.db.utils.remote;

import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

/**
 * Receives the result of a command that a RemoteCommandExecutor ran on a host: 0 for success, 2
 * when the host could not be reached, another value when the command failed. Called on the
 * executor's thread.
 */
public interface IRemoteCommandResult {
    /**
     * Home is null for the executor's single host command, and RemoteCommandExecutor always passes
     * a null payload.
     */
    void notifyResult(int resultID, String resultMsg, Host host, Home home, Thread executedThread, Object payload);
}
