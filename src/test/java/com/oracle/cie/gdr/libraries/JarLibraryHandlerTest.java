/*
 * Builds the jar for component library a-lib in a temporary home and checks what JarLibraryHandler
 * and ManifestLibraryHandler put into it. The setup writes product/lib/a.jar with three entries
 * and a classes folder holding one class. The library selects com/a/ from the jar, takes classes
 * together with its parent folder, and lists lib/ref.jar as not exploded. Both tests use the same
 * build helper, which writes product/modules/a-lib_1.0.jar and opens it.
 */
package com.oracle.cie.gdr.libraries;

import static com.oracle.cie.gdr.libraries.LibraryTestData.component;
import static com.oracle.cie.gdr.libraries.LibraryTestData.dirMap;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What goes into a built library jar. */
class JarLibraryHandlerTest {

    @TempDir
    Path tmp;
    Home home;
    LibraryTarget target;

    @BeforeEach
    void setUp() throws Exception {
        home = Home.getHome(tmp);
        Path product = tmp.resolve("product");
        Files.createDirectories(product.resolve("lib"));
        // The jar holds a manifest entry and classes in two packages, so the test can see the
        // com/a/ include drop com/b/B.class.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(product.resolve("lib/a.jar")))) {
            for (String name : List.of("META-INF/MANIFEST.MF", "com/a/A.class", "com/b/B.class")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        Files.createDirectories(product.resolve("classes/com/c"));
        Files.writeString(product.resolve("classes/com/c/C.class"), "C");
        Component comp = component("<component-def name='comp.a' version='1.0'><file-map symbol='PRODUCT_HOME'/>"
            + "<library name='a-lib' version='1.0'><entry name='lib/a.jar'><include name='com/a/'/></entry>"
            + "<entry name='classes' include-parent='true'/><entry name='lib/ref.jar' explode='false'/></library>"
            + "</component-def>");
        // The target wraps the component's first and only library with the test directory map, so
        // its entries resolve under the product folder.
        target = new LibraryTarget(comp, comp.getLibraries().get(0), dirMap(), home);
    }

    private JarFile build(JarLibraryHandler handler) throws Exception {
        handler.setHome(home);
        handler.setMode(Mode.INSTALL);
        // The key carries the library's name and version, and the built jar is expected under
        // modules/a-lib_1.0.jar within the folder passed as the last argument.
        LibraryKey key = new LibraryKey("a-lib", "1.0", null, null, false);
        handler.processComponentLibrary(key, target, target.getEntryLocations(Mode.INSTALL), "product");
        return new JarFile(tmp.resolve("product/modules/a-lib_1.0.jar").toFile());
    }

    private static List<String> names(JarFile jar) {
        List<String> names = new ArrayList<>();
        for (ZipEntry e : Collections.list(jar.entries())) {
            names.add(e.getName());
        }
        return names;
    }

    @Test
    void explodedEntriesAreCopiedAsSelectedAndOthersGoToTheClassPath() throws Exception {
        try (JarFile jar = build(new JarLibraryHandler())) {
            // The manifest entry and com/a/A.class are kept, and include-parent makes the folder
            // name classes part of the copied path.
            assertEquals(List.of("META-INF/MANIFEST.MF", "com/a/A.class", "classes/com/c/C.class"), names(jar));
            // The entry that is not exploded is put on the manifest class path relative to the
            // modules folder, hence the leading ../.
            assertEquals("../lib/ref.jar", jar.getManifest().getMainAttributes().get(Attributes.Name.CLASS_PATH));
        }
    }

    @Test
    void aManifestLibraryOnlyReferencesItsEntries() throws Exception {
        try (JarFile jar = build(new ManifestLibraryHandler())) {
            // The manifest handler copies no entries and lists all three on the class path,
            // space-separated and in declaration order.
            assertEquals(List.of("META-INF/MANIFEST.MF"), names(jar));
            assertEquals("../lib/a.jar ../classes ../lib/ref.jar",
                jar.getManifest().getMainAttributes().get(Attributes.Name.CLASS_PATH));
        }
    }
}
