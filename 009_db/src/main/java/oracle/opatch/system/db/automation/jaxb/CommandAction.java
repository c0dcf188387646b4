package oracle.opatch.system.db.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An action that runs commands on the target, with the environment settings they need.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandAction extends ActionType {
    /**
     * Both are repeated child elements. Each stays null until its getter is first called, so read
     * them through the getters.
     */
    private List<Command> command;
    private List<String> env;

    /**
     * The commands in the order they run; never null.
     */
    public List<Command> getCommand() {
        if (command == null) {
            command = new ArrayList<Command>();
        }
        return command;
    }

    /**
     * The NAME=value settings the commands run with; never null.
     */
    public List<String> getEnv() {
        if (env == null) {
            env = new ArrayList<String>();
        }
        return env;
    }
}
