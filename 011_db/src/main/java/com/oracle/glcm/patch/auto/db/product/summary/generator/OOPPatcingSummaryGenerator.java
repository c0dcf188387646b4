/*
 * Chooses only the oop_summary id for the base generator and gives it a fixed heading, which is
 * printed before the stored text.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import java.util.EnumSet;
import java.util.Set;

/**
 * Prints the homes patched out of place and their clones (oop_summary).
 */
public class OOPPatcingSummaryGenerator extends BaseSummaryGenerator {

    @Override
    protected Set<SummaryID> getSummaryIDs() {
        return EnumSet.of(SummaryID.oop_summary);
    }

    @Override
    protected String getHeading(SummaryID id, OPatchAutoCommand command) {
        // The same heading is returned whatever the id or command, since only oop_summary reaches
        // it.
        return "Out of place patching clone home(s) summary";
    }
}
