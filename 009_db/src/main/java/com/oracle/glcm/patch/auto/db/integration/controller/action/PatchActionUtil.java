package com.oracle.glcm.patch.auto.db.integration.controller.action;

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
}
