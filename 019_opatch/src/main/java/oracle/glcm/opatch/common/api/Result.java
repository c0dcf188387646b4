package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * Outcome of checking one patch component against a home. The constants are declared in order
 * of precedence, highest first: an error outranks any result that lets the patch go on.
 */
public enum Result {
    /**
     * Precedence rests on ordinal(), so reordering these constants changes it.
     */
    METADATA_ERROR,
    ERR_NOT_FOUND,
    VERSION_MISMATCH,
    PROCESS_COMPONENT,
    PROCESSING_NOT_REQUIRED,
    IGNORE_NOT_FOUND,
    NOT_EVALUATED;

    public boolean isHigherPrecedence(Result other) {
        // A null other counts as lowest, so any result outranks no result.
        return other == null || ordinal() < other.ordinal();
    }

    /**
     * Returns the result of highest precedence in the list (the first such one), or null for an
     * empty list.
     */
    public static Result getHighLevelResult(List<Result> results) {
        Result high = null;
        for (Result r : results) {
            // Null entries are skipped, and strict less-than keeps the first of equal results. For
            // example, [PROCESS_COMPONENT, VERSION_MISMATCH, null] gives VERSION_MISMATCH, and all
            // nulls give null.
            if (r != null && r.isHigherPrecedence(high)) {
                high = r;
            }
        }
        return high;
    }

    public boolean isMetaDataError() {
        return this == METADATA_ERROR;
    }

    public boolean isErrNotFound() {
        return this == ERR_NOT_FOUND;
    }

    public boolean isVersionMismatch() {
        return this == VERSION_MISMATCH;
    }

    public boolean isProcessComponent() {
        return this == PROCESS_COMPONENT;
    }

    public boolean isProcessingNotRequired() {
        return this == PROCESSING_NOT_REQUIRED;
    }

    public boolean isIgnoreNotFound() {
        return this == IGNORE_NOT_FOUND;
    }

    public boolean isNotEvaluated() {
        return this == NOT_EVALUATED;
    }
}
