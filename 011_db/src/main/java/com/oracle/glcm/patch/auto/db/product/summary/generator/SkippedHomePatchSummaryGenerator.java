package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;

import java.util.EnumSet;
import java.util.Set;

/**
 * Prints the homes left out of patching: those not in the configuration (skipped_home_summary) and those of admin or policy managed databases (skipped_admin_policy_home_summary).
 */
public class SkippedHomePatchSummaryGenerator extends BaseSummaryGenerator {

    @Override
    protected Set<SummaryID> getSummaryIDs() {
        // Both ids share this generator and differ only in their heading.
        return EnumSet.of(SummaryID.skipped_home_summary, SummaryID.skipped_admin_policy_home_summary);
    }

    @Override
    protected String getHeading(SummaryID id, OPatchAutoCommand command) {
        // Through generateSummary only these two ids arrive, so any id other than
        // skipped_home_summary gets the admin or policy heading.
        if (id == SummaryID.skipped_home_summary) {
            return "The following homes are skipped from patching, they are not part of the configuration:";
        }
        return "The following homes are skipped from patching, their databases are admin or policy managed:";
    }
}
