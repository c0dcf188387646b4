package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatchauto.core.binary.PatchResult;

/**
 * The result of a binary action: one PatchResult per patch and, for an analysis, its report.
 */
public class ActionResult {

    /**
     * An ActionResult made without running an action has no results and a null report.
     */
    private List<PatchResult> patchResultList = new ArrayList<PatchResult>();
    /**
     * Null unless an analysis sets it; BinaryPatchingSession checks it before use.
     */
    private IAnalysisReport analysisReport;

    public void addPatchResult(PatchResult result) {
        patchResultList.add(result);
    }

    public List<PatchResult> getPatchResultList() {
        return patchResultList;
    }

    public void setAnalysisReport(IAnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    public IAnalysisReport getAnalysisReport() {
        return analysisReport;
    }
}
