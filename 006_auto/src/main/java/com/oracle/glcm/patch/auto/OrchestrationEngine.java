/*
 * A single-method contract for running an orchestration from string option entries.
 */
package com.oracle.glcm.patch.auto;

import java.util.Map;

public interface OrchestrationEngine
{
    void orchestrate(Map<String, String> options) throws OPatchAutoException;
}
