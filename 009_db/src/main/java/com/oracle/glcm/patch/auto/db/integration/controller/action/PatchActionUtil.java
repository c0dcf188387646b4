package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.ShardedDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers of the patch actions for the commands they run.
 */
public class PatchActionUtil {
    private static final Pattern PASSWORD_ARGUMENT = Pattern.compile("(?i)(-PASSWORD=)('[^']*'|\\S+)");

    /**
     * The text with the value of every -PASSWORD= argument masked (a command line, or a message
     * that echoes one). Null stays null.
     */
    public static String replacePwdFrmCmd(String text) {
        if (text == null) {
            return null;
        }
        return PASSWORD_ARGUMENT.matcher(text).replaceAll("$1*******");
    }

    /**
     * The script given to bash -c, followed by the user, the command and the name of the
     * environment variable holding the password as its $0, $1 and $2: it runs the command as the
     * user through su, answering su's password prompt with expect, and ends with the command's exit
     * code. expect reads the password from its environment and drops it there before spawning su,
     * so no argument list holds it.
     */
    public static String getExpectFormattedSuCmd() {
        return "exec expect -c \"set p \\$env($2); unset env($2);"
                + " spawn su \\\"$0\\\" -c \\\"$1\\\"; expect -re {[Pp]assword:}; send -- \\$p; send \\\"\\r\\\";"
                + " expect eof; catch wait r; exit [lindex \\$r 3]\"";
    }

    /**
     * The bash to run a script with: /bin/bash, else /usr/bin/bash, else plain bash (found on the
     * PATH).
     */
    public static String getBashCmd() {
        if (new File(DBCommonPatchingConstants.BIN_PATH, "bash").exists()) {
            return DBCommonPatchingConstants.BIN_PATH + File.separator + "bash";
        }
        if (new File(DBCommonPatchingConstants.USR_BIN_PATH, "bash").exists()) {
            return DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "bash";
        }
        return "bash";
    }

    /**
     * A host to connect to as the owner of the given home (the owner's credential on that host),
     * holding that home.
     */
    public static HostImpl createHostImpl(CredentialManager credentialManager, String host, String homeLocation,
        String owner) throws OPatchAutoException {
        HostImpl hostImpl = new HostImpl();
        hostImpl.setHost(host);
        hostImpl.setCredential(credentialManager.getCredential(host, null, owner));
        HomeImpl home = new HomeImpl();
        home.setLocation(homeLocation);
        hostImpl.addHome(home);
        return hostImpl;
    }

    /** The open connection to the host. */
    public static RemoteConnectionHandler getHandler(HostImpl host) {
        return RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host);
    }

    /** Whether the sharded database of the system replicates with Oracle GoldenGate. */
    public static boolean isOgg(SystemInstance systemInstance) {
        if (systemInstance != null) {
            for (ShardedDatabase sdb : systemInstance.getTargetsOfType(ShardedDatabase.class)) {
                if ("OGG".equalsIgnoreCase(sdb.getReplication())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The sharding type of the sharded database of the system ("system", "composite" or
     * "user-defined"), or "" when the system holds none.
     */
    public static String getShardingType(SystemInstance systemInstance) {
        if (systemInstance != null) {
            for (ShardedDatabase sdb : systemInstance.getTargetsOfType(ShardedDatabase.class)) {
                if (sdb.getShardingType() != null) {
                    return sdb.getShardingType();
                }
            }
        }
        return "";
    }

    /**
     * The names of a comma separated option value, trimmed, blanks left out; null when the value
     * is null or blank, so an option that was not given stays unset.
     */
    public static List<String> convertStringToList(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /** The current date and time as the status messages show it. */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Runs the command on the target's host: over the host's connection for a remote target (with
     * the host credential from the credential manager when the host has none), else as a local
     * process, with the given environment added. Exit code 0 is success; any other is a failure, or
     * a warning when the caller reports analyze failures itself from the target's analysis status.
     */
    public static ExecutionResult.CommandExecutionResult execute(List<String> cmds, Map<String, String> envVars,
            PatchTarget patchTarget, boolean reportAnalyzeFailure, CredentialManager credentialManager)
            throws OPatchAutoException {
        String command = replacePwdFrmCmd(String.join(" ", cmds));
        ExecutionResult result = new ExecutionResult(null);
        ExecutionResult.ExecutionStatus failed = reportAnalyzeFailure ? ExecutionResult.ExecutionStatus.WARNING
                : ExecutionResult.ExecutionStatus.FAILURE;
        if (patchTarget != null && patchTarget.isRemote()) {
            HostImpl host = (HostImpl) patchTarget.getHome().getHost();
            if (host.getCredential() == null && credentialManager != null) {
                Credential credential = credentialManager.getCredential(host.getHost());
                host.setCredential(credential);
            }
            StringBuilder line = new StringBuilder();
            for (String cmd : cmds) {
                line.append(line.length() == 0 ? "" : " ").append("'").append(cmd.replace("'", "'\\''")).append("'");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                getHandler(host).exec(line.toString(), out, envVars);
                return result.new CommandExecutionResult(ExecutionResult.ExecutionStatus.SUCCESS,
                        out.toString(StandardCharsets.UTF_8), "", command);
            } catch (RemoteConnectionException e) {
                return result.new CommandExecutionResult(failed, out.toString(StandardCharsets.UTF_8),
                        e.getMessage(), command);
            }
        }
        ProcessBuilder pb = new ProcessBuilder(cmds);
        if (envVars != null) {
            pb.environment().putAll(envVars);
        }
        try {
            Process process = pb.start();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> {
                try {
                    process.getErrorStream().transferTo(err);
                } catch (IOException e) {
                    // the error output ends with the process
                }
            });
            errReader.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int status = process.waitFor();
            errReader.join();
            return result.new CommandExecutionResult(status == 0 ? ExecutionResult.ExecutionStatus.SUCCESS : failed,
                    output, err.toString(StandardCharsets.UTF_8), command);
        } catch (IOException e) {
            throw new OPatchAutoException(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OPatchAutoException(e.getMessage());
        }
    }
}
