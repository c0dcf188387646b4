package com.oracle.cie.nextgen.common.ini;

import java.io.File;

/**
 * Defaults of the installer settings of oraparam.ini.
 */
public interface OraparamIni
{
    /** where a new home goes when oraparam.ini names no DEFAULT_HOME_LOCATION */
    String DEFAULT_HOME_LOCATION_DEFAULT_VAL = new File(System.getProperty("user.home"), "Oracle_Home").getPath();
}
