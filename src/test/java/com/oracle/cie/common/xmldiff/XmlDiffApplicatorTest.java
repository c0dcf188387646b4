/*
 * Checks that applying an xml diff through a DataHandler edits the bound JAXB object tree in
 * place. It also checks that a change aimed at a missing element aborts the run unless that is
 * tolerated, and that a filter drops changes to excluded elements.
 */
package com.oracle.cie.common.xmldiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.cie.common.dao.DataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.junit.jupiter.api.Test;

/** How an xml diff changes a metadata document. */
class XmlDiffApplicatorTest
{
    @XmlRootElement(name = "component")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Doc
    {
        @XmlAttribute(name = "patch-level")
        String patchLevel;
        @XmlElement(name = "file")
        List<FileEntry> files = new ArrayList<FileEntry>();
        @XmlTransient
        String note;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FileEntry
    {
        @XmlAttribute
        String name;

        /**
         * JAXB needs a no-arg constructor to create entries from XML.
         */
        FileEntry()
        {
        }

        FileEntry(String name)
        {
            this.name = name;
        }
    }

    private static Doc doc()
    {
        Doc doc = new Doc();
        doc.patchLevel = "1";
        doc.files.addAll(Arrays.asList(new FileEntry("a"), new FileEntry("b")));
        doc.note = "kept";
        return doc;
    }

    @Test
    void changesTheDocumentObjectItself() throws Exception
    {
        Doc doc = doc();
        DataHandler handler = new DataHandler(doc);
        new XmlDiffApplicator(handler, XmlDiffTreeTest.diff(
            "<set path='component' attribute='patch-level' value='2'/>"
            + "<remove path=\"component/file[@name='a']\"/>"
            + "<add path='component'><file name='c'/></add>"), null).apply();

        assertSame(doc, handler.getRoot());
        assertEquals("2", doc.patchLevel);
        // File a is removed and the added c follows b.
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(doc.files.get(0).name, doc.files.get(1).name));
        assertEquals("kept", doc.note);
    }

    @Test
    void aChangeOfAMissingElementFailsUnlessTolerated() throws Exception
    {
        // The remove of the missing file z comes before the set, so a strict run fails before it
        // reaches the set.
        XmlDiffTree tree = XmlDiffTreeTest.diff("<remove path=\"component/file[@name='z']\"/>"
            + "<set path='component' attribute='patch-level' value='3'/>");
        Doc doc = doc();
        assertThrows(XmlDiffException.class, () -> new XmlDiffApplicator(new DataHandler(doc), tree, null).apply());
        // The set after the failing remove was not applied.
        assertEquals("1", doc.patchLevel);

        XmlDiffApplicator tolerant = new XmlDiffApplicator(new DataHandler(doc), tree, null);
        // Same tree and document; with tolerance the remove of z is skipped and the set goes
        // through.
        tolerant.setTolerateMissingElements(true);
        tolerant.apply();
        assertEquals("3", doc.patchLevel);
    }

    @Test
    void theFilterKeepsChangesAwayFromExcludedElements() throws Exception
    {
        Doc doc = doc();
        new XmlDiffApplicator(new DataHandler(doc),
            XmlDiffTreeTest.diff("<remove path=\"component/file[@name='a']\"/>"),
            new XmlDiffTreeFilter(Arrays.asList("file"))).apply();
        // The filter names file, so the remove of a is dropped and both entries stay.
        assertEquals(2, doc.files.size());
    }
}
