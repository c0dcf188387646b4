package com.oracle.glcm.patch.auto.rhp.executor;

/**
 * The outcome of one command line of the command tool.
 */
public class RHPResult {
    private final String _command;
    private final int _returnCode;
    private final String _commandOutput;
    private final String _errorMessage;

    /**
     * Built by the executor with the output trimmed. A non-zero return code can come with an empty
     * error message.
     */
    public RHPResult(String command, int returnCode, String commandOutput, String errorMessage) {
        _command = command;
        _returnCode = returnCode;
        _commandOutput = commandOutput;
        _errorMessage = errorMessage;
    }

    public String getCommand() {
        return _command;
    }

    public int getReturnCode() {
        return _returnCode;
    }

    public String getCommandOutput() {
        return _commandOutput;
    }

    /**
     * The error lines of the output (an error id and its text), or an empty string.
     */
    public String getErrorMessage() {
        return _errorMessage;
    }
}
