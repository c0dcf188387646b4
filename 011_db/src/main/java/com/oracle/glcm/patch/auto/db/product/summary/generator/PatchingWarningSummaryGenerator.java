/*
 * Chooses only the patching_warning id for the base generator and gives it a fixed heading, which
 * is printed before the stored warnings.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import java.util.EnumSet;
import java.util.Set;

/**
 * Prints the warnings the actions stored for each home (patching_warning).
 */
public class PatchingWarningSummaryGenerator extends BaseSummaryGenerator {

    @Override
    protected Set<SummaryID> getSummaryIDs() {
        return EnumSet.of(SummaryID.patching_warning);
    }

    @Override
    protected String getHeading(SummaryID id, OPatchAutoCommand command) {
        // Returned for every call, since patching_warning is the only id this generator prints.
        return "Following warnings were found:";
    }
}
