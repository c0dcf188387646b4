/*
 * Chooses only the binary_patching id for the base generator and gives it no heading, so the block
 * starts straight with the stored text.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import java.util.EnumSet;
import java.util.Set;

/**
 * Prints what the patching did on each home (binary_patching).
 */
public class PatchingActionSummaryGenerator extends BaseSummaryGenerator {

    @Override
    protected Set<SummaryID> getSummaryIDs() {
        return EnumSet.of(SummaryID.binary_patching);
    }

    @Override
    protected String getHeading(SummaryID id, OPatchAutoCommand command) {
        // Null means the base prints no heading line.
        return null;
    }
}
