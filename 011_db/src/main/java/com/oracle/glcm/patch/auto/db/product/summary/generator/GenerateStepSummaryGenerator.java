/*
 * Chooses only the generate_step id for the base generator and gives it no heading, so the printed
 * block starts straight with the stored text.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import java.util.EnumSet;
import java.util.Set;

/**
 * Prints where the steps of a -generatesteps run were written (generate_step).
 */
public class GenerateStepSummaryGenerator extends BaseSummaryGenerator {

    @Override
    protected Set<SummaryID> getSummaryIDs() {
        return EnumSet.of(SummaryID.generate_step);
    }

    @Override
    protected String getHeading(SummaryID id, OPatchAutoCommand command) {
        // A null heading makes the base skip the heading line and its blank line.
        return null;
    }
}
