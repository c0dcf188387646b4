/*
 * Exercises how JarLibraryHandler turns the includes of a feature-set library into entry
 * locations. It uses one component with three libraries: a two-entry library, a one-jar library
 * and one with visibility none. Each test builds LibraryTargetHolder objects from inline XML,
 * sometimes chained through dependencies. It then lists what getFeatureLibraryEntryLocations
 * returns for the holder's first library key, marking locations that are not exploded as
 * referenced. The tests cover version matching, including another feature library, a self-include
 * cycle and the refusal to reference a hidden library.
 */
package com.oracle.cie.gdr.libraries;

import static com.oracle.cie.gdr.libraries.LibraryTestData.component;
import static com.oracle.cie.gdr.libraries.LibraryTestData.dirMap;
import static com.oracle.cie.gdr.libraries.LibraryTestData.featureSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.utils.GdrException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the includes of a feature set library resolve to the entries it is built from. */
class DefaultLibraryHandlerTest {

    @TempDir
    Path tmp;
    Home home;
    JarLibraryHandler handler;
    Component comp;

    /**
     * Each test gets a new home in its own temporary folder and a handler in install mode. The
     * component maps to the symbol PRODUCT_HOME, which the test directory map puts at the folder
     * product, so its entries resolve under product/.
     */
    @BeforeEach
    void setUp() throws Exception {
        home = Home.getHome(tmp);
        handler = new JarLibraryHandler();
        handler.setHome(home);
        handler.setMode(Mode.INSTALL);
        comp = component("<component-def name='comp.a' version='1.0'><file-map symbol='PRODUCT_HOME'/>"
            + "<library name='a-lib' version='1.0'><entry name='lib/a.jar'/><entry name='classes'/></library>"
            + "<library name='a-ref' version='1.0'><entry name='lib/ref.jar'/></library>"
            + "<library name='a-hidden' version='1.0' visibility='none'><entry name='lib/h.jar'/></library>"
            + "</component-def>");
    }

    /**
     * Wraps feature-set XML with the shared component as its only component and the given holders
     * as dependencies; the LinkedHashSet keeps the dependencies in the order passed.
     */
    private LibraryTargetHolder holder(String featureXml, LibraryTargetHolder... dependencies) {
        return new LibraryTargetHolder(featureSet(featureXml), new LinkedHashSet<>(List.of(dependencies)),
            new LinkedHashSet<>(Set.of(comp)), dirMap(), home);
    }

    /**
     * Only the first library key is resolved, which is enough because every feature set in these
     * tests declares a single library. Referenced locations get a suffix so the assertions can
     * tell them from exploded ones.
     */
    private List<String> entries(LibraryTargetHolder holder) throws GdrException {
        List<String> found = new ArrayList<>();
        for (LibraryEntryLocation l : handler.getFeatureLibraryEntryLocations(holder, holder.getFeatureLibraryKeys().iterator().next())) {
            found.add(l.getFullPath() + (l.isExplode() ? "" : " (referenced)"));
        }
        return found;
    }

    @Test
    void explodedIncludesTakeTheEntriesOfMatchingVersionsAndOthersReferenceTheJar() throws Exception {
        LibraryTargetHolder holder = holder("<feature-set-def name='fs' version='1.0'><library name='fs-lib' version='1.0'>"
            + "<include name='a-lib' version='1.0'/><include name='a-ref' explode='false'/></library></feature-set-def>");
        LibraryTargetHolder otherVersion = holder("<feature-set-def name='fs' version='1.0'><library name='fs-lib' version='1.0'>"
            + "<include name='a-lib' version='2.0'/></library></feature-set-def>");

        // a-lib at 1.0 explodes into its two entries in declaration order. a-ref, with explode
        // false, is expected as the jar built for it, product/modules/a-ref_1.0.jar.
        assertEquals(List.of("product/lib/a.jar", "product/classes", "product/modules/a-ref_1.0.jar (referenced)"), entries(holder));
        // The include asks for a-lib at 2.0, but the component has a-lib only at 1.0, so nothing
        // is listed and no error is raised.
        assertEquals(List.of(), entries(otherVersion));
    }

    @Test
    void featureIncludeIsFoundInADependencyAndExplodesItsIncludes() throws Exception {
        LibraryTargetHolder base = holder("<feature-set-def name='fs' version='1.0'><library name='fs-lib' version='1.0'>"
            + "<include name='a-lib'/></library></feature-set-def>");
        // top has no components of its own, so fs-lib, included with feature true, can only come
        // from the base holder; its include of a-lib then expands to a-lib's entries.
        LibraryTargetHolder top = new LibraryTargetHolder(featureSet("<feature-set-def name='top' version='1.0'>"
            + "<library name='top-lib' version='1.0'><include name='fs-lib' feature='true'/></library></feature-set-def>"),
            new LinkedHashSet<>(Set.of(base)), new LinkedHashSet<>(), dirMap(), home);

        assertEquals(List.of("product/lib/a.jar", "product/classes"), entries(top));
    }

    @Test
    void aLibraryIncludingItselfIsACycle() {
        LibraryTargetHolder holder = holder("<feature-set-def name='fs' version='1.0'><library name='x' version='1.0'>"
            + "<include name='x' feature='true'/></library></feature-set-def>");

        // The cause of the exception is expected to mention a cycle; the cause is also passed as
        // the assertion message so a failure shows it.
        GdrException e = assertThrows(GdrException.class, () -> entries(holder));
        assertTrue(String.valueOf(e.getCause()).contains("cyclic"), String.valueOf(e.getCause()));
    }

    @Test
    void aHiddenLibraryCannotBeReferenced() throws Exception {
        LibraryTargetHolder holder = holder("<feature-set-def name='fs' version='1.0'><library name='fs-lib' version='1.0'>"
            + "<include name='a-hidden' explode='false'/></library></feature-set-def>");
        // Referencing a-hidden as a jar is refused, yet exploding it below still lists its entry.
        assertThrows(GdrException.class, () -> entries(holder));

        LibraryTargetHolder exploding = holder("<feature-set-def name='fs' version='1.0'><library name='fs-lib' version='1.0'>"
            + "<include name='a-hidden'/></library></feature-set-def>");
        assertEquals(List.of("product/lib/h.jar"), entries(exploding));
        // The third library, a-hidden, is expected to give no component jar locations.
        assertTrue(handler.getComponentJarLocations(comp.getLibraries().get(2), comp).isEmpty());
    }
}
