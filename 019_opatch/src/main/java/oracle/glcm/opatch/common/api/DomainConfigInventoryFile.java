/*
 * Keeps a domain's patch configuration status in one XML document, which is loaded lazily, cached
 * in _document and shared by every method. getDelta filters patches through isDone, which looks up
 * a patch element and its action elements. createPatchEntries and updateActionStatus add or change
 * elements in the cached document and then write the whole document back. A file changed by
 * another process after the first read is not read again.
 */
package oracle.glcm.opatch.common.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A domain configuration inventory kept in an XML file:
 * <pre>
 * &lt;patch-config-inventory>
 *   &lt;patch id="1">
 *     &lt;action id="a" phase="OFFLINE" status="SUCCESS"/>  (no id: all actions of the phase)
 * </pre>
 * A patch is done in a phase when all its actions of the phase, or the patch as a whole, ran
 * successfully there.
 */
class DomainConfigInventoryFile implements DomainConfigInventory
{
    private final File _file;
    /**
     * This stays null until the first successful load. After that it lives as long as the object,
     * so every later lookup sees edits that have not yet been saved.
     */
    private Document _document;

    DomainConfigInventoryFile(File file)
    {
        _file = file;
    }

    public List<Patch> getDelta(List<Patch> patches, PhaseType phase) throws DomainInventoryUpdatingException
    {
        // Keeps the input order and adds each patch that is not yet done in the phase.
        List<Patch> delta = new ArrayList<Patch>();
        for (Patch patch : patches)
        {
            if (!isDone(patch, phase))
            {
                delta.add(patch);
            }
        }
        return delta;
    }

    public void createPatchEntries(List<Patch> patches) throws DomainInventoryUpdatingException
    {
        boolean changed = false;
        for (Patch patch : patches)
        {
            if (getPatchElement(patch.getPatchId()) == null)
            {
                Element e = load().createElement("patch");
                e.setAttribute("id", patch.getPatchId());
                load().getDocumentElement().appendChild(e);
                changed = true;
            }
        }
        // The file is written once, and only when at least one patch was added; ids that already
        // exist add nothing.
        if (changed)
        {
            save();
        }
    }

    public void updateActionStatus(String actionId, String patchId, PhaseType phase, Status status)
        throws DomainInventoryUpdatingException
    {
        // An unknown patch id gets a new patch element here, so a status can be recorded without
        // calling createPatchEntries first.
        Element patch = getPatchElement(patchId);
        if (patch == null)
        {
            patch = load().createElement("patch");
            patch.setAttribute("id", patchId);
            load().getDocumentElement().appendChild(patch);
        }
        Element action = getActionElement(patch, actionId, phase);
        if (action == null)
        {
            action = load().createElement("action");
            if (actionId != null)
            {
                action.setAttribute("id", actionId);
            }
            action.setAttribute("phase", phase.name());
            patch.appendChild(action);
        }
        action.setAttribute("status", status.name());
        save();
    }

    private boolean isDone(Patch patch, PhaseType phase) throws DomainInventoryUpdatingException
    {
        Element e = getPatchElement(patch.getPatchId());
        if (e == null)
        {
            return false;
        }
        // A whole-patch entry (no id) with SUCCESS for this phase settles the patch at once,
        // whatever its single actions say.
        if (isSuccess(getActionElement(e, null, phase)))
        {
            return true;
        }
        List<String> ids = new ArrayList<String>();
        if (patch.getPatchDeployArtifacts() != null)
        {
            for (PatchDeployArtifact artifact : patch.getPatchDeployArtifacts())
            {
                if (artifact.getPatchConfigAction() == null)
                {
                    continue;
                }
                for (PatchConfigAction action : artifact.getPatchConfigAction())
                {
                    for (String category : action.getCategory())
                    {
                        // Categories match the phase name ignoring case, so "offline" counts for
                        // OFFLINE. An action listed under both phases is checked in each.
                        if (phase.name().equalsIgnoreCase(category))
                        {
                            ids.add(action.getId());
                        }
                    }
                }
            }
        }
        // With no whole-patch success and no actions in this phase, the patch counts as not done
        // and so stays in the delta.
        if (ids.isEmpty())
        {
            return false;
        }
        // For example, OFFLINE actions a and b with only a recorded as SUCCESS give false. Once b
        // is also SUCCESS, the result is true.
        for (String id : ids)
        {
            if (!isSuccess(getActionElement(e, id, phase)))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isSuccess(Element action)
    {
        return action != null && Status.SUCCESS.name().equals(action.getAttribute("status"));
    }

    private Element getPatchElement(String patchId) throws DomainInventoryUpdatingException
    {
        // Searches every patch element under the root and returns the first whose id matches, so
        // later duplicates are ignored.
        NodeList list = load().getDocumentElement().getElementsByTagName("patch");
        for (int i = 0; i < list.getLength(); i++)
        {
            if (patchId.equals(((Element) list.item(i)).getAttribute("id")))
            {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    private static Element getActionElement(Element patch, String actionId, PhaseType phase)
    {
        NodeList list = patch.getElementsByTagName("action");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element action = (Element) list.item(i);
            // The phase attribute must equal the enum name exactly. A null actionId matches only
            // elements with no id attribute, never one whose id is empty.
            if (phase.name().equals(action.getAttribute("phase"))
                && (actionId == null ? !action.hasAttribute("id") : actionId.equals(action.getAttribute("id"))))
            {
                return action;
            }
        }
        return null;
    }

    private Document load() throws DomainInventoryUpdatingException
    {
        if (_document == null)
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // A missing file starts an empty document with just the root element, which is
                // written only on the next save.
                if (_file.isFile())
                {
                    _document = factory.newDocumentBuilder().parse(_file);
                }
                else
                {
                    _document = factory.newDocumentBuilder().newDocument();
                    _document.appendChild(_document.createElement("patch-config-inventory"));
                }
            }
            catch (Exception e)
            {
                // A failed read leaves _document null, so the next call tries to read the file
                // again.
                throw new DomainInventoryUpdatingException("Failed to read the domain configuration inventory " + _file, e);
            }
        }
        return _document;
    }

    private void save() throws DomainInventoryUpdatingException
    {
        try
        {
            _file.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Writes the cached document, indented, over the whole file.
            transformer.transform(new DOMSource(load()), new StreamResult(_file));
        }
        catch (Exception e)
        {
            throw new DomainInventoryUpdatingException("Failed to write the domain configuration inventory " + _file, e);
        }
    }
}
