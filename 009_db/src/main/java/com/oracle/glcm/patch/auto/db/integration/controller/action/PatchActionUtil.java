package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.db_crs.ShardedDatabase;

import java.io.File;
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
     * The script given to bash -c, followed by the user, the command and the password as its $0,
     * $1 and $2: it runs the command as the user through su, answering su's password prompt with
     * expect, and ends with the command's exit code.
     */
    public static String getExpectFormattedSuCmd() {
        return "exec expect -c \"spawn su \\\"$0\\\" -c \\\"$1\\\"; expect -re {[Pp]assword:}; send -- {$2}; send \\\"\\r\\\";"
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
}
