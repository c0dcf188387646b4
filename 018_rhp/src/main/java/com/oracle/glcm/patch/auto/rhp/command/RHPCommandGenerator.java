/*
 * getCommand turns an operation into its ordered steps. generateCommand turns one step and the
 * params into a single line for the command tool, dropping a bracketed part whose placeholder has
 * no value.
 */
package com.oracle.glcm.patch.auto.rhp.command;

import com.oracle.glcm.patch.auto.rhp.RHPOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Makes the steps of an operation and the command lines of the command tool for each step.
 */
public class RHPCommandGenerator {

    public List<Command> getCommand(RHPOperation operation) {
        switch (operation) {
        case APPLY:
            return Arrays.asList(Command.ADD_WORKINGCOPY, Command.MOVE_HOME);
        case ROLLBACK:
            return Arrays.asList(Command.MOVE_HOME, Command.DELETE_WORKINGCOPY);
        case CONTINUE:
            return Arrays.asList(Command.CONTINUE_MOVE);
        default:
            return Collections.emptyList();
        }
    }

    /**
     * One shell command line per step: the tool and the step's arguments, each value quoted.
     */
    public List<String> generateCommand(Command command, RHPParams params) {
        StringBuilder line = new StringBuilder(quote(params.get(RHPParams.COMMAND_TOOL)));
        StringBuilder optional = null;
        boolean skip = false;
        // For MOVE_HOME without batches, [-batches opens a buffer, and {batches}] marks the buffer
        // skipped and ends it. The line is then 'tool' move home -sourcehome 'a' -desthome 'b';
        // with batches 3 it ends in -batches '3'.
        for (String token : command.getArguments().split(" ")) {
            if (token.startsWith("[")) {
                optional = new StringBuilder();
                skip = false;
                token = token.substring(1);
            }
            boolean end = token.endsWith("]");
            if (end) {
                token = token.substring(0, token.length() - 1);
            }
            String word = token;
            if (token.startsWith("{")) {
                String key = token.substring(1, token.length() - 1);
                // Once a missing value is seen, the whole bracketed part is dropped. Outside
                // brackets the flag has no effect, and the value is written as it stands.
                skip |= !params.has(key);
                word = quote(params.get(key));
            }
            (optional != null ? optional : line).append(' ').append(word);
            if (end) {
                if (!skip) {
                    line.append(optional);
                }
                optional = null;
            }
        }
        List<String> lines = new ArrayList<String>();
        lines.add(line.toString());
        return lines;
    }

    private static String quote(String value) {
        // Wraps the value in single quotes for /bin/sh and writes an embedded quote as '\'', so
        // a'b becomes 'a'\''b'. A null value is written as the word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
