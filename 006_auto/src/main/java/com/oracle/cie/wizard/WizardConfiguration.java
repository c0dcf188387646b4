package com.oracle.cie.wizard;

import java.util.List;
import java.util.Map;

/**
 * What a wizard runs: for each target the tasks, in order. The options of a wizard run are named
 * by the constants here.
 */
public interface WizardConfiguration
{
    /**
     * The only options that exist, since the constructor is private. Option does not override
     * equals, so options compare by identity.
     */
    Option MODE = new Option("mode");
    Option LOGFILE = new Option("logfile");
    Option LOGPRIORITY = new Option("logpriority");
    Option TARGET = new Option("target");

    /** the object store namespace the tasks work in */
    String getNamespace();

    /** the steps to run for the target; null when the configuration has none for it */
    List<Step> getSteps(String target) throws WizardException;

    /**
     * An option of a wizard run.
     */
    final class Option
    {
        private final String _name;

        private Option(String name)
        {
            _name = name;
        }

        public String getName()
        {
            return _name;
        }
    }

    /**
     * A task to run with its attributes, only when the object store value under ifKey (a
     * collection or a string) holds one of the ifAny values, if ifKey is set. The steps next to
     * each other with the same loopKey run once for each item of the Iterable stored under it.
     */
    final class Step
    {
        /**
         * Stored as given and not copied: changes the caller makes to the map or the list show
         * through the getters.
         */
        private final Class<?> _taskClass;
        private final Map<String, String> _attributes;
        private final String _ifKey;
        private final List<String> _ifAny;
        private final String _loopKey;

        /**
         * A null ifKey means the step always runs, and a null loopKey means it runs once.
         */
        public Step(Class<?> taskClass, Map<String, String> attributes, String ifKey, List<String> ifAny, String loopKey)
        {
            _taskClass = taskClass;
            _attributes = attributes;
            _ifKey = ifKey;
            _ifAny = ifAny;
            _loopKey = loopKey;
        }

        public Class<?> getTaskClass()
        {
            return _taskClass;
        }

        public Map<String, String> getAttributes()
        {
            return _attributes;
        }

        public String getIfKey()
        {
            return _ifKey;
        }

        public List<String> getIfAny()
        {
            return _ifAny;
        }

        public String getLoopKey()
        {
            return _loopKey;
        }
    }
}
