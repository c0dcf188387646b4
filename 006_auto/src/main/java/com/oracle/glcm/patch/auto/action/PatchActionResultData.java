package com.oracle.glcm.patch.auto.action;

import java.io.Serializable;

/**
 * Interface that allows patch actions to send data back to the calling plugin.
 */
public interface PatchActionResultData extends Serializable
{
}
