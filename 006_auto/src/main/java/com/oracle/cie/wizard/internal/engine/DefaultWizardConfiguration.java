/*
 * Builds a wizard configuration from an XML resource beside the concrete class. load parses the
 * file, keeps its root and namespace, and maps each taskdef class by its TaskDescription name; it
 * must run before getSteps, which reads the root and that map. getSteps finds the target, chooses
 * a plan through the object store when the root sets a plan-key, and flattens the chosen element
 * into a list of steps, tagging those from loop elements with the loop key. Choosing a plan may
 * write plan-found-key into the same object store the tasks use.
 */
package com.oracle.cie.wizard.internal.engine;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.wizard.WizardConfiguration;
import com.oracle.cie.wizard.WizardException;
import com.oracle.cie.wizard.tasks.TaskDescription;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A configuration read from the XML resource named after the class, beside it
 * (MyConfiguration.xml for MyConfiguration):
 * <pre>
 * &lt;wizard-configuration namespace="ns" plan-key="key" plan-found-key="key">
 *   &lt;taskdef class="task class with a TaskDescription"/>
 *   &lt;target name="t1,t2">
 *     &lt;plan name="p1,p2">
 *       &lt;task-name attribute="value" ... [if-key="key" if-any="v1,v2"]/>
 *       &lt;loop key="key"> tasks run for each item of the Iterable stored under key &lt;/loop>
 * </pre>
 * With a plan-key, a target runs the tasks of the plan named by the object store value under
 * that key, and plan-found-key is set to "true" when there is one; without it the tasks are
 * directly in the target.
 */
public class DefaultWizardConfiguration implements WizardConfiguration
{
    private static final String IF_KEY = "if-key";
    private static final String IF_ANY = "if-any";
    private static final String LOOP = "loop";

    private Element _root;
    private String _namespace;
    /**
     * Keyed by task name; a later taskdef with the same name replaces the earlier class.
     */
    private final Map<String, Class<?>> _taskClasses = new HashMap<String, Class<?>>();

    public WizardConfiguration load() throws WizardException
    {
        // getClass gives the runtime class, so a subclass reads its own XML from its own package.
        String name = getClass().getSimpleName() + ".xml";
        try (InputStream is = getClass().getResourceAsStream(name))
        {
            if (is == null)
            {
                throw new WizardException("The wizard configuration " + name + " was not found beside " + getClass().getName());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Turns on the parser's secure processing limits for this parse.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            _root = factory.newDocumentBuilder().parse(is).getDocumentElement();
        }
        catch (WizardException e)
        {
            // Rethrown as is, so the not-found message is not wrapped in the generic read failure
            // below.
            throw e;
        }
        catch (Exception e)
        {
            throw new WizardException("Failed to read the wizard configuration " + name, e);
        }
        _namespace = _root.getAttribute("namespace");
        for (Element taskdef : getChildren(_root, "taskdef"))
        {
            String className = taskdef.getAttribute("class");
            try
            {
                // The class is initialised on load with this class's loader; a class without
                // TaskDescription fails the whole load.
                Class<?> taskClass = Class.forName(className, true, getClass().getClassLoader());
                TaskDescription description = taskClass.getAnnotation(TaskDescription.class);
                if (description == null)
                {
                    throw new WizardException("The task " + className + " has no task description.");
                }
                _taskClasses.put(description.name(), taskClass);
            }
            catch (ClassNotFoundException e)
            {
                throw new WizardException("The task " + className + " was not found.", e);
            }
        }
        return this;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    public List<Step> getSteps(String target) throws WizardException
    {
        // The first target listing the name wins; a null target matches none, so the method
        // returns null.
        for (Element targetElement : getChildren(_root, "target"))
        {
            if (!isNamed(targetElement, target))
            {
                continue;
            }
            Element container = targetElement;
            String planKey = _root.getAttribute("plan-key");
            // An absent plan-key reads as empty, and the tasks then sit directly in the target.
            if (!planKey.isEmpty())
            {
                // No stored plan name, or none matching a plan element, returns null and nothing
                // runs.
                String plan = ObjectStoreManager.getObjectStore(_namespace).getString(planKey);
                container = null;
                for (Element planElement : getChildren(targetElement, "plan"))
                {
                    if (isNamed(planElement, plan))
                    {
                        container = planElement;
                        break;
                    }
                }
                if (container == null)
                {
                    return null;
                }
                String planFoundKey = _root.getAttribute("plan-found-key");
                if (!planFoundKey.isEmpty())
                {
                    // Marks, as the String "true", that a plan was found; nothing is stored when
                    // none is.
                    ObjectStoreManager.getObjectStore(_namespace).storeObject(planFoundKey, "true");
                }
            }
            List<Step> steps = new ArrayList<Step>();
            addSteps(steps, container, null, target);
            return steps;
        }
        return null;
    }

    /** Adds the steps of the container; those of a loop element carry its key. */
    private void addSteps(List<Step> steps, Element container, String loopKey, String target) throws WizardException
    {
        // Every child element is a step except loop, whose children are added in place with its
        // key; in a nested loop the inner key replaces the outer one.
        for (Element stepElement : getChildren(container, null))
        {
            if (LOOP.equals(stepElement.getTagName()))
            {
                addSteps(steps, stepElement, stepElement.getAttribute("key"), target);
                continue;
            }
            // The tag name is the TaskDescription name registered by a taskdef.
            Class<?> taskClass = _taskClasses.get(stepElement.getTagName());
            if (taskClass == null)
            {
                throw new WizardException("Unknown task " + stepElement.getTagName() + " in target " + target);
            }
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            NamedNodeMap nodes = stepElement.getAttributes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                // if-key and if-any drive the step's condition and are not passed to the task as
                // attributes.
                if (!IF_KEY.equals(node.getNodeName()) && !IF_ANY.equals(node.getNodeName()))
                {
                    attributes.put(node.getNodeName(), node.getNodeValue());
                }
            }
            String ifKey = stepElement.getAttribute(IF_KEY);
            // if-any is split on commas with no trimming of the entries, though the controller
            // trims the stored value it compares.
            steps.add(new Step(taskClass, attributes, ifKey.isEmpty() ? null : ifKey,
                               Arrays.asList(stepElement.getAttribute(IF_ANY).split(",")), loopKey));
        }
    }

    private static boolean isNamed(Element element, String name)
    {
        // Names are comma-separated and matched exactly: name="install,upgrade" matches upgrade,
        // but "install, upgrade" does not, because of the space.
        return name != null && Arrays.asList(element.getAttribute("name").split(",")).contains(name);
    }

    private static List<Element> getChildren(Element parent, String tagName)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Only direct element children count; text and comments are skipped, and a null tag
            // name takes every element.
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName())))
            {
                children.add((Element) node);
            }
        }
        return children;
    }
}
