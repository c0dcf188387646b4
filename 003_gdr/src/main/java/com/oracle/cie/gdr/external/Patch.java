package com.oracle.cie.gdr.external;

import java.util.Calendar;

/**
 * A patch installed in a home.
 */
public interface Patch
{
    /**
     * The id that isPatchInstalled and getInstalledPatch look patches up by.
     */
    String getPatchId();

    /** When the patch was installed; null when its record has no date. */
    Calendar getInstallDate();
}
