package oracle.sysman.oii.oiic;

import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;

/**
 * An install session driven by a program through the installer's API instead of by a user: the
 * program sets the variables, prepares the installation (doOperation), then installs.
 */
public abstract class OiicInstallAPISession extends OiicInstallSession
{
    /**
     * Runs the steps that install; the installation must have been prepared.
     */
    public void install() throws OiicInstallAPIException
    {
        try
        {
            // Runs the install steps forward only. A failure that ends the iteration is rewrapped,
            // so API callers see only OiicInstallAPIException.
            iterate(getIterElementsForInstall(), false);
        }
        catch (OiifbEndIterateException e)
        {
            throw new OiicInstallAPIException(e);
        }
    }
}
