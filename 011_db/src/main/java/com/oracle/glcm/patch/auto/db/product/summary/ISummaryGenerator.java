package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;

import java.util.List;
import java.util.Map;

/**
 * Prints the part of the end-of-run summary it knows: it gets every stored summary (per target
 * in the map, or as lines in the list) and skips the ids it does not handle.
 */
public interface ISummaryGenerator {
    /**
     * The map holds the per-target summaries of the id, and the list holds its general or config
     * lines.
     */
    void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList,
                         OPatchAutoCommand command);
}
