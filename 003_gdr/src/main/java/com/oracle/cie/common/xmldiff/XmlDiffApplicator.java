package com.oracle.cie.common.xmldiff;

import com.oracle.cie.common.dao.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies an xml diff to the document a DataHandler holds. The document object itself is
 * updated, so those holding it see the changes.
 */
public class XmlDiffApplicator
{
    private static final Pattern PREDICATE = Pattern.compile("\\[@([^=\\]]+)=(['\"])(.*?)\\2\\]");

    private final DataHandler _dataHandler;
    private final XmlDiffTree _diffTree;
    private final XmlDiffTreeFilter _filter;
    /**
     * False by default, so an unmatched path fails the apply.
     */
    private boolean _tolerateMissingElements;

    /**
     * @param filter keeps changes away from some elements; may be null
     */
    public XmlDiffApplicator(DataHandler dataHandler, XmlDiffTree diffTree, XmlDiffTreeFilter filter)
    {
        _dataHandler = dataHandler;
        _diffTree = diffTree;
        _filter = filter;
    }

    /**
     * With true, a change whose path finds no element is skipped; otherwise it fails the apply.
     */
    public void setTolerateMissingElements(boolean tolerateMissingElements)
    {
        _tolerateMissingElements = tolerateMissingElements;
    }

    public void apply() throws XmlDiffException
    {
        // Kept so that the edited state can be copied back into this same object.
        Object root = _dataHandler.getRoot();
        try
        {
            // The document is edited as DOM. It is written from the current object and parsed with
            // the same hardened factory the diffs use.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            _dataHandler.write(out);
            Document doc = XmlDiffTree.newDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));

            // Changes apply in order, each to the document as left by the ones before, so a later
            // path sees earlier adds and removes.
            for (Element change : _diffTree.getChanges())
            {
                String path = change.getAttribute("path");
                if (_filter != null && !_filter.accept(path))
                {
                    continue;
                }
                // One path may select several elements, and the change then applies to each of
                // them.
                List<Element> targets = select(doc, path);
                if (targets.isEmpty())
                {
                    if (_tolerateMissingElements)
                    {
                        continue;
                    }
                    throw new XmlDiffException("No element found for xml diff change " + XmlDiffTree.describe(change));
                }
                for (Element target : targets)
                {
                    apply(doc, change, target);
                }
            }

            // The result goes back through JAXB, so the edited document must still bind to the
            // root class or the apply fails.
            out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            Object updated = DataHandler.read(root.getClass(), new ByteArrayInputStream(out.toByteArray()));
            // Copying fields into the original root, instead of returning the new object, keeps
            // references held by others current. Any failure before this line leaves the root
            // untouched.
            copyFields(updated, root);
        }
        catch (XmlDiffException e)
        {
            // Rethrown as is so its message is not wrapped again.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlDiffException("Unable to apply xml diff to " + root.getClass().getSimpleName(), e);
        }
    }

    private void apply(Document doc, Element change, Element target) throws XmlDiffException
    {
        String op = change.getLocalName();
        if (XmlDiffTree.SET.equals(op))
        {
            if (change.hasAttribute("value"))
                target.setAttribute(change.getAttribute("attribute"), change.getAttribute("value"));
            else
                target.removeAttribute(change.getAttribute("attribute"));
            return;
        }
        Node parent = target.getParentNode();
        // Add only appends children, so it may target the root element. Remove and replace need an
        // element parent, which the root lacks.
        if (!XmlDiffTree.ADD.equals(op) && !(parent instanceof Element))
        {
            throw new XmlDiffException("The root element cannot be changed by " + XmlDiffTree.describe(change));
        }
        if (XmlDiffTree.REMOVE.equals(op))
        {
            parent.removeChild(target);
            return;
        }
        // Text and comments inside a change are skipped. Replace uses only the first child
        // element.
        for (Node n = change.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                // Nodes of the diff document cannot be inserted here directly, so they are copied
                // in deeply.
                Element content = (Element) doc.importNode(n, true);
                // Added content becomes a child of the target, and replacing content takes the
                // target's place. Each therefore takes the namespace of its new parent.
                String namespace = XmlDiffTree.ADD.equals(op) ? target.getNamespaceURI() : parent.getNamespaceURI();
                content = adoptNamespace(doc, content, namespace);
                if (XmlDiffTree.ADD.equals(op))
                {
                    target.appendChild(content);
                }
                else
                {
                    parent.replaceChild(content, target);
                    return;
                }
            }
        }
    }

    /**
     * Elements without a namespace take the namespace of the document part they go into.
     */
    private static Element adoptNamespace(Document doc, Element element, String namespace)
    {
        Element result = element;
        if (element.getNamespaceURI() == null && namespace != null)
        {
            // renameNode may return a new node instead of renaming in place, so the returned node
            // is used from here on.
            result = (Element) doc.renameNode(element, namespace, element.getLocalName());
        }
        for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                // The walk continues from the returned node so that it stays in the tree.
                n = adoptNamespace(doc, (Element) n, namespace);
            }
        }
        return result;
    }

    private static List<Element> select(Document doc, String path)
    {
        List<Element> current = new ArrayList<Element>();
        List<String> steps = XmlDiffTree.steps(path);
        for (int i = 0; i < steps.size(); i++)
        {
            List<Element> candidates = new ArrayList<Element>();
            if (i == 0)
            {
                // The first step is matched only against the root element, so a path must start
                // with the root's local name.
                candidates.add(doc.getDocumentElement());
            }
            else
            {
                for (Element e : current)
                {
                    // Each later step looks only at direct children; there is no descendant
                    // search.
                    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                    {
                        if (n instanceof Element)
                            candidates.add((Element) n);
                    }
                }
            }
            current = new ArrayList<Element>();
            for (Element e : candidates)
            {
                if (matches(e, steps.get(i)))
                    current.add(e);
            }
        }
        return current;
    }

    private static boolean matches(Element e, String step)
    {
        // Names compare by local name only; namespaces play no part in matching.
        int predicate = step.indexOf('[');
        String name = predicate < 0 ? step : step.substring(0, predicate);
        if (!name.equals(e.getLocalName()))
            return false;
        if (predicate >= 0)
        {
            Matcher m = PREDICATE.matcher(step.substring(predicate));
            // Every predicate must hold, as in file-map[@name='lib'][@os='linux']. An absent
            // attribute fails even where the wanted value is empty.
            while (m.find())
            {
                if (!e.hasAttribute(m.group(1)) || !m.group(3).equals(e.getAttribute(m.group(1))))
                    return false;
            }
        }
        return true;
    }

    /**
     * Copies the document state, leaving transient fields (not part of the document) alone.
     */
    private static void copyFields(Object from, Object to) throws IllegalAccessException
    {
        // Walks up to Object so that fields declared in superclasses are copied too.
        for (Class<?> c = to.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                int modifiers = f.getModifiers();
                // Static, final, transient and @XmlTransient fields are not document state, so
                // they stay as they were on the target.
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !Modifier.isTransient(modifiers)
                    && !f.isAnnotationPresent(XmlTransient.class))
                {
                    // Needed for protected and package-private fields in other packages.
                    f.setAccessible(true);
                    // References are assigned, not copied. The freshly read object is dropped
                    // afterwards, so the root ends up their only holder.
                    f.set(to, f.get(from));
                }
            }
        }
    }
}
