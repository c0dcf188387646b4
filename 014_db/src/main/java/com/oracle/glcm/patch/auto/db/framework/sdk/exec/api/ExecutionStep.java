package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * One step of the execution plan: the shell commands to run, in order, as one user on one host,
 * for the automation action it came from. The step also records the target it acts on and the
 * home it runs from.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecutionStep implements java.io.Serializable {

    /** One command line of a step. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Command implements java.io.Serializable {
        /**
         * The command line is the element's text.
         */
        @XmlValue
        private String value;

        /**
         * JAXB needs a constructor without arguments.
         */
        public Command() {
        }

        public Command(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Only the commands and the user go into the XML form; the other fields exist only in memory.
     */
    @XmlElement(name = "command")
    private List<Command> command = new ArrayList<Command>();
    private User user;
    @XmlTransient
    private Host host;
    @XmlTransient
    private ActionType automationAction;
    @XmlTransient
    private AbstractBaseTarget actsOnTarget;
    @XmlTransient
    private OracleHome runsOnOracleHome;
    @XmlTransient
    private Map<String, String> stepProperties;

    /**
     * Used by JAXB; the automation action then stays null.
     */
    public ExecutionStep() {
    }

    public ExecutionStep(ActionType automationAction) {
        this.automationAction = automationAction;
    }

    /** The step's commands; callers add to and clear this list. */
    public List<Command> getCommand() {
        return command;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public ActionType getAutomationAction() {
        return automationAction;
    }

    public AbstractBaseTarget getActsOnTarget() {
        return actsOnTarget;
    }

    public void setActsOnTarget(AbstractBaseTarget actsOnTarget) {
        this.actsOnTarget = actsOnTarget;
    }

    public OracleHome getRunsOnOracleHome() {
        return runsOnOracleHome;
    }

    public void setRunsOnOracleHome(OracleHome runsOnOracleHome) {
        this.runsOnOracleHome = runsOnOracleHome;
    }

    /** Extra properties of the step (null when it has none). */
    public Map<String, String> getStepProperties() {
        return stepProperties;
    }

    public void setStepProperties(Map<String, String> stepProperties) {
        this.stepProperties = stepProperties;
    }

    @Override
    public String toString() {
        // A step run as "oracle" on host "node1" with lines "a" and "b" reads "oracle@node1 [a,
        // b]"; without a host it reads "oracle@ [a, b]".
        return (user == null ? "" : user + "@") + (host == null ? "" : host.getHostName()) + " " + command;
    }
}
