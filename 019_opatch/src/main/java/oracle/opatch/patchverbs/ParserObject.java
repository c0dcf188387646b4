package oracle.opatch.patchverbs;

import java.util.ArrayList;
import java.util.List;

/**
 * What was parsed from one automation file of a patch: its steps, in file order.
 */
public class ParserObject
{
    private List<AutomationElement> elements = new ArrayList<AutomationElement>();

    public ParserObject(List<AutomationElement> elements)
    {
        // Keeps the given list itself, not a copy; a null argument leaves it null.
        this.elements = elements;
    }

    public List<AutomationElement> getAutomationElements()
    {
        return elements;
    }
}
