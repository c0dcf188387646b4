/*
 * Checks how XmlDiffTree.merge combines diffs parsed from XML text, and when merging or loading
 * throws. Each test builds its diffs with diff, which wraps bare change elements in an xml-diff
 * root and loads them from UTF-8 bytes. Merge then either returns a tree whose change count the
 * test checks, or throws XmlDiffException on a conflict.
 */
package com.oracle.cie.common.xmldiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** How the xml diffs of several patches are merged. */
class XmlDiffTreeTest
{
    /**
     * Callers pass only the change elements. The xml-diff root is added here, and load gets null
     * as its second argument.
     */
    static XmlDiffTree diff(String changes) throws IOException
    {
        String xml = "<xml-diff>" + changes + "</xml-diff>";
        return XmlDiffTree.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    void aChangeMadeByTwoPatchesIsKeptOnceAndAddsToOneElementCombine() throws Exception
    {
        XmlDiffTree merged = XmlDiffTree.merge(
            diff("<set path='component' attribute='patch-level' value='2'/><add path='component'><file name='a'/></add>"),
            diff("<set path='component' attribute='patch-level' value='2'/><add path='component'><file name='b'/></add>"));
        // The set repeated by both patches counts once, so the count of 3 leaves two entries for
        // the adds of files a and b.
        assertEquals(3, merged.getChanges().size());
    }

    @Test
    void settingOneAttributeToDifferentValuesConflicts() throws Exception
    {
        assertThrows(XmlDiffException.class, () -> XmlDiffTree.merge(
            diff("<set path='component' attribute='patch-level' value='2'/>"),
            diff("<set path='component' attribute='patch-level' value='3'/>")));
    }

    @Test
    void removingAnElementConflictsWithChangesBelowItButNotBesideIt() throws Exception
    {
        XmlDiffTree remove = diff("<remove path=\"component/file[@name='a']\"/>");
        assertThrows(XmlDiffException.class, () -> XmlDiffTree.merge(remove,
            diff("<set path=\"component/file[@name='a']/detail\" attribute='x' value='1'/>")));
        // A change on sibling file b does not touch the removed file a, so both changes survive
        // the merge.
        assertEquals(2, XmlDiffTree.merge(remove,
            diff("<set path=\"component/file[@name='b']\" attribute='x' value='1'/>")).getChanges().size());
    }

    @Test
    void aDocumentThatIsNoDiffIsRejected()
    {
        assertThrows(IOException.class, () -> XmlDiffTree.load(
            new ByteArrayInputStream("<component/>".getBytes(StandardCharsets.UTF_8)), null));
        // The root is right here, but a move element is still not accepted by load.
        assertThrows(IOException.class, () -> diff("<move path='component'/>"));
    }
}
