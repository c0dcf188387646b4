/*
 * Checks OiixSet, a set that holds one element type named by its class name. It keeps the elements
 * in the order of its comparator and never stores two elements that compare equal. Adding an equal
 * element returns the one already stored. The wrong element type or a class name that does not
 * exist gives OiixInvalidDataException.
 */
package oracle.sysman.oii.oiix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import oracle.bali.share.sort.LexiComparator;

import org.junit.jupiter.api.Test;

/** A set kept sorted by its comparator, without duplicates. */
class OiixSetTest
{
    @Test
    void elementsStaySortedAndADuplicateGivesTheOneAlreadyThere() throws Exception
    {
        // The element type is given as a class name, and LexiComparator orders the elements by
        // their string forms.
        OiixSet set = new OiixSet("java.lang.String", LexiComparator.getComparator());
        for (String s : new String[] { "c", "a", "b" })
        {
            set.addElement(s);
        }
        // new String creates an object that is equal to the stored "a" but not the same object.
        // assertSame then shows that addElement returned the stored element and did not insert the
        // new one.
        String a = new String("a");
        assertSame(set.getElementLike("a"), set.addElement(a));
        assertEquals(List.of("a", "b", "c"), List.copyOf(set.elementsVect()));
        // removeElement returns the element it removed.
        assertEquals("b", set.removeElement("b"));
        assertNull(set.getElementLike("b"));
    }

    @Test
    void elementsOfAnotherTypeAreRefused() throws Exception
    {
        // Only a class name is given, with no comparator.
        OiixSet set = new OiixSet("java.lang.String");
        assertThrows(OiixInvalidDataException.class, () -> set.addElement(Integer.valueOf(1)));
        assertThrows(OiixInvalidDataException.class, () -> new OiixSet("no.such.Type"));
    }
}
