/*
 * Stores three values fixed at construction and exposes them only through getters. It passes no
 * message or parameters to the superclass constructor.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.glcm.patch.auto.session.PatchSession;

import java.io.File;

/**
 * Carries the home, Java home and patch session needed for a restart.
 */
public class OPatchAutoRestartException extends OPatchAutoException
{
    private File _home;
    private File _javaHome;
    private PatchSession _patchSession;

    /**
     * Keeps the arguments exactly as given, with no null checks; any of them may therefore be
     * null.
     */
    public OPatchAutoRestartException(File home, File javaHome, PatchSession patchSession)
    {
        _home = home;
        _javaHome = javaHome;
        _patchSession = patchSession;
    }

    public File getHome()
    {
        return _home;
    }

    public File getJavaHome()
    {
        return _javaHome;
    }

    public PatchSession getPatchSession()
    {
        return _patchSession;
    }
}
