package com.oracle.cie.nextgen.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Installer utility operations.
 */
public class UtilityOps
{
    private UtilityOps()
    {
    }

    /**
     * The current time as used in installer log names, e.g. 2026-12-12_01-32-04PM.
     */
    public static String getTimeStamp()
    {
        // 12-hour clock with an AM/PM marker, whose text follows the default locale.
        return new SimpleDateFormat("yyyy-MM-dd_hh-mm-ssa").format(new Date());
    }
}
