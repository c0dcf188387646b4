/*
 * Lists the command-line commands, each with message keys for its description and its example and
 * with flags for internal and takes-options. The shorter constructors default to not internal and
 * taking options, so action is the only internal command, and version, lsphases and lsplans are
 * the only ones without options. Each constant also holds a mutable resumed flag, shared by every
 * user of that constant in the JVM. The text getters look up the keys and fall back when no
 * localized string is found.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * All the commands that OPatchAuto supports
 *
 */
public enum OPatchAutoCommand {

    apply("opatchauto.apply.description", "opatchauto.apply.examples"),
    rollback("opatchauto.rollback.description", "opatchauto.rollback.examples"),
    action("opatchauto.action.description", "opatchauto.action.examples", true),
    resume("opatchauto.resume.description", "opatchauto.resume.examples"),
    version("opatchauto.version.description", "opatchauto.version.examples", false, false),
    lsphases("opatchauto.lsphases.description", "opatchauto.lsphases.examples", false, false),
    lsplans("opatchauto.lsplans.description", "opatchauto.lsplans.examples", false, false),
    report("opatchauto.report.description", "opatchauto.report.examples");

    private boolean _internal=false;

    private String _description;

    private boolean _hasOptions;

    /**
     * State held on the enum constant itself, so setting it on apply affects every later read of
     * apply in the JVM.
     */
    private boolean _resumed=false;

    private String _example;

    OPatchAutoCommand(String description, String example)
    {
        this(description, example, false);
    }

    OPatchAutoCommand(String description, String example, boolean internal)
    {
        this(description, example, internal, true);
    }

    OPatchAutoCommand(String description, String example, boolean internal, boolean hasOptions)
    {
        _description = description;
        _example = example;
        _internal = internal;
        _hasOptions = hasOptions;
    }

    public boolean isInternal()
    {
        return _internal;
    }

    public boolean hasOptions()
    {
        return _hasOptions;
    }

    public boolean isApply()
    {
        return this==apply;
    }

    public boolean isRollback()
    {
        return this==rollback;
    }

    public boolean isAction()
    {
        return this==action;
    }

    public boolean isVersion()
    {
        return this==version;
    }

    public boolean isLsPhases()
    {
        return this==lsphases;
    }

    public boolean isLsPlans()
    {
        return this==lsplans;
    }

    public boolean isReport()
    {
        return this==report;
    }

    public boolean isResume()
    {
        return this==resume;
    }

    public boolean isResumed()
    {
        return _resumed;
    }

    public void setResumed(boolean resumed)
    {
        _resumed = resumed;
    }

    /**
     * Returns the commands in declaration order; only action is left out.
     */
    public static Collection<OPatchAutoCommand> getExternalCommands()
    {
        Collection<OPatchAutoCommand> commands = new ArrayList<OPatchAutoCommand>();
        for (OPatchAutoCommand command : values())
        {
            if (!command.isInternal())
            {
                commands.add(command);
            }
        }
        return commands;
    }

    public String getDescription()
    {
        // An empty or null lookup result falls back to the raw key.
        String desc = OPatchAutoHelper.getLocalizedString(_description);
        return (!StringUtil.isNullOrEmpty(desc)) ? desc : _description;
    }

    public String getExample()
    {
        String example = OPatchAutoHelper.getLocalizedString(_example);
        // When the lookup returns the key unchanged, no example exists and null is returned.
        return (example.equals(_example)) ? null : example;
    }

}
