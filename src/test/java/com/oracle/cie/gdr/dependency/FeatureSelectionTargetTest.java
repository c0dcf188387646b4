/*
 * Checks how a FeatureSelectionTarget selects a feature set together with the ones it requires.
 * The target is built from a set of selectable feature sets and an optional set of installed ones.
 * fs parses a minimal feature-set-def through JAXB, with at most one requires entry, always at
 * version 1.0.
 */
package com.oracle.cie.gdr.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;

/** Selecting feature sets with the feature sets they depend on. */
class FeatureSelectionTargetTest
{
    /**
     * A null requires gives a feature set with no dependency element.
     */
    static FeatureSet fs(String name, String requires)
    {
        return JAXB.unmarshal(new StringReader("<feature-set-def name='" + name + "' version='1.0'>"
            + (requires == null ? "" : "<dependency><requires name='" + requires + "' version='1.0'/></dependency>")
            + "</feature-set-def>"), FeatureSet.class);
    }

    @Test
    void aFeatureSetIsSelectedWithWhatItDependsOnAndOrderedAfterIt() throws Exception
    {
        // The chain is a requires b and b requires c, while d stands apart.
        FeatureSet a = fs("a", "b"), b = fs("b", "c"), c = fs("c", null), d = fs("d", null);
        FeatureSelectionTarget target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(new LinkedHashSet<>(List.of(a, b, c, d)), null);
        target.selectWithPrerequisites(a, true);
        // The selection lists a and then its prerequisites, while getOrderedItems puts each
        // prerequisite before its dependent (c, b, a) and the unselected d last.
        assertEquals(List.of(a, b, c), target.getOrderedSelection());
        assertEquals(List.of(c, b, a, d), target.getOrderedItems());
        // Only the direct dependency b is returned, not c, which is reached through b.
        assertEquals(List.of(b), target.getSelectedDirectDependencies(a));
        assertFalse(target.isSelected(d));
    }

    @Test
    void anInstalledDependencyIsNotSelectedAndAMissingOneIsAnError() throws Exception
    {
        FeatureSet a = fs("a", "b"), b = fs("b", null), x = fs("x", "y");
        FeatureSelectionTarget target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(
            new LinkedHashSet<>(List.of(a, x)), Set.of(b));
        target.selectWithPrerequisites(a, true);
        assertEquals(List.of(a), target.getOrderedSelection());
        assertTrue(target.isInstalled(b));
        // The missing y makes selecting x throw.
        assertThrows(DependencyException.class, () -> target.selectWithPrerequisites(x, true));
    }

    @Test
    void anInstalledDependencyThatIsAlsoSelectableIsNotSelected() throws Exception
    {
        FeatureSet a = fs("a", "b"), b = fs("b", null);
        FeatureSelectionTarget target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(
            new LinkedHashSet<>(List.of(a, b)), Set.of(b));
        target.selectWithPrerequisites(a, true);
        assertEquals(List.of(a), target.getOrderedSelection());
    }
}
