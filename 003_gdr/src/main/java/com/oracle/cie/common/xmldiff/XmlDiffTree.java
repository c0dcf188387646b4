package com.oracle.cie.common.xmldiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The changes an xml diff (.xdiff) makes to a metadata document, in order:
 * <pre>
 * &lt;xml-diff&gt;
 *   &lt;add path="component/file-maps"&gt;new child elements&lt;/add&gt;
 *   &lt;remove path="component/file-maps/file-map[@name='lib']"/&gt;
 *   &lt;replace path="component/properties"&gt;the new element&lt;/replace&gt;
 *   &lt;set path="component" attribute="patch-level" value="2"/&gt; (no value removes it)
 * &lt;/xml-diff&gt;
 * </pre>
 * A path names elements by local name from the root element down, each step optionally
 * narrowed by [@attribute='value'] predicates.
 */
public class XmlDiffTree
{
    /**
     * These are local names of the change elements; namespaces are not checked.
     */
    static final String ADD = "add";
    static final String REMOVE = "remove";
    static final String REPLACE = "replace";
    static final String SET = "set";

    /**
     * These are elements of the loaded diff document. Merged trees share the same element objects.
     */
    private final List<Element> _changes;

    private XmlDiffTree(List<Element> changes)
    {
        _changes = changes;
    }

    List<Element> getChanges()
    {
        // The view is read-only, but the elements in it can still be changed through DOM.
        return Collections.unmodifiableList(_changes);
    }

    /**
     * Reads an xml diff; a document that is not one is an IOException.
     */
    public static XmlDiffTree load(InputStream in, ClassLoader classLoader) throws IOException
    {
        Document doc;
        try
        {
            // Parsed with the hardened factory below, so a document with a doctype fails the load.
            doc = newDocumentBuilderFactory().newDocumentBuilder().parse(in);
        }
        catch (SAXException | ParserConfigurationException e)
        {
            throw new IOException("Unable to read xml diff", e);
        }
        Element root = doc.getDocumentElement();
        // getLocalName needs the namespace-aware factory; without it this would be null.
        if (!"xml-diff".equals(root.getLocalName()))
        {
            throw new IOException("Not an xml diff: root element " + root.getLocalName());
        }
        List<Element> changes = new ArrayList<Element>();
        // Only child elements count; text and comments between changes are skipped.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Element change = (Element) n;
                String op = change.getLocalName();
                if (!ADD.equals(op) && !REMOVE.equals(op) && !REPLACE.equals(op) && !SET.equals(op))
                {
                    throw new IOException("Unknown xml diff change: " + op);
                }
                // getAttribute gives an empty string for an absent attribute, so this catches a
                // missing path and an empty one alike.
                if (change.getAttribute("path").isEmpty() || (SET.equals(op) && change.getAttribute("attribute").isEmpty()))
                {
                    throw new IOException("Incomplete xml diff change: " + describe(change));
                }
                changes.add(change);
            }
        }
        return new XmlDiffTree(changes);
    }

    /**
     * One tree with the changes of all trees in order; a change repeated by several trees is
     * kept once. Changes of different trees conflict when they set the same attribute to
     * different values, replace the same element differently, or when one removes or replaces
     * an element that the other changes (itself or below it).
     */
    public static XmlDiffTree merge(XmlDiffTree... trees) throws XmlDiffException
    {
        List<Element> merged = new ArrayList<Element>();
        // For each merged change, this holds the index of the tree it came from.
        List<Integer> origins = new ArrayList<Integer>();
        for (int t = 0; t < trees.length; t++)
        {
            for (Element change : trees[t]._changes)
            {
                boolean duplicate = false;
                for (int i = 0; i < merged.size(); i++)
                {
                    Element other = merged.get(i);
                    // isEqualNode compares names, attributes and content, so only an identical
                    // change counts as a repeat.
                    if (other.isEqualNode(change))
                    {
                        duplicate = true;
                        break;
                    }
                    // Changes within one tree are never checked against each other; only changes
                    // of different trees can conflict.
                    if (origins.get(i) != t && conflicts(other, change))
                    {
                        throw new XmlDiffException("Xml diff change " + describe(change) + " conflicts with "
                                                   + describe(other));
                    }
                }
                if (!duplicate)
                {
                    // The first occurrence keeps its place, so the merged order follows the order
                    // of the trees.
                    merged.add(change);
                    origins.add(t);
                }
            }
        }
        return new XmlDiffTree(merged);
    }

    private static boolean conflicts(Element a, Element b)
    {
        String opA = a.getLocalName();
        String opB = b.getLocalName();
        String pathA = a.getAttribute("path");
        String pathB = b.getAttribute("path");
        // Paths compare as text, so two paths that name one element differently, for example with
        // another predicate, count as different.
        if (pathA.equals(pathB))
        {
            if (SET.equals(opA) && SET.equals(opB))
            {
                // Identical sets were already dropped as repeats, so a pair on the same attribute
                // here differs in value or in removing it.
                return a.getAttribute("attribute").equals(b.getAttribute("attribute"));
            }
            if (ADD.equals(opA) && ADD.equals(opB))
            {
                // Both only append children, so adds from several trees combine.
                return false;
            }
            // A set or add beside a remove or replace of the same element conflicts, and so do two
            // differing replaces.
            return REMOVE.equals(opA) || REMOVE.equals(opB) || REPLACE.equals(opA) || REPLACE.equals(opB);
        }
        // The trailing '/' keeps a/b from counting as a parent of a/bc. For example, a remove of
        // component/properties conflicts with a set on component/properties/property.
        return (isDestructive(opA) && pathB.startsWith(pathA + "/"))
               || (isDestructive(opB) && pathA.startsWith(pathB + "/"));
    }

    private static boolean isDestructive(String op)
    {
        return REMOVE.equals(op) || REPLACE.equals(op);
    }

    static String describe(Element change)
    {
        // Gives, for example, "set component @patch-level=2" or "remove component/file-maps".
        String s = change.getLocalName() + " " + change.getAttribute("path");
        if (SET.equals(change.getLocalName()))
        {
            s += " @" + change.getAttribute("attribute")
                 + (change.hasAttribute("value") ? "=" + change.getAttribute("value") : "");
        }
        return s;
    }

    /**
     * The steps of a path; a '/' inside a predicate does not split.
     */
    static List<String> steps(String path)
    {
        // For example, a/b[@p='x/y']/c gives a, b[@p='x/y'] and c. Empty steps are dropped, so
        // leading, trailing or doubled slashes change nothing.
        List<String> steps = new ArrayList<String>();
        StringBuilder step = new StringBuilder();
        int depth = 0;
        for (char c : path.toCharArray())
        {
            if (c == '[')
                depth++;
            else if (c == ']')
                depth--;
            if (c == '/' && depth == 0)
            {
                if (step.length() > 0)
                    steps.add(step.toString());
                step.setLength(0);
            }
            else
            {
                step.append(c);
            }
        }
        if (step.length() > 0)
            steps.add(step.toString());
        return steps;
    }

    static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware so that getLocalName gives names. Secure processing and refusing
        // doctypes keep entity expansion and external reads out of parsing, for diffs and for the
        // documents they change.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // A parser without this feature throws ParserConfigurationException, so it is never used.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }

    @Override
    public String toString()
    {
        List<String> changes = new ArrayList<String>();
        for (Element change : _changes)
        {
            changes.add(describe(change));
        }
        return changes.toString();
    }
}
