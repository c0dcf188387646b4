package com.oracle.glcm.patch.auto.db.framework.sdk;

/**
 * Who drives the patching the plan is made for: opatchauto itself, or Enterprise Manager (EM),
 * which picks the patches per home owner.
 */
public enum ExecutionMode {
    /**
     * In EM mode Command takes every target, whatever its release.
     */
    OPATCHAUTO, EM
}
