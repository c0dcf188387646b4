package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Runs the commands a command action of the patch's automation lists: each command's source
 * followed by its parameters, with the placeholders %Type.property% (for example
 * %OracleHome.path%) replaced by that property of the context's target of that type (of the
 * home's clone for an action that acts on the clone).
 */
public class GenericShellCommand extends SimpleShellCommand {
    /**
     * Both parts are word characters only: in "%OracleHome.path%" the type is OracleHome and the
     * property is path. A placeholder with other characters is not matched and stays in the line.
     */
    private static final Pattern PARAM = Pattern.compile("%(\\w+)\\.(\\w+)%");

    protected List<Command> automationCommands;

    public GenericShellCommand(CommandAction automationAction) {
        super(automationAction);
        this.automationCommands = automationAction.getCommand();
    }

    /** The program a command runs. */
    protected String getSource(Command command, CommandContext context) {
        return command.getSource().getValue().trim();
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        if (automationAction.isActsOnClone()) {
            // The context is fixed before any line is built, since the placeholders are read from
            // it.
            new CRSContextPopulator().fixCloneContext(context);
        }
        List<String> cmds = new ArrayList<String>();
        for (Command command : automationCommands) {
            StringBuilder line = new StringBuilder(getSource(command, context));
            for (String arg : command.getParameter()) {
                // Each parameter is trimmed and joined with one blank; no quoting is added.
                line.append(" ").append(arg.trim());
            }
            // Placeholders are replaced after joining, so they work in the source and in the
            // parameters alike.
            cmds.add(replaceParams(line.toString(), context));
        }
        return cmds;
    }

    /**
     * Replaces each %Type.property% by the property of the context's target whose class (or a
     * superclass) is named Type; a placeholder without such a target or property stays as it is.
     */
    protected String replaceParams(String text, CommandContext context) {
        Matcher m = PARAM.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = lookup(m.group(1), m.group(2), context);
            // quoteReplacement keeps a "$" or "\" in a value, such as a Windows path, literal
            // instead of reading it as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String lookup(String type, String property, CommandContext context) {
        for (AbstractBaseTarget t : context.getTargets()) {
            // Superclasses match too, so a subclass of OracleHome answers to %OracleHome...%. The
            // first target of the type decides; when its getter is missing or fails, later targets
            // are not tried.
            for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass()) {
                if (!c.getSimpleName().equals(type)) {
                    continue;
                }
                // "path" becomes getPath; only public getters without arguments are found.
                String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                try {
                    Method method = t.getClass().getMethod(getter);
                    Object value = method.invoke(t);
                    return value == null ? null : value.toString();
                } catch (ReflectiveOperationException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Makes the command of a command action of type "shell". */
    public static class Builder implements CommandBuilder<GenericShellCommand> {
        @Override
        public GenericShellCommand getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction && CommandActionType.shell.toString().equals(action.getType())) {
                return new GenericShellCommand((CommandAction) action);
            }
            return null;
        }
    }
}
