/*
 * Limits BaseSummaryGenerator to the patching_analyze id and gives it a fixed heading that ignores
 * both the id and the command.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import java.util.EnumSet;
import java.util.Set;

/**
 * Prints what the analysis found on each home (patching_analyze).
 */
public class AnalyzeSummaryGenerator extends BaseSummaryGenerator {

    @Override
    protected Set<SummaryID> getSummaryIDs() {
        return EnumSet.of(SummaryID.patching_analyze);
    }

    @Override
    protected String getHeading(SummaryID id, OPatchAutoCommand command) {
        return "The following analysis was done on the homes:";
    }
}
