/*
 * Prints the end-of-run summary by walking a PatchingSummary section by section and passing each
 * summary ID to a fixed chain of generators. generatePatchingSummary reports a header, then the
 * config, target-specific and general sections, in that order. Every generator receives every ID
 * from every section. This class does no filtering by ID, so any choice of what to print for an ID
 * lies within the generators.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.generator.AnalyzeSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.GenerateStepSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.OOPPatcingSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.PatchingActionSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.PatchingWarningSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.SkippedHomePatchSummaryGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatchingSummaryGenerator {

    /**
     * Filled once by the constructor. The generators are called in list order, so the order of the
     * list decides the order in which they run.
     */
    List<ISummaryGenerator> generators;
    
    PatchingSummaryGenerator () {
        // The returned list is ignored; the call matters only for its assignment to the generators
        // field.
        getSummaryGenearator();
    }

    void generatePatchingSummary(PatchingSummary patchingSummary, OPatchAutoCommand command) {
        // The header is reported even when every section is empty.
        Reporting.report("\n--------------------------------Summary--------------------------------");
        generateConfigSummary(patchingSummary, command);
        generateTargetSpecificSummary(patchingSummary, command);
        generateGeneralSummary(patchingSummary, command);
        
    }

    /**
     * This method generates the patching summary for the specified patched targets.
     * 
     * @param patchingSummary
     * @param command
     */
    private void generateTargetSpecificSummary(PatchingSummary patchingSummary, OPatchAutoCommand command) {
        Set<SummaryID> summaryIDList = patchingSummary.getTargetSummaryIDList();

        for (SummaryID id : summaryIDList) {
            SummaryTargetList summaryTargetListObj = patchingSummary.getTargetSummaryList(id);
            // An ID with no target list, or whose list holds no map, is skipped rather than passed
            // on as null.
            if (summaryTargetListObj != null) {
                
                Map<SummaryTarget, Summary> summaryTargetList = summaryTargetListObj.getSummaryList();

                if (summaryTargetList != null) {
                    generateSummary(id, summaryTargetList, null, command);
                }
            }
        }
    }

    /**
     * This method generates the patching summary that is not target specific.
     * 
     * @param patchingSummary
     * @param command
     */
    private void generateGeneralSummary(PatchingSummary patchingSummary, OPatchAutoCommand command) {
        Set<SummaryID> summaryIDList = patchingSummary.getGeneralSummaryIDList();

        for (SummaryID id : summaryIDList) {
            List<String> summaryList = patchingSummary.getGeneralSummaryList(id);

            if (summaryList != null) {
                // General and config entries are plain strings, so they are passed with a null
                // target map. Target-specific calls do the reverse and pass a map with a null
                // list.
                generateSummary(id, null, summaryList, command);
            }
        }
    }

    /**
     * This method generates the configuration summary.
     * 
     * @param patchingSummary
     * @param command
     */
    private void generateConfigSummary(PatchingSummary patchingSummary, OPatchAutoCommand command) {

        Set<SummaryID> summaryIDList = patchingSummary.getConfigSummaryIDList();

        for (SummaryID id : summaryIDList) {
            List<String> summaryList = patchingSummary.getConfigSummaryList(id);

            if (summaryList != null) {
                generateSummary(id, null, summaryList, command);
            }
        }

    }


    /**
     * This method generates the summary based on the action.
     * 
     * @param id
     * @param summaryTargetList
     * @param summaryList
     * @param command
     */
    private void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command) {
        
        // Every generator is called for each ID with the same arguments. Worked example: three IDs
        // across all sections, with six generators, make eighteen generator calls.
        for(ISummaryGenerator generator : generators) {
            generator.generateSummary(id, summaryTargetList, summaryList, command);
        }

        
        
    }

    /**
     * This method provides the DB generator list for summary generation.
     * 
     * @return the generator list, also stored in the generators field
     */
    private List<ISummaryGenerator> getSummaryGenearator() {
        // Builds a new list on each call, replacing any earlier one.
        generators = new ArrayList<ISummaryGenerator>();
        generators.add(new OOPPatcingSummaryGenerator());
        generators.add(new PatchingActionSummaryGenerator());
        generators.add(new AnalyzeSummaryGenerator());
        generators.add(new GenerateStepSummaryGenerator());
        generators.add(new SkippedHomePatchSummaryGenerator());
        generators.add(new  PatchingWarningSummaryGenerator());
        return generators;
    }

}
