package oracle.opatchauto.core.binary.action;

import java.util.List;

import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;

/**
 * What a binary action works on: the target home, the session options, the patches, and the
 * results of the analysis run before it.
 */
public class PatchParamBag {

    private final OPatchTarget target;
    private final PatchingSessionOptions sessionOptions;
    /**
     * The analysis step gets a PatchBag and a null analyzedResult. The patching step gets a null
     * PatchBag and works from analyzedResult.
     */
    private final PatchBag patchbag;
    private final List<PatchResult> analyzedResult;

    public PatchParamBag(OPatchTarget target, PatchingSessionOptions sessionOptions, PatchBag patchbag,
                         List<PatchResult> analyzedResult) {
        this.target = target;
        this.sessionOptions = sessionOptions;
        this.patchbag = patchbag;
        this.analyzedResult = analyzedResult;
    }

    public OPatchTarget getTarget() {
        return target;
    }

    public PatchingSessionOptions getSessionOptions() {
        return sessionOptions;
    }

    public PatchBag getPatchbag() {
        return patchbag;
    }

    /**
     * The results of the analysis, one per patch location or patch ID.
     */
    public List<PatchResult> getAnalyzedResult() {
        // When passed from BinaryPatchingSession, this holds only the results the analysis marked
        // SUCCESS.
        return analyzedResult;
    }
}
