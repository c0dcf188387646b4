/*
 * Mutable holder passed between the napply helper classes: each step reads what earlier steps
 * stored and writes its own results through plain getters and setters that do no checking. Arrays,
 * sets, strings and the merged list start empty instead of null, so a step can loop over them
 * before any earlier step has filled them; the adapter, interOutput, activePatch and mpo start
 * null. The static list outlives each instance and stays shared across sessions in the process
 * until destroyObject clears it.
 */
package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchprereq.CheckConflictAdapter;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqSet;

/**
 * State of one napply session, filled in by the napply steps in turn: the patches given, the
 * conflict check results, the lists to apply and to roll back, and the merged patch.
 */
public class NApplyData
{
    /**
     * Patches of the last report run in SDK mode, reused by the apply run that follows.
     */
    private static List<PatchObject> prereqPatchObject = null;

    private int modelCode = 0;
    private OneOffEntry[] patchesToApply = new OneOffEntry[0];
    /**
     * Inventory entries of the home before and after napply; PrintApplyReport.printBugsReport
     * reports the bug ids fixed in the first array but missing from the second.
     */
    private OneOffEntry[] beforePohs = new OneOffEntry[0];
    private OneOffEntry[] afterPohs = new OneOffEntry[0];
    private HashSet[] patchActions = new HashSet[0];

    private boolean isComposite = false;
    private OneOffEntry[] compositeSubArray = new OneOffEntry[0];
    private OneOffEntry[] compositeIdenticalPatches = new OneOffEntry[0];
    private String activePatch = null;

    private CheckConflictAdapter checkConflictAdapter = null;
    /**
     * Null until the conflict check result is stored. GetFinalList tests it to choose canGoPatches
     * over patchesToApply, while ProcessLists dereferences it without a check, so it must be set
     * before ProcessLists runs.
     */
    private ConflictMatrixOutput interOutput = null;
    /**
     * ProcessLists sets canGoFlag and rollbackFlag to whether canGoPatches and rollbackPatches are
     * non-empty; the flags are not recomputed if a set is replaced later.
     */
    private boolean canGoFlag = false;
    private boolean mergedFlag = false;
    private boolean notNeedFlag = false;
    private boolean rollbackFlag = false;

    private PrereqSet canGoPatches = new PrereqSet();
    private PrereqSet rollbackPatches = new PrereqSet();
    private PrereqSet notNeedPatches = new PrereqSet();
    /**
     * Ids each preceded by a space, as ProcessLists.ids builds them: patches 101 and 102 give "
     * 101 102". hasAutoRollbackMsg and finalList use the same form.
     */
    private String proceedList = "";
    private String hasAutoRollbackMsg = "";

    /**
     * GetFinalList sets both arrays together, with the same length and order, overlays after the
     * patches they overlay; RunConsolidatedScripts and PrintApplyReport read apPatchObjects.
     * Replacing one array without the other breaks that pairing.
     */
    private OneOffEntry[] apOneOffs = new OneOffEntry[0];
    private PatchObject[] apPatchObjects = new PatchObject[0];
    /**
     * Printed by PrintApplyReport as the patches rolled back.
     */
    private PatchObject[] arbPatchObjects = new PatchObject[0];
    private String finalList = "";
    private MergedPatchObject mpo = null;
    private ArrayList patchesMerged = new ArrayList();

    /**
     * Hands out the stored list itself, so a caller's changes are seen by later reads; null when
     * nothing was stored or after destroyObject.
     */
    public static List<PatchObject> getPrereqPatchObject() { return prereqPatchObject; }
    public static void setPrereqPatchObject(List<PatchObject> pos) { prereqPatchObject = pos; }
    /**
     * Clears only the static list; instance fields of any NApplyData are untouched.
     */
    public static void destroyObject() { prereqPatchObject = null; }

    public int getModelCode() { return modelCode; }
    public void setModelCode(int modelCode) { this.modelCode = modelCode; }
    /**
     * PatchValidation.validatePatch throws when this is null or empty.
     */
    public OneOffEntry[] getPatchesToApply() { return patchesToApply; }
    public void setPatchesToApply(OneOffEntry[] patchesToApply) { this.patchesToApply = patchesToApply; }
    public OneOffEntry[] getBeforePohs() { return beforePohs; }
    public void setBeforePohs(OneOffEntry[] beforePohs) { this.beforePohs = beforePohs; }
    public OneOffEntry[] getAfterPohs() { return afterPohs; }
    public void setAfterPohs(OneOffEntry[] afterPohs) { this.afterPohs = afterPohs; }
    public HashSet[] getPatchActions() { return patchActions; }
    public void setPatchActions(HashSet[] patchActions) { this.patchActions = patchActions; }

    public boolean isComposite() { return isComposite; }
    public void setIsComposite(boolean isComposite) { this.isComposite = isComposite; }
    public OneOffEntry[] getCompositeSubArray() { return compositeSubArray; }
    public void setCompositeSubArray(OneOffEntry[] subs) { this.compositeSubArray = subs; }
    public OneOffEntry[] getCompositeIdenticalPatches() { return compositeIdenticalPatches; }
    public void setCompositeIdenticalPatches(OneOffEntry[] identical) { this.compositeIdenticalPatches = identical; }
    public String getActivePatch() { return activePatch; }
    public void setActivePatch(String activePatch) { this.activePatch = activePatch; }

    public CheckConflictAdapter getCheckConflictAdapter() { return checkConflictAdapter; }
    public void setCheckConflictAdapter(CheckConflictAdapter adapter) { this.checkConflictAdapter = adapter; }
    public ConflictMatrixOutput getInterOutput() { return interOutput; }
    public void setInterOutput(ConflictMatrixOutput interOutput) { this.interOutput = interOutput; }
    public boolean getCanGoFlag() { return canGoFlag; }
    public void setCanGoFlag(boolean flag) { this.canGoFlag = flag; }
    public boolean getMergedFlag() { return mergedFlag; }
    public void setMergedFlag(boolean flag) { this.mergedFlag = flag; }
    public boolean getNotNeedFlag() { return notNeedFlag; }
    public void setNotNeedFlag(boolean flag) { this.notNeedFlag = flag; }
    public boolean getRollbackFlag() { return rollbackFlag; }
    public void setRollbackFlag(boolean flag) { this.rollbackFlag = flag; }

    public PrereqSet getCanGoPatches() { return canGoPatches; }
    public void setCanGoPatches(PrereqSet canGoPatches) { this.canGoPatches = canGoPatches; }
    public PrereqSet getRollbackPatches() { return rollbackPatches; }
    public void setRollbackPatches(PrereqSet rollbackPatches) { this.rollbackPatches = rollbackPatches; }
    public PrereqSet getNotNeedPatches() { return notNeedPatches; }
    public void setNotNeedPatches(PrereqSet notNeedPatches) { this.notNeedPatches = notNeedPatches; }
    public String getProceedList() { return proceedList; }
    public void setProceedList(String proceedList) { this.proceedList = proceedList; }
    public String getHasAutoRollbackMsg() { return hasAutoRollbackMsg; }
    public void setHasAutoRollbackMsg(String msg) { this.hasAutoRollbackMsg = msg; }

    public OneOffEntry[] getApOneOffs() { return apOneOffs; }
    public void setApOneOffs(OneOffEntry[] apOneOffs) { this.apOneOffs = apOneOffs; }
    public PatchObject[] getApPatchObjects() { return apPatchObjects; }
    public void setApPatchObjects(PatchObject[] apPatchObjects) { this.apPatchObjects = apPatchObjects; }
    public PatchObject[] getArbPatchObjects() { return arbPatchObjects; }
    public void setArbPatchObjects(PatchObject[] arbPatchObjects) { this.arbPatchObjects = arbPatchObjects; }
    public String getFinalList() { return finalList; }
    public void setFinalList(String finalList) { this.finalList = finalList; }
    public MergedPatchObject getMpo() { return mpo; }
    public void setMpo(MergedPatchObject mpo) { this.mpo = mpo; }
    public ArrayList getPatchesMerged() { return patchesMerged; }
    public void setPatchesMerged(ArrayList patchesMerged) { this.patchesMerged = patchesMerged; }
}
