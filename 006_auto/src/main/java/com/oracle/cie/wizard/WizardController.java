/*
 * Runs a wizard in silent mode: the options pick the mode and target, the first
 * WizardConfigurationLoader service supplies the configuration, and its steps for the target run
 * one by one in this thread. Consecutive steps sharing a loop key run as a group once per item of
 * the Iterable stored under that key. A step may be skipped by its if-key condition; otherwise it
 * gets a fresh task built by reflection, which is configured, executed and unconfigured. Tasks
 * share state only through the object store of the configuration's namespace, which the context
 * reads and writes through ObjectStoreManager on every call.
 */
package com.oracle.cie.wizard;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.wizard.tasks.Task;
import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskContext;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a wizard: the configuration comes from the first WizardConfigurationLoader service and
 * the tasks configured for the target option run in order in this thread. Only the silent mode
 * (no user interface) is supported.
 */
public class WizardController
{
    private static final Logger _log = Logger.getLogger(WizardController.class.getName());
    /**
     * Matches ${name} in a value; group 1 is the name without the braces, so "${home}/bin" yields
     * "home".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * @return 0 when every task ran
     * @throws WizardException when the wizard cannot be set up or a task fails
     */
    public static int invokeWizardAndWait(Map<String, String> options) throws WizardException
    {
        // An absent mode means silent; any value other than "silent" stops the run before a
        // configuration is loaded.
        String mode = options.get(WizardConfiguration.MODE.getName());
        if (mode != null && !"silent".equals(mode))
        {
            throw new WizardException("Unsupported wizard mode " + mode);
        }
        // Looked up with this class's loader; only the first provider found is used and any others
        // are ignored.
        Iterator<WizardConfigurationLoader> loaders = ServiceLoader.load(WizardConfigurationLoader.class,
            WizardController.class.getClassLoader()).iterator();
        if (!loaders.hasNext())
        {
            throw new WizardException("No wizard configuration was found.");
        }
        WizardConfiguration configuration = loaders.next().load();
        String target = options.get(WizardConfiguration.TARGET.getName());
        // A null list means no target or plan matched; the run then ends with success and nothing
        // executed.
        List<WizardConfiguration.Step> steps = configuration.getSteps(target);
        if (steps == null)
        {
            _log.info("The wizard configuration has nothing to run for target " + target);
            return 0;
        }
        // The context uses the same namespace as the configuration, so tasks see the values the
        // configuration reads and writes, such as the plan name.
        TaskContext context = new ObjectStoreTaskContext(configuration.getNamespace());
        for (int i = 0; i < steps.size(); i++)
        {
            String loopKey = steps.get(i).getLoopKey();
            if (loopKey == null)
            {
                runStep(steps.get(i), context);
                continue;
            }
            // the steps of a loop run, in order, once for each item (the iterator moves the item)
            int end = i;
            // Groups the consecutive steps with this key: for keys [null, k, k, null] and i = 1,
            // end becomes 3, so steps 1 and 2 repeat for each item.
            while (end < steps.size() && loopKey.equals(steps.get(end).getLoopKey()))
            {
                end++;
            }
            // A missing or non-Iterable value fails the run; an empty Iterable runs the group zero
            // times.
            Object items = context.retrieveObject(context.getNamespace(), loopKey);
            if (!(items instanceof Iterable))
            {
                throw new WizardException("Nothing to loop over under the key " + loopKey);
            }
            for (Object item : (Iterable<?>) items)
            {
                for (WizardConfiguration.Step step : steps.subList(i, end))
                {
                    runStep(step, context);
                }
            }
            // The for increment then moves i to end, the first step after the group.
            i = end - 1;
        }
        return 0;
    }

    private static void runStep(WizardConfiguration.Step step, TaskContext context) throws WizardException
    {
        // With an if-key, the step runs only when the stored value matches one of the if-any
        // values; a null stored value skips the step.
        if (step.getIfKey() != null && !holdsAny(context.retrieveObject(context.getNamespace(), step.getIfKey()), step.getIfAny()))
        {
            return;
        }
        Task task = createTask(step);
        _log.info("Running task " + task.getClass().getName() + " " + step.getAttributes());
        // unconfigure runs in the finally block even when configure or execute throws, so every
        // created task is unconfigured once.
        try
        {
            task.configure(context);
            task.execute();
        }
        catch (TaskExecutionException e)
        {
            // Only TaskExecutionException is wrapped, keeping its message; runtime exceptions pass
            // through unchanged after unconfigure.
            throw new WizardException(e.getMessage(), e);
        }
        finally
        {
            task.unconfigure();
        }
    }

    /**
     * Compares the value's trimmed string with each candidate ignoring case, descending into
     * collections: [" Yes", "no"] holds any of [yes] because " Yes" trims to "Yes".
     */
    private static boolean holdsAny(Object value, List<String> values)
    {
        if (value instanceof Collection)
        {
            for (Object o : (Collection<?>) value)
            {
                if (holdsAny(o, values))
                {
                    return true;
                }
            }
            return false;
        }
        if (value != null)
        {
            for (String v : values)
            {
                if (v.equalsIgnoreCase(value.toString().trim()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the task and sets its attributes through its TaskAttribute setters.
     */
    private static Task createTask(WizardConfiguration.Step step) throws WizardException
    {
        Class<?> taskClass = step.getTaskClass();
        Task task;
        try
        {
            // Needs a no-argument constructor reachable by reflection; any failure to build the
            // task becomes a WizardException.
            task = (Task) taskClass.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new WizardException("Failed to create the task " + taskClass.getName(), e);
        }
        // getMethods lists public methods, inherited ones included, so setters declared in a
        // superclass are found too; configuration attributes with no matching setter are ignored.
        for (Method method : taskClass.getMethods())
        {
            TaskAttribute attribute = method.getAnnotation(TaskAttribute.class);
            if (attribute == null || !method.getName().startsWith("set") || method.getParameterCount() != 1)
            {
                continue;
            }
            // The attribute name comes from the setter: setFooBar gives fooBar.
            String name = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
            String value = step.getAttributes().get(name);
            // A missing value fails only for a required attribute; otherwise the setter is not
            // called and the task keeps its own value.
            if (value == null)
            {
                if (attribute.required())
                {
                    throw new WizardException("The task " + taskClass.getName() + " needs the attribute " + name);
                }
                continue;
            }
            try
            {
                // The value is passed as a String, so the setter must take one; invoke failures,
                // including exceptions the setter throws, become a WizardException.
                method.invoke(task, value);
            }
            catch (Exception e)
            {
                throw new WizardException("Failed to set the attribute " + name + " of the task " + taskClass.getName(), e);
            }
        }
        return task;
    }

    /**
     * Keeps only the namespace name; each call looks up the store through ObjectStoreManager, so a
     * value stored by one task is seen by the next.
     */
    private static class ObjectStoreTaskContext implements TaskContext
    {
        private final String _namespace;

        ObjectStoreTaskContext(String namespace)
        {
            _namespace = namespace;
        }

        public String getNamespace()
        {
            return _namespace;
        }

        public String substitute(String namespace, String value)
        {
            if (value == null)
            {
                return null;
            }
            IObjectStore store = ObjectStoreManager.getObjectStore(namespace);
            Matcher m = VARIABLE.matcher(value);
            // Unknown keys become empty: with home = /u01, "${home}/bin/${none}" becomes
            // "/u01/bin/"; quoteReplacement keeps $ and \ in stored values literal.
            StringBuffer sb = new StringBuffer();
            while (m.find())
            {
                String v = store.getString(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : ""));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        public Object retrieveObject(String namespace, String key)
        {
            return ObjectStoreManager.getObjectStore(namespace).retrieveObject(key);
        }

        public void storeObject(String namespace, String key, Object value)
        {
            ObjectStoreManager.getObjectStore(namespace).storeObject(key, value);
        }
    }
}
