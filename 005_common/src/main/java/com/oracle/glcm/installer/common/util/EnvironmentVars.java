package com.oracle.glcm.installer.common.util;

import java.util.Map;

/**
 * The environment of this process, which the commands the installer runs inherit.
 */
public class EnvironmentVars
{
    public static Map<String, String> getEnvMap()
    {
        // The returned map cannot be changed. Copy it before changing it for a command.
        return System.getenv();
    }
}
