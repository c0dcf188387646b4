/*
 * Each constant holds one step's argument template. getRequiredParams reads that template to find
 * the values outside brackets, and preExecute checks those values in the params before the step
 * runs. getStatusMessage gives the localized text for a step in a given status.
 */
package com.oracle.glcm.patch.auto.rhp.command;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.rhp.executor.RHPCommandExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * One step of a provisioning operation: the arguments of the command tool, where {name} stands for
 * a value of RHPParams and [ ... ] for arguments left out when their value is not set.
 */
public enum Command {
    ADD_WORKINGCOPY("add workingcopy -workingcopy {workingcopy} -sourcehome {home} -patch {patch.location} -path {patched.home}"),
    MOVE_HOME("move home -sourcehome {source.home} -desthome {destination.home} [-batches {batches}]"),
    CONTINUE_MOVE("move home -sourcehome {source.home} -desthome {destination.home} -continue"),
    DELETE_WORKINGCOPY("delete workingcopy -workingcopy {workingcopy}");

    private static final Logger _log = Logger.getLogger(Command.class.getName());

    private final String _arguments;

    Command(String arguments) {
        _arguments = arguments;
    }

    public String getArguments() {
        return _arguments;
    }

    /**
     * The names of the values the step cannot run without.
     */
    public List<String> getRequiredParams() {
        List<String> required = new ArrayList<String>();
        boolean optional = false;
        // The template is split on single spaces, so a placeholder and its brackets must sit
        // inside one token. For MOVE_HOME the result is source.home and destination.home, because
        // {batches} lies inside the brackets.
        for (String token : _arguments.split(" ")) {
            // The flag is raised before the check and lowered after it. So every token from the
            // one opening with [ to the one ending with ] is skipped, a lone [x] token included.
            optional |= token.startsWith("[");
            if (!optional && token.startsWith("{")) {
                required.add(token.substring(1, token.length() - 1));
            }
            optional &= !token.endsWith("]");
        }
        return required;
    }

    public String getStatusMessage(RHPCommandExecutor.Status status, RHPParams params) {
        // The key is built from the step and status names, for example
        // RHPCommand.MOVE_HOME.SUCCESSFUL. The text gets four arguments in the order working copy,
        // source home, destination home, patch ids.
        return OPatchAutoHelper.getLocalizedString("RHPCommand." + name() + "." + status.name(),
                                                   params.get(RHPParams.WORKINGCOPY), params.get(RHPParams.SOURCE_HOME),
                                                   params.get(RHPParams.DESTINATION_HOME), params.get(RHPParams.PATCH_IDS));
    }

    public void preExecute(RHPParams params) throws OPatchAutoException {
        for (String key : getRequiredParams()) {
            // has treats a blank value as missing, so a value set to spaces also fails here with
            // 75052, naming the step and the key.
            if (!params.has(key)) {
                throw new OPatchAutoException("75052", name(), key);
            }
        }
        _log.info("Starting step " + name() + " with " + params);
    }

    public void postExecute(RHPParams params) throws OPatchAutoException {
        _log.info("Step " + name() + " of session " + params.get(RHPParams.SESSION_ID) + " completed");
    }
}
