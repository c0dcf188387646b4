package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.ISummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generator for some ids: prints a block per target (host, home, then the stored text) for the
 * summaries stored per target, and the stored lines under a heading for the others.
 */
abstract class BaseSummaryGenerator implements ISummaryGenerator {

    /** The ids the generator prints. */
    protected abstract Set<SummaryID> getSummaryIDs();

    /** The heading of the block of an id (null for none). */
    protected abstract String getHeading(SummaryID id, OPatchAutoCommand command);

    @Override
    public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList,
                                OPatchAutoCommand command) {
        // Ids outside getSummaryIDs() print nothing, so every generator can be handed every id and
        // answer only for its own.
        if (!getSummaryIDs().contains(id)) {
            return;
        }
        StringBuilder buff = new StringBuilder();
        String heading = getHeading(id, command);
        if (heading != null) {
            // A null heading adds no line at all. A heading is set off from earlier output by a
            // blank line before it.
            buff.append("\n").append(heading).append("\n");
        }
        // Either source may be null and is then skipped. With both null, the report holds only the
        // heading, or is empty.
        if (summaryTargetList != null) {
            for (Map.Entry<SummaryTarget, Summary> e : summaryTargetList.entrySet()) {
                buff.append("\nHost:").append(e.getKey().getHost());
                // A null target type prints an empty label, giving " Home:" followed by the path.
                buff.append("\n").append(homeLabel(e.getKey().getType())).append(" Home:").append(e.getKey().getHome());
                buff.append("\nSummary:\n\n").append(e.getValue().getSummaryDetails()).append("\n");
            }
        }
        if (summaryList != null) {
            for (String line : summaryList) {
                buff.append(line).append("\n");
            }
        }
        // Everything goes out in one report call, so the block of an id is never split.
        Reporting.report(buff.toString());
    }

    private static String homeLabel(String type) {
        return type == null ? "" : type.toUpperCase();
    }
}
