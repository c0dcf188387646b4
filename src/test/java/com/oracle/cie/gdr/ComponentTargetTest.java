/*
 * Checks which file targets a ComponentTarget builds from a component's file map and a Mapping.
 * The components are read from a ship home, from an inventory they were saved into, and from patch
 * folders holding a jar or a plain folder. Each test compares the destinations, collected in order
 * by dests, against an expected list. A trailing slash marks directories, so folders and files can
 * be told apart in one list of strings.
 */
package com.oracle.cie.gdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.ServiceHolder;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which files a component target lays down, and where. */
class ComponentTargetTest
{
    /**
     * Builds a list of strings to compare: each target's dest, with / appended for a directory,
     * kept in getFileTargets order.
     */
    static List<String> dests(ComponentTarget target)
    {
        List<String> dests = new ArrayList<String>();
        for (FileTarget f : target.getFileTargets())
        {
            dests.add(f.getDest() + (f.isDirectory() ? "/" : ""));
        }
        return dests;
    }

    @Test
    void theEntriesOfTheSourceJarGoUnderTheRootDirOfTheSymbol() throws Exception
    {
        Component c = ComponentHelper.getInstance().getComponentArchiveFromShipHome(HomeTest.SAMPLE,
            new Reference("oracle.sample.hello", "1.0.0.0.0"));
        // The first file map of the component is the one targeted, and the Mapping name becomes
        // the leading folder of every dest.
        ComponentTarget target = new ComponentTarget(c, c.getFileMaps().get(0), new ServiceHolder(), new Mapping("sample"));
        // The order follows the target list: a plain string sort would put README.txt, with its
        // capital R, before bin.
        assertEquals(List.of("sample/bin/hello.sh", "sample/README.txt"), dests(target));
        // The source stays relative to the jar, without the mapping folder.
        assertEquals("bin/hello.sh", target.getFileTargets().get(0).getSource());
        // The qualifier has three colon-separated parts ending in the mapping name; HomeTest's
        // registry records this same string as a target name.
        assertEquals("SAMPLE_HOME:files.jar:sample", target.getReferenceQualifier());
    }

    @Test
    void anInstalledComponentWithoutItsSourcesStillNamesTheFilesItLaidDown(@TempDir Path inventory) throws Exception
    {
        Component c = ComponentHelper.getInstance().getComponentArchiveFromShipHome(HomeTest.SAMPLE,
            new Reference("oracle.sample.hello", "1.0.0.0.0"));
        // With its file list emptied, the saved component has no file entries, so the dests
        // checked below can only come from the target set with setComponentTargets.
        c.getFileMaps().get(0).getFiles().clear();
        c.setComponentTargets(List.of(new ComponentTarget(c, c.getFileMaps().get(0), new ServiceHolder(), new Mapping("sample"))));
        // Writes the component with its targets into the temporary folder in ship-home layout, so
        // it can be read back as an installed component.
        ComponentHelper.getInstance().saveComponentsInShipHomeStructure(inventory, false, List.of(c), false);
        Component installed = ComponentHelper.getInstance().getComponentArchiveFromShipHome(inventory,
            new Reference("oracle.sample.hello", "1.0.0.0.0"));
        ComponentTarget target = new ComponentTarget(installed, installed.getFileMaps().get(0), new ServiceHolder(), new Mapping("sample"));
        assertEquals(List.of("sample/bin/hello.sh", "sample/README.txt"), dests(target));
    }

    @Test
    void jarMetadataIsLeftOutAndAFileEntryMovesItsFile(@TempDir Path dir) throws Exception
    {
        // Builds a jar of empty entries: a manifest, a folder entry, a file inside that folder and
        // a top-level file.
        try (OutputStream out = Files.newOutputStream(dir.resolve("lib1.jar")); ZipOutputStream zip = new ZipOutputStream(out))
        {
            for (String name : new String[] {"META-INF/MANIFEST.MF", "conf/", "conf/a.xml", "b.txt"})
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        // Only b.txt has a file element, and it gives that file a new dest and an action.
        Files.write(dir.resolve("compDef.xml"), ("<component-def name='c' version='1.0'><file-map symbol='S' source='lib1.jar'>"
            + "<file name='b.txt' dest='doc/b.txt' action='replace'/></file-map></component-def>").getBytes(StandardCharsets.UTF_8));
        Component c = ComponentHelper.getInstance().getComponentArchiveFromPatch(null, new Reference("c", "1.0"), dir);
        ComponentTarget target = new ComponentTarget(c, c.getFileMaps().get(0), new ServiceHolder(), new Mapping("."));
        // The manifest gives no target, conf/ keeps its own path under the '.' mapping, and b.txt
        // appears last at the dest from its file element.
        assertEquals(List.of("conf/", "conf/a.xml", "doc/b.txt"), dests(target));
        // Index 2 is b.txt's target, which carries the action from its file element.
        assertEquals("replace", target.getFileTargets().get(2).getAction());
    }

    @Test
    void aFolderSourceGivesItsFilesAndFolders(@TempDir Path dir) throws Exception
    {
        Files.createDirectories(dir.resolve("src/x"));
        Files.write(dir.resolve("src/x/y.txt"), new byte[0]);
        Files.write(dir.resolve("compDef.xml"), "<component-def name='c' version='1.0'><file-map symbol='S' source='src'/></component-def>"
            .getBytes(StandardCharsets.UTF_8));
        Component c = ComponentHelper.getInstance().getComponentArchiveFromPatch(null, new Reference("c", "1.0"), dir);
        ComponentTarget target = new ComponentTarget(c, c.getFileMaps().get(0), new ServiceHolder(), new Mapping("lib"));
        // The src folder is mapped to lib: its subfolder x and the file inside it appear under
        // lib, while src itself yields no target.
        assertEquals(List.of("lib/x/", "lib/x/y.txt"), dests(target));
        // For a folder source, the source path is that folder rather than a jar.
        assertTrue(target.getSourceFilePath().endsWith("src"));
    }
}
