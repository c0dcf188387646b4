/*
 * Collects one validator's results in a list that only grows, and isEmpty tells whether any result
 * was added.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The results one validator produced, in the order they were added.
 */
public class MultipleValidationResult {
    private final List<ValidationResult> validationResultList = new ArrayList<ValidationResult>();

    public void addValidationResult(ValidationResult result) {
        validationResultList.add(result);
    }

    public List<ValidationResult> getValidationResultList() {
        // The live list is returned, so a change a caller makes to it changes this holder.
        return validationResultList;
    }

    public boolean isEmpty() {
        return validationResultList.isEmpty();
    }
}
