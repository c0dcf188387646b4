/*
 * Returns a new OrchestrationEngineImpl on every call; no instance is shared between callers.
 */
package com.oracle.glcm.patch.auto;

public class OrchestrationEngineFactory
{
    public static OrchestrationEngine getOrchestrationEngine() {
        return new OrchestrationEngineImpl();
    }
}
