/*
 * Read-only view of an action's outcome: status checks, detail and code strings, and lookup of a
 * per-target child result.
 */
package com.oracle.glcm.patch.auto.product;

public interface ActionResultWrapper {
    
    public boolean isSuccess();
    public boolean isSuccessNoAction();
    public boolean isFailure();
    public String getStatusDetail();
    public String getStatusCodeString();
    public ActionResultWrapper getChildResultForTarget(String targetId);

}
